/*
 * Walks a connected lock through a firmware upgrade from the lock screen to the upgrade screen to
 * the upgrading screen, with a FirmwareServer open for the whole test and closed by
 * try-with-resources. It samples the progress text and the lock's image flag until the upgrading
 * screen finishes. It then checks that the lock holds the server's image bytes and that the cached
 * model row is gone. Last, it hands the results back up the screen chain and reconnects.
 */
package com.zalrozo.e2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.MainActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.UpgradeActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.UpgradingActivity;
import com.zalrozo.standin.FirmwareServer;

import org.junit.Test;

import java.util.LinkedHashSet;
import java.util.Set;

/** The firmware upgrade, from the lock screen's upgrade button to the lock's new image. */
public class FirmwareUpgradeTest extends LockRig {

    @Test
    public void upgradesTheFirmware() throws Exception {
        try (FirmwareServer firmware = new FirmwareServer()) {
            MainActivity main = connected();
            // One cached row for the serial after connecting; the upgrade is expected to drop it
            // to zero.
            assertEquals(1, cachedModels());
            click(main, R.id.upgrade);
            UpgradeActivity upgrade = next(main, UpgradeActivity.class);
            click(upgrade, R.id.btn_upgrade1);
            UpgradingActivity upgrading = next(upgrade, UpgradingActivity.class);

            TextView message = upgrading.findViewById(R.id.tv_upgrade_msg);
            // LinkedHashSet drops repeated samples and keeps first-seen order, so a failure
            // message lists the texts in the order they appeared.
            Set<String> shown = new LinkedHashSet<>();
            // A one-element array, because the lambda can only capture effectively final locals;
            // the |= keeps it true once image A has been seen.
            boolean[] imageA = new boolean[1];
            // Texts are only caught if they are on screen at a sampling moment, and each waitFor
            // step lets 100 ms of looper time pass.
            waitFor("the upgrade to finish", () -> {
                shown.add(message.getText().toString());
                imageA[0] |= lock.isImageA();
                return upgrading.isFinishing();
            });
            assertEquals("Upgrade success!", message.getText().toString());
            assertTrue(shown.toString(), shown.contains("Downloading files..."));
            assertTrue(shown.toString(), shown.contains("Send an upgrade command to the device"));
            assertTrue("restarted into image A", imageA[0]);
            // The pattern needs exactly one decimal digit, so "42.5%" matches but "42%" does not.
            assertTrue(shown.toString(), shown.stream().anyMatch(
                    s -> s.matches("Do not remove the phone during the firmware upgrade \\d+\\.\\d%")));
            assertArrayEquals(firmware.image, lock.installedImage());
            // Image A was seen during the upgrade and is no longer active, so the lock switched
            // images at least twice.
            assertTrue(!lock.isImageA());
            assertEquals(0, cachedModels());

            // Each screen's result code is checked before it is passed up, so a wrong code shows
            // which screen set it.
            assertEquals(555, shadowOf(upgrading).getResultCode());
            giveResult(upgrade, upgrading);
            assertEquals(222, shadowOf(upgrade).getResultCode());
            giveResult(main, upgrade);
            assertEquals(R.mipmap.no_connected, statusImage(main));
            assertTrue(main.findViewById(R.id.connect).isEnabled());

            // back on the lock screen, connect finds the restarted lock again
            click(main, R.id.connect);
            waitFor("the locked image after the upgrade", () -> statusImage(main) == R.mipmap.locked);
        }
    }
}
