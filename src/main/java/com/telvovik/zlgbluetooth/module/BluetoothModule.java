/*
 * Exposes Bluetooth Low Energy operations to Weex JavaScript by wrapping the shared FastBle
 * BleManager singleton. A typical flow is that JS optionally calls setGeneralConfig and
 * setScanRule, then scan, which passes through requestPermissions to executeScan and streams
 * results to the stored mScanCallback. connect puts a ConnectedDevice into mConnectedDeviceMap on
 * success, keyed by the caller's device id. notify, indicate, write, read, readRssi, setMtu and
 * disconnect look that id up and do nothing useful without it. Every result reaches JS as a map
 * with a "state" string and usually a "data" map, and byte payloads travel as Base64 text.
 */
package com.telvovik.zlgbluetooth.module;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.clj.fastble.BleManager;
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
import com.eros.framework.manager.ManagerFactory;
import com.eros.framework.manager.impl.PermissionManager;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * JS code reaches this class under the module name "ZBluetooth", and the annotation registers it
 * for every Weex instance rather than one page.
 */
@WeexModule(name = "ZBluetooth", lazyLoad = true, globalRegistration = true)
public class BluetoothModule extends WXModule {

    private final static String TAG = "BluetoothModule";

    /**
     * Static, so every module instance drives the same manager and the same connections. Settings
     * made through one instance are seen by all others.
     */
    private static final BleManager sBleManager = BleManager.getInstance();

    private static final int REQUEST_LOCATION = 0x0C;

    /**
     * 已连接设备
     */
    private Map<String, ConnectedDevice> mConnectedDeviceMap = new HashMap<>();

    private Type mCurrentType;

    /**
     * 蓝牙状态监听回调函数
     */
    private JSCallback mBluetoothStateCallback;

    /**
     * 蓝牙状态广播是否已注册
     */
    private boolean mStateReceiverRegistered;

    /**
     * 扫描监听回调函数
     */
    private JSCallback mScanCallback;

    /**
     * Pairs the FastBle device with the GATT handle received in onConnectSuccess. Later operations
     * pass only the BleDevice back to the manager.
     */
    class ConnectedDevice {
        private BleDevice mBleDevice;
        private BluetoothGatt mBluetoothGatt;

        public ConnectedDevice(BleDevice bleDevice, BluetoothGatt bluetoothGatt) {
            mBleDevice = bleDevice;
            mBluetoothGatt = bluetoothGatt;
        }

        public BleDevice getBleDevice() {
            return mBleDevice;
        }

        public void setBleDevice(BleDevice mBleDevice) {
            this.mBleDevice = mBleDevice;
        }

        public BluetoothGatt getBluetoothGatt() {
            return mBluetoothGatt;
        }

        public void setBluetoothGatt(BluetoothGatt mBluetoothGatt) {
            this.mBluetoothGatt = mBluetoothGatt;
        }
    }

    /**
     * Runs per module instance, so each new instance resets the shared manager to 3 reconnect
     * attempts and a 10 * 1000 = 10000 ms operation timeout. This can undo values an earlier
     * setGeneralConfig applied. The application context is used so the manager does not depend on
     * any one page's context.
     */
    public BluetoothModule() {
        sBleManager.init(WXEnvironment.sApplication);
        sBleManager.setReConnectCount(3);
        sBleManager.setOperateTimeout(10 * 1000);
    }

    /**
     * 返回本机设备是否支持BLE
     *
     * @return boolean
     */
    @JSMethod(uiThread = false)
    public boolean isSupportBle() {
        // With uiThread = false the boolean is returned to JS synchronously instead of through a
        // callback.
        return sBleManager.isSupportBle();
    }

    /**
     * 查看蓝牙当前是否打开
     *
     * @return boolean
     */
    @JSMethod(uiThread = false)
    public boolean isBluetoothEnable() {
        return sBleManager.isBlueEnable();
    }

    /**
     * 设置蓝牙状态监听函数
     *
     * @param callback
     */
    @JSMethod
    public void setUpdateBluetoothStateCallback(JSCallback callback) {
        /* 监听BLE状态改变 */
        IntentFilter filter = new IntentFilter();
        // Only whole adapter on/off changes are listened for; scan and connection events come
        // through FastBle callbacks instead.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A receiver is registered on each call; onActivityStop unregisters it, and
        // onActivityStart registers it again while a callback is set.
        mWXSDKInstance.getContext().registerReceiver(stateChangeReceiver, filter);
        // onActivityStop reads this flag to decide whether unregistering is needed.
        mStateReceiverRegistered = true;

        mBluetoothStateCallback = callback;

        // When Bluetooth is already on and a callback exists, JS gets true at once. Otherwise
        // enabling is requested, and the receiver reports true once STATE_ON arrives. A null
        // callback sends control to the else branch even when Bluetooth is on.
        if (isBluetoothEnable() && mBluetoothStateCallback != null)
            mBluetoothStateCallback.invokeAndKeepAlive(true);
        else
            enableBluetooth(true);
    }

    /**
     * Translates adapter broadcasts into true for STATE_ON and false for STATE_OFF. Transitional
     * states such as turning on or off match no case and send nothing.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the fallback when the extra is missing; it matches neither case, so nothing
            // is reported.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    if (mBluetoothStateCallback != null)
                        mBluetoothStateCallback.invokeAndKeepAlive(true);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    if (mBluetoothStateCallback != null)
                        mBluetoothStateCallback.invokeAndKeepAlive(false);
                    break;
            }
        }
    };

    @Override
    public void onActivityStart() {
        // Registers again only if JS set a state callback earlier and the receiver is not
        // currently registered. This keeps start/stop pairs balanced at one registration.
        if (mBluetoothStateCallback != null && !mStateReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mWXSDKInstance.getContext().registerReceiver(stateChangeReceiver, filter);
            mStateReceiverRegistered = true;
        }
    }

    @Override
    public void onActivityStop() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so the flag guards the call. The flag is cleared either way.
        if (mStateReceiverRegistered)
            mWXSDKInstance.getContext().unregisterReceiver(stateChangeReceiver);
        mStateReceiverRegistered = false;
    }

    /**
     * 打开或关闭蓝牙
     *
     * @param isEnable
     */
    @JSMethod(uiThread = true)
    public void enableBluetooth(Boolean isEnable) {
        // A null argument leaves the adapter untouched. true asks the manager to enable Bluetooth
        // and false to disable it.
        if (isEnable != null) {
            if (isEnable)
                sBleManager.enableBluetooth();
            else
                sBleManager.disableBluetooth();
        }
    }

    /**
     * 全局配置
     *
     * @param config
     */
    @JSMethod(uiThread = true)
    public void setGeneralConfig(String config) {
        // Every GeneralConfig field is boxed, so keys absent from the JSON stay null and keep the
        // manager's current value. For example, '{"operateTimeout":5000}' changes only the
        // operation timeout.
        GeneralConfig generalConfig = JSON.parseObject(config, GeneralConfig.class);
        if (generalConfig.getEnableLog() != null)
            sBleManager.enableLog(generalConfig.getEnableLog());
        if (generalConfig.getMaxConnectCount() != null)
            sBleManager.setMaxConnectCount(generalConfig.getMaxConnectCount());
        if (generalConfig.getOperateTimeout() != null)
            sBleManager.setOperateTimeout(generalConfig.getOperateTimeout());
        // The reconnect interval is applied only together with reConnectCount; an interval sent
        // alone is ignored.
        if (generalConfig.getReConnectCount() != null) {
            Long reConnectInterval = generalConfig.getReConnectInterval();
            if (reConnectInterval == null)
                sBleManager.setReConnectCount(generalConfig.getReConnectCount());
            else
                sBleManager.setReConnectCount(generalConfig.getReConnectCount(), reConnectInterval);
        }
        if (generalConfig.getSplitWriteNum() != null)
            sBleManager.setSplitWriteNum(generalConfig.getSplitWriteNum());
        if (generalConfig.getConnectOverTime() != null) {
            sBleManager.setConnectOverTime(generalConfig.getConnectOverTime());
        }
    }

    /**
     * 获取全局配置
     *
     * @return
     */
    @JSMethod(uiThread = false)
    public Object getGeneralConfig() {
        // Builds a fresh snapshot from the live manager values rather than remembering what
        // setGeneralConfig received. The logging flag comes from the static BleLog.isPrint.
        GeneralConfig generalConfig = new GeneralConfig();
        generalConfig.setEnableLog(BleLog.isPrint);
        generalConfig.setMaxConnectCount(sBleManager.getMaxConnectCount());
        generalConfig.setOperateTimeout(sBleManager.getOperateTimeout());
        generalConfig.setReConnectCount(sBleManager.getReConnectCount());
        generalConfig.setReConnectInterval(sBleManager.getReConnectInterval());
        generalConfig.setSplitWriteNum(sBleManager.getSplitWriteNum());
        generalConfig.setConnectOverTime(sBleManager.getConnectOverTime());
        return generalConfig;
    }

    /**
     * 扫描规则
     *
     * @param object
     */
    @JSMethod
    public void setScanRule(String object) {
        // Reads three optional keys: serviceUuids, deviceNames and deviceId. Missing or empty
        // arrays add no filter for that key.
        List<UUID> uuidList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();

        JSONObject jsonObject = JSON.parseObject(object);
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();

        JSONArray serviceUuids = jsonObject.getJSONArray("serviceUuids");
        if (serviceUuids != null && serviceUuids.size() > 0) {
            for (int i = 0; i < serviceUuids.size(); i++)
                uuidList.add(UUID.fromString((String) serviceUuids.get(i)));
            builder.setServiceUuids(uuidList.toArray(new UUID[uuidList.size()]));
        }

        JSONArray names = jsonObject.getJSONArray("deviceNames");
        if (names != null && names.size() > 0) {
            for (int i = 0; i < names.size(); i++)
                nameList.add((String) names.get(i));
            // Names are handed over as one array, with the boolean argument set to true.
            builder.setDeviceName(true, nameList.toArray(new String[nameList.size()]));
        }

        String deviceId = jsonObject.getString("deviceId");
        // The caller's deviceId is used as the MAC address filter.
        if (deviceId != null)
            builder.setDeviceMac(deviceId);
        // A new builder is used on each call, so this rule fully replaces the previous one,
        // including filters an earlier call set but this one omits. It affects scans started
        // afterwards.
        sBleManager.initScanRule(builder.build());
    }

    /**
     * Scanning starts only when coarse location permission is already held or is granted now. On
     * denial or rejection both listener methods return without scanning, so mScanCallback receives
     * no message at all.
     */
    private void requestPermissions() {
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;

        PermissionManager permissionManager = ManagerFactory.getManagerService(PermissionManager.class);
        if (permissionManager.hasPermissions(mWXSDKInstance.getContext(), permission)) {
            executeScan();
        } else
            permissionManager.requestPermissions(mWXSDKInstance.getContext(),
                    new PermissionManager.PermissionListener() {
                        @Override
                        public void onPermissionsGranted(List<String> permissions) {
                            executeScan();
                        }

                        @Override
                        public void onPermissionsDenied(List<String> permissions) {

                        }

                        @Override
                        public void onPermissionRequestRejected() {

                        }
                    }, permission);
    }

    /**
     * Turns each byte into two uppercase hex digits with no separator; for example {0x0A, (byte)
     * 0xFF} gives "0AFF". Masking with 0xFF makes a negative byte such as -1 index as 255, giving
     * "FF".
     */
    private static String hexBytesToString(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    enum Type {
        ZigBee,
        LinkWAN,
    }

    /**
     * Forwards FastBle scan events to JS as "started", "scanning" and "finished" messages.
     * mScanCallback is read when each event fires, so a later scan() call redirects messages from
     * an ongoing scan too.
     */
    public void executeScan() {
        sBleManager.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (mScanCallback != null) {
                    Map<String, Object> status = new HashMap<>();
                    status.put("state", "started");
                    status.put("data", success);
                    // invokeAndKeepAlive lets the same JS function receive many messages. The
                    // final "finished" message uses invoke, after which Weex releases the
                    // function.
                    mScanCallback.invokeAndKeepAlive(status);
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                if (mScanCallback != null) {
                    Map<String, Object> status = new HashMap<>();
                    Map<String, Object> scanResult = new HashMap<>();

                    status.put("state", "scanning");
                    scanResult.put("name", result.getName());
                    scanResult.put("rssi", result.getRssi());
                    scanResult.put("id", result.getMac());

                    //05~43 为广播部分数据
                    byte[] scanRecord = result.getScanRecord();
                    // Copies scan record bytes 5 through 43 inclusive, which is 43 - 5 + 1 = 39
                    // bytes. These are sent as NO_WRAP Base64; 39 bytes encode to 52 characters
                    // with no line breaks.
                    byte[] rec = new byte[43 - 5 + 1];
                    for (int i = 5; i <= 43; i++) {
                        rec[i - 5] = scanRecord[i];
                    }
                    String record = Base64.encodeToString(rec, Base64.NO_WRAP);
                    scanResult.put("data", record);

                    status.put("data", scanResult);
                    mScanCallback.invokeAndKeepAlive(status);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> results) {
                if (mScanCallback != null) {
                    Map<String, Object> status = new HashMap<>();
                    Map<String, Object> scanResult = new HashMap<>();
                    List<Object> scanResults = new ArrayList<>();

                    status.put("state", "finished");

                    // With a null result list no "finished" message is sent, and the callback
                    // stays alive.
                    if (results != null) {
                        for (BleDevice bleDevice : results) {
                            Map<String, Object> map = new HashMap<>();

                            map.put("name", bleDevice.getName());
                            map.put("rssi", bleDevice.getRssi());
                            map.put("id", bleDevice.getMac());

                            //05~16 为广播部分数据
                            byte[] scanRecord = bleDevice.getScanRecord();
                            // The finished list carries the shorter range of bytes 5 through 16,
                            // which is 16 - 5 + 1 = 12 bytes and encodes to 16 Base64 characters.
                            // So a device's "data" differs between scanning and finished messages.
                            byte[] rec = new byte[16 - 5 + 1];
                            for (int i = 5; i <= 16; i++) {
                                rec[i - 5] = scanRecord[i];
                            }
                            String record = Base64.encodeToString(rec, Base64.NO_WRAP);
                            map.put("data", record);
                            scanResults.add(map);
                        }
                        status.put("data", scanResults);
                        mScanCallback.invoke(status);
                    }
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void scan(JSCallback callback) {
        // When Bluetooth is off, this only requests enabling and returns without storing the
        // callback or scanning. JS has to call scan again once the state callback reports true.
        if (!isBluetoothEnable()) {
            enableBluetooth(true);
        } else {
            mScanCallback = callback;
            requestPermissions();
        }
    }

    @JSMethod
    public void cancelScan() {
        // Cancelling is attempted only while the manager reports STATE_SCANNING; in any other
        // state the call does nothing.
        BleScanState scanState = sBleManager.getScanSate();
        if (scanState == BleScanState.STATE_SCANNING)
            sBleManager.cancelScan();
    }

    @JSMethod(uiThread = true)
    public void connect(String deviceId, JSCallback callback) {
        // deviceId is passed straight to the manager as the MAC. A single callback receives
        // connectFailure, connectSuccess and disConnected messages, each kept alive, so it can
        // report many connection changes over time.
        sBleManager.connect(deviceId, new BleGattCallback() {

            // Builds a nested list of services, their characteristics and those characteristics'
            // descriptors, each as {uuid: string}. JS can then pick the serviceUuid and
            // characteristic UUIDs that CommunicationInfo needs.
            private JSONArray getServiceUUID(BluetoothGatt gatt) {
                List<BluetoothGattService> services = gatt.getServices();
                JSONArray serviceArray = new JSONArray();
                for (BluetoothGattService service : services) {
                    JSONObject serviceObject = new JSONObject();
                    JSONArray characteristicArray = new JSONArray();
                    serviceObject.put("uuid", service.getUuid().toString());
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics){
                        JSONObject characteristicObject = new JSONObject();
                        characteristicObject.put("uuid", characteristic.getUuid().toString());
                        JSONArray descriptorArray = new JSONArray();
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptors){
                            JSONObject descriptorObject = new JSONObject();
                            descriptorObject.put("uuid", descriptor.getUuid().toString());
                            descriptorArray.add(descriptorObject);
                        }
                        characteristicObject.put("descriptors", descriptorArray);
                        characteristicArray.add(characteristicObject);
                    }
                    serviceObject.put("characteristics", characteristicArray);
                    serviceArray.add(serviceObject);
                }
                return serviceArray;
            }

            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d(TAG, "zlgmcu onConnectFail, " + exception.getDescription());

                Map<String, Object> status = new HashMap<>();
                Map<String, Object> result = new HashMap<>();

                result.put("error", exception.getDescription());
                result.put("id", deviceId);

                status.put("state", "connectFailure");
                status.put("data", result);

                // Dropping the entry makes later operations with this id skip the device instead
                // of using a dead link.
                if (mConnectedDeviceMap.containsKey(deviceId))
                    mConnectedDeviceMap.remove(deviceId);

                if (callback != null)
                    callback.invokeAndKeepAlive(status);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.d(TAG, "zlgmcu onConnectSuccess");

                Map<String, Object> statusSuccess = new HashMap<>();
                Map<String, Object> result = new HashMap<>();

                result.put("id", deviceId);
                result.put("services", getServiceUUID(gatt));

                statusSuccess.put("state", "connectSuccess");
                statusSuccess.put("data", result);
                // 分包写入大小设为512字节
                sBleManager.setSplitWriteNum(512);
                // 请求将MTU设为512字节
                sBleManager.setMtu(bleDevice, 512, new BleMtuChangedCallback() {
                    @Override
                    public void onSetMTUFailure(BleException exception) {
                    }

                    @Override
                    public void onMtuChanged(int mtu) {
                    }
                });

                // The map key is the caller's string, not bleDevice.getMac(), so later calls must
                // pass the id in exactly the same form.
                mConnectedDeviceMap.put(deviceId, new ConnectedDevice(bleDevice, gatt));

                if (callback != null)
                    callback.invokeAndKeepAlive(statusSuccess);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Map<String, Object> statusDisConnected = new HashMap<>();
                Map<String, Object> result = new HashMap<>();

                result.put("isActiveDisConnected", isActiveDisConnected);
                result.put("status", status);
                // This message names the device under "mac", whereas the other connection messages
                // use "id".
                result.put("mac", deviceId);

                statusDisConnected.put("state", "disConnected");
                statusDisConnected.put("data", result);

                if (mConnectedDeviceMap.containsKey(deviceId))
                    mConnectedDeviceMap.remove(deviceId);

                if (callback != null)
                    callback.invokeAndKeepAlive(statusDisConnected);
            }
        });
    }

    @JSMethod
    public void disconnect(String deviceId, JSCallback callback) {
        // Reports "disconnectSuccess" as soon as the request is issued and the entry is removed,
        // without waiting for the link to drop. connect's callback may still receive a later
        // "disConnected" message. This callback is single-shot.
        Map<String, Object> status = new HashMap<>();
        Map<String, Object> result = new HashMap<>();

        result.put("id", deviceId);
        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            sBleManager.disconnect(connectedDevice.getBleDevice());
            mConnectedDeviceMap.remove(deviceId);

            status.put("state", "disconnectSuccess");
        } else {
            status.put("state", "disconnectFailure");
            result.put("error", "Device not connected.");
        }
        status.put("data", result);

        if (callback != null)
            callback.invoke(status);
    }

    @JSMethod
    public void notify(String communicationInfo, JSCallback callback) {
        // The JSON is mapped onto CommunicationInfo. Only id, serviceUuid and notifyUuid matter
        // here.
        CommunicationInfo info = JSON.parseObject(communicationInfo, CommunicationInfo.class);
        String deviceId = info.getId();
        String serviceId = info.getServiceUuid();
        String characteristicId = info.getNotifyUuid();

        // An unknown id skips everything, including the callback, so JS gets no reply at all.
        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            // Reads the field directly, with the same result as getBleDevice().
            sBleManager.notify(
                    connectedDevice.mBleDevice,
                    serviceId,
                    characteristicId,
                    new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            Log.d(TAG, "zlgmcu, onNotifySuccess");
                            Map<String, Object> status = new HashMap<>();

                            status.put("state", "notifySuccess");

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {
                            Log.d(TAG, "zlgmcu, onNotifyFailure, " + exception.getDescription());
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            status.put("state", "notifyFailure");
                            result.put("error", exception.getDescription());

                            status.put("data", result);

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            // Logs the payload both as spaced hex and as bytes decoded in the
                            // platform charset, before JS receives it.
                            String str = bytesToHex(data);
                            Log.d("zlgmcu", "【接收】: " + str);
                            Log.d("zlgmcu", "【接收】: " + new String(data));

                            // Each change arrives as NO_WRAP Base64; for example bytes {1, 2, 3}
                            // become "AQID".
                            result.put("value", Base64.encodeToString(data, Base64.NO_WRAP));

                            status.put("state", "characteristicChanged");
                            status.put("data", result);

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }
                    });
        }
    }

    @JSMethod
    public void indicate(String communicationInfo, JSCallback callback) {
        CommunicationInfo info = JSON.parseObject(communicationInfo, CommunicationInfo.class);
        String deviceId = info.getId();
        String serviceId = info.getServiceUuid();
        // Uses indicateUuid instead of notifyUuid. Enabling indications succeeds silently, and
        // every incoming indication is reported with the state "indicateSuccess".
        String characteristicId = info.getIndicateUuid();

        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            sBleManager.indicate(
                    connectedDevice.getBleDevice(),
                    serviceId,
                    characteristicId,
                    new BleIndicateCallback() {
                        @Override
                        public void onIndicateSuccess() {

                        }

                        @Override
                        public void onIndicateFailure(BleException exception) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            status.put("state", "indicateFailure");
                            result.put("error", exception.getDescription());
                            status.put("data", result);

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            result.put("value", Base64.encodeToString(data, Base64.NO_WRAP));

                            status.put("state", "indicateSuccess");
                            status.put("data", result);

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }
                    });
        }
    }

    @JSMethod
    public void write(String communicationInfo, JSCallback callback) {
        CommunicationInfo info = JSON.parseObject(communicationInfo, CommunicationInfo.class);
        String deviceId = info.getId();
        String serviceId = info.getServiceUuid();
        String characteristicId = info.getWriteUuid();
        // msg must be Base64 text. Malformed input throws IllegalArgumentException here, before
        // the connection check.
        byte[] data = Base64.decode(info.getMsg(), Base64.NO_WRAP);

        // Logging happens before the device lookup, so data for an unknown id is still logged even
        // though nothing is sent.
        String str = bytesToHex(data);
        Log.d("zlgmcu", "【发送】: " + str);
        Log.d("zlgmcu", "【发送】: " + new String(data));

        // An unknown id leaves the callback uncalled.
        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            sBleManager.write(
                    connectedDevice.getBleDevice(),
                    serviceId,
                    characteristicId,
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // FastBle reports the current and total packet numbers. For example,
                            // 1200 bytes split at 512 would come as packets of 512, 512 and 176,
                            // giving three "writeSuccess" messages. Those carry no counts, so JS
                            // cannot tell the last packet from the others.
                            Log.d(TAG, "onWriteSuccess total: " + total + ",current: "+current+", length: "+justWrite.length);
                            Map<String, Object> status = new HashMap<>();

                            status.put("state", "writeSuccess");

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            result.put("error", exception.getDescription());
                            status.put("state", "writeFailure");
                            status.put("data", result);

                            if (callback != null)
                                callback.invokeAndKeepAlive(status);
                        }
                    });
        }
    }

    /**
     * Formats each byte as two hex digits plus a trailing space, then uppercases the result. For
     * example {0x0A, (byte) 0xFF}: toHexString gives "a", which is padded to "0a", then "ff",
     * yielding "0A FF ". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
            sb.append(" ");
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Uses readUuid. The result goes through invoke, so each read needs a fresh callback, and an
     * unknown id gets no reply.
     */
    @JSMethod
    public void read(String communicationInfo, JSCallback callback) {
        CommunicationInfo info = JSON.parseObject(communicationInfo, CommunicationInfo.class);
        String deviceId = info.getId();
        String serviceId = info.getServiceUuid();
        String characteristicId = info.getReadUuid();

        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            sBleManager.read(
                    connectedDevice.getBleDevice(),
                    serviceId,
                    characteristicId,
                    new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            result.put("value", Base64.encodeToString(data, Base64.NO_WRAP));

                            status.put("state", "readSuccess");
                            status.put("data", result);

                            if (callback != null)
                                callback.invoke(status);
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Object> result = new HashMap<>();

                            result.put("error", exception.getDescription());
                            status.put("state", "readFailure");
                            status.put("data", result);

                            if (callback != null)
                                callback.invoke(status);
                        }
                    });
        }
    }

    @JSMethod
    public void disconnectAllDevice() {
        // Goes through the manager only and leaves mConnectedDeviceMap alone. Entries leave the
        // map only through onConnectFail, onDisConnected or disconnect().
        sBleManager.disconnectAllDevice();
    }

    @JSMethod(uiThread = false)
    public List<String> getAllConnectedDevice() {
        // The list comes from the manager's own connection list, not from mConnectedDeviceMap, so
        // its MACs can differ in form from the ids JS used with connect.
        List<BleDevice> allConnectedDevice = sBleManager.getAllConnectedDevice();

        List<String> list = new ArrayList<>();
        for (BleDevice device : allConnectedDevice) {
            list.add(device.getMac());
        }

        return list;
    }

    /**
     * Success sends data.value with the RSSI; failure sends only the state, without the error
     * description.
     */
    @JSMethod
    public void readRssi(String deviceId, JSCallback callback) {
        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            sBleManager.readRssi(
                    connectedDevice.getBleDevice(),
                    new BleRssiCallback() {
                        @Override
                        public void onRssiFailure(BleException exception) {
                            Map<String, String> status = new HashMap<>();
                            status.put("state", "getRssiFailure");
                            if (callback != null)
                                callback.invoke(status);
                        }

                        @Override
                        public void onRssiSuccess(int rssi) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Integer> result = new HashMap<>();
                            result.put("value", rssi);
                            status.put("data", result);
                            status.put("state", "getRssiSuccess");
                            if (callback != null)
                                callback.invoke(status);
                        }
                    });
        }
    }

    /**
     * Reports once through invoke. The MTU returned is the value handed to onMtuChanged, which
     * need not equal the requested mtu. An unknown id gets no reply.
     */
    @JSMethod
    public void setMtu(String deviceId, int mtu, JSCallback callback) {
        if (mConnectedDeviceMap.containsKey(deviceId)) {
            ConnectedDevice connectedDevice = mConnectedDeviceMap.get(deviceId);
            sBleManager.setMtu(
                    connectedDevice.getBleDevice(),
                    mtu,
                    new BleMtuChangedCallback() {
                        @Override
                        public void onSetMTUFailure(BleException exception) {
                            Map<String, String> status = new HashMap<>();
                            status.put("state", "setMTUFailure");
                            if (callback != null)
                                callback.invoke(status);
                        }

                        @Override
                        public void onMtuChanged(int mtu) {
                            Map<String, Object> status = new HashMap<>();
                            Map<String, Integer> result = new HashMap<>();
                            result.put("mtu", mtu);
                            status.put("data", result);
                            status.put("state", "mtuChanged");
                            if (callback != null)
                                callback.invoke(status);
                        }
                    });
        }
    }

    /**
     * fastjson fills this object through its setters from the JSON that notify, indicate, write
     * and read receive. Each method reads id, serviceUuid and the one characteristic UUID it
     * needs, and write also reads msg.
     */
    static class CommunicationInfo {
        private String id;
        private String serviceUuid;
        private String notifyUuid;
        private String indicateUuid;
        private String writeUuid;
        private String readUuid;
        private String msg;
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getServiceUuid() {
            return serviceUuid;
        }

        public void setServiceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
        }

        public String getNotifyUuid() {
            return notifyUuid;
        }

        public void setNotifyUuid(String notifyUuid) {
            this.notifyUuid = notifyUuid;
        }

        public String getIndicateUuid() {
            return indicateUuid;
        }

        public void setIndicateUuid(String indicateUuid) {
            this.indicateUuid = indicateUuid;
        }

        public String getWriteUuid() {
            return writeUuid;
        }

        public void setWriteUuid(String writeUuid) {
            this.writeUuid = writeUuid;
        }

        public String getReadUuid() {
            return readUuid;
        }

        public void setReadUuid(String readUuid) {
            this.readUuid = readUuid;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Serves as both the parse target for setGeneralConfig and the object returned by
     * getGeneralConfig. Boxed types let null mean "not supplied" when parsing.
     */
    static class GeneralConfig {
        private Integer maxConnectCount;
        private Boolean enableLog;
        private Integer operateTimeout;
        private Integer reConnectCount;
        private Long reConnectInterval;
        private Integer splitWriteNum;
        /**
         * 连接超时时间
         */
        private Long connectOverTime;

        public Boolean getEnableLog() {
            return enableLog;
        }

        public void setEnableLog(Boolean enableLog) {
            this.enableLog = enableLog;
        }

        public Integer getMaxConnectCount() {
            return maxConnectCount;
        }

        public void setMaxConnectCount(Integer maxConnectCount) {
            this.maxConnectCount = maxConnectCount;
        }

        public Integer getOperateTimeout() {
            return operateTimeout;
        }

        public void setOperateTimeout(Integer operateTimeout) {
            this.operateTimeout = operateTimeout;
        }

        public Integer getReConnectCount() {
            return reConnectCount;
        }

        public void setReConnectCount(Integer reConnectCount) {
            this.reConnectCount = reConnectCount;
        }

        public Long getReConnectInterval() {
            return reConnectInterval;
        }

        public void setReConnectInterval(Long reConnectInterval) {
            this.reConnectInterval = reConnectInterval;
        }

        public Integer getSplitWriteNum() {
            return splitWriteNum;
        }

        public void setSplitWriteNum(Integer splitWriteNum) {
            this.splitWriteNum = splitWriteNum;
        }

        public Long getConnectOverTime() {
            return connectOverTime;
        }

        public void setConnectOverTime(Long connectOverTime) {
            this.connectOverTime = connectOverTime;
        }
    }
}
