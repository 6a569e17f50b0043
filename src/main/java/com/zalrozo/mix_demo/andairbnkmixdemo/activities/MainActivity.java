/*
 * Drives one Bluetooth lock from a single screen. Connect resolves the lock serial from the snInfo
 * extra, then either restores a cached LockerModel from the sdk_lockmodel table or scans for the
 * device, and connects through LockManager. Once connected, a five-second timer posts ticks to
 * MyHandler, which requests advertising data. writeCallBack turns each advertising reply into a
 * status image and each command reply into a dialog, toast or new screen. Commands are built by
 * LockPackageBuilder from the latest advertising payload, snInfo and key, sent behind a loading dialog with a
 * countdown timeout, and the model is written back to the database after every reply.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.zalrozo.blellib.LockManager;
import com.zalrozo.blellib.bluetooth.ClientManager;
import com.zalrozo.blellib.bluetooth.IConnectCallBack;
import com.zalrozo.blellib.bluetooth.ISearchCallBack;
import com.zalrozo.blellib.bluetooth.IWriteCallBack;
import com.zalrozo.blellib.bluetooth.OadLockerProtocol;
import com.zalrozo.blellib.datafactory.LockerAdvertising;
import com.zalrozo.blellib.datafactory.LockerModel;
import com.zalrozo.ota.OtaHexCodec;
import com.zalrozo.blellib.datafactory.PowerOffRecord;
import com.zalrozo.ota.LockFrameParser;
import com.zalrozo.blellib.sqlite.DBHelper;
import com.zalrozo.codelib.LockPackageBuilder;
import com.zalrozo.codelib.bluetoothKeyUtils.BaseUtils;
import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.DialogUtils;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.UtilTools;
import com.zalrozo.mix_demo.andairbnkmixdemo.utils.XToastUtil;
import com.zalrozo.mix_demo.andairbnkmixdemo.views.DialogCommon;
import com.zalrozo.mix_demo.andairbnkmixdemo.views.LoadingStaticDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, Serializable {
    private static final String TAG = "LockLib";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Held statically, so the manager and the model outlive one instance of this activity;
     * search() sets the manager to null before each attempt.
     */
    private static LockManager mLockManager;
    /**
     * Filled either from the cached blob in the database or from the first scan result, and
     * serialized back to the database after each successful reply in writeCallBack.
     */
    private static LockerModel mLockerModel;

    /**
     * key comes from the launching intent. newKey is kept from the key-reset screen so it can be
     * returned to the caller once the lock confirms the reset.
     */
    private String key, newKey;
    private String lockSn;
    /**
     * Supplied by the launching intent; the serial lookup, the upgrade extras and every LockPackageBuilder
     * call are derived from it.
     */
    private String snInfo;

    /**
     * Guards the scan callback so connectDevice runs once, even when updateDevicesList fires
     * repeatedly with results.
     */
    boolean isFounded = false;
    /**
     * Set by connectCallBack; while false, onClick rejects every button except connect, disconnect
     * and upgrade.
     */
    private boolean mConnected;

    /**
     * Latest parsed advertising reply. Every command builder reads adv.getData(), so commands are
     * refused as not connected until an advertising reply has arrived after connecting.
     */
    private LockerAdvertising adv;

    private Button view_Connect, view_Disconnect;
    private View view_Lock, view_Unlock, view_Records, view_SetTime, view_GetTime,view_Upgrade,view_Setkey,view_Config;

    MyHandler handler;
    private Timer timer;
    private TimerTask task;
    /**
     * Index of the image last shown by refreshBtnImg; a repeated index returns early, so the same
     * image is not set again on every five-second poll.
     */
    int lastIndex;
    private SQLiteDatabase db;

    /**
     * Timeout for the current command, started with each send and cancelled when the reply
     * arrives.
     */
    private CountDownTimer countDownTimer;

    private OadLockerProtocol oadLockerProtocol;

    /**
     * True while a command waits for its reply; the countdown's onFinish dismisses the dialog and
     * shows the timeout toast only while it is still true.
     */
    private boolean missDialog;
    private SimpleDraweeView imgDeviceStatus;//连接状态设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco has to be initialized before the layout inflates its SimpleDraweeView.
        Fresco.initialize(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //状态栏文字颜色:黑色
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        initView();
        // Bound to the main looper, so ticks posted from the Timer thread are handled on the UI
        // thread.
        handler = new MyHandler(getMainLooper());
        DBHelper helper = new DBHelper(this);
        // The same writable database serves the model cache here and is handed to LockManager.
        db = helper.getWritableDatabase();
    }

    private void initView() {
        view_Lock = findViewById(R.id.lock);
        view_Unlock = findViewById(R.id.unlock);
        view_Config = findViewById(R.id.config);
        view_Records = findViewById(R.id.record);
        view_SetTime = findViewById(R.id.setlocaltime);
        view_Upgrade = findViewById(R.id.upgrade);
        view_Setkey = findViewById(R.id.setKey);
        view_GetTime = findViewById(R.id.gettime);
        view_Disconnect = findViewById(R.id.disconnect);
        view_Connect = findViewById(R.id.connect);

        view_Lock.setOnClickListener(this);
        view_Unlock.setOnClickListener(this);
        view_Config.setOnClickListener(this);
        view_Records.setOnClickListener(this);
        view_SetTime.setOnClickListener(this);
        view_GetTime.setOnClickListener(this);
        view_Upgrade.setOnClickListener(this);
        view_Setkey.setOnClickListener(this);
        view_Disconnect.setOnClickListener(this);
        view_Connect.setOnClickListener(this);

        imgDeviceStatus = findViewById(R.id.img_device_status);

        snInfo = getIntent().getStringExtra("snInfo");
        key = getIntent().getStringExtra("key");

        // Starts in the disconnected state: disconnect disabled and image 13 shown.
        view_Disconnect.setEnabled(false);
        refreshBtnImg(13);
    }

    /**
     * Maps a status index to an image. Indices 1, 3 and 6 to 13 are static drawables; 2 is an
     * animated GIF; any other value only enables the view. Example: a poll reporting the door
     * closed with the tongue extended calls this with 12; the next identical poll returns at the
     * first check.
     */
    private void refreshBtnImg(int nImgIndex) {
        if (nImgIndex == lastIndex)
            return;
        lastIndex = nImgIndex;

        switch (nImgIndex) {
            case 1:
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.locked));
                break;
            case 2:
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setAutoPlayAnimations(true)
                        .setUri(Uri.parse("asset://" + getPackageName() + "/connecting100_en.gif"))//设置uri
                        .build();
                imgDeviceStatus.setController(controller);
                break;
            case 3:
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.opened));
                break;

            case 6://锁舌受损
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.open_deadbolt_jammed));
                break;
            case 7://已连接
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.open_connected));
                break;
            case 8://闭锁准备好
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.click_to_unlock));
                break;
            case 9://doorOpened
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.opened_unlocked));
                break;
            case 10://Door is open and the tongue is extended
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.opened_locked));
                break;
            case 11://Door is closed and tongue is retracted
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.closed_unlocked));
                break;
            case 12://Door is closed and the tongue has extended
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.closed_locked));
                break;
            case 13://disconnect
                imgDeviceStatus.setImageDrawable(getDrawable(R.mipmap.no_connected));
                break;
            default:
                imgDeviceStatus.setEnabled(true);
        }

    }

    /**
     * Extracts the serial with LockPackageBuilder.parseLockSn, then takes one of two paths. If
     * sdk_lockmodel already holds a serialized model for that serial, it is deserialized and the
     * manager connects directly. Otherwise a background thread scans and connects to the first
     * result. Both paths report through connectCallBack.
     */
    private void search() {
        if (mLockManager != null) {
            mLockManager.destory();
        }
        mLockManager = null;
        if (snInfo.length() > 0) {
            lockSn = LockPackageBuilder.parseLockSn(snInfo);
            Log.i("lockSn", "lockSn:" + lockSn);
            if (lockSn != null) {
                // Only the first matching row is used.
                Cursor c = db.rawQuery("select lockModel,lockSn from sdk_lockmodel where lockSn = ?", new String[]{lockSn});
                if (c.moveToNext()) {
                    byte[] bis = c.getBlob(c.getColumnIndex("lockModel"));
                    ByteArrayInputStream bais = null;
                    ObjectInputStream ois = null;
                    try {
                        bais = new ByteArrayInputStream(bis);
                        ois = new ObjectInputStream(bais);
                        mLockerModel = (LockerModel) ois.readObject();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (ois != null) {
                            try {
                                ois.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bais != null) {
                            try {
                                bais.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The same connectCallBack is passed both to the constructor and to
                    // connectDevice.
                    mLockManager = new LockManager(this, 60, true, lockSn, connectCallBack);
                    mLockManager.setLockerModel(mLockerModel);
                    mLockManager.setSQLiteDatabase(db);
                    mLockManager.initBluetooth();
                    mLockManager.connectDevice(connectCallBack);

                    c.close();
                } else {
                    c.close();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Gives this thread a Looper, so any Handler created on it while the
                            // manager starts the scan has one to attach to.
                            Looper.prepare();
                            mLockManager = new LockManager(MainActivity.this, 60, true, lockSn, connectCallBack);
                            mLockManager.setSQLiteDatabase(db);
                            mLockManager.startScan(new ISearchCallBack() {
                                @Override
                                public void updateDevicesList(List<LockerModel> models) {
                                    // Only the first model of each batch is kept; isFounded limits
                                    // connecting to the first batch that has results.
                                    if (models.size() > 0) {
                                        mLockerModel = models.get(0);
                                        if (!isFounded) {
                                            isFounded = true;
                                            mLockManager.connectDevice(connectCallBack);
                                        }
                                    }
                                }

                                @Override
                                public void onSearchStopped() {
                                    Log.i(TAG, "onSearchStopped");
                                    if (!isFounded) {

                                    }
                                }
                            });
                        }
                    }).start();

                }
            } else {
                // A serial that cannot be extracted ends the attempt with a toast; the status
                // image stays on the connecting animation set by the connect button.
                Toast.makeText(this, "snInfo error!", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, "Sninfo cannot be empty!", Toast.LENGTH_LONG).show();
        }

    }

    // 发送数据
    private void sendCode(String code) {
        // A code is dropped silently when no manager exists. Otherwise the advertising poll is
        // stopped before the write; writeCallBack restarts it after records, generic replies and
        // failed writes.
        if (mLockManager != null) {
            stopTimer();
            mLockManager.sendDirective(code, writeCallBack);
        }

    }

    /**
     * Does nothing while the poll is scheduled; otherwise creates the timer and task, then
     * schedules the task at once and every 5000 ms after. Each run posts what=1 to handler.
     */
    public void startTimer() {
        Log.i(TAG, "--------  startTimer  --------");
        if (timer != null) {
            return;
        }
        timer = new Timer();
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
        }

        if (timer != null) {
            timer.schedule(task, 0, 5000);
        }
    }

    /**
     * 停止固定发送消息
     */
    public void stopTimer() {
        Log.i(TAG, "--------  stopTimer  --------");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
    /**
     * 当对设备的操作超时的时候，停止倒计时，放弃对设备的操作.
     */
    public void startRequestTimeout(long millisInFuture) {
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (missDialog) {
                    LoadingStaticDialog.loadDialogDismiss();
                    XToastUtil.showToast(MainActivity.this, "Request timeout, please try again!");
                    stopRequestTimeout();
                }
            }
        }.start();
    }
    public void stopRequestTimeout() {
        Log.i(TAG, "--------  stopRequestTimeout  --------");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    // 获取广告信息
    private void getAdvertisingInfo() {
        Log.i(TAG, "Send GetAdvCode ----------------");
        mLockManager.sendDirective(OtaHexCodec.hexPayload, writeCallBack);
    }
    @Override
    public void onClick(View v) {
        // Upgrade is accepted while disconnected because it tears down the manager and hands
        // control to UpgradeActivity.
        if ((!mConnected || adv == null) && v.getId() != R.id.disconnect && v.getId() != R.id.connect && v.getId() != R.id.upgrade) {
            XToastUtil.showToast(MainActivity.this, "Not connected!");
            return;
        }
        switch (v.getId()) {
            case R.id.lock: {//Lock
                // Lock passes operation 2 and unlock passes 1. A returned "500" is reported as a
                // key error, and nothing is sent.
                String lockcode = LockPackageBuilder.buildResponsePackage(adv.getData(),snInfo,2,key);

                if ("500".equals(lockcode)){
                    XToastUtil.showToast(MainActivity.this, "Key error!");
                    return;
                }
                // Order: show the dialog, start a 20 s timeout, set missDialog, then send. The
                // reply path clears all three.
                LoadingStaticDialog.showLoadingDialog(this, "Operating");
                startRequestTimeout(20000);
                missDialog = true;
                sendCode(lockcode);
                break;
            }
            case R.id.unlock: {//Unlock
                Log.i(TAG,"KEY:"+(key == null ? "null" : "***"));
                String lockcode = LockPackageBuilder.buildResponsePackage(adv.getData(),snInfo,1,key);
                if ("500".equals(lockcode)){
                    XToastUtil.showToast(MainActivity.this, "Key error!");
                    return;
                }
                LoadingStaticDialog.showLoadingDialog(this, "Operating");
                startRequestTimeout(20000);
                missDialog = true;
                sendCode(lockcode);
                break;
            }
            case R.id.setlocaltime: {//SyncTime
                startActivityForResult(new Intent(MainActivity.this, SynchronizeActivity.class), 666);
                break;
            }
            case R.id.gettime: {
                //getLockTime
                String gettimestr = LockPackageBuilder.buildSerialOnlyPackage(adv.getData(),snInfo,key);
                if("500".equals(gettimestr)){
                    XToastUtil.showToast(MainActivity.this, "Key error!");
                    return;
                }
                Log.i(TAG, "gettimestr -> "+gettimestr);
                LoadingStaticDialog.showLoadingDialog(this, "Operating");
                // Reading the lock time gets a shorter 10 s timeout.
                startRequestTimeout(10000);
                missDialog = true;
                sendCode(gettimestr);
                break;
            }
            case R.id.record: {   //GetRecord
                String recordsString = LockPackageBuilder.buildLandlordPackage(adv.getData(),snInfo,key);
                if("500".equals(recordsString)){
                    XToastUtil.showToast(MainActivity.this, "Key error!");
                    return;
                }
                Log.i(TAG, "recordsString -> "+recordsString);
                LoadingStaticDialog.showLoadingDialog(this, "Operating");
                startRequestTimeout(20000);
                missDialog = true;
                sendCode(recordsString);
                break;
            }
            case R.id.config: {//Config
                Intent configIntent = new Intent(MainActivity.this, ConfigActivity.class);
                configIntent.putExtra("lockType",LockPackageBuilder.parseLockType(snInfo));
                startActivityForResult(configIntent, 555);
                break;
            }case R.id.setKey: { //Reset Key
                startActivityForResult(new Intent(this, SetKeyActivity.class), 333);
                break;
            }
            case R.id.upgrade: {//Upgrade
                // Polling stops and the manager is destroyed before the upgrade screen takes over;
                // result 222 returns the UI to the disconnected state.
                stopTimer();
                if (mLockManager != null) {
                    mLockManager.destory();
                }
                Intent ota = new Intent(MainActivity.this, UpgradeActivity.class);

                // Drops the last 32 characters of snInfo and parses the rest to read secretKey, so
                // snInfo must be longer than 32 characters. Example: a 100-character snInfo keeps
                // characters 0 to 67.
                String s = snInfo.substring(0, snInfo.length() - 32);
                Map maps = BaseUtils.dispose(s);
                ota.putExtra("lockSn", lockSn);
                ota.putExtra("secretKey", maps.get("secretKey").toString());
                ota.putExtra("snInfo", snInfo);
                ota.putExtra("key", key);

                startActivityForResult(ota, 222);
                break;
            }
            case R.id.connect:{
                // The animated connecting image is shown before the search starts.
                refreshBtnImg(2);
                search();
                break;
            }
            case R.id.disconnect:{
                // Stops polling, destroys the manager, clears both flags and closes the screen;
                // onDestroy then releases the Bluetooth link.
                stopTimer();
                if (mLockManager != null) {
                    mLockManager.destory();
                }
                mConnected = false;
                isFounded = false;
                finish();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pData) {
        super.onActivityResult(requestCode, resultCode, pData);
        switch (requestCode) {
            case 222://onActivityResult after upgrader
                refreshBtnImg(13);
                view_Disconnect.setEnabled(false);
                view_Connect.setEnabled(true);
                if (mLockManager != null) {
                    mLockManager.destory();
                }
                mConnected = false;
                isFounded = false;
                break;
            case 333: {//Reset Key
                if (pData != null) {
                    // Stored so writeCallBack can return it once the lock confirms the reset with
                    // reply type 12.
                    newKey = pData.getStringExtra("key");
                    String resetstr = LockPackageBuilder.buildDualKeyPackage(adv.getData(),snInfo,key,newKey);
                    if("500".equals(resetstr)){
                        XToastUtil.showToast(MainActivity.this, "Key error!");
                        return;
                    }
                    Log.i(TAG, "resetKey -> "+resetstr);
                    if (resetstr == null){
                        Toast.makeText(MainActivity.this, "ERROR!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    LoadingStaticDialog.showLoadingDialog(this, "Operating");
                    // A key reset gets the longest timeout, 30 s.
                    startRequestTimeout(30000);
                    missDialog = true;
                    sendCode(resetstr);
                }
                break;
            }
            case 555: {//lockConfig
                if (pData != null) {
                    int direction = pData.getIntExtra("direction", 0);
                    int enableAutoClose = pData.getIntExtra("enableAutoClose", 0);
                    // Integer division by 10: for example, 35 from ConfigActivity becomes 3.
                    int automaticClosingTime = pData.getIntExtra("automaticClosingTime", 0) / 10;
                    int enableMagnetic = pData.getIntExtra("enableMagnetic", 0);
                    // This extra arrives as a string, and Integer.parseInt throws
                    // NumberFormatException when it is missing or not numeric.
                    int magneticTime = Integer.parseInt(pData.getStringExtra("magneticTime"));
                    int auxiliaryRotation = pData.getIntExtra("auxiliaryrotation", 0);

                    // The current time is passed in seconds since the epoch together with the
                    // settings.
                    String configString = LockPackageBuilder.buildFullPackage(adv.getData(),snInfo,direction,enableAutoClose,automaticClosingTime,enableMagnetic,magneticTime,auxiliaryRotation,System.currentTimeMillis() / 1000,key);
                    if ("500".equals(configString)){
                        XToastUtil.showToast(MainActivity.this, "Key error!");
                        return;
                    }
                    Log.i(TAG, "configString -> "+configString);
                    if (configString == null){
                        Toast.makeText(MainActivity.this, "ERROR!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    LoadingStaticDialog.showLoadingDialog(this, "Operating");
                    startRequestTimeout(20000);
                    missDialog = true;
                    sendCode(configString);
                }
                break;
            }
            case 666: {//SyncTime Activity result
                if (pData != null) {
                    String s = pData.getStringExtra("localTime");

                    // localTime comes back as a numeric string and is parsed to a long before it
                    // is encoded.
                    String settimeString = LockPackageBuilder.buildTimedPackage(adv.getData(),snInfo,Long.parseLong(s),key);
                    if ("500".equals(settimeString)){
                        XToastUtil.showToast(MainActivity.this, "Key error!");
                        return;
                    }
                    Log.i(TAG, "syncTimeString -> "+settimeString);
                    if (settimeString == null){
                        Toast.makeText(MainActivity.this, "ERROR!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    LoadingStaticDialog.showLoadingDialog(this, "Operating");
                    startRequestTimeout(20000);
                    missDialog = true;
                    sendCode(settimeString);
                }
                break;
            }case 777:
                db.execSQL("delete from sdk_lockmodel  where lockSn = ?",new Object[]{lockSn});
                break;
            case 888:
                /**
                 * 当点击删除全部记录时，取得mark参数
                 */
                if (pData!=null){
                    // Any non-null mark triggers deleting all records on the lock.
                    String mark = pData.getStringExtra("mark");
                if (mark != null) {
                    String deleteStr = LockPackageBuilder.buildSettingsPackage(adv.getData(),snInfo,key);
                    if ("500".equals(deleteStr)){
                        XToastUtil.showToast(MainActivity.this, "Key error!");
                        return;
                    }
                    Log.i(TAG, "deleteStr -> "+deleteStr);
                    LoadingStaticDialog.showLoadingDialog(this, "Operating");
                    startRequestTimeout(20000);
                    missDialog = true;
                    sendCode(deleteStr);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "----------onDestroy ---------");
        super.onDestroy();
        // Runs after super.onDestroy, then cancels any pending command timeout and closes the
        // database.
        disconnectBle();// 断开蓝牙连接
        stopRequestTimeout();
        db.close();
    }

    // 断开蓝牙连接
    private void disconnectBle() {
        ClientManager.getClient(this).stopSearch();
        if (mLockerModel != null) {
            String macAddr = mLockerModel.getMacAddress();
            if (macAddr != null) {
                ClientManager.getClient(this).unregisterConnectStatusListener(macAddr, mConnectStatusListener);
                ClientManager.getClient(this).disconnect(macAddr);
                ClientManager.getClient(this).clearRequest(macAddr, 0);
            }
        }
        stopTimer();
    }

    /**
     * Handles the what=1 ticks from the timer task on the main looper. Each tick requests
     * advertising while the manager reports a connection; otherwise it calls the manager's own
     * stopTimer, which is separate from the activity's timer.
     */
    class MyHandler extends Handler {
        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (mLockManager.mConnected) {
                        getAdvertisingInfo();
                    } else {
                        Log.i(TAG, "-------- Disconnection ---------");
                        mLockManager.stopTimer();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
    // 锁的状态在蓝牙连接成功后返回
    private IConnectCallBack connectCallBack = new IConnectCallBack() {
        @Override
        public void onSuccess(int errorCode) {
            mConnected = true;
            view_Connect.setEnabled(false);
            view_Disconnect.setEnabled(true);
            mLockManager.stopTimer();
            getAdvertisingInfo();
            startTimer();
        }

        @Override
        public void onFailed(int errorCode) {
            mConnected = false;
        }
    };

    /**
     * Advertising replies update adv and the status image. Other replies are sorted by
     * LockFrameParser.getFrameType into records (3), key reset (12), lock time (13) and everything
     * else.
     */
    private final IWriteCallBack writeCallBack = new IWriteCallBack() {
        @Override
        public void onSuccess(byte[] data) {
            if (LockFrameParser.isAckFrame(data)) {// 广告信息
                // Advertising is parsed only once a model is known; otherwise adv and the image
                // stay unchanged.
                if (mLockerModel!=null){
                    adv = LockFrameParser.createAdvertising(lockSn,data);
                    int handleState = adv.getStates();
                    int magnetStates = adv.getMagnetStates();
                    // The door-sensor images are used only when the magnet is enabled, the board
                    // model is below 4 and the software version is at or above 1.2.0, compared
                    // part by part as numbers. Otherwise only the handle state picks the image.
                    // Example: handle 1 with magnet 0 gives 9; without the sensor, handle 1 gives 3.
                    String[] soft = adv.getSoftVersion().split("\\.");
                    int softVersion = Integer.parseInt(soft[0]) << 16 | Integer.parseInt(soft[1]) << 8 | Integer.parseInt(soft[2]);
                    if(adv.isMagnetEnable() && adv.getBordModel() < 4 && softVersion >= 0x010200) {
                        if (handleState == 2){
                            refreshBtnImg(6);
                        }else if (handleState == 1 && magnetStates == 0){
                            refreshBtnImg(9);
                        }else if (handleState == 0 && magnetStates == 0){
                            refreshBtnImg(10);
                        }else if (handleState == 1 && magnetStates == 1){
                            refreshBtnImg(11);
                        }else if (handleState == 0 && magnetStates == 1){
                            refreshBtnImg(12);
                        }
                    }else {
                        if (handleState == 2){
                            refreshBtnImg(6);
                        }else if (handleState == 1){
                            refreshBtnImg(3);
                        }else if (handleState == 0){
                            refreshBtnImg(1);
                        }
                    }
                }
            } else {// 指令操作信息
               int type = LockFrameParser.getFrameType(data);
                    if (type == 3) {//获取记录
                        LoadingStaticDialog.loadDialogDismiss();
                        stopRequestTimeout();
                        missDialog = false;
                        List<PowerOffRecord> records = LockFrameParser.parsePowerOffRecords(data);
                        final Intent intent = new Intent(MainActivity.this, RecordActivity.class);
                        // Polling resumes while RecordActivity is open; result 888 comes back if
                        // the user asks to delete all records.
                        intent.putExtra("records", (Serializable) records);
                        intent.putExtra("snInfo", snInfo);
                        startActivityForResult(intent, 888);
                        startTimer();
                    } else if (type == 12) {//重置密钥成功
                        LoadingStaticDialog.loadDialogDismiss();
                        stopRequestTimeout();
                        missDialog = false;

                        XToastUtil.showToast(MainActivity.this, "Success!");
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("newKey",newKey);
                        // Returns result code 0x7B (123) with the new key and closes the screen.
                        // The poll is not restarted on this path.
                        setResult(0x7B,resultIntent);
                        finish();

                    } else if (type == 13) {//获取锁时间
                        LoadingStaticDialog.loadDialogDismiss();
                        stopRequestTimeout();
                        missDialog = false;

                        //转本地时间
                        long utcToLocal = LockFrameParser.parseTimestamp(data) * 60L * 1000L;

                        final DialogUtils.OnResult mOnResult = new DialogUtils.OnResult(){
                            @Override
                            public void onResult(String str) {
                                if (str != null) {
                                    if (str.equals("22222")){
                                    }
                                }
                            }
                        };

                        DialogCommon dialog = new DialogCommon(MainActivity.this, mOnResult);
                        dialog.setContent(UtilTools.utcToLocal(utcToLocal));
                        dialog.setRightBtnTitle("OK");
                        dialog.show();

                    }else {//其他操作如同步时间，修改配置，等。
                        LoadingStaticDialog.loadDialogDismiss();
                        stopRequestTimeout();
                        missDialog = false;
                        XToastUtil.showToast(MainActivity.this, "Success!");
                        startTimer();
                    }
            }

            // After every successful reply, the current model is serialized over the cached row.
            // Because this is an UPDATE, nothing is stored when no row exists yet for lockSn.
            if (mLockerModel!=null){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(mLockerModel);
                    oos.flush();
                    byte[] modelByte = baos.toByteArray();
                    oos.close();
                    baos.close();
                    db.execSQL("update sdk_lockmodel set lockModel=? where lockSn = ?",new Object[]{modelByte,lockSn});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailed(int errorCode) {
            // A failed write only resumes polling, unless the screen is already destroyed (a
            // disconnect fails the requests still pending); any loading dialog stays until the
            // countdown finishes.
            if (!isDestroyed()) {
                startTimer();
            }
        }
    };

    //连接设备
    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            Log.v(TAG, String.format("NNRoomDetailActivity onConnectStatusChanged %d in %s", status, Thread.currentThread().getName()));
        }
    };
}
