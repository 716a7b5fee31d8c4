package com.alsatra.app;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher = 0x7f07005a;
        public static int ic_alsatra_logo = 0x7f07005f;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }
    public static final class raw {
        public static int alsatra_hero_loop = 0x7f0d0000;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 0x7f0e001e;
        private string() {}
    }
    public static final class style {
        public static int Theme_App = 0x7f0f00f4;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int network_security_config = 0x7f110002;
        private xml() {}
    }
}
