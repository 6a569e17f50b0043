/*
 * Collects a key string and returns it to the caller with result code 333, after checking its
 * format. A valid key ends with 32 characters that must equal BaseUtils.MD5 of everything before
 * them. Failed checks show a toast and keep the screen open. The back label closes the screen
 * without returning a result.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrozo.codelib.bluetoothKeyUtils.BaseUtils;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;

import java.security.NoSuchAlgorithmException;

public class SetKeyActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private EditText ed_key;
    /**
     * Starts empty and is overwritten by getAndcheck on each sync click, so the returned extra is
     * always the text just checked.
     */
    private String key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_setkey);
        initView();


        Button btn_Synchronize = findViewById(R.id.btn_Synchronize);
        btn_Synchronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is returned only when the check passes; otherwise the toast from
                // getAndcheck is the only feedback.
                if (getAndcheck()) {
                    Intent intent = new Intent();
                    intent.putExtra("key", key);
                    setResult(333, intent);
                    finish();
                }
            }
        });

        TextView synback = findViewById(R.id.sync_back);
        synback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        ed_key = findViewById(R.id.et_key);
    }

    /**
     * Returns true when the key text is non-empty, longer than 32 characters, and its last 32
     * characters equal BaseUtils.MD5 of the leading part. For example, a 40-character key hashes
     * its first 8 characters and compares the result with the final 32. If the field was not
     * found, every check is skipped and true is returned with key unchanged.
     */
    private boolean getAndcheck() {

        if (ed_key != null) {
            key = ed_key.getText().toString();
            if ("".equals(key)) {
                Toast.makeText(this, "key cannot be empty!", Toast.LENGTH_LONG).show();
                return false;
            }
            // A key of exactly 32 characters is refused too, so the hashed part is never empty.
            if (key.length() <= 32) {
                Toast.makeText(this, "key error!", Toast.LENGTH_LONG).show();
                return false;
            }
            String md5;
            try {
                md5 = BaseUtils.MD5(key.substring(0, key.length() - 32), "");
            } catch (NoSuchAlgorithmException e) {
                // Without MD5 no suffix can match, so the key is refused below.
                md5 = "";
            }
            // String.equals is case-sensitive, so the suffix must match the MD5 result's letter
            // case exactly.
            if (!md5.equals(key.substring(key.length() - 32))) {
                Toast.makeText(this, "key error!", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }
}
