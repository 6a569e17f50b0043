/*
 * Lets the user edit a lock's auto-close, magnet and auxiliary-rotation settings and hands them
 * back to the screen that started it. One seek bar does double duty. While the magnet switch is
 * on, the bar drives magnetTime through magnetTimeChanged. While it is off, the bar drives
 * closeTime through noMagnetTimeChanged. Both paths also rewrite tvAutoTime with a readable
 * duration. The confirm button checks that the active value is not zero. It then returns every
 * setting as intent extras with result code 555 and finishes. The bound view fields are filled by
 * ConfigActivity_ViewBinding when ButterKnife.bind runs in onCreate.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.views.SegmentControlView;

/**
 * 设置界面
 */

public class ConfigActivity extends AppCompatActivity {
    /**
     * Only matched against requestCode in onRequestPermissionsResult; this class itself never
     * issues a permission request with it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * ButterKnife fills these fields when bind runs, so they are null before that call and after
     * the binding's unbind.
     */
    @BindView(R.id.seek_bar_auto)
    SeekBar seekBarAuto;
    @BindView(R.id.tv_auto_time)
    TextView tvAutoTime;
    @BindView(R.id.btn_switch)
    Switch btnAutoCloseSwitch;
    @BindView(R.id.btn_switch1)
    Switch btnAuxiliaryRotationSwitch;
    /**
     * Shown only while btnAutoCloseSwitch is checked; its initial visibility comes from the layout.
     */
    @BindView(R.id.view_autolock)
    LinearLayout autoView;
    @BindView(R.id.back)
    TextView back;
    /**
     * Made visible only when the launching intent's lockType is "M500"; otherwise it keeps the
     * layout's visibility.
     */
    @BindView(R.id.auxiliaryrotation)
    View auxiliaryrotation;
    /**
     * Chooses which value table the shared seek bar drives, and which zero check the confirm
     * button applies.
     */
    @BindView(R.id.btn_switch_magnet)
    Switch btnMagnetSwitch;
    @BindView(R.id.segment_control_view)
    SegmentControlView segmentControl;
    private String lockSn;
    /**
     * Held as a string because it is returned as a String extra. The value "0" means no magnet
     * time has been chosen and blocks confirmation. The initial "3" equals what progress 1
     * assigns.
     */
    private String magnetTime = "3";//磁铁时间
    /**
     * Held in seconds, as the switch in noMagnetTimeChanged shows: progress 8 stores 120 and
     * displays "2" plus the minutes unit. Zero blocks confirmation while auto-close is on. The
     * initial 10 equals what progress 1 assigns.
     */
    private int closeTime = 10;
    /**
     * Lists the same values that magnetTimeChanged assigns, shifted by one index. magnetArray[0]
     * "3" is the value for progress 1, because progress 0 maps to "0".
     */
    private String[] magnetArray = new String[]{"3", "4", "5", "8", "10", "15", "20", "25", "30", "40", "50", "60", "80", "100", "120", "140", "160", "180"};
    /**
     * Lists the same seconds as noMagnetTimeChanged, shifted by one index. For example,
     * closeArray[6] is 90, which progress 7 assigns.
     */
    private int[] closeArray = new int[]{10, 20, 30, 40, 50, 60, 90, 120, 150, 180, 240, 300, 360, 420, 480, 600, 780, 900, 1200, 1500, 1800};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_config);
        // Must come after setContentView, because binding looks views up in the inflated decor
        // view. It must also come before initView, which attaches listeners to the bound fields.
        ButterKnife.bind(this);
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and above, the layout extends under the status bar and the status bar
            // icons are drawn dark.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        initView();
    }

    private void initView() {
        // Yields null when the extra is absent; the constant-first equals treats that as not
        // "M500".
        String lockType = getIntent().getStringExtra("lockType");
        if ("M500".equals(lockType)) {
            auxiliaryrotation.setVisibility(View.VISIBLE);
        }
        btnAutoCloseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Hides the auto-lock row when auto-close is turned off.
                autoView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        btnMagnetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the magnet switch changes which table the bar means, so both values are
                // reset to zero. The two direct calls refresh the label even when the bar is
                // already at 0. In that case setProgress(0) changes nothing and fires no progress
                // callback. After a toggle, confirmation is refused until the bar is moved off 0.
                magnetTimeChanged(0);
                noMagnetTimeChanged(0);
                seekBarAuto.setProgress(0);
            }
        });
        seekBarAuto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the switch at each change, so the same progress number is interpreted by
                // whichever table is active at that moment.
                if (btnMagnetSwitch.isChecked()) {
                    magnetTimeChanged(progress);
                } else {
                    noMagnetTimeChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Maps progress 0 to 18 onto a magnet time in seconds, stored as a string and shown with the
     * seconds unit. For example, progress 4 stores "8" and shows "8" plus the unit. Progress
     * outside 0 to 18 leaves both the label and magnetTime unchanged.
     */
    private void magnetTimeChanged(int progress) {
        switch (progress) {
            case 0:
                String s0 = "0" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s0);
                magnetTime = "0";
                break;
            case 1:
                String s1 = "3" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s1);
                magnetTime = "3";
                break;
            case 2:
                String s2 = "4" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s2);
                magnetTime = "4";
                break;
            case 3:
                String s3 = "5" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s3);
                magnetTime = "5";
                break;
            case 4:
                String s4 = "8" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s4);
                magnetTime = "8";
                break;
            case 5:
                String s5 = "10" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s5);
                magnetTime = "10";
                break;
            case 6:
                String s6 = "15" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s6);
                magnetTime = "15";
                break;
            case 7:
                String s7 = "20" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s7);
                magnetTime = "20";
                break;
            case 8:
                String s8 = "25" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s8);
                magnetTime = "25";
                break;
            case 9:
                String s9 = "30" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s9);
                magnetTime = "30";
                break;
            case 10:
                String s10 = "40" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s10);
                magnetTime = "40";
                break;
            case 11:
                String s11 = "50" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s11);
                magnetTime = "50";
                break;
            case 12:
                String s12 = "60" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s12);
                magnetTime = "60";
                break;
            case 13:
                String s13 = "80" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s13);
                magnetTime = "80";
                break;
            case 14:
                String s14 = "100" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s14);
                magnetTime = "100";
                break;
            case 15:
                String s15 = "120" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s15);
                magnetTime = "120";
                break;
            case 16:
                String s16 = "140" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s16);
                magnetTime = "140";
                break;
            case 17:
                String s17 = "160" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s17);
                magnetTime = "160";
                break;
            case 18:
                String s18 = "180" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s18);
                magnetTime = "180";
                break;
        }
    }

    /**
     * Maps progress 0 to 21 onto closeTime in seconds. Labels below 60 use the seconds unit; from
     * 60 up they use minutes, with a seconds part only for the half minutes. For example, progress
     * 9 stores 150 and shows "2" plus the minutes unit, then "30" plus the seconds unit. Progress
     * outside 0 to 21 changes nothing.
     */
    private void noMagnetTimeChanged(int progress) {
        switch (progress) {
            case 0:
                String s0 = "0" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s0);
                closeTime = 0;
                break;
            case 1:
                String s1 = "10" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s1);
                closeTime = 10;
                break;
            case 2:
                String s2 = "20" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s2);
                closeTime = 20;
                break;
            case 3:
                String s3 = "30" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s3);
                closeTime = 30;
                break;
            case 4:
                String s4 = "40" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s4);
                closeTime = 40;
                break;
            case 5:
                String s5 = "50" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s5);
                closeTime = 50;
                break;
            case 6:
                // From this case on, the label switches to minutes while the stored value stays in
                // seconds: here 60 shows as 1 minute.
                String s6 = "1" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s6);
                closeTime = 60;
                break;
            case 7:
                String s7 = "1" + getResources().getString(R.string.act_lock_config_minutes_unit) + "30" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s7);
                closeTime = 90;
                break;
            case 8:
                String s8 = "2" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s8);
                closeTime = 120;
                break;
            case 9:
                String s9 = "2" + getResources().getString(R.string.act_lock_config_minutes_unit) + "30" + getResources().getString(R.string.act_lock_config_time_unit);
                tvAutoTime.setText(s9);
                closeTime = 150;
                break;
            case 10:
                String s10 = "3" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s10);
                closeTime = 180;
                break;
            case 11:
                String s11 = "4" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s11);
                closeTime = 240;
                break;
            case 12:
                String s12 = "5" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s12);
                closeTime = 300;
                break;
            case 13:
                String s13 = "6" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s13);
                closeTime = 360;
                break;
            case 14:
                String s14 = "7" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s14);
                closeTime = 420;
                break;
            case 15:
                String s15 = "8" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s15);
                closeTime = 480;
                break;
            case 16:
                String s16 = "10" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s16);
                closeTime = 600;
                break;
            case 17:
                String s17 = "13" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s17);
                closeTime = 780;
                break;
            case 18:
                String s18 = "15" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s18);
                closeTime = 900;
                break;
            case 19:
                String s19 = "20" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s19);
                closeTime = 1200;
                break;
            case 20:
                String s20 = "25" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s20);
                closeTime = 1500;
                break;
            case 21:
                String s21 = "30" + getResources().getString(R.string.act_lock_config_minutes_unit);
                tvAutoTime.setText(s21);
                closeTime = 1800;
                break;
        }
    }


    /**
     * One handler serves the confirm, door-direction and back controls; the binding class routes
     * all three clicks here.
     */
    @OnClick({R.id.btn_config, R.id.btn_door_direction, R.id.back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_config:
                // With auto-close on and the magnet off, a zero close time is refused. The close
                // time is not checked when the magnet is on.
                if (btnAutoCloseSwitch.isChecked() && !btnMagnetSwitch.isChecked() && closeTime == 0) {
                    Toast.makeText(this, getResources().getString(R.string.two_13), Toast.LENGTH_SHORT).show();
                    return;
                }
                // With the magnet on, the "0" sentinel is refused. It is left there by progress 0
                // or by toggling the switch.
                if (btnMagnetSwitch.isChecked() && "0".equals(magnetTime)) {
                    Toast.makeText(this, getResources().getString(R.string.two_14), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                // Flags are sent as ints, 1 for on and 0 for off. automaticClosingTime is in
                // seconds, and magneticTime is a string.
                intent.putExtra("direction", segmentControl.getSelectedIndex());
                intent.putExtra("enableAutoClose", btnAutoCloseSwitch.isChecked() ? 1 : 0);
                intent.putExtra("automaticClosingTime", closeTime);
                intent.putExtra("enableMagnetic", btnMagnetSwitch.isChecked() ? 1 : 0);
                intent.putExtra("magneticTime", magnetTime);
                // The mapping is inverted compared with the other flags: a checked
                // btnAuxiliaryRotationSwitch sends 0, an unchecked one sends 1.
                intent.putExtra("auxiliaryrotation", btnAuxiliaryRotationSwitch.isChecked() ? 0 : 1);
                // The caller must check result code 555 to tell a confirmed result from a plain
                // finish, which returns no result data.
                setResult(555, intent);
                finish();
                break;
            case R.id.btn_door_direction:
                Intent intent1 = new Intent(this, OpenDirectionActivity.class);
                // Started without expecting a result, so nothing chosen there flows back into this
                // screen's values.
                startActivity(intent1);
                break;

            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                int grantResult = grantResults[0];
            }
        }
    }

}
