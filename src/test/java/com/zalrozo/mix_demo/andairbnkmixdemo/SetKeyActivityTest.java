/*
 * The key screen accepts a key only if it ends in the MD5 of its own prefix. A mismatch gets a
 * toast and the screen stays open; a match is returned with result 333 and a key extra.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zalrozo.mix_demo.andairbnkmixdemo.activities.SetKeyActivity;
import com.zalrozo.standin.ExampleKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The key screen refuses a key whose MD5 suffix is wrong and returns a valid one with 333. */
@RunWith(RobolectricTestRunner.class)
public class SetKeyActivityTest {

    @Test
    public void wrongMd5IsRefusedAndValidKeyIsReturned() {
        SetKeyActivity screen = Robolectric.buildActivity(SetKeyActivity.class).setup().get();
        EditText keyField = screen.findViewById(R.id.et_key);

        // The suffix is the MD5 of "other" rather than of "newkey", so the check must fail.
        keyField.setText("newkey" + ExampleKeys.md5("other"));
        // Clears any toast shown during setup, so the assertion below sees only this click's
        // toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_Synchronize).performClick();
        assertEquals("key error!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // A valid key is its text followed by the MD5 of that text.
        String key = "newkey" + ExampleKeys.md5("newkey");
        keyField.setText(key);
        screen.findViewById(R.id.btn_Synchronize).performClick();
        assertEquals(333, shadowOf(screen).getResultCode());
        assertEquals(key, shadowOf(screen).getResultIntent().getStringExtra("key"));
        assertTrue(screen.isFinishing());
    }
}
