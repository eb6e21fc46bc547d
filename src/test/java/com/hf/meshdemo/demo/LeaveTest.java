/*
 * Checks the main screen's double-back exit: the first press shows the press-again toast and keeps
 * the activity running, and the second finishes it. The Toast shadow is installed for the whole
 * class so that a toast created with null text does not fail under Robolectric.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Toast;

import com.hf.meshdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Back pressed twice within 2.5 s leaves the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeaveTest.TextlessToast.class)
public class LeaveTest {
    /** Android takes a toast made without text (its text is set next); Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class TextlessToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Null text becomes an empty string before delegating, so the later setText supplies
            // the message the test reads.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Test
    public void secondBackLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_press_again_exist), ShadowToast.getTextOfLatestToast());
        // One press alone must not leave the app.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
