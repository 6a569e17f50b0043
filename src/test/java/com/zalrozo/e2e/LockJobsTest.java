/*
 * Drives the lock screen's jobs through its buttons and the screens it opens, against the lock
 * that the LockRig base class powers on before each test. Each test starts on a fresh
 * MainActivity, usually through connected(). It follows any child screen with next() and returns
 * that screen's result with giveResult(). Results are checked against both the UI and the lock's
 * own state (handle, clock, config frame, records). The helpers at the end turn the record list
 * and the latest dialog into plain values for comparing.
 */
package com.zalrozo.e2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrozo.blellib.LockManager;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.ConfigActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.HomeActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.MainActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.OpenDirectionActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.RecordActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.SetKeyActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.SynchronizeActivity;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.UtilTools;
import com.zalrozo.standin.ExampleKeys;
import com.zalrozo.standin.LockStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lock screen's work, from connecting to disconnecting, each from its screen, against the lock stand-in. */
public class LockJobsTest extends LockRig {

    @Test
    public void connectsByScanningThenFromTheCachedModel() {
        MainActivity main = mainScreen();
        assertEquals(R.mipmap.no_connected, statusImage(main));
        // The first connect has no cached model, so the lock must be found by scanning before the
        // locked image appears.
        click(main, R.id.connect);
        waitFor("the locked image from the polled advertising", () -> statusImage(main) == R.mipmap.locked);
        assertTrue("found by scanning", lock.timesHeard() > 0);
        assertEquals(1, cachedModels());
        assertFalse(main.findViewById(R.id.connect).isEnabled());
        assertTrue(main.findViewById(R.id.disconnect).isEnabled());
        click(main, R.id.disconnect);

        // The count taken after disconnecting is the baseline: a second connect from the cached
        // model must not make the lock be heard again.
        int heard = lock.timesHeard();
        MainActivity again = mainScreen();
        click(again, R.id.connect);
        waitFor("the locked image", () -> statusImage(again) == R.mipmap.locked);
        assertEquals("connected from the cached model, without a scan", heard, lock.timesHeard());
        assertTrue(shadowOf(last(gatts())).isConnected());
    }

    @Test
    public void bluetoothTurnedOnBeforeAnyLockIsFoundStartsNoConnection() {
        // Bluetooth is brought up by the library directly, with no connect click, so no lock has
        // been found yet when the STATE_ON broadcast arrives.
        new LockManager(mainScreen(), 60, true, ExampleKeys.SERIAL, null).initBluetooth();
        idle();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(gatts().isEmpty());
    }

    @Test
    public void pollingGoesOnWhenTheLockDropsTheLink() {
        MainActivity main = connected();
        // The link drop comes from the shadow GATT, so the app sees it as a real disconnection.
        shadowOf(last(gatts())).notifyDisconnection(ExampleKeys.MAC);   // the lock goes out of range
        long nextPoll = System.currentTimeMillis() + 6000;   // its advertising request fails
        // The condition reads the real clock, and each waitFor pass sleeps 20 ms, so this takes
        // about 300 passes, well inside the 600 allowed.
        waitFor("the next poll", () -> System.currentTimeMillis() > nextPoll);
        click(main, R.id.disconnect);
        // A disconnect that still finishes the screen shows the app's poll loop survived the
        // dropped link.
        assertTrue(main.isFinishing());
    }

    @Test
    public void commandsWaitForTheFirstAdvertisingReply() {
        MainActivity main = mainScreen();
        click(main, R.id.connect);
        // Steps 1 ms of looper time at a time, not waitFor's 100 ms, and stops the moment
        // disconnect is enabled. This catches the window after the link is up but before the first
        // advertising reply. The yield every 50 steps gives the app's own threads a chance to run.
        for (int ms = 0; ms < 60_000 && !main.findViewById(R.id.disconnect).isEnabled(); ms++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            if (ms % 50 == 0) Thread.yield();
        }
        // A command in that window is refused, and the same command works once the locked image
        // shows the reply has arrived.
        expectToast("Not connected!", () -> click(main, R.id.lock));
        waitFor("the locked image", () -> statusImage(main) == R.mipmap.locked);
        expectToast("Success!", () -> click(main, R.id.unlock));
    }

    @Test
    public void locksAndUnlocks() {
        MainActivity main = connected();
        expectToast("Success!", () -> click(main, R.id.unlock));
        // The handle state is checked straight after the toast, before the image is awaited, so
        // the lock has changed before the screen shows it.
        assertEquals(LockStandIn.OPEN, lock.handleState());
        waitFor("the open image", () -> statusImage(main) == R.mipmap.opened);

        expectToast("Success!", () -> click(main, R.id.lock));
        assertEquals(LockStandIn.LOCKED, lock.handleState());
        waitFor("the locked image", () -> statusImage(main) == R.mipmap.locked);
    }

    @Test
    public void showsTheLockTime() {
        lock.setClock(1714558800L);   // 2024-05-01 10:20:00 UTC
        MainActivity main = connected();
        click(main, R.id.gettime);
        // Integer division drops the seconds to the whole minute before converting to
        // milliseconds, for example 125 s gives 2 minutes and then 120000 ms.
        String expected = UtilTools.utcToLocal(lock.clockSeconds() / 60 * 60_000L);
        waitFor("the lock time dialog", () -> dialogText().equals(expected));
        // The right button closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_btn_right).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsRecordsThenDeletesThemAll() {
        MainActivity main = connected();
        expectToast("Success!", () -> click(main, R.id.unlock));
        // One unlock and one lock leave exactly two records, listed in that order.
        expectToast("Success!", () -> click(main, R.id.lock));

        RecordActivity records = openRecords(main);
        assertEquals(rows("manual unlock", "manual lock"), rows(records));
        click(records, R.id.btn_delete_all);
        // The delete happens on the way back to the main screen, which shows the toast once it
        // gets the result.
        expectToast("Success!", () -> giveResult(main, records));

        assertEquals(rows(), rows(openRecords(main)));
    }

    @Test
    public void syncsTheLockTime() {
        MainActivity main = connected();
        click(main, R.id.setlocaltime);
        SynchronizeActivity sync = next(main, SynchronizeActivity.class);
        EditText time = sync.findViewById(R.id.synchronize_input_localTime);
        time.setText("");
        // An empty time is refused by the sync screen itself, so only the second click reaches the
        // lock.
        expectToast("localTime cannot be empty!", () -> click(sync, R.id.btn_Synchronize));
        time.setText("1700000000");
        click(sync, R.id.btn_Synchronize);
        expectToast("Success!", () -> giveResult(main, sync));
        long clock = lock.clockSeconds();
        // Up to 59 seconds past the set value are allowed, since the lock's clock keeps running
        // after the sync.
        assertTrue("lock clock " + clock, clock >= 1700000000L && clock < 1700000000L + 60);
    }

    @Test
    public void configuresTheLock() {
        MainActivity main = connected();
        click(main, R.id.config);
        ConfigActivity config = next(main, ConfigActivity.class);
        assertEquals("only the M500 has auxiliary rotation", android.view.View.GONE,
                config.findViewById(R.id.auxiliaryrotation).getVisibility());
        click(config, R.id.btn_door_direction);
        OpenDirectionActivity direction = next(config, OpenDirectionActivity.class);
        click(direction, R.id.back);
        assertTrue(direction.isFinishing());

        ((android.view.ViewGroup) config.findViewById(R.id.segment_control_view)).getChildAt(1).performClick();
        SeekBar closeTime = config.findViewById(R.id.seek_bar_auto);
        closeTime.setProgress(0);
        // Progress 0 is refused on the config screen, so no frame is sent until the progress is
        // non-zero.
        expectToast("Please set the auto-close time", () -> click(config, R.id.btn_config));
        closeTime.setProgress(3);   // 30 s
        click(config, R.id.btn_config);
        expectToast("Success!", () -> giveResult(main, config));
        byte[] frame = lock.lastConfig();   // mode 1, sub 6, then direction (right) and auto-close (on)
        // Only bytes 0, 1, 4 and 5 of the config frame are compared; the two bytes in between are
        // not pinned.
        assertArrayEquals(new byte[]{1, 6, 1, 1}, new byte[]{frame[0], frame[1], frame[4], frame[5]});
    }

    @Test
    public void resetsTheKeyAndTakesItHome() {
        // Starts from the home screen, so MainActivity gets its key file and key from home's
        // fields, not from mainScreen().
        HomeActivity home = launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        ((EditText) home.findViewById(R.id.et_content)).setText(ExampleKeys.SN_INFO);
        ((EditText) home.findViewById(R.id.et_content1)).setText(ExampleKeys.KEY);
        click(home, R.id.startdemo);
        MainActivity main = next(home, MainActivity.class);
        click(main, R.id.connect);
        waitFor("the locked image", () -> statusImage(main) == R.mipmap.locked);

        click(main, R.id.setKey);
        SetKeyActivity setKey = next(main, SetKeyActivity.class);
        EditText key = setKey.findViewById(R.id.et_key);
        expectToast("key cannot be empty!", () -> click(setKey, R.id.btn_Synchronize));
        key.setText("0123");
        // A key that is present but malformed gets a different refusal than an empty one.
        expectToast("key error!", () -> click(setKey, R.id.btn_Synchronize));
        String newKey = ExampleKeys.key("MainKey-ZL300001-0002");
        key.setText(newKey);
        click(setKey, R.id.btn_Synchronize);
        expectToast("Success!", () -> giveResult(main, setKey));
        // The new key goes back to the home screen as main's result, and home puts it into its key
        // field.
        assertEquals(0x7B, shadowOf(main).getResultCode());
        giveResult(home, main);
        assertEquals(newKey, ((EditText) home.findViewById(R.id.et_content1)).getText().toString());
    }

    @Test
    public void disconnects() {
        MainActivity main = connected();
        BluetoothGatt gatt = last(gatts());
        assertTrue(shadowOf(gatt).isConnected());
        click(main, R.id.disconnect);
        assertTrue(main.isFinishing());
        // Disconnecting both drops the link and closes the GATT, so nothing stays open after the
        // screen finishes.
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    /**
     * The record screen only starts after the app has fetched the records, so it waits for the
     * start. peek leaves the intent in place for next() to take.
     */
    private RecordActivity openRecords(MainActivity main) {
        click(main, R.id.record);
        waitFor("the record list", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return next(main, RecordActivity.class);
    }

    /**
     * Puts the expected types into a List so it can be compared with rows(records); with no
     * arguments it gives the empty list.
     */
    private static List<String> rows(String... types) {
        List<String> l = new ArrayList<>();
        for (String t : types) l.add(t);
        return l;
    }

    /** The type column of each row, with a time in it. */
    private static List<String> rows(RecordActivity records) {
        // Each row is built by the adapter with no view to reuse. Its time must end in ":00",
        // since record times only go down to the minute.
        ListView list = records.findViewById(R.id.lv_records);
        ListAdapter adapter = list.getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            String time = ((TextView) row.findViewById(R.id.content_time)).getText().toString();
            assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"));
            l.add(((TextView) row.findViewById(R.id.content_type)).getText().toString());
        }
        return l;
    }

    /**
     * Gives "" when there is no dialog, it is hidden, or it has no content view, so a waitFor
     * comparison never sees null.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_common_tv_content);
        return t == null ? "" : t.getText().toString();
    }

    /**
     * Needs a non-empty list; an empty one makes get throw IndexOutOfBoundsException.
     */
    private static <T> T last(List<T> l) {
        return l.get(l.size() - 1);
    }
}
