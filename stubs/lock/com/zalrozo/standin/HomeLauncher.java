/*
 * The start command: Robolectric is the app's host. This does the host's part (Bluetooth LE on
 * and enabled, the lock stand-in advertising, the local firmware server and its property), then
 * launches the app from the manifest's MAIN/LAUNCHER entry as a launcher would and prints what
 * the screen shows. Run: mvn -q test -Dtest=HomeLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * (its name matches none of surefire's default test patterns, so `mvn test` skips it).
 */
package com.zalrozo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeLauncher {

    /** The phone's part: Fresco's native loader in test mode, Bluetooth LE present and switched on. */
    public static void hostPart(Application app) {
        SoLoader.setInTestMode();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        hostPart(app);
        LockStandIn lock = ExampleKeys.lock(app);
        lock.powerOn();
        try (FirmwareServer firmware = new FirmwareServer()) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
            if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            String name = found.get(0).activityInfo.name;
            launch.setClassName(app.getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity home = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            StringBuilder out = new StringBuilder();
            out.append("\n== ").append(name).append(" (").append(home.getTitle()).append(") ==\n");
            print(home.findViewById(android.R.id.content), out);
            out.append("\nLock stand-in advertising: serial ").append(ExampleKeys.SERIAL)
                    .append(", address ").append(ExampleKeys.MAC).append(", locked\n");
            out.append("Firmware served at ").append(firmware.url()).append("\n");
            out.append("\nExample snInfo (key file) to paste:\n").append(ExampleKeys.SN_INFO).append("\n");
            out.append("Example key to paste:\n").append(ExampleKeys.KEY).append("\n");
            System.out.println(out);
        } finally {
            lock.powerOff();
        }
    }

    /** Each shown TextView (EditText, Button) in layout order: its text, or its hint when empty. */
    private static void print(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
            boolean empty = t.getText().length() == 0;
            out.append("[").append(v.getClass().getSimpleName()).append(id).append("] ")
                    .append(empty && t.getHint() != null ? "hint: " + t.getHint() : "\"" + t.getText() + "\"")
                    .append("\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), out);
        }
    }
}
