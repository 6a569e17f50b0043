/*
 * Carries out a lock firmware upgrade over BLE, driven by advertisements from a scan for lockSn.
 * Startup begins a 30 s timeout, makes sure Bluetooth is on, and creates a BluetoothKitManager
 * whose callback, beaconListContract, advances the flow. The first advertisement not flagged image
 * A triggers a firmware download and then, through sendUpgradeCode and connectDevice, a key
 * command. An image-A advertisement makes upgradeVersion read the file and upgradeDevice stream it
 * through OadLockerProtocol. When progress reaches 1, the scan restarts, and the next non-image-A
 * advertisement completes the flow: the stored lock row is deleted and result 555 is returned. The
 * flags isSend, hasUpgraded, missDialog and upgradeVersionTag are shared across these callbacks
 * and keep each step from running twice.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.zalrozo.blellib.bluetooth.BluetoothKitManager;
import com.zalrozo.blellib.bluetooth.ClientManager;
import com.zalrozo.blellib.bluetooth.IBeaconListContract;
import com.zalrozo.blellib.bluetooth.ICBrecvData;
import com.zalrozo.blellib.bluetooth.ICBrecvProgress;
import com.zalrozo.blellib.bluetooth.LockerProtocol;
import com.zalrozo.blellib.bluetooth.OadLockerProtocol;
import com.zalrozo.blellib.datafactory.LockerAdvertising;
import com.zalrozo.blellib.datafactory.LockerModel;
import com.zalrozo.ota.OtaHexCodec;
import com.zalrozo.ota.LockFrameParser;
import com.zalrozo.blellib.sqlite.DBHelper;
import com.zalrozo.codelib.LockPackageBuilder;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.ApiClient;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.XToastUtil;
import com.tamic.novate.Novate;
import com.tamic.novate.download.DownLoadCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UpgradingActivity extends AppCompatActivity {
    private final static String TAG = "LockLib";
    /**
     * Created once in lockSearchInit, and reused after the transfer to search again for the
     * device.
     */
    private BluetoothKitManager kitManager;//用于搜索
    TextView tvUpgradeMsg;
    private String lockSn;
    private String secretKey;
    private String snInfo;
    private String key;
    private LockerProtocol lockerProtocol;
    private OadLockerProtocol oadLockerProtocol;
    /**
     * Null until the first advertisement is handled. Its MAC address is the target of every
     * connect, disconnect and clearRequest here.
     */
    private LockerModel lockBlueEnt;
    /**
     * Set when transfer progress reaches 1. Image-A advertisements are ignored while it is true,
     * and the next non-image-A advertisement takes the success path and clears it.
     */
    private boolean hasUpgraded;

    private CountDownTimer countDownTimer;
    /**
     * The timeout finishes the screen only while this is true, and upgradeDevice clears it as the
     * transfer starts.
     */
    private boolean missDialog;

    /**
     * Request code for the system enable-Bluetooth prompt. The state listener registered in
     * checkProcess continues the flow when the adapter turns on.
     */
    private static int REQUEST_ENABLE_BT = 1111;

    /**
     * Makes the download-then-command step run at most once per activity, even if more non-image-A
     * advertisements arrive.
     */
    private boolean isSend;
    /**
     * Stays null until a download succeeds. upgradeVersion starts a download when it finds this
     * null.
     */
    private String filePath;
    LockerAdvertising adv;
    /**
     * Used when the "lock.firmware.url" system property is unset.
     */
    private static final String downloadUrl = "https://firmware.example/firmware/M300_B3V1-1-3.bin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrading);
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        tvUpgradeMsg = findViewById(R.id.tv_upgrade_msg);
        initView();
    }

    private void initView() {

        Intent intent = getIntent();
        lockSn = intent.getStringExtra("lockSn");
        secretKey = intent.getStringExtra("secretKey");
        snInfo = intent.getStringExtra("snInfo");
        key = intent.getStringExtra("key");
        // Without a lockSn, no timer, scan or download is started and the screen just stays open.
        if (lockSn != null) {
            startTimer(30000);
            missDialog = true;
            checkProcess();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        stopDeviceScan();
        // Drops the connection and the queued requests for the lock before the final stopSearch.
        if (lockBlueEnt != null) {
            ClientManager.getClient(this).disconnect(lockBlueEnt.getMacAddress());
            ClientManager.getClient(this).clearRequest(lockBlueEnt.getMacAddress(), 0);
        }
        ClientManager.getClient(this).stopSearch();
    }

    IBeaconListContract beaconListContract = new IBeaconListContract() {
        @Override
        public void updataBeaconListView(LockerModel md) {
            // Stored in a field because sendUpgradeCode later reads getLockEvents from the most
            // recent advertisement.
            adv = new LockerAdvertising(md.getBytes());
            Log.i(TAG, " --------------- Beacon Refresh -------------- \n"
                    + " serialNumber -> " + adv.getSerialNumber());
            Log.e(TAG, String.format("md.getAdv().isImageA() -> %b", adv.isImageA()));
            // The image-A branch leads to the file transfer. Otherwise, the first time leads to
            // download and command, and after a finished transfer leads to success.
            if (adv.isImageA()) {
                if (!hasUpgraded) {
                    tvUpgradeMsg.setText("Do not remove the phone during the firmware upgrade");
                    try {
                        upgradeVersion(md);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!isSend) {
                    tvUpgradeMsg.setText("Downloading firmware upgrade");
                    lockBlueEnt = md;
                    downloadFile(0);
                    isSend = true;
                }
                if (hasUpgraded) {
                    hasUpgraded = false;
                    tvUpgradeMsg.setText("Upgrade success!");
                    // Stops the scan and disconnects before the database row is deleted and 555 is
                    // returned, which makes UpgradeActivity close as well.
                    destory();
                    SQLiteDatabase mdb = new DBHelper(getBaseContext()).getWritableDatabase();
                    mdb.execSQL("delete from sdk_lockmodel  where lockSn = ?", new Object[]{lockSn});
                    mdb.close();
                    setResult(555,new Intent());
                    finish();
                }
            }
        }
    };

    private void checkProcess() {
        Log.i(TAG, "--------  checkProcess  --------");
        tvUpgradeMsg.setText("Search and connect to the device");
        //Bluetooth state change listener
        ClientManager.getClient(this).registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                Log.i(TAG, String.format("onBluetoothStateChanged %b", openOrClosed));
                // Covers Bluetooth turning on later, for example after the user accepts the enable
                // prompt started below.
                if (openOrClosed) {
                    loadSecretKey();
                }
            }
        });
        BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        boolean isBtOpen = mBluetoothAdapter.isEnabled();
        if (!isBtOpen) {//检测蓝牙设备是否打开,未打开则跳转到打开页面
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            loadSecretKey();
        }
    }

    /**
     * Only logs and calls lockSearchInit; no key handling happens here.
     */
    private void loadSecretKey() {
        Log.i(TAG, "--------  loadSecretKey  --------");
        lockSearchInit();
    }

    /**
     * With type 0, a successful download goes straight on to sendUpgradeCode. With type 1, it only
     * records filePath, and a later image-A advertisement calls upgradeVersion again, this time
     * with the file present.
     */
    private void downloadFile(final int type) {
        tvUpgradeMsg.setText("Downloading files...");
        Novate novate = ApiClient.buildNovateNoCache(this);
        String fwUrl = System.getProperty("lock.firmware.url", downloadUrl); // a local server in runs and tests
        // The saved file name is the text after the last '/', so "a/b/fw.bin" becomes "fw.bin".
        novate.downloadMin("LockUpgrade", fwUrl, fwUrl.substring(fwUrl.lastIndexOf("/") + 1), new DownLoadCallBack() {
            @Override
            public void onStart(String url) {
                super.onStart(url);
                Log.v(TAG, "DownLoadMin onStart");
            }

            @Override
            public void onError(com.tamic.novate.Throwable e) {
                Log.v(TAG, "onError:" + e.getMessage());
                // filePath stays null here and isSend is already true, so the type 0 download is
                // not tried again in this activity.
                tvUpgradeMsg.setText("Download firmware failed");
            }

            @Override
            public void onSucess(String url, String pathStr, String fileName, long fileSize) {
                Log.v(TAG, "DownLoad onSuccess");
                Log.i(TAG, "path -> " + pathStr + "fileName -> " + fileName);
                // Built by plain concatenation, so the path is correct only if pathStr ends with a
                // separator.
                filePath = pathStr + fileName;
                if (type == 0) {
                    tvUpgradeMsg.setText("Send an upgrade command to the device");
                    sendUpgradeCode();
                }
            }

            @Override
            public void onProgress(String url, int progress, long total, long speed) {
                super.onProgress(url, progress, total, speed);
                Log.v(TAG, "DownLoad onProgress progress: " + progress + "%");
            }

            @Override
            public void onCancel() {
                super.onCancel();
                Log.v(TAG, "DownLoadMin onCancel");
            }
        });
    }

    private void lockSearchInit() {
        Log.i(TAG, "--------  lockSearchInit  --------");
        //Bluetooth state change listener
        ClientManager.getClient(this).registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                Log.i(TAG, String.format("Lock Upgrading onBluetoothStateChanged %b", openOrClosed));
            }
        });
        // Guards against a second scanner when the Bluetooth-on callback and the direct call both
        // reach this method.
        if (kitManager == null) {
            kitManager = new BluetoothKitManager(this, lockSn);//mac地址 or 设备sn
            kitManager.setBeaconListContract(beaconListContract);
        }
    }

    private void stopDeviceScan() {
        ClientManager.getClient(this).stopSearch();
    }

    /**
     * Called before the success cleanup and before the transfer connection, to drop the scan and
     * the command connection.
     */
    public void destory() {
        stopDeviceScan();
        if (lockBlueEnt != null) {
            ClientManager.getClient(this).disconnect(lockBlueEnt.getMacAddress());
            ClientManager.getClient(this).clearRequest(lockBlueEnt.getMacAddress(), 0);
        }
    }

    private void sendUpgradeCode() {
        Log.i(TAG, " -------------- sendUpgradeCode --------------- ");
        // The lock-events value from the latest advertisement is passed to the builder as the
        // version argument.
        int update_version = adv.getLockEvents();
        String sendCode = LockPackageBuilder.buildKeyPackage(snInfo, update_version, key);
        // A "500" return is treated as a key error, and 555 is still set so the caller closes too.
        if ("500".equals(sendCode)) {
            XToastUtil.showToast(this, "Key error!");
            setResult(555,new Intent());
            //页面关闭
            finish();
            return;
        }
        Log.i(TAG, " sendUpgradeCode V3 sendCode -> " + sendCode);
        // Created once and bound to the MAC known at that moment. Its receive callback only logs
        // successful frames.
        if (lockerProtocol == null) {
            lockerProtocol = new LockerProtocol(this, lockBlueEnt.getMacAddress());
            ICBrecvData recvListener = new ICBrecvData() {
                @Override
                public void recv(byte[] data, boolean isSuccess) {
                    if (isSuccess) {
                        Log.i(TAG, "Respond -> " + LockFrameParser.parseCommandId(data)
                                + "\n" + OtaHexCodec.bytesToString(data) + "\n" + "lockerProtocol");
                    }
                }
            };
            lockerProtocol.registerRecvCB(recvListener);
        }
        // The hex command is converted to bytes here and sent only after the connection reports
        // success.
        connectDevice(OtaHexCodec.hexToBytes(sendCode));
    }

    private void connectDevice(final byte[] sendCode) {
        Log.i(TAG, " ------- connectDevice ---------");
        // One connect retry with a 30 s timeout, and one service-discovery retry with a 10 s
        // timeout.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(1)
                .setConnectTimeout(30000)//连接超时
                .setServiceDiscoverRetry(1)//发现服务失败后，重试次数
                .setServiceDiscoverTimeout(10000)//发现服务超时
                .build();
        ClientManager.getClient(this).connect(lockBlueEnt.getMacAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                Log.i(TAG, " --------- connectDevice ------------ \n" + "onResponse code = " + code);
                // On any other code nothing is sent and nothing is retried here.
                if (code == REQUEST_SUCCESS) {//连接成功
                    lockerProtocol.otaSend(sendCode);
                }
            }
        });
    }

    /**
     * Counts transfers started on a connection, so a second success callback cannot start
     * oadUpgrade again. A failed connect resets it to 0, so the next successful connect starts a
     * transfer.
     */
    int upgradeVersionTag = 0;

    private void upgradeVersion(LockerModel md) throws IOException {
        Log.i(TAG, " -------------- upgradeVersion --------------- ");
        lockBlueEnt = md;
        Log.i(TAG, "filePath -> " + filePath);
        // With no file yet, this image-A advertisement only starts a type 1 download, and a later
        // one performs the transfer.
        if (filePath == null) {
            downloadFile(1);
            return;
        }
        // Releases the scan and any command connection before reconnecting for the transfer.
        destory();
        File file = new File(filePath);
        if (file.exists()) {
            Log.i(TAG, "file.exists() -> YES");
            try (FileInputStream stream = new FileInputStream(file)) {
                // The buffer is sized from available(), and the file is read with a single read
                // call.
                int length = stream.available();
                byte[] fileBytes = new byte[length];
                stream.read(fileBytes);
                // Created once and bound to the MAC of the first image-A advertisement that
                // reaches this point.
                if (oadLockerProtocol == null) {
                    oadLockerProtocol = new OadLockerProtocol(UpgradingActivity.this, lockBlueEnt.getMacAddress());
                }
                upgradeDevice(fileBytes);
            }
        } else {
            Log.i(TAG, "file.exists() -> NO");
        }
    }

    private void upgradeDevice(final byte[] bytes) {
        // Once the transfer connect begins, the 30 s timeout can no longer finish the screen.
        stopTimer();
        missDialog = false;
        Log.i(TAG, " ------- upgradeDevice ---------");
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(1)
                .setConnectTimeout(30000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(10000)
                .build();
        ClientManager.getClient(this).connect(lockBlueEnt.getMacAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (code == REQUEST_SUCCESS) {
                    if (upgradeVersionTag != 1) {
                        oadLockerProtocol.oadUpgrade(bytes, new ICBrecvProgress() {
                            @Override
                            public void upgradeProgress(float process) {
                                Log.i(TAG, "upgradeDevice progress -> " + process);
                                // Progress runs as a fraction, so 0.456 is shown as "45.6%".
                                if (process < 1) {
                                    String msg = String.format("%s %.1f%%", "Do not remove the phone during the firmware upgrade", process*100f);
                                    tvUpgradeMsg.setText(msg);
                                } else {
                                    // The restarted scan brings the next advertisement back to
                                    // beaconListContract, where hasUpgraded selects the success
                                    // path.
                                    if (kitManager != null) kitManager.searchDevice();
                                    hasUpgraded = true;
                                }

                            }
                        });
                        upgradeVersionTag++;
                    }
                } else {
                    upgradeVersionTag = 0;
                }
            }
        });
    }

    /** 开始请求超时计时
     * @param time
     */
    public void startTimer(long time) {
        // Ticks every second, but onTick does nothing; only onFinish acts.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Finishes without setResult, so UpgradeActivity receives null data and stays
                // open.
                if (missDialog) {
                    XToastUtil.showToast(UpgradingActivity.this, "Request timeout, please try again!");
                    stopTimer();
                    finish();
                }
            }
        }.start();
    }

    /**
     * Does nothing if no timer was started. It is called from onDestroy, onFinish and
     * upgradeDevice.
     */
    public void stopTimer() {
        Log.i(TAG, "--------  stopTimer  --------");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
