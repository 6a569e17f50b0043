/*
 * Lists the lock's records passed in the "records" extra, one row per record through
 * ListViewDemoAdapter. The delete-all button returns a result carrying a "mark" extra, which the
 * caller's request 888 reads as the order to delete every record on the lock; the back label
 * closes the screen without a result.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrozo.blellib.datafactory.PowerOffRecord;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.adapters.ListViewDemoAdapter;

import java.util.List;

/**
 * 记录界面
 */
public class RecordActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // A missing extra gives null, which the adapter shows as an empty list.
        List<PowerOffRecord> records = (List<PowerOffRecord>) getIntent().getSerializableExtra("records");
        ListView listView = (ListView) findViewById(R.id.lv_records);
        listView.setAdapter(new ListViewDemoAdapter(this, records));

        Button btnDeleteAll = (Button) findViewById(R.id.btn_delete_all);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 删除全部记录：mark 不为空即可
                Intent intent = new Intent();
                intent.putExtra("mark", "deleteAll");
                setResult(888, intent);
                finish();
            }
        });

        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
