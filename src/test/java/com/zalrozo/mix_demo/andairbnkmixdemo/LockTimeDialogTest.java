package com.zalrozo.mix_demo.andairbnkmixdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.MainActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.DialogUtils;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.UtilTools;
import com.zalrozo.mix_demo.andairbnkmixdemo.views.DialogCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** J4: the lock screen shows the lock's time as local time in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class LockTimeDialogTest {
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void lockTimeDialogShowsLocalTimeAndItsButtonDismisses() {
        SoLoader.setInTestMode();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("snInfo", KeyFiles.keyFile("LOCK0001", "M300"))
                .putExtra("key", "the key");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // starts disconnected, with the status image set
        assertNotNull(((ImageView) main.findViewById(R.id.img_device_status)).getDrawable());
        assertFalse(main.findViewById(R.id.disconnect).isEnabled());

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // the lock reports minutes since the epoch; 28451520 min = 2024-02-05 00:00 UTC
        final String[] result = new String[1];
        DialogCommon dialog = new DialogCommon(main, new DialogUtils.OnResult() {
            @Override
            public void onResult(String text) {
                result[0] = text;
            }
        });
        dialog.setContent(UtilTools.utcToLocal(28451520L * 60L * 1000L));
        dialog.setRightBtnTitle("OK");
        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals("2024-02-05 08:00:00",
                ((TextView) dialog.findViewById(R.id.dialog_common_tv_content)).getText().toString());
        dialog.findViewById(R.id.dialog_common_btn_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("22222", result[0]);
    }
}
