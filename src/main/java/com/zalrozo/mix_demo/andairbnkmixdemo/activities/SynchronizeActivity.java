/*
 * Shows a numeric field prefilled with the current Unix time in seconds and returns whatever the
 * user leaves in it to the calling activity. The synchronize button sends the text back as the
 * "localTime" extra with result code 666, while the back text closes the screen without setting a
 * result. initView must run before getAndcheck, which reads the field it fills.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrozo.mix_demo.andairbnkmixdemo.R;

public class SynchronizeActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private EditText ed_localTime;
    /**
     * Set by getAndcheck just before the click handler puts it in the result intent, so the value
     * returned is the text at the moment of the tap.
     */
    private String localTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode moves the window up when the keyboard opens instead of resizing the layout, so
        // the input stays visible.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //TOP STATUS BAR
        if (Build.VERSION.SDK_INT >= 23) {
            // Only on API 23 and above: asks for dark status-bar icons and lets the layout draw
            // behind the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_synctime);
        // Must come before any click, because getAndcheck only reads the field once initView has
        // assigned it.
        initView();
        Button btn = findViewById(R.id.btn_Synchronize);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAndcheck()) {
                    Intent intent = new Intent();
                    intent.putExtra("localTime", localTime);
                    // The caller has to check for code 666, and the extra is returned as raw text,
                    // not parsed as a number.
                    SynchronizeActivity.this.setResult(666, intent);
                    SynchronizeActivity.this.finish();
                }
            }
        });
        TextView tv_sync_back = findViewById(R.id.sync_back);
        tv_sync_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        ed_localTime = findViewById(R.id.synchronize_input_localTime);
        ed_localTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Integer division drops the milliseconds, for example 1700000000987 ms becomes
        // 1700000000.
        ed_localTime.setText(String.valueOf(System.currentTimeMillis() / 1000));
    }

    /**
     * Returns false only when the field exists and its text is exactly empty, so whitespace-only
     * input passes, and a null field returns true with localTime unchanged.
     */
    private boolean getAndcheck() {
        if (ed_localTime != null) {
            localTime = ed_localTime.getText().toString();
            if ("".equals(localTime)) {
                Toast.makeText(this, "localTime cannot be empty!",
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }
}
