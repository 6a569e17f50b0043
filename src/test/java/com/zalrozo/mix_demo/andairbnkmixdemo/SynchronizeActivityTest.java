package com.zalrozo.mix_demo.andairbnkmixdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zalrozo.mix_demo.andairbnkmixdemo.activities.SynchronizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J6: the time sync screen refuses an empty time and returns the entered one with 666. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeActivityTest {

    @Test
    public void emptyTimeIsRefusedAndEnteredTimeIsReturned() {
        SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
        EditText localTime = screen.findViewById(R.id.synchronize_input_localTime);

        localTime.setText("");
        screen.findViewById(R.id.btn_Synchronize).performClick();
        assertEquals("localTime cannot be empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        localTime.setText("1707177600");
        screen.findViewById(R.id.btn_Synchronize).performClick();
        assertEquals(666, shadowOf(screen).getResultCode());
        assertEquals("1707177600", shadowOf(screen).getResultIntent().getStringExtra("localTime"));
        assertTrue(screen.isFinishing());
    }
}
