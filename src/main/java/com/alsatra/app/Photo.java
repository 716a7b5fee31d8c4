package com.alsatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Photo chooser: take a photo or pick one from the gallery, then hand the image back as a
 * compressed base64 JPEG string.
 */
final class Photo {
    private Photo() {}

    /** The standard chooser: take a photo / choose from my photos. */
    static void choose(Activity a, int requestCode, String title) {
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setItems(new String[]{"Take a photo", "Choose from my photos"}, (d, which) -> {
                    if (which == 0) camera(a, requestCode); else gallery(a, requestCode);
                }).show();
    }

    /** Camera route. The capture target is also kept in prefs so it survives the activity being recreated. */
    static void camera(Activity a, int requestCode) {
        try {
            // Captures go in cache/photos, and result() empties this whole folder after every
            // result.
            File out = new File(a.getCacheDir(), "photos");
            //noinspection ResultOfMethodCallIgnored
            out.mkdirs();
            File f = new File(out, "cap-" + System.currentTimeMillis() + ".jpg");
            // getUriForFile throws if no FileProvider with this authority covers the file; that
            // lands in the gallery fallback below.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
            // The static field is lost if the process dies while the camera is open, so the URI is
            // also written to prefs.
            pendingCamera = uri;
            a.getSharedPreferences("alsatra_photo", Context.MODE_PRIVATE)
                    .edit().putString("pending", uri.toString()).apply();
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            a.startActivityForResult(cam, requestCode);
        } catch (Exception e) {
            // No camera available — fall back to the gallery.
            pendingCamera = null;
            gallery(a, requestCode);
        }
    }

    static void gallery(Activity a, int requestCode) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            a.startActivityForResult(pick, requestCode);
        } catch (Exception e) {
            Ui.toast(a, "No photo app found on this phone");
        }
    }

    private static Uri pendingCamera;
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Resolve an activity result into a base64 JPEG string. Decode, scale and compress run off the
     * main thread; the callback is posted back to the main thread with the result or an error.
     */
    interface Cb { void done(String dataUrl, String err); }
    /**
     * Pending state is cleared before the result code is checked, so a cancelled capture cannot be
     * picked up by a later result.
     */
    static void result(Context ctx, int resultCode, Intent data, Cb cb) {
        SharedPreferences prefs = ctx.getSharedPreferences("alsatra_photo", Context.MODE_PRIVATE);
        String pending = prefs.getString("pending", null);
        Uri uri = pendingCamera != null ? pendingCamera : (pending != null ? Uri.parse(pending) : null);
        if (data != null && data.getData() != null) uri = data.getData(); // gallery always wins if present
        pendingCamera = null;
        prefs.edit().remove("pending").apply();
        // A cancelled result or a missing URI returns without ever calling cb.
        if (resultCode != Activity.RESULT_OK || uri == null) return;
        // The application context keeps the worker thread from holding the activity.
        Context app = ctx.getApplicationContext();
        Uri u = uri;
        new Thread(() -> {
            String encoded = null, err = null;
            // Any decode failure becomes one user-facing message. Exactly one of encoded and err
            // ends up non-null.
            try { encoded = encode(app, u, 1280); } catch (Exception x) { err = "Couldn't read that photo. Try another one."; }
            // Clean up camera capture temp so repeated photos don't pile up.
            File dir = new File(app.getCacheDir(), "photos");
            File[] stale = dir.listFiles();
            // This runs after encode, so the capture just read is deleted too.
            if (stale != null) for (File f : stale) f.delete();
            final String ef = encoded, msg = err;
            main.post(() -> cb.done(ef, msg));
        }).start();
    }

    /**
     * Decode → auto-rotate → scale to ≤maxSide → JPEG → base64.
     * Two-pass decode: bounds first, then sample down at decode time so a large camera frame is
     * never fully inflated into memory.
     */
    static String encode(Context ctx, Uri uri, int maxSide) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, bounds);
        }
        // A width of zero or less means the bounds pass could not read an image.
        if (bounds.outWidth <= 0) throw new IllegalArgumentException("not an image");
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap src;
        // A fresh stream is opened for each pass because the first one was consumed.
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            src = BitmapFactory.decodeStream(is, null, opts);
        }
        if (src == null) throw new IllegalArgumentException("not an image");
        // EXIF orientation → rotate so the photo stays upright.
        int rot = 0;
        // EXIF is read from a third stream. Any failure leaves rot at 0, and orientations other
        // than these three are not rotated.
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            int o = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
        } catch (Exception ignore) {}

        // Never upscales. For a 2000 px long side, 1280/2000 gives 0.64.
        float scale = Math.min(1f, (float) maxSide / Math.max(src.getWidth(), src.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // Rotation is applied after scaling, so 90° and 270° swap the output's width and height.
        if (rot != 0) m.postRotate(rot);
        Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 82, returned as bare base64 with no line breaks.
        out.compress(Bitmap.CompressFormat.JPEG, 82, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
