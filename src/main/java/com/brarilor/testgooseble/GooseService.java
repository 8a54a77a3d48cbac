/*
 * A bound Android service that drives one BLE device over GATT: it scans, connects, finds the
 * device's main, DFU and device-information services, turns on their notifications and indications
 * one descriptor at a time, and writes hex commands whose replies come back through a single
 * GooseCallback. Clients bind, take the instance from LocalBinder, and must call initialize before
 * scanning or connecting, since that supplies the context, adapter and callback. All GATT results
 * arrive on gattCallback, which forwards them to that callback, while descriptorStep carries the
 * descriptor chain across onDescriptorWrite calls. Command methods need a finished service
 * discovery, because they write to characteristics captured there. The nested interfaces let
 * callers receive the same events under other method names.
 */
package com.brarilor.testgooseble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import unnamed.BleUtils;

public class GooseService extends Service {
    /**
     * The device's own GATT service; the five characteristic UUIDs below are looked up inside it
     * once services are discovered.
     */
    public static String mainServiceUuid = "22210000-554a-4546-5542-46534450464d";
    public static String writeCharUuid = "00000001-0000-1000-8000-00805f9b34fb";
    public static String notifyCharUuid = "00000002-0000-1000-8000-00805f9b34fb";
    public static String secondWriteCharUuid = "00000003-0000-1000-8000-00805f9b34fb";
    public static String indicateCharUuid = "00000004-0000-1000-8000-00805f9b34fb";
    public static String statusCharUuid = "00000100-0000-1000-8000-00805f9b34fb";

    /**
     * The DFU service and its characteristic; sendStartCommand writes to that characteristic, and
     * the descriptor chain turns on its indications as its last step.
     */
    public static String dfuServiceUuid = "0000fe59-0000-1000-8000-00805f9b34fb";
    public static String dfuCharUuid = "8ec90003-f315-4f60-9fb8-838830daea50";

    /**
     * The standard Device Information service, searched only for the firmware revision
     * characteristic that readFirmwareRevision reads.
     */
    public static String deviceInfoServiceUuid = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String firmwareRevisionCharUuid = "00002a26-0000-1000-8000-00805f9b34fb";
    public static String VERSION_UUID = firmwareRevisionCharUuid;// 0x2A26 is the Firmware Revision String
    public static String clientConfigDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";// 0x2902 turns a characteristic's notifications or indications on

    /**
     * Services and characteristics are null until onServicesDiscovered fills them, and a service
     * the device lacks stays null.
     */
    private BluetoothGattService mainService ;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic secondWriteCharacteristic;//第二写特征
    private BluetoothGattCharacteristic indicateCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;

    private BluetoothGattService dfuService;
    private BluetoothGattCharacteristic dfuCharacteristic;//DFU需要的特征值

    private BluetoothGattService deviceInfoService;

    private BluetoothGattCharacteristic readCharacteristic;//读特征，设备信息服务中有很多，但目前需要的就读取个固件版本号

    /**
     * Set by connect; close does not clear it, so afterwards it still refers to the closed client
     * of the last connection.
     */
    protected BluetoothGatt gatt;////提供了与低功耗蓝牙设备交互的方法，三个连接/断开/发现服务的预留回调，可通过该接口进行二进制数据的读写。
    /**
     * Which descriptor write is pending in the enable chain: 0 the notify characteristic, 1 the
     * indicate one, 2 the status one, 3 the DFU one done. Only initialize resets it.
     */
    private int descriptorStep = 0;

    protected BluetoothManager bluetoothManager=null;
    protected BluetoothAdapter bluetoothAdapter=null;

    /**
     * The single receiver of every scan and GATT event; gattCallback calls it without a null
     * check, so it must be set before connect.
     */
    private GooseCallback callback=null;
    private Context context = null;

    private final IBinder binder = new EmptyBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh LocalBinder, whose getService hands the caller this instance for
        // direct method calls.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * 初始化BluetoothManager、BluetoothAdapter
     */
    public boolean initialize(Context context, GooseCallback callback) {
        // Resetting the step lets the next connection start the descriptor chain from the notify
        // characteristic. The manager is fetched once and kept, while the adapter is re-read on
        // every call.
        descriptorStep = 0;
        this.context = context;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
            {
                Log.e("Error", "Unable to initialize BluetoothManager.");
                // On either failure it returns false before storing the new callback, so any
                // earlier callback stays in place.
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("Error", "Unable to get a BluetoothAdapter.");
            return false;
        }

        // Assigned unconditionally, so it replaces a callback that setCallback stored earlier.
        this.callback = callback;
        return true;
    }

    /**
     //开始扫描
     */
    public void startScan() {
        // Requires initialize to have run, as bluetoothAdapter is used unchecked; the scanner is
        // null while Bluetooth is off, and then no scan starts.
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // No filters or settings are given, so results for every advertising device go to
        // onDeviceFound.
        if(bluetoothLeScanner != null) bluetoothLeScanner.startScan(scanCallback);
    }

    /**
     //停止扫描
     */
    public void stopScan() {
        if(bluetoothAdapter != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // stopScan must pass the same scanCallback instance that started the scan, which is
            // why that callback is kept in a field.
            if(bluetoothLeScanner != null) bluetoothLeScanner.stopScan(scanCallback);
        }
    }

/**
 * 扫描设备回调
 */
private ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (callback != null) {
            // The raw ScanResult goes along with device and RSSI so callers can inspect the
            // advertisement, for example the bootloader's name after startDfu.
            callback.onDeviceFound(result.getDevice(), result.getRssi(), result);
        }
    }
};

    /**
     * Disconnects and releases the GATT client; characteristics captured from it stay set until
     * the next discovery.
     */
    public void close(){
        if(gatt != null) {
            gatt.disconnect();
            gatt.close();
            Log.d("state","gatt.close");
        }
    }

    /**
     * 设置回调
     */
    public void setCallback(GooseCallback callback) {
        // Stores the callback only when none is set: after init(ctx, a), setScanListener(b) leaves
        // a in place.
        if(this.callback == null)
            this.callback = callback;
    }

    /**
     * 连接蓝牙设备
     */
    public void connect (BluetoothDevice device) {
        // Does nothing before initialize has supplied a context. With autoConnect false, Android
        // makes one direct connection attempt instead of waiting for the device to appear.
        if(context ==null) return;
        // The returned client is kept in gatt, which the callback methods below reach as
        // GooseService.this.gatt.
        gatt = device.connectGatt(context, false, gattCallback);
        Log.d("Connect", "startConnect");
    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {//初始化时的回调处理

        //连接改变
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Every state change is reported first, including dropped or failed connections.
            callback.onConnectionStateChanged(newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Discovery's outcome comes to onServicesDiscovered, which captures
                // characteristics and starts the descriptor chain.
                GooseService.this.gatt.discoverServices();//去寻找服务
                bluetoothAdapter.cancelDiscovery();
                Log.d("Connected", "onConnected");
            }else if(newState == BluetoothGatt.STATE_DISCONNECTED){
                // On a drop the client is closed here, so reconnecting needs a new connect call.
                gatt.close();
                Log.d("Connected", "DisConnected: " + status);
            }
        }

        //服务发现后回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {//参数是gatt对象和状态
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(int i=0;i<gatt.getServices().size();i++){
                    Log.d("State", "ServicesDiscovered: " + gatt.getServices().get(i).getUuid());
                }
                // Each lookup returns null when the device lacks that service, and the matching
                // block below is then skipped.
                mainService = GooseService.this.gatt.getService(UUID.fromString(mainServiceUuid));//拿到service
                dfuService = GooseService.this.gatt.getService(UUID.fromString(dfuServiceUuid));
                deviceInfoService = GooseService.this.gatt.getService(UUID.fromString(deviceInfoServiceUuid));

                if(dfuService != null)
                    dfuCharacteristic = dfuService.getCharacteristic(UUID.fromString(dfuCharUuid));

                if(deviceInfoService != null)
                    readCharacteristic = deviceInfoService.getCharacteristic(UUID.fromString(firmwareRevisionCharUuid));

                // The write, second write and notify characteristics, and the notify one's 0x2902
                // descriptor, are used here without null checks, and the indicate and status ones
                // later in onDescriptorWrite, so the main service must carry all of them.
                if(mainService != null) {
                    writeCharacteristic = mainService.getCharacteristic(UUID.fromString(writeCharUuid));//拿到特征值
                    notifyCharacteristic = mainService.getCharacteristic(UUID.fromString(notifyCharUuid));
                    secondWriteCharacteristic = mainService.getCharacteristic(UUID.fromString(secondWriteCharUuid));
                    indicateCharacteristic = mainService.getCharacteristic(UUID.fromString(indicateCharUuid));
                    statusCharacteristic = mainService.getCharacteristic(UUID.fromString(statusCharUuid));
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);//WRITE_TYPE_NO_RESPONSE 也就是不需要回复写，这个地方如果写了回复，固件那边也需要回复(WRITE_TYPE_DEFAULT)
                    secondWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Step 0 of the descriptor chain: this write's result arrives in
                    // onDescriptorWrite, which then enables the next characteristic.
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString(clientConfigDescriptorUuid));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    GooseService.this.gatt.writeDescriptor(descriptor);
                    // setCharacteristicNotification only tells the local stack to deliver
                    // onCharacteristicChanged; the descriptor write is what asks the device to
                    // send.
                    GooseService.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                }
            } else {
                // On failure no characteristics are captured and the descriptor chain never
                // starts.
                Log.d("State", "SvcDiscoveredFailed: " + status);
            }
        }

        //特征读取后回调
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads are forwarded; a failed read produces no callback at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("State", "CharRead: " + BleUtils.hexToString(BleUtils.bytesToHex(characteristic.getValue())));
                callback.onCharacteristicRead2(characteristic);
            }
        }

        //当特征的通知设置为true后就会进入这里
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Both notifications and indications from any enabled characteristic land here, so
            // callers tell them apart by characteristic UUID.
            callback.onCharacteristicNotified(characteristic);
        }

        //特征写入后回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.d("State", "CharWrite:" + characteristic.getUuid() + "--" + BleUtils.bytesToHex(characteristic.getValue()));
            // Forwarded whatever the status, so a failed write reaches the callback the same as a
            // successful one.
            callback.onCharacteristicWrite(characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
        }

        //描述写入后回调
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Each successful write starts the next one, as Android runs one GATT operation at a
            // time; a failed status at any step ends the chain there.
            Log.d("State", "DescWrite: " + descriptor.getUuid() + "--" + status + "--" + descriptorStep);
            if (status == BluetoothGatt.GATT_SUCCESS && descriptorStep == 0){
                //可以设置第几个了
                descriptorStep++;// advanced before writing: a write may report back at once
                // Requires the indicate characteristic and its 0x2902 descriptor to exist.
                BluetoothGattDescriptor indicateDescriptor = indicateCharacteristic.getDescriptor(UUID.fromString(clientConfigDescriptorUuid));
                indicateDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                GooseService.this.gatt.writeDescriptor(indicateDescriptor);
                GooseService.this.gatt.setCharacteristicNotification(indicateCharacteristic, true);
            }
            else if(status == BluetoothGatt.GATT_SUCCESS && descriptorStep == 1){
                descriptorStep++;
                // Only the 0x2902 descriptor of the status characteristic gets the notification
                // value: one write, as one GATT operation runs at a time.
                List<BluetoothGattDescriptor> descriptors = statusCharacteristic.getDescriptors();
                for(int i=0;i<descriptors.size();i++){
                    BluetoothGattDescriptor desc = descriptors.get(i);
                    if (!desc.getUuid().equals(UUID.fromString(clientConfigDescriptorUuid))) continue;
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    GooseService.this.gatt.writeDescriptor(desc);
                }
                // If the status characteristic has no 0x2902 descriptor, no write is made, no
                // further onDescriptorWrite arrives, and the DFU step never runs.
                GooseService.this.gatt.setCharacteristicNotification(statusCharacteristic, true);
            }
            else if(status == BluetoothGatt.GATT_SUCCESS && descriptorStep == 2 && dfuService != null){
                // Last step, which a device without the DFU service skips; afterwards descriptorStep
                // is 3 and later descriptor writes start nothing.
                descriptorStep++;
                List<BluetoothGattDescriptor> descriptors = dfuCharacteristic.getDescriptors();
                for(int i=0;i<descriptors.size();i++){
                    BluetoothGattDescriptor desc = descriptors.get(i);
                    if (!desc.getUuid().equals(UUID.fromString(clientConfigDescriptorUuid))) continue;
                    desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);//打开的不是提醒
                    GooseService.this.gatt.writeDescriptor(desc);
                }
            }
        }
    };

    public void disableNotification(){
        // Only stops local delivery of status changes; the device's descriptor stays enabled, so
        // it may keep sending.
        gatt.setCharacteristicNotification(statusCharacteristic, false);//停止通知
    }

    /**
     * Only onCharacteristicWrite has a default, so implementers may ignore write results but must
     * handle the other four events.
     */
    public interface GooseCallback {
        void onDeviceFound(BluetoothDevice device, int rssi, ScanResult record);// 蓝牙搜索回调
        void onCharacteristicNotified(BluetoothGattCharacteristic characteristic);// 特征通知回调
        void onCharacteristicRead2(BluetoothGattCharacteristic characteristic);
        void onConnectionStateChanged(int newState);// 蓝牙连接回调
        default void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {}
    }

    /** The screens' names for GooseCallback's events. */
    public interface BleCallback extends GooseCallback {
        /**
         * A BleCallback implements these four methods, and the defaults below route each
         * GooseCallback event to them: onDeviceFound(d, -60, r) calls onScanResult(d, -60, r).
         */
        void onScanResult(BluetoothDevice device, int rssi, ScanResult result);
        void onConnectionStateChange(int newState);
        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
        void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
        default void onDeviceFound(BluetoothDevice device, int rssi, ScanResult record) { onScanResult(device, rssi, record); }
        default void onCharacteristicNotified(BluetoothGattCharacteristic characteristic) { onCharacteristicChanged(characteristic); }
        default void onCharacteristicRead2(BluetoothGattCharacteristic characteristic) { onCharacteristicRead(characteristic); }
        default void onConnectionStateChanged(int newState) { onConnectionStateChange(newState); }
    }

    public interface ScanListener extends BleCallback {
        void onStateChanged(int newState);
        /**
         * A ScanListener's connection events end in onStateChanged: onConnectionStateChanged(2)
         * calls onConnectionStateChange(2), which calls onStateChanged(2).
         */
        default void onConnectionStateChange(int newState) { onStateChanged(newState); }
    }

    public interface Callback extends BleCallback {
        /**
         * Reads are ignored by default, so a Callback need only handle scan, connection and
         * notification events.
         */
        default void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {}
    }

    public abstract class GooseBinder extends Binder {
        public abstract GooseService getService();
    }

    public class LocalBinder extends GooseBinder {//用于获取服务实例
        public GooseService getService() {
            return GooseService.this;//返回服务，此服务就是GooseService
        }
    }

    public class EmptyBinder extends Binder {

    }

    /**
     * 发送第一条命令，可选加密处理
     */
    public void sendFirstCommand(byte[] setupModeKey, boolean encrypted) {
        // The 16-byte payload is encrypted with setupModeKey and then prefixed with 1101; if
        // encryption throws, the trace is printed and nothing is written.
        if(encrypted){
            try {
                writeCommand("1101" + BleUtils.encrypt("000102030405060708090A0B0C0D0E0F", setupModeKey));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            writeCommand("1101000102030405060708090A0B0C0D0E0F");
        }
    }

    /**
     * 发送第二条命令的加密处理，与第一条相同
     */
    public void sendSecondCommand(byte[] setupModeKey, boolean encrypted) {
        // Same shape as sendFirstCommand with the prefix 1102, including nothing sent when
        // encryption throws.
        if(encrypted){
            try {
                //这里是加密处理部分了
                writeCommand("1102" + BleUtils.encrypt("000102030405060708090A0B0C0D0E0F", setupModeKey));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            writeCommand("1102000102030405060708090A0B0C0D0E0F");
        }
    }

    /**
     * 发送同步部分，当前时间的时间戳发过去
     */
    public void sendTimeSync(byte[] setupModeKey, boolean encrypted) {
        // Seconds since the epoch, narrowed to int; intToHex must yield at least eight characters
        // or the substrings below throw.
        long timeStamp = System.currentTimeMillis()/1000;
        String timeStampHex = BleUtils.intToHex((int) timeStamp);

        //时间戳需要反过来发过去
        String first = timeStampHex.substring(0, 2);
        String second = timeStampHex.substring(2, 4);
        String third = timeStampHex.substring(4, 6);
        String fourth = timeStampHex.substring(6, 8);

        // Reverses the byte order to little-endian: hex AABBCCDD becomes DDCCBBAA and is sent as
        // 0509DDCCBBAA.
        String cmd = fourth + third + second + first;
        Log.e("time", timeStamp + "--" + cmd);

        if(encrypted){
            writeCommand("0509"+cmd);
        }else {
            writeCommand("0509"+cmd);
        }
    }

    public void requestDeviceInfo(){
        // Goes to the second write characteristic, unlike the commands sent through writeCommand.
        writeSecondaryCommand("0105");
    }

    public void requestReset(){
        writeSecondaryCommand("0106");
    }

    /**
     * Needs a finished discovery. onCharacteristicWrite only confirms the write; the device's
     * reply, if any, arrives later through onCharacteristicNotified. The next write should wait
     * for that confirmation, since one GATT operation runs at a time.
     */
    public void writeCommand(String cmd) {
        byte[] data = BleUtils.hexToBytes(cmd);
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 第二写命令
     */
    public void writeSecondaryCommand(String cmd) {
        // Same path as writeCommand on the second write characteristic; its confirmation also
        // comes to onCharacteristicWrite.
        byte[] data = BleUtils.hexToBytes(cmd);
        secondWriteCharacteristic.setValue(data);
        gatt.writeCharacteristic(secondWriteCharacteristic);
    }

    public void readFirmwareRevision(){
        // The value comes back in onCharacteristicRead, which logs it as text and passes it to
        // onCharacteristicRead2.
        gatt.readCharacteristic(readCharacteristic);
    }

    public void sendStartCommand() {
        byte[] data = BleUtils.hexToBytes("01");
        // Needs the DFU characteristic captured at discovery.
        dfuCharacteristic.setValue(data);
        gatt.writeCharacteristic(dfuCharacteristic);
    }

    /**
     * Alternative names that only delegate; setScanListener keeps setCallback's rule of not
     * replacing an existing callback.
     */
    public boolean init(Context context, GooseCallback callback) { return initialize(context, callback); }
    public void setScanListener(ScanListener listener) { setCallback(listener); }
    public void release() { close(); }
    /**
     * disconnect also closes the client, so talking to the device again needs a new connect.
     */
    public void disconnect() { close(); }
    public void scan() { startScan(); }
    public void sendBind(byte[] key, boolean encrypted) { sendFirstCommand(key, encrypted); }
    public void sendToken(byte[] key, boolean encrypted) { sendSecondCommand(key, encrypted); }
    public void sendTime(byte[] key, boolean encrypted) { sendTimeSync(key, encrypted); }

    /*
     * Goose protocol (hex). Commands go to the main write characteristic (0001), replies come as
     * notifications (0002), later, as from a radio. P = 000102030405060708090a0b0c0d0e0f,
     * AES-encrypted with the MAC key (BleUtils.macToKey) when the device is flagged encrypted.
     * An encrypted device puts everything after a reply's first 2 bytes into one zero-padded AES
     * block; 'd' frames are never encrypted.
     *   1101+P  bind (sendBind)               -> 04ff0100 ok | 04ff0101 failed
     *   1102+P  token (sendToken)             -> 04ff0200 ok | 04ff0201 failed
     *   0509+t  time, seconds LE (sendTime)   -> 04ff0900 ok | 04ff0901 failed
     *   0108    current reading (sync)        -> 0508 + temp LE2 + humi LE2 (tenths)
     *   0105    history count                 -> 0505 + block count LE4; or 04ff0200 (authenticate
     *                                              first) until this connection sent 1103+P
     *   1103+P  auth (sendAuth)               -> 0505 + block count | 04ff0301 failed
     *   0109    next history block            -> 0d + time LE4 + 2 bytes + 4 records, then 1d, 2d..
     *                                              with 6 records each, the block's last frame dd;
     *                                              a record is 3 hex temp + 3 hex humi (tenths,
     *                                              fff = none), 900 s apart; no block left: 04ff0900
     *   010a    history done (finishHistory): the device drops the blocks it has sent; no reply
     *   01 on the DFU characteristic (startDfu): the device restarts and advertises as "DfuTarg"
     */
    public void requestHistoryCount(byte[] setupModeKey, boolean encrypted) {
        // A one-byte command fills no AES block, so it goes plain either way, like sendTimeSync.
        writeCommand("0105");
    }

    /**
     * With the prefix 1103, the step that unlocks history requests for this connection; it has the
     * same encryption and failure handling as sendFirstCommand.
     */
    public void sendAuth(byte[] setupModeKey, boolean encrypted) {
        if(encrypted){
            try {
                writeCommand("1103" + BleUtils.encrypt("000102030405060708090A0B0C0D0E0F", setupModeKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            writeCommand("1103000102030405060708090A0B0C0D0E0F");
        }
    }

    public void readHistory() {
        // Each call asks for the next history block, whose reply comes as several notification
        // frames.
        writeCommand("0109");
    }

    public void finishHistory() {
        writeCommand("010a");
    }

    public void sync() {
        writeCommand("0108");
    }

    public void enableNotification() {
        // Only re-enables local delivery; the device side was already set by the descriptor chain.
        gatt.setCharacteristicNotification(statusCharacteristic, true);
    }

    /** The device restarts into its bootloader, which the scan then finds as "DfuTarg". */
    public void startDfu() {
        // The start command is issued first and the scan then runs until stopScan, so the
        // restarted device's advertisement reaches onDeviceFound.
        sendStartCommand();
        startScan();
    }
}
