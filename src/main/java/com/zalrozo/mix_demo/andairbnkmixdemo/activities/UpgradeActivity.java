/*
 * Acts as a relay screen for the upgrade flow. Its upgrade button copies the "lockSn",
 * "secretKey", "snInfo" and "key" extras from its own starting intent into a request to
 * UpgradingActivity with code 555. Any return from that request that carries an intent closes this
 * screen with result 222, the same code the back text uses, so the caller cannot tell an upgrade
 * attempt from a plain back.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrozo.mix_demo.andairbnkmixdemo.R;

public class UpgradeActivity extends AppCompatActivity {
    private final static String TAG = "LockLib";
    private Intent intent;
    TextView tvUpgradeMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        tvUpgradeMsg = findViewById(R.id.tv_upgrade_msg);
        //TOP STATUS BAR
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Kept in a field so the click handler reads the extras at tap time, and any extra that is
        // missing is passed on as null.
        intent = getIntent();
        Button btn = findViewById(R.id.btn_upgrade1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UpgradeActivity.this, UpgradingActivity.class);
                i.putExtra("lockSn", intent.getStringExtra("lockSn"));
                i.putExtra("secretKey", intent.getStringExtra("secretKey"));
                i.putExtra("snInfo", intent.getStringExtra("snInfo"));
                i.putExtra("key", intent.getStringExtra("key"));
                // The request code 555 is what onActivityResult matches to close this screen.
                startActivityForResult(i, 555);
            }
        });

        TextView textView = findViewById(R.id.upgrade_back);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent();
                // An empty intent is attached so the caller receives non-null data even on back.
                setResult(222, intent1);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, only whether data is present. UpgradingActivity's timeout
        // finishes without setResult, so data is null and this screen stays open, while its
        // success and key-error paths set 555 with an empty intent, which closes it.
        if (requestCode == 555 && data != null) {
            Intent intent = new Intent();
            setResult(222, intent);
            finish();
        }
    }
}
