/*
 * Robolectric tests that drive BluetoothModule through its Weex-facing methods against shadowed
 * Bluetooth objects: a fake device whose one service offers a read, write, notify and indicate
 * characteristic, hand-built advertisements, and the main looper advanced in virtual time. Every
 * module result goes through one JSCallback that appends to got; last, data and states read the
 * newest result or the sequence of state values. Each test checks what the module reports, in what
 * order and at what simulated time.
 */
package com.telvovik.zlgbluetooth.module;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.BleManager;
import com.eros.framework.activity.MainActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final UUID SVC = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CH = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; the notify and indicate tests check
     * the bytes written to it.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Every callback payload in arrival order; both invoke methods add here, so one-shot and
     * kept-alive results are checked alike.
     */
    final List<Object> got = new ArrayList<>();
    final JSCallback cb = new JSCallback() {
        public void invoke(Object data) {
            got.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }
    };
    final BluetoothGattService service = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * One characteristic with every property lets the same UUID serve the read, write, notify and
     * indicate tests.
     */
    final BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CH,
            PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY | PROPERTY_INDICATE, PERMISSION_READ | PERMISSION_WRITE);
    BluetoothModule module;

    @Before
    public void setUp() {
        // JUnit builds a new instance for each test, so these fields start fresh and the
        // descriptor and characteristic are added once per test.
        shadowOf(adapter).setEnabled(true);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        module = new BluetoothModule();
        new WXSDKInstance(app).addModule(module);
    }

    @After
    public void tearDown() {
        // BleManager is reached through a static getInstance, so links and scans from one test are
        // ended before the next.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().cancelScan();
    }

    static void idle(long ms) {
        // Runs main-looper tasks due within ms of virtual time; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> last() {
        // Casts the newest payload to a map; the adapter-state test reports bare booleans and does
        // not call this.
        return (Map<String, Object>) got.get(got.size() - 1);
    }

    Object data(String key) {
        return ((Map<?, ?>) last().get("data")).get(key);
    }

    List<Object> states() {
        List<Object> states = new ArrayList<>();
        // Every payload is cast to Map, so this is only used where no bare values were reported.
        for (Object o : got)
            states.add(((Map<?, ?>) o).get("state"));
        return states;
    }

    /** Connects as the device answers: it accepts the link and offers the service. */
    BluetoothGatt connect(String mac) {
        // The module starts the GATT link; the shadow then gets the service to offer and is told
        // the link is up, and idle(0) delivers the queued callbacks to cb.
        module.connect(mac, cb);
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        // The newest GATT object belongs to this connect; earlier ones in the list come from past
        // connections in the same test.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(mac);
        idle(0);
        return gatt;
    }

    static String info(String key, Object uuid, String msg) {
        // Builds the JSON argument the characteristic methods take; key names which UUID field is
        // set, e.g. writeUuid, and msg carries the Base64 payload for writes.
        return "{\"id\":\"" + MAC + "\",\"serviceUuid\":\"" + SVC + "\",\"" + key + "\":\"" + uuid + "\",\"msg\":\"" + msg + "\"}";
    }

    /** A 62-byte legacy advertisement: flags, optionally the service, and the name. */
    ScanResult advert(String mac, String name, boolean withService) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Each advertising entry is a length byte counting the type byte plus data, then the type,
        // then the data; the rest of the 62 bytes stays zero.
        ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6});
        if (withService)
            b.put(new byte[]{17, 7}).putLong(SVC.getLeastSignificantBits()).putLong(SVC.getMostSignificantBits());
        // The length counts name bytes plus the type byte; the names used are ASCII, so length()
        // equals the byte count.
        b.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes());
        return new ScanResult(device, ScanRecord.parseFromBytes(b.array()), -50, 0);
    }

    void scanAndAdvertise(String rule, ScanResult... results) {
        // Scans are only expected to start with coarse location granted; the first scan test
        // checks the denied case before calling this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.setScanRule(rule);
        module.scan(cb);
        // Results go straight into each callback the module registered with the shadow scanner,
        // duplicates included, with no radio involved.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            for (ScanResult r : results)
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        idle(0);
    }

    @Test
    public void adapterStateAndItsBroadcasts() {
        // A real activity hosting the page lets the test follow how the module reacts to that
        // page's lifecycle.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WXSDKInstance page = new WXSDKInstance(activity.get());
        activity.get().addPage(page);
        page.addModule(module);
        activity.pause().stop().restart().resume(); // no callback yet: nothing to release or renew
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // isSupportBle is expected to follow the LE feature flag each time it is asked.
        assertFalse(module.isSupportBle());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(module.isSupportBle());
        module.enableBluetooth(false);
        assertFalse(module.isBluetoothEnable());
        module.setUpdateBluetoothStateCallback(cb); // off: asks for it to be switched on
        // The final list shows that registering the callback reported nothing by itself.
        assertTrue(module.isBluetoothEnable());
        for (int state : new int[]{BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF})
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
        // Three broadcasts give two reports: STATE_ON gives true, STATE_OFF gives false, and
        // TURNING_OFF is expected to be dropped.
        assertEquals(Arrays.asList(true, false), got);
        activity.pause().stop(); // the page's activity stops: its state is no longer reported
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals(Arrays.asList(true, false), got);
        activity.restart(); // started again: reported again
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        // Only one more true: the broadcast sent while stopped was dropped, not held for delivery
        // after the restart.
        assertEquals(Arrays.asList(true, false, true), got);
    }

    @Test
    public void generalConfigIsKeptAndUsed() {
        module.setGeneralConfig("{\"enableLog\":false,\"maxConnectCount\":1,\"operateTimeout\":3000,\"reConnectCount\":2,"
                + "\"reConnectInterval\":500,\"splitWriteNum\":5,\"connectOverTime\":2000}");
        // Read back with every value kept, keys in alphabetical order.
        assertEquals("{\"connectOverTime\":2000,\"enableLog\":false,\"maxConnectCount\":1,\"operateTimeout\":3000,"
                + "\"reConnectCount\":2,\"reConnectInterval\":500,\"splitWriteNum\":5}", JSON.toJSONString(module.getGeneralConfig()));
        connect(MAC);
        // maxConnectCount 1 is already taken by MAC, so this connect fails with no idle needed.
        module.connect("AA:BB:CC:DD:EE:02", cb);
        assertEquals(Arrays.asList("connectSuccess", "connectFailure"), states());
        assertEquals("Max connect count 1 reached", data("error"));
        // enableLog false keeps the FastBle tag silent through a whole connect.
        assertTrue(ShadowLog.getLogsForTag("FastBle").isEmpty());
        // A config with only enableLog turns logging on; the following disconnect then writes
        // FastBle log lines.
        module.setGeneralConfig("{\"enableLog\":true}");
        module.disconnect(MAC, cb);
        idle(0);
        assertFalse(ShadowLog.getLogsForTag("FastBle").isEmpty());
    }

    @Test
    public void scanReportsEachMatchingDeviceThenTheList() {
        module.scan(cb); // coarse location denied: no scan starts
        assertTrue(got.isEmpty());
        ScanResult r = advert(MAC, "ZLG-1", true);
        // The same advertisement twice plus one from another device; the deviceId rule should
        // leave one report, for MAC.
        scanAndAdvertise("{\"deviceId\":\"" + MAC + "\"}", r, r, advert("AA:BB:CC:DD:EE:02", "ZLG-2", true));
        // A single scanning report: the duplicate and the other device are not reported.
        assertEquals(Arrays.asList("started", "scanning"), states());
        assertEquals("ZLG-1", data("name"));
        assertEquals(-50, data("rssi"));
        assertEquals(MAC, data("id"));
        // The expected data is bytes 5 to 43 of the raw record, Base64-encoded: here the 16
        // service UUID bytes, the 7-byte name entry and 16 zero bytes.
        assertEquals(Base64.encodeToString(Arrays.copyOfRange(r.getScanRecord().getBytes(), 5, 44), Base64.NO_WRAP), data("data"));
        // After 10 s of virtual time the scan is expected to have finished, reporting the list of
        // distinct matching devices, here one.
        idle(10000);
        assertEquals("finished", last().get("state"));
        assertEquals(1, ((List<?>) last().get("data")).size());
    }

    @Test
    public void scanRuleFiltersOutAndCancelScanFinishes() {
        // Wrong name, no service, and a name containing ZLG with the service: only the last should
        // match, which shows the name rule is a substring match, not a prefix one.
        scanAndAdvertise("{\"serviceUuids\":[\"" + SVC + "\"],\"deviceNames\":[\"ZLG\"]}", advert("AA:BB:CC:DD:EE:03", "Other", true),
                advert("AA:BB:CC:DD:EE:04", "ZLG-4", false), advert(MAC, "my-ZLG", true));
        assertEquals(Arrays.asList("started", "scanning"), states());
        assertEquals("my-ZLG", data("name"));
        module.cancelScan();
        assertEquals("finished", last().get("state"));
        idle(10000);
        // cancelScan reported finished at once, and the later timeout adds nothing: three payloads
        // in all.
        assertEquals(3, got.size());
    }

    @Test
    public void connectReportsServicesAndDisconnections() {
        connect(MAC);
        assertEquals("connectSuccess", last().get("state"));
        // Services are reported as nested uuid lists: each service, its characteristics, and their
        // descriptors.
        assertEquals("[{\"characteristics\":[{\"descriptors\":[{\"uuid\":\"" + CCCD + "\"}],\"uuid\":\"" + CH + "\"}],\"uuid\":\"" + SVC + "\"}]",
                JSON.toJSONString(data("services")));
        assertEquals(Collections.singletonList(MAC), module.getAllConnectedDevice());
        module.disconnect(MAC, cb);
        // disconnectSuccess is reported synchronously; the disConnected event only arrives once
        // the looper runs.
        assertEquals("disconnectSuccess", last().get("state"));
        idle(0);
        assertEquals(Arrays.asList("disConnected", true), Arrays.asList(last().get("state"), data("isActiveDisConnected")));
        assertEquals(Collections.emptyList(), module.getAllConnectedDevice());
        shadowOf(connect(MAC)).notifyDisconnection(MAC); // the device drops the link
        idle(0);
        // A link dropped by the device is reported with isActiveDisConnected false.
        assertEquals(Arrays.asList("disConnected", false), Arrays.asList(last().get("state"), data("isActiveDisConnected")));
    }

    @Test
    public void connectTimesOutAfterReconnects() {
        // One reconnect, 500 ms after a failure, each attempt allowed 2000 ms.
        module.setGeneralConfig("{\"reConnectCount\":1,\"reConnectInterval\":500,\"connectOverTime\":2000}");
        String mac = "AA:BB:CC:DD:EE:09";
        module.connect(mac, cb);
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        // Virtual timeline: the first GATT is closed at exactly 2000 ms, the retry's GATT appears
        // at 2500 ms, and failure follows when the retry also times out at 4500 ms.
        idle(1999);
        assertFalse(shadowOf(gatts.get(0)).isClosed());
        idle(1);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        idle(499);
        assertEquals(1, gatts.size());
        idle(1);
        assertEquals(2, gatts.size());
        idle(2000);
        // One report for the whole sequence: the first timeout and the retry are not reported to
        // cb.
        assertEquals(Collections.singletonList("connectFailure"), states());
        assertEquals("Connect timed out after 2000 ms", data("error"));
    }

    @Test
    public void notifyAndIndicateReportIncomingValues() {
        // A second, indicate-only characteristic checks that indicate writes the indication value,
        // not the notification one.
        BluetoothGattCharacteristic ch2 = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                PROPERTY_INDICATE, PERMISSION_READ);
        ch2.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        // Added to the shared service before connecting, so discovery includes it.
        service.addCharacteristic(ch2);
        BluetoothGatt gatt = connect(MAC);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(gatt).allowCharacteristicNotification(ch2);
        // Drops the connect report so states lists only what follows.
        got.clear();
        module.notify(info("notifyUuid", CH, ""), cb);
        // The notification value is written to the descriptor right away, before any idle.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        module.indicate(info("indicateUuid", ch2.getUuid(), ""), cb); // while notify awaits its answer
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        idle(0);
        ch.setValue(new byte[]{1, 2});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle(0);
        // The incoming bytes {1, 2} arrive Base64-encoded as AQI=.
        assertEquals("AQI=", data("value"));
        ch2.setValue(new byte[]{3});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch2);
        idle(0);
        // The indicated byte {3} arrives as Aw==.
        assertEquals("Aw==", data("value"));
        // Exactly three payloads: the change on the notified characteristic is reported as
        // characteristicChanged, and the last payload, which carries the indicated value, has
        // state indicateSuccess.
        assertEquals(Arrays.asList("notifySuccess", "characteristicChanged", "indicateSuccess"), states());
    }

    @Test
    public void writeInChunksReadRssiAndMtu() {
        BluetoothGatt gatt = connect(MAC);
        // splitWriteNum 4 splits each write into chunks of at most 4 bytes, so 10 bytes go out as
        // 0123, 4567 and 89.
        module.setGeneralConfig("{\"splitWriteNum\":4}");
        got.clear();
        module.write(info("writeUuid", CH, Base64.encodeToString("0123456789".getBytes(), Base64.NO_WRAP)), cb);
        idle(0);
        // One writeSuccess per chunk, three in all.
        assertEquals(Collections.nCopies(3, "writeSuccess"), states());
        // The last chunk written is the 2-byte remainder.
        assertEquals("89", new String(shadowOf(gatt).getLatestWrittenBytes()));
        ch.setValue("fw-1.0.3".getBytes());
        module.read(info("readUuid", CH, ""), cb);
        idle(0);
        assertEquals("fw-1.0.3", new String(Base64.decode((String) data("value"), Base64.NO_WRAP)));
        shadowOf(gatt).setRssi(-60);
        module.readRssi(MAC, cb);
        module.setMtu(MAC, 100, cb);
        idle(0);
        // States 3 to 5, after the three writes, follow call order: read, RSSI, then MTU.
        assertEquals(Arrays.asList("readSuccess", "getRssiSuccess", "mtuChanged"), states().subList(3, 6));
        assertEquals(100, data("mtu"));
        // got.get(4) is the RSSI report, whose value is -60.
        assertEquals(-60, ((Map<?, ?>) ((Map<?, ?>) got.get(4)).get("data")).get("value"));
    }

    @Test
    public void operationsFailOnMissingCharacteristicLostDeviceAndSilence() {
        connect(MAC);
        got.clear();
        String write = info("writeUuid", CH, "AQI=");
        // CCCD names a descriptor, not a characteristic, so the lookup fails synchronously with
        // this message.
        module.write(info("writeUuid", CCCD, "AQI="), cb);
        assertEquals("The device has no characteristic " + CCCD + " in service " + SVC, data("error"));
        module.disconnectAllDevice();
        module.write(write, cb); // before Android reports the disconnection
        // This error also comes synchronously and names the device.
        assertEquals("Device " + MAC + " is not connected", data("error"));
        idle(0);
        // The active disconnect is still reported once the looper runs.
        assertEquals(Arrays.asList("disConnected", true), Arrays.asList(last().get("state"), data("isActiveDisConnected")));
        BluetoothGatt gatt = connect(MAC);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { }); // the device stops answering
        module.readRssi(MAC, cb);
        // The unanswered RSSI read fails at exactly 10000 ms of virtual time: nothing new at 9999,
        // getRssiFailure at 10000.
        idle(9999);
        assertEquals("connectSuccess", last().get("state"));
        idle(1);
        assertEquals("getRssiFailure", last().get("state"));
    }
}
