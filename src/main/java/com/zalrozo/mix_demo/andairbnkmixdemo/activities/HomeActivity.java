/*
 * Entry screen that collects an snInfo string and a key, and launches MainActivity with both.
 * Before launching, it checks that snInfo is non-empty and that LockPackageBuilder.parseLockSn can
 * extract a serial from it. MainActivity is started for a result under request code 123. Any
 * "newKey" it returns replaces the key field's text, so the next launch uses the updated key. Two
 * clear buttons empty the two fields.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrozo.codelib.LockPackageBuilder;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;

import java.io.Serializable;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener,Serializable {

    private static final String TAG = "LockLib";
    private EditText etSnInfo;
    private EditText etKey;
    private Button btnStart;
    private Button btnClearSnInfo;
    private Button btnClearKey;
    /**
     * Refreshed from the edit fields on every start click; these fields are not read anywhere
     * else.
     */
    private String snInfo;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_home);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
            //android 6.0以上如果targetSdkVersion >=23，需要申请危险权限才能获取到系统服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Asks for coarse location at runtime on API 23 and above. Request code 111 is
                // matched nowhere in this class, and setup continues without waiting for the
                // answer.
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 111); //自己定义常量
            }

        initView();
    }

    private void initView(){
        etSnInfo = findViewById(R.id.et_content);
        etKey = findViewById(R.id.et_content1);
        btnStart = findViewById(R.id.startdemo);
        btnClearSnInfo = findViewById(R.id.btn_empty);
        btnClearSnInfo.setOnClickListener(this);
        btnClearKey = findViewById(R.id.btn_empty1);
        btnClearKey.setOnClickListener(this);
        btnStart.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startdemo:
                snInfo = etSnInfo.getText().toString();
                key = etKey.getText().toString();
                // Only snInfo must be non-empty; an empty key is passed on as is.
                if (snInfo.length() > 0){
                    // A null serial from LockPackageBuilder is taken to mean the snInfo text is malformed,
                    // and nothing is launched.
                    if(LockPackageBuilder.parseLockSn(snInfo)==null){
                        Toast.makeText(this, "snInfo error!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("snInfo",snInfo);
                    intent.putExtra("key",key);
                    // Request code 123 is what onActivityResult checks before reading newKey.
                    startActivityForResult(intent,123);
                }
                else {
                    Toast.makeText(this, "Sninfo cannot be empty!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_empty:
                etSnInfo.setText("");
                break;
            case R.id.btn_empty1:
                etKey.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: any result carrying data replaces the key field. If
        // newKey is absent, getStringExtra returns null and the field ends up empty.
        if(requestCode == 123&&data!=null){
            String newKey=data.getStringExtra("newKey");
            etKey.setText(newKey);
        }
    }
}
