/*
 * Drives the home screen through one session under Robolectric. An empty snInfo and a tampered one
 * are each refused by toast, and nothing is started. The two clear buttons empty their fields. A
 * good snInfo with a key starts MainActivity for a result, and that result then replaces the key
 * field.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.zalrozo.mix_demo.andairbnkmixdemo.activities.HomeActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.MainActivity;
import com.zalrozo.standin.ExampleKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home screen checks snInfo, launches the lock screen and takes a new key back. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeChecksSnInfoLaunchesLockScreenAndTakesNewKeyBack() {
        // location already granted, so the screen asks for nothing on start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditText snInfo = home.findViewById(R.id.et_content);
        EditText key = home.findViewById(R.id.et_content1);

        home.findViewById(R.id.startdemo).performClick();
        assertEquals("Sninfo cannot be empty!", ShadowToast.getTextOfLatestToast());

        // a key file whose MD5 does not match its JSON cannot be read
        String good = ExampleKeys.SN_INFO;
        // The last 32 characters, the length of a hex MD5 digest, become zeros, so the length
        // stays the same but the checksum no longer matches the rest.
        snInfo.setText(good.substring(0, good.length() - 32) + "00000000000000000000000000000000");
        home.findViewById(R.id.startdemo).performClick();
        assertEquals("snInfo error!", ShadowToast.getTextOfLatestToast());
        // A refused snInfo must not open the lock screen, so no started activity may be queued.
        assertNull(shadowOf(home).getNextStartedActivity());

        key.setText("some key");
        // The key is filled in first so that the check on it proves btn_empty1 cleared it;
        // btn_empty clears snInfo.
        home.findViewById(R.id.btn_empty).performClick();
        home.findViewById(R.id.btn_empty1).performClick();
        assertEquals("", snInfo.getText().toString());
        assertEquals("", key.getText().toString());

        snInfo.setText(good);
        key.setText("the key");
        home.findViewById(R.id.startdemo).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        // The lock screen is started with request code 123; the reply below uses 0x7B, which is
        // also 123, as its result code.
        assertEquals(123, started.requestCode);
        assertEquals(good, started.intent.getStringExtra("snInfo"));
        assertEquals("the key", started.intent.getStringExtra("key"));

        // the lock screen returns 0x7B with the new key after a key reset
        shadowOf(home).receiveResult(started.intent, 0x7B, new Intent().putExtra("newKey", "new key"));
        // The newKey extra of that reply is what lands in the key field.
        assertEquals("new key", key.getText().toString());
    }
}
