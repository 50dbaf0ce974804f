// Stand-in for the FastBle library (not served): the BLE manager, working on android.bluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Scans, connects and runs GATT operations. Every callback arrives on the main thread; an operation
 * the device does not answer fails after the operate timeout.
 */
public class BleManager {
    private static final BleManager sInstance = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application mContext;
    private BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mMaxConnectCount = 7;
    private int mOperateTimeout = 5000;
    private int mReConnectCount = 0;
    private long mReConnectInterval = 5000;
    private int mSplitWriteNum = 20;
    private long mConnectOverTime = 10000;

    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState mScanState = BleScanState.STATE_IDLE;
    private BleScanCallback mScanCallback;
    private final Map<String, BleDevice> mScanResults = new LinkedHashMap<>();
    private final Runnable mScanTimeout = this::cancelScan;
    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mHandler.post(() -> onFound(result));
        }
    };

    /**
     * Connected devices by MAC.
     */
    private final Map<String, Connection> mConnections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return sInstance;
    }

    public void init(Application app) {
        mContext = app;
        mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isSupportBle() {
        return mAdapter != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void enableBluetooth() {
        // Called before init or without an adapter, this stub throws a NullPointerException, while
        // FastBle skips the call when it has no adapter.
        mAdapter.enable();
    }

    public void disableBluetooth() {
        mAdapter.disable();
    }

    public void enableLog(boolean enable) {
        BleLog.isPrint = enable;
    }

    public void setMaxConnectCount(int count) {
        mMaxConnectCount = count;
    }

    public int getMaxConnectCount() {
        return mMaxConnectCount;
    }

    public void setOperateTimeout(int timeout) {
        mOperateTimeout = timeout;
    }

    public int getOperateTimeout() {
        return mOperateTimeout;
    }

    public void setReConnectCount(int count) {
        mReConnectCount = count;
    }

    public void setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
    }

    public int getReConnectCount() {
        return mReConnectCount;
    }

    public long getReConnectInterval() {
        return mReConnectInterval;
    }

    public void setSplitWriteNum(int num) {
        mSplitWriteNum = num;
    }

    public int getSplitWriteNum() {
        return mSplitWriteNum;
    }

    public void setConnectOverTime(long time) {
        mConnectOverTime = time;
    }

    public long getConnectOverTime() {
        return mConnectOverTime;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    public BleScanState getScanSate() {
        return mScanState;
    }

    /**
     * Reports each device that matches the scan rule once, and the list when the rule's scan time
     * ends or the scan is cancelled.
     */
    public void scan(BleScanCallback callback) {
        // This stub starts scanning without checking that Bluetooth is on; FastBle answers
        // onScanStarted(false) when it is off.
        if (mScanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        mScanState = BleScanState.STATE_SCANNING;
        mScanCallback = callback;
        mScanResults.clear();
        callback.onScanStarted(true);
        mAdapter.getBluetoothLeScanner().startScan(mLeScanCallback);
        mHandler.postDelayed(mScanTimeout, mScanRule.getScanTimeOut());
    }

    private void onFound(ScanResult result) {
        String mac = result.getDevice().getAddress();
        if (mScanState != BleScanState.STATE_SCANNING || mScanResults.containsKey(mac) || !mScanRule.matches(result))
            return;
        ScanRecord record = result.getScanRecord();
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
        mScanResults.put(mac, device);
        BleLog.d("found " + mac);
        mScanCallback.onScanning(device);
    }

    public void cancelScan() {
        if (mScanState != BleScanState.STATE_SCANNING)
            return;
        mScanState = BleScanState.STATE_IDLE;
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(mLeScanCallback);
        mScanCallback.onScanFinished(new ArrayList<>(mScanResults.values()));
    }

    /**
     * A device already connected is reported connected on its open GATT.
     */
    public void connect(String mac, BleGattCallback callback) {
        // Unlike FastBle, which reports onConnectFail when Bluetooth is off and returns the
        // BluetoothGatt, this stub checks neither and returns nothing.
        BleDevice device = new BleDevice(mAdapter.getRemoteDevice(mac), 0, null);
        Connection connected = mConnections.get(mac);
        callback.onStartConnect();
        if (connected != null)
            callback.onConnectSuccess(connected.mDevice, connected.mGatt, BluetoothGatt.GATT_SUCCESS);
        else if (mConnections.size() >= mMaxConnectCount)
            callback.onConnectFail(device, new BleException("Max connect count " + mMaxConnectCount + " reached"));
        else
            new Connection(device, callback).connect();
    }

    /**
     * The device leaves the connected list at once; onDisConnected follows when Android reports it.
     */
    public void disconnect(BleDevice device) {
        Connection c = mConnections.remove(device.getMac());
        if (c != null) {
            c.mActive = true;
            c.mGatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice())
            disconnect(device);
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection c : mConnections.values())
            list.add(c.mDevice);
        return list;
    }

    public void notify(BleDevice device, String service, String uuid, BleNotifyCallback callback) {
        enable(device, service, uuid, callback, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void indicate(BleDevice device, String service, String uuid, BleIndicateCallback callback) {
        enable(device, service, uuid, callback, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Enables the characteristic and writes its client configuration descriptor (0x2902).
     */
    private void enable(BleDevice device, String service, String uuid, Object callback, byte[] value) {
        BluetoothGattCharacteristic ch = find(device, service, uuid, callback);
        if (ch == null)
            return;
        Connection c = mConnections.get(device.getMac());
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        c.expect("descriptor " + ch.getUuid(), callback, () -> c.mGatt.setCharacteristicNotification(ch, true)
                && descriptor != null && descriptor.setValue(value) && c.mGatt.writeDescriptor(descriptor));
    }

    /**
     * Writes the data in chunks of the split write size, the next one when the last is answered.
     */
    public void write(BleDevice device, String service, String uuid, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic ch = find(device, service, uuid, callback);
        if (ch == null)
            return;
        // A null data array is not checked here, so it throws; FastBle reports onWriteFailure for
        // it instead.
        List<byte[]> chunks = new ArrayList<>();
        int i = 0;
        do {
            chunks.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + mSplitWriteNum)));
            i += mSplitWriteNum;
        } while (i < data.length);
        mConnections.get(device.getMac()).writeNext(ch, chunks, 0, callback);
    }

    public void read(BleDevice device, String service, String uuid, BleReadCallback callback) {
        BluetoothGattCharacteristic ch = find(device, service, uuid, callback);
        if (ch != null) {
            Connection c = mConnections.get(device.getMac());
            c.expect("read " + ch.getUuid(), callback, () -> c.mGatt.readCharacteristic(ch));
        }
    }

    public void readRssi(BleDevice device, BleRssiCallback callback) {
        Connection c = connection(device, callback);
        if (c != null)
            c.expect("rssi", callback, () -> c.mGatt.readRemoteRssi());
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Connection c = connection(device, callback);
        if (c != null)
            c.expect("mtu", callback, () -> c.mGatt.requestMtu(mtu));
    }

    private Connection connection(BleDevice device, Object callback) {
        Connection c = mConnections.get(device.getMac());
        if (c == null)
            fail(callback, "Device " + device.getMac() + " is not connected");
        return c;
    }

    private BluetoothGattCharacteristic find(BleDevice device, String service, String uuid, Object callback) {
        Connection c = connection(device, callback);
        if (c == null)
            return null;
        BluetoothGattService s = c.mGatt.getService(UUID.fromString(service));
        BluetoothGattCharacteristic ch = s == null ? null : s.getCharacteristic(UUID.fromString(uuid));
        if (ch == null)
            fail(callback, "The device has no characteristic " + uuid + " in service " + service);
        return ch;
    }

    private static void fail(Object callback, String description) {
        BleLog.d(description);
        BleException e = new BleException(description);
        if (callback instanceof BleWriteCallback)
            ((BleWriteCallback) callback).onWriteFailure(e);
        else if (callback instanceof BleReadCallback)
            ((BleReadCallback) callback).onReadFailure(e);
        else if (callback instanceof BleNotifyCallback)
            ((BleNotifyCallback) callback).onNotifyFailure(e);
        else if (callback instanceof BleIndicateCallback)
            ((BleIndicateCallback) callback).onIndicateFailure(e);
        else if (callback instanceof BleRssiCallback)
            ((BleRssiCallback) callback).onRssiFailure(e);
        else
            ((BleMtuChangedCallback) callback).onSetMTUFailure(e);
    }

    /**
     * One device's GATT connection: connects (with timeout and reconnects), then keeps one pending
     * callback per operation kind and characteristic, and the callbacks of enabled
     * notifications/indications per characteristic.
     */
    private class Connection extends BluetoothGattCallback {
        private final BleDevice mDevice;
        private final BleGattCallback mCallback;
        private BluetoothGatt mGatt;
        private int mRetries;
        private boolean mConnected;
        private boolean mActive;
        private final Map<String, Object> mPending = new HashMap<>();
        private final Map<UUID, Object> mListeners = new HashMap<>();
        private final Map<UUID, List<byte[]>> mChunks = new HashMap<>();
        private final Map<UUID, Integer> mWritten = new HashMap<>();

        Connection(BleDevice device, BleGattCallback callback) {
            mDevice = device;
            mCallback = callback;
        }

        void connect() {
            BleLog.d("connect " + mDevice.getMac());
            mGatt = mDevice.getDevice().connectGatt(mContext, false, this);
            mHandler.postAtTime(() -> connectFailed("Connect timed out after " + mConnectOverTime + " ms"),
                    this, SystemClock.uptimeMillis() + mConnectOverTime);
        }

        /**
         * Closes this attempt; tries again after the reconnect interval until the reconnect count
         * is used up, then reports the failure.
         */
        void connectFailed(String description) {
            BleLog.d(description);
            mHandler.removeCallbacksAndMessages(this);
            if (mGatt != null)
                mGatt.close();
            mGatt = null;
            if (mRetries++ < mReConnectCount)
                mHandler.postAtTime(this::connect, this, SystemClock.uptimeMillis() + mReConnectInterval);
            else
                mCallback.onConnectFail(mDevice, new BleException(description));
        }

        /**
         * Sends the request and registers its pending callback under its kind (and characteristic),
         * failing it if one of that kind is still pending, if the request was not sent or if it
         * gets no answer within the operate timeout.
         */
        void expect(String kind, Object callback, BooleanSupplier send) {
            if (mPending.containsKey(kind) || !send.getAsBoolean()) {
                fail(callback, "The " + kind + " request could not be sent");
                return;
            }
            mPending.put(kind, callback);
            mHandler.postAtTime(() -> {
                mPending.remove(kind);
                fail(callback, "No answer to the " + kind + " request within " + mOperateTimeout + " ms");
            }, callback, SystemClock.uptimeMillis() + mOperateTimeout);
        }

        Object take(String kind) {
            Object callback = mPending.remove(kind);
            if (callback != null)
                mHandler.removeCallbacksAndMessages(callback);
            return callback;
        }

        /**
         * The pending callback of this kind if the answer is a success; fails it otherwise.
         */
        Object answer(String kind, int status) {
            Object callback = take(kind);
            if (callback != null && status != BluetoothGatt.GATT_SUCCESS) {
                fail(callback, "The " + kind + " request failed with GATT status " + status);
                return null;
            }
            return callback;
        }

        void writeNext(BluetoothGattCharacteristic ch, List<byte[]> chunks, int written, BleWriteCallback callback) {
            expect("write " + ch.getUuid(), callback, () -> {
                mChunks.put(ch.getUuid(), chunks);
                mWritten.put(ch.getUuid(), written);
                ch.setValue(chunks.get(written));
                return mGatt.writeCharacteristic(ch);
            });
        }

        /**
         * GATT callbacks come on a binder thread; they are handed to the main thread, and dropped
         * there if their GATT has been closed meanwhile.
         */
        private void post(BluetoothGatt gatt, Runnable r) {
            mHandler.post(() -> {
                if (gatt == mGatt)
                    r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(gatt, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices())
                        connectFailed("Service discovery could not start");
                } else if (mConnected) {
                    BleLog.d("disconnected " + mDevice.getMac());
                    mConnected = false;
                    mConnections.remove(mDevice.getMac());
                    gatt.close();
                    mGatt = null;
                    mCallback.onDisConnected(mActive, mDevice, gatt, status);
                } else {
                    connectFailed("Connection failed with GATT status " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(gatt, () -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFailed("Service discovery failed with GATT status " + status);
                    return;
                }
                BleLog.d("connected " + mDevice.getMac());
                mHandler.removeCallbacksAndMessages(this);
                mConnected = true;
                mConnections.put(mDevice.getMac(), this);
                mCallback.onConnectSuccess(mDevice, gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            post(gatt, () -> {
                BleWriteCallback callback = (BleWriteCallback) answer("write " + ch.getUuid(), status);
                if (callback == null)
                    return;
                List<byte[]> chunks = mChunks.get(ch.getUuid());
                int written = mWritten.get(ch.getUuid()) + 1;
                callback.onWriteSuccess(written, chunks.size(), chunks.get(written - 1));
                if (written < chunks.size())
                    writeNext(ch, chunks, written, callback);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            post(gatt, () -> {
                BleReadCallback callback = (BleReadCallback) answer("read " + ch.getUuid(), status);
                if (callback != null)
                    callback.onReadSuccess(value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(gatt, () -> {
                Object callback = answer("descriptor " + descriptor.getCharacteristic().getUuid(), status);
                if (callback != null)
                    mListeners.put(descriptor.getCharacteristic().getUuid(), callback);
                if (callback instanceof BleNotifyCallback)
                    ((BleNotifyCallback) callback).onNotifySuccess();
                else if (callback != null)
                    ((BleIndicateCallback) callback).onIndicateSuccess();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            post(gatt, () -> {
                Object callback = mListeners.get(ch.getUuid());
                if (callback instanceof BleNotifyCallback)
                    ((BleNotifyCallback) callback).onCharacteristicChanged(value);
                else if (callback != null)
                    ((BleIndicateCallback) callback).onCharacteristicChanged(value);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            post(gatt, () -> {
                BleRssiCallback callback = (BleRssiCallback) answer("rssi", status);
                if (callback != null)
                    callback.onRssiSuccess(rssi);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(gatt, () -> {
                BleMtuChangedCallback callback = (BleMtuChangedCallback) answer("mtu", status);
                if (callback != null)
                    callback.onMtuChanged(mtu);
            });
        }
    }
}
