/*
 * Runs the config screen alone with a lockType extra under which auxiliary rotation shows. It
 * checks that its two zero-time refusals leave it open. It then finishes it with valid settings
 * and reads the 555 result and the intent extras it returns. Clicks go through click(), which
 * idles the main looper after each one.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrozo.mix_demo.andairbnkmixdemo.activities.ConfigActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.views.SegmentControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The config screen checks its times and returns the settings with 555. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    @After
    public void idle() {
        // ButterKnife takes clicks again only after its posted runnable has run
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a ButterKnife-bound view. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zeroTimesAreRefusedAndSettingsAreReturned() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigActivity.class)
                .putExtra("lockType", "M500");
        // Calling setup() moves the screen through create, start and resume, so its views are
        // bound before anything is clicked.
        ConfigActivity screen = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.auxiliaryrotation).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seek_bar_auto);

        seekBar.setProgress(0);
        click(screen.findViewById(R.id.btn_config));
        // With auto-close at progress 0, the first refusal is the two_13 message.
        assertEquals(screen.getString(R.string.two_13), ShadowToast.getTextOfLatestToast());

        ((Switch) screen.findViewById(R.id.btn_switch_magnet)).setChecked(true);
        click(screen.findViewById(R.id.btn_config));
        assertEquals(screen.getString(R.string.two_14), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        seekBar.setProgress(4);
        // Progress 4 shows the label "8s" and later comes back as magneticTime "8".
        assertEquals("8s", ((TextView) screen.findViewById(R.id.tv_auto_time)).getText().toString());
        SegmentControlView segments = screen.findViewById(R.id.segment_control_view);
        segments.getChildAt(1).performClick();
        ((Switch) screen.findViewById(R.id.btn_switch1)).setChecked(true);
        click(screen.findViewById(R.id.btn_config));

        assertEquals(555, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The direction comes from the second segment, auto-close from btn_switch1, and magnetic
        // from the switch set earlier; auxiliary rotation was never touched and returns 0.
        assertEquals(1, result.getIntExtra("direction", -1));
        assertEquals(1, result.getIntExtra("enableAutoClose", -1));
        assertEquals(1, result.getIntExtra("enableMagnetic", -1));
        assertEquals("8", result.getStringExtra("magneticTime"));
        assertEquals(0, result.getIntExtra("auxiliaryrotation", -1));
        assertTrue(screen.isFinishing());
    }
}
