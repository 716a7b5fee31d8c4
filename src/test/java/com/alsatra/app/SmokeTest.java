package com.alsatra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void noToken() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(((TextView) l.body.getChildAt(0)).getText().toString().contains("Enter your phone number"));
    }
}
