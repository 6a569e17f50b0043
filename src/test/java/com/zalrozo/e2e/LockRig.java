package com.zalrozo.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.zalrozo.blellib.bluetooth.ClientManager;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.MainActivity;
import com.zalrozo.standin.ExampleKeys;
import com.zalrozo.standin.HomeLauncher;
import com.zalrozo.standin.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the lock jobs: Bluetooth on, the lock stand-in advertising, screens launched
 * as Android would launch them and results handed back to the screens that asked for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockRig {
    protected Application app;
    protected LockStandIn lock;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Map<Activity, Intent> requests = new HashMap<>();

    @Before
    public void powerOn() throws Exception {
        // static state of the app outlives one test in the same sandbox
        clearStatic(ClientManager.class, "client");
        clearStatic(MainActivity.class, "mLockManager");
        clearStatic(MainActivity.class, "mLockerModel");
        app = RuntimeEnvironment.getApplication();
        HomeLauncher.hostPart(app);
        lock = ExampleKeys.lock(app);
        lock.powerOn();
    }

    @After
    public void powerOff() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished and destroyed by the app itself
            }
        }
        lock.powerOff();
        idle();
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The lock screen, as the home screen starts it with the example key file and key. */
    protected MainActivity mainScreen() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("snInfo", ExampleKeys.SN_INFO).putExtra("key", ExampleKeys.KEY));
    }

    /** The lock screen, connected, showing the locked lock. */
    protected MainActivity connected() {
        MainActivity main = mainScreen();
        click(main, R.id.connect);
        waitFor("the locked image", () -> statusImage(main) == R.mipmap.locked);
        return main;
    }

    /** Launches the screen that `from` started for a result, of the given class. */
    protected <A extends Activity> A next(Activity from, Class<A> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen started by " + from.getClass().getSimpleName(), started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        A a = launch(type, started.intent);
        requests.put(a, started.intent);
        return a;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    protected void giveResult(Activity parent, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    protected void click(Activity a, int id) {
        settle();
        idle();
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A moment of real time, for what the app's own threads (its poll timer) post. */
    private static void settle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass (looper time and a little real time for the app's threads) until it holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            settle();
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the toast, shown after the call that follows. */
    protected void expectToast(String text, Runnable action) {
        ShadowToast.reset();
        action.run();
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static int statusImage(Activity main) {
        Drawable d = ((ImageView) main.findViewById(R.id.img_device_status)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    protected android.bluetooth.BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The app's GATT connections to the lock so far. */
    protected List<BluetoothGatt> gatts() {
        return shadowOf(adapter().getRemoteDevice(ExampleKeys.MAC)).getBluetoothGatts();
    }

    protected int cachedModels() {
        try (android.database.Cursor c = new com.zalrozo.blellib.sqlite.DBHelper(app).getReadableDatabase()
                .rawQuery("select lockSn from sdk_lockmodel where lockSn = ?", new String[]{ExampleKeys.SERIAL})) {
            return c.getCount();
        }
    }
}
