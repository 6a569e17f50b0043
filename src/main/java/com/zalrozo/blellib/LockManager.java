/*
 * Finds one BLE lock by serial number, connects to it and relays hex commands and their replies.
 * startScan or initBluetooth first makes sure Bluetooth is on; a search then feeds each newly seen
 * device through filterWithAdvDataAndRSSI. That method keeps only a nearby device whose
 * advertising holds the expected serial, caches it in the sdk_lockmodel table, remembers it in
 * lockBlueEnt and reports it to the search callback. connectDevice needs that remembered device
 * (or one given through setLockerModel) and sets mConnected from the connect result. sendDirective
 * writes only once connected, and replies come back through the receiver that connectDevice
 * registers, ending in the write callback.
 */
package com.zalrozo.blellib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.zalrozo.blellib.bluetooth.ClientManager;
import com.zalrozo.blellib.bluetooth.ICBrecvData;
import com.zalrozo.blellib.bluetooth.IConnectCallBack;
import com.zalrozo.blellib.bluetooth.ISearchCallBack;
import com.zalrozo.blellib.bluetooth.IWriteCallBack;
import com.zalrozo.blellib.bluetooth.LockerProtocol;
import com.zalrozo.blellib.datafactory.LockerAdvertising;
import com.zalrozo.blellib.datafactory.LockerModel;
import com.zalrozo.ota.OtaHexCodec;
import com.zalrozo.ota.LockFrameParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LockManager implements Serializable {

    /**
     * -1 is also what parseCommandId returns for a frame without the 0xAA header or with a status
     * byte above 0x0B, and that value reaches onFailed unchanged.
     */
    public final static int LOCK_RESULT_UNDEFINE_ERROR = -1;

    /**
     * These are the numbers handed to IWriteCallBack.onFailed: parseCommandId returns byte 5 of a
     * reply for values 0 through 11, which match SUCCESS through UNINITIALIZED here, and the
     * receive callback sends 1 when the transport reports a failed exchange.
     */
    public final static int LOCK_WRITE_RESULT_SUCCESS = 0;
    public final static int LOCK_WRITE_RESULT_FAILED = 1;
    public final static int LOCK_WRITE_RESULT_UNKNOWN_CHARACTER = 2;
    public final static int LOCK_WRITE_RESULT_UNKNOWN_OPERATION = 3;
    public final static int LOCK_WRITE_RESULT_UNKNOWN_CMD = 4;
    public final static int LOCK_WRITE_RESULT_NO_PERMISSION = 5;
    public final static int LOCK_WRITE_RESULT_INVALID_SIGNATURE = 6;
    public final static int LOCK_WRITE_RESULT_EVENTS_ERROR = 7;
    public final static int LOCK_WRITE_RESULT_NOT_IN_TIME = 8;
    public final static int LOCK_WRITE_RESULT_OVERDUE_LOCK = 9;
    public final static int LOCK_WRITE_RESULT_DOUBLE_LOCK = 10;
    public final static int LOCK_WRITE_RESULT_UNINITIALIZED = 11;

    private final String TAG = "LockLib";

    private Activity activity;
    private CountDownTimer countDownTimer;
    private List<SearchResult> mDevices = new ArrayList<>();      //存储蓝牙对象类
    private SearchRequest request;
    private ISearchCallBack searchCallBack;
    private SQLiteDatabase db;

    /**
     * Serial number that a scanned advertisement must match exactly; it is also the key of the
     * cached row in sdk_lockmodel.
     */
    private String lockSn;
    /**
     * Set only by the connect response; while false, sendDirective stores the command but writes
     * nothing.
     */
    public boolean mConnected;
    private IConnectCallBack connectCallBack;
    private IWriteCallBack writeCallBack;
    private boolean finishScan;

    /**
     * Last command text given to sendDirective; it is decoded by hexToBytes, which recognises only
     * upper-case hex digits.
     */
    private String sendCode;

    //蓝牙锁model
    private LockerModel lockBlueEnt;

    /**
     * Created once by registerRecv for lockBlueEnt's address at that time; later connects reuse it
     * even if lockBlueEnt has changed.
     */
    private LockerProtocol lockerProtocol;

    public List<LockerModel> list = new ArrayList<LockerModel>();


    private static int NoInList = -1;
    private int timeOut;
    private boolean autoStop;


    /**
     * With the 3000 ms rounds used in searchInit, 17280 rounds add up to 51,840 seconds, about
     * 14.4 hours of scanning.
     */
    private static int TIMES_RESEARCH_MAX = 17280;


    public LockManager(
            Activity activity,
            int timeOut,
            boolean autoStop,
            String lockSn,
            IConnectCallBack connectCallBack) {
        this.activity = activity;
        // Zero or negative timeouts fall back to 60.
        if (timeOut <= 0) {
            this.timeOut = 60;
        } else {
            this.timeOut = timeOut;
        }
        this.autoStop = autoStop;
        this.lockSn = lockSn;
        this.connectCallBack = connectCallBack;
    }

    //1、通过定律，RSSI（信号绝对值减去RSSI（1m处））/ （10 * n）：再用10的多少次方等于rssi/（10*n）值（rssi是绝对值，B是1m处RSSI值，为一般取值-59，n是环境参数，为2）
//2、通过上述公式把得到的结果可以得到距离
    private double distanceFromRSSI(int rssi) {
        /* 绝对值 */
        rssi=Math.abs(rssi);
        /* 计算公式 */
        double power = (rssi-59)/(10*2.0);
        // Example: an RSSI of -79 gives power (79-59)/20 = 1.0 and a distance of 10; -59 gives
        // exactly 1.
        return Math.pow(10, power);
    }

    //蓝牙搜索后的处理
    private void filterWithAdvDataAndRSSI(SearchResult searchResult) {
        Log.i(TAG, "searchResult:" + OtaHexCodec.bytesToHex(searchResult.scanRecord) + ";" + lockSn);

        double distance = distanceFromRSSI(searchResult.rssi);
        Log.i(TAG, "searchResult--distance:" + distance + ";" + searchResult.scanRecord.length);
        // The cut-off of 37 sits near -90 dBm: -90 gives 10^1.55 ≈ 35.5 and passes, while -91
        // gives 10^1.6 ≈ 39.8 and is dropped.
        if (distance > 37) {

            return ;
        }

        //广播包中信息不能识别
        if (searchResult.scanRecord.length <= 28) {
            return;
        }

        // Byte 5 becomes advData[0], so LockerAdvertising always sees one of these two marker
        // values first.
        if (searchResult.scanRecord[5] != (byte) 0xAB
                && searchResult.scanRecord[5] != (byte) 0xBA) {
            return;
        }

        String mac = searchResult.device.getAddress();
        if (mac == null) {
            return;
        }
        // advData[0..23] is a copy of scanRecord[5..28].
        byte[] advData = new byte[24];
        for (int i = 5; i < 29; i++) {
            advData[i - 5] = searchResult.scanRecord[i];
        }

        LockerAdvertising lockAdv = new LockerAdvertising(advData , lockSn);

        String serialNumber = lockAdv.getSerialNumber();//获取序列号

        Log.i(TAG, "searchResult--serialNumber:" + serialNumber);
        // A null or differing serial ends here, so only the configured lock is cached and
        // reported.
        if (serialNumber == null || !serialNumber.equals(lockSn)) {
            return;
        }

        LockerModel lockModel = new LockerModel();
        lockModel.setBytes(advData);

        lockModel.setMacAddress(mac);
        // The earlier cached model for this serial is removed before the insert, so this path
        // leaves one row per lockSn; db must have been set through setSQLiteDatabase before a
        // match arrives, as it is used without a null check.
        db.execSQL("delete from sdk_lockmodel  where lockSn = ?", new Object[]{lockSn});

        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = null;
        // The model is stored as a Java-serialized blob; a failure here is only printed, and the
        // model is still remembered and reported below.
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(lockModel);
            oos.flush();
            byte[] blob = bos.toByteArray();//转换为二进制对象
            db.execSQL("insert into sdk_lockmodel(lockModel,lockSn) values (?,?)", new Object[]{blob, lockSn});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The latest match becomes the device that connectDevice, sendDirective and destory act
        // on.
        lockBlueEnt = lockModel;

        List<LockerModel> data = new ArrayList<>();

        data.add(lockModel);
        if (searchCallBack != null) {
            // Each match is reported alone in a new one-element list; the public list field is not
            // touched.
            searchCallBack.updateDevicesList(data);
        }

    }


    /**
     * Requires lockBlueEnt to be set, by a scan match or setLockerModel, because its MAC address
     * is read both here and in registerRecv.
     */
    public void connectDevice(IConnectCallBack callBack) {

        // The reply receiver is set up on a separate thread while the connect request is issued;
        // registerRecv builds it only the first time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerRecv();
            }
        }).start();

        connectCallBack = callBack;

        ClientManager.getClient(activity).stopSearch();
        // Up to 3 connect retries with a 60 s timeout and 3 service-discovery retries with a 30 s
        // timeout.
        BleConnectOptions options =
                new BleConnectOptions.Builder()
                        .setConnectRetry(3)
                        .setConnectTimeout(60000)
                        .setServiceDiscoverRetry(3)
                        .setServiceDiscoverTimeout(30000)
                        .build();

        ClientManager.getClient(activity).connect(lockBlueEnt.getMacAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                handleConnectResult(code, data);
            }

            public void handleConnectResult(int code, BleGattProfile data) {
                // 0 is the library's success code; any other code clears mConnected and is passed
                // to onFailed unchanged.
                if (code == 0) {
                    mConnected = true;
                    if (connectCallBack != null) {
                        connectCallBack.onSuccess(code);
                    }

                } else {
                    mConnected = false;
                    if (connectCallBack != null) {
                        connectCallBack.onFailed(code);
                    }
                }
            }
        });
    }

    /**
     * Stops scanning and, if a device is known, disconnects it and clears its queued requests; the
     * timer, state listeners and LockerProtocol are left as they are.
     */
    public void destory() {
        ClientManager.getClient(activity).stopSearch();
        if (lockBlueEnt != null) {
            ClientManager.getClient(activity).disconnect(lockBlueEnt.getMacAddress());
            ClientManager.getClient(activity).clearRequest(lockBlueEnt.getMacAddress(), 0);
        }
    }



    // 1、检查蓝牙 打开
    public void initBluetooth() {
        BluetoothClient mClient = ClientManager.getClient(activity);
        if (mClient == null)
            return;
        if (!mClient.isBleSupported()) {
            Toast.makeText(activity, "Unsupported BLE!", Toast.LENGTH_SHORT).show();
            return;
        }


        // When Bluetooth turns on and a device is already known, it reconnects using the last
        // connect callback.
        mClient.registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                if (openOrClosed && lockBlueEnt != null) {
                    LockManager.this.connectDevice(connectCallBack);
                }
            }
        });
        // Asks the user to enable Bluetooth with request code 111; the listener above then
        // performs the reconnect.
        if (!mClient.isBluetoothOpened()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 111);
        }
    }

    //2、搜索设备, 设置超时为30秒，读 Advertising，过滤出 Lock Device.
    public void searchInit() {
        // With autoStop, the 30-second timer stops the search long before the request's own rounds
        // would end.
        if (autoStop) {
            startTimer();
        }

        // The request is built once and reused by later searches.
        if (request == null) {
            request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(3000, TIMES_RESEARCH_MAX).build();
        }
        ClientManager.getClient(activity).search(request, mSearchResponse);
    }

    // setup sendCode
    public void sendDirective(String code, IWriteCallBack callBack) {
        // Commands are dropped without any callback when no device is known or the code is null.
        if (lockBlueEnt == null) {
            return;
        }

        if (code == null) {
            return;
        }

        writeCallBack = callBack;
        sendCode = code;

        // When not connected, or before registerRecv has created the protocol, the code and
        // callback are only stored and nothing is sent here.
        if (mConnected) {
            if (lockerProtocol != null) {
                lockerProtocol.otaSend(OtaHexCodec.hexToBytes(sendCode));
            }
        }
    }

    public void setLockerModel(LockerModel lockModel) {
        lockBlueEnt = lockModel;
    }


    /**
     * Every reply goes to whatever writeCallBack is current, so a newer sendDirective call changes
     * who receives later replies.
     */
    private void registerRecv() {
        if (lockerProtocol == null) {
            lockerProtocol = new LockerProtocol(this.activity, lockBlueEnt.getMacAddress());
            lockerProtocol.registerRecvCB(new ICBrecvData() {

                @Override
                public void recv(byte[] data, boolean state) {
                    int code = -1;
                    // state true means a frame arrived; byte 5 is read as a status, and any
                    // non-zero value, including -1 for an unknown header or status, is reported as
                    // a failure.
                    if (state) {
                        Log.i(TAG, "recvData -> " + OtaHexCodec.bytesToHex(data));
                        if ((code = LockFrameParser.parseCommandId(data)) != 0) {
                            if (writeCallBack == null) return;

                            writeCallBack.onFailed(code);
                        } else {
                            if (writeCallBack != null) {
                                LockFrameParser.isAckFrame(data);
                                // The whole frame is passed to onSuccess, where the caller can
                                // decode it, for example with parseTimestamp or
                                // parsePowerOffRecords.
                                writeCallBack.onSuccess(data);
                            }
                        }
                    } else {
                        if (writeCallBack == null) return;

                        // A failed exchange always maps to LOCK_WRITE_RESULT_FAILED.
                        writeCallBack.onFailed(LockManager.LOCK_WRITE_RESULT_FAILED);
                    }
                }
            });
        }
    }

    public void setSQLiteDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 进行蓝牙SN扫描
     */
    public void startScan(ISearchCallBack callBack) {
        BluetoothClient mClient = ClientManager.getClient(activity);
        if (mClient == null)
            return;
        if (!mClient.isBleSupported()) {
            Toast.makeText(activity, "Unsupported BLE!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored before the Bluetooth check so matches and the stop notice reach it even when the
        // search starts later from the state listener.
        searchCallBack = callBack;

        mClient.registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                if (openOrClosed) {
                    LockManager.this.searchInit();
                }
            }
        });
        // If Bluetooth is off the method returns after the enable request, and the search starts
        // only when the listener above sees it turned on.
        if (!mClient.isBluetoothOpened()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 111);

            return;
        }
        searchInit();
    }

    // 获取扫描蓝牙结果
    /*
     *  当BluetoothClient调用search(SearchRequest, SearchResponse)之后，
     *  每发现一个附近的设备，就会主动回调SearchResponse#onDeviceFounded(SearchResult)
     * */
    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            // Clearing here lets every device be filtered again in a new search.
            mDevices.clear();
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // contains relies on SearchResult equality; only a device not yet in the list is
            // filtered, so repeated advertisements within one search are not checked again.
            if (!mDevices.contains(device)) {
                mDevices.add(device);

                LockManager.this.filterWithAdvDataAndRSSI(device);
            }
        }

        @Override
        public void onSearchStopped() {
            // This is the only path by which the search callback learns of a stop;
            // onSearchCanceled does nothing.
            if (LockManager.this.searchCallBack != null) {
                LockManager.this.searchCallBack.onSearchStopped();
            }
        }

        @Override
        public void onSearchCanceled() {

        }
    };


    /**
     * 定时时间
     */
    public void startTimer() {
        // Cancels any earlier countdown so only one runs at a time.
        stopTimer();
        // 30 s in 1 s ticks; only onFinish does anything.
        countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!finishScan) {
                    ClientManager.getClient(activity).stopSearch();
                }
            }
        }.start();
    }

    public void stopTimer() {
        Log.i(TAG, "--------  stopTimer  --------");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
