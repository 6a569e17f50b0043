/*
 * Starts the records screen with two power-off records, the same way the lock screen starts it.
 * The list must show one row per record, with the type code turned into a label. Delete-all must
 * finish the screen with result 888 and a mark extra, and back must finish it without setting a
 * result.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrozo.blellib.datafactory.PowerOffRecord;
import com.zalrozo.mix_demo.andairbnkmixdemo.activities.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The records screen lists the records and asks for all of them to be deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    @Test
    public void recordsAreListedAndDeleteAllReturnsMark() {
        List<PowerOffRecord> records = new ArrayList<>();
        // Type codes map to labels: "01" is shown as "manual unlock" and "03" as "auto lock".
        records.add(record("01", 28451520L));
        records.add(record("03", 28451580L));
        // started the way the lock screen starts it after a records reply
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("records", (Serializable) records)
                .putExtra("snInfo", "snInfo");

        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.lv_records);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter build a fresh row for each position, so each row is
        // checked on its own.
        assertEquals("manual unlock", typeText(adapter.getView(0, null, list)));
        assertEquals("auto lock", typeText(adapter.getView(1, null, list)));

        screen.findViewById(R.id.btn_delete_all).performClick();
        assertEquals(888, shadowOf(screen).getResultCode());
        assertNotNull(shadowOf(screen).getResultIntent().getStringExtra("mark"));
        assertTrue(screen.isFinishing());

        // A second screen is built from the same intent because the first one has already
        // finished.
        RecordActivity other = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        other.findViewById(R.id.back).performClick();
        assertTrue(other.isFinishing());
        // Back sets no result, so the code stays at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    /**
     * Only the type and time are set; the rows checked here read only the type.
     */
    private static PowerOffRecord record(String type, long minutes) {
        PowerOffRecord record = new PowerOffRecord();
        record.setType(type);
        record.setTime(minutes);
        return record;
    }

    private static String typeText(View row) {
        return ((TextView) row.findViewById(R.id.content_type)).getText().toString();
    }
}
