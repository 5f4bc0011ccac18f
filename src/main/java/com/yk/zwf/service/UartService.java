/*
 * A Bluetooth LE service that scans in repeating timed windows for barrier gates and for the
 * owner's locks. It keeps one GATT connection at a time and reports every event as a broadcast
 * whose action is ACTION plus a suffix. A bound client must call initialize first, because
 * scanning, connect and stopScan all use the adapter it sets. After connect, the flow is: services
 * discovered, then enableTXNotification, then writeRXCharacteristic, and TX notifications come
 * back as data broadcasts. The who field set by connect tags every later callback. The reconnected
 * flags decide whether a dropped link is reported as a normal disconnect or as a reconnect
 * request.
 */
package com.yk.zwf.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.yk.zwf.been.UserLockView;
import com.yk.zwf.tools.UserUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙串口服务（Nordic UART）：分时段扫描锁和道闸，连接，收发数据，结果以广播交给LockHelper。
 * 锁的蓝牙名是锁编号（UserLockView的Number），道闸的蓝牙名以"DZ"开头。
 */
public class UartService extends Service {
    /**
     * The prefix of every broadcast action. Receivers must add the same suffix strings used in
     * this class.
     */
    public static final String ACTION = "com.nordicsemi.nrfUART.";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * RX is the characteristic the phone writes to. TX is the one the device sends notifications
     * on.
     */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The Client Characteristic Configuration descriptor. Writing it switches TX notifications on.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_PERIOD = 6000;//每段扫描的时长

    /**
     * Public and never reset in this class, so the automatic open request goes out at most once
     * per service instance unless a caller clears it.
     */
    public boolean automatic_open_daoza = false;//已自动连接过道闸
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Shared by the connection callbacks and the broadcasts. Any value other than 1 is treated as
     * the gate.
     */
    private int who;//当前连接 1锁 2道闸
    private boolean reconnectedLock, reconnectedDaoza;//该连接已收到数据（或主动断开），断开时不再重连
    private boolean lockFound;//本段扫描到了锁
    private Timer scanTimer;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a client in the same process bind and call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when there is no Bluetooth manager or adapter. Later methods use the adapter
     * without checking it, so callers should not start scanning after a false result.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void init(Activity activity) {
        startScanTimer();
    }

    /**
     * 立即开始扫描，之后每SCAN_PERIOD结束一段、开始下一段；一段里没扫到锁则广播锁不可用
     */
    public void startScanTimer() {
        // Cancelling first keeps a single timer alive, so calling this again restarts the cycle
        // instead of stacking timers.
        cannelScanTimer();
        lockFound = false;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        scanTimer = new Timer();
        // Timeline: scanning starts now. At 6 s the task stops the scan, reports the lock as
        // unavailable if no owned lock was seen, resets the flag and starts the next window. The
        // same happens at 12 s, 18 s and so on.
        scanTimer.schedule(new TimerTask() {
            public void run() {
                stopScan();
                synchronized (UartService.this) {//和扫描回调互斥，"不可用"不会排在刚扫到的锁之后
                    if (!lockFound) {
                        Intent intent = new Intent(ACTION + "ACTION_GATT_LOCK_DISCOVER");
                        // 2 means no owned lock was seen in this window. The scan callback sends 1
                        // together with an address.
                        intent.putExtra("available", 2);
                        sendBroadcast(intent);
                    }
                    lockFound = false;
                }
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }, SCAN_PERIOD, SCAN_PERIOD);
    }

    /**
     * Cancels future windows but does not stop a scan that is already running; stopScan does that.
     */
    public void cannelScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices with no name are skipped, because matching works by name only.
            String name = device.getName();
            if (name == null) {
                return;
            }
            if (name.startsWith("DZ")) {//道闸
                // A gate broadcast is sent for each scan callback on a gate, so the same gate can
                // be reported many times.
                Intent intent = new Intent(ACTION + "ACTION_GATT_DAOZA_DISCOVER");
                intent.putExtra("available", true);
                intent.putExtra("address", device.getAddress());
                sendBroadcast(intent);
                // The open request is sent only on the first gate sighting while
                // automatic_open_daoza is false.
                if (!automatic_open_daoza) {
                    automatic_open_daoza = true;
                    intent = new Intent(ACTION + "ACTION_GATT_OPEN_DAOZA");
                    intent.putExtra("address", device.getAddress());
                    sendBroadcast(intent);
                }
                return;
            }
            // The lock list is read and parsed from preferences again on every scan result. An
            // empty list matches nothing.
            for (UserLockView lock : getUserInfoResponse()) {
                if (name.equals(lock.getNumber())) {//业主有钥匙的锁
                    // The timer task reads and resets lockFound, so this flag is only changed
                    // while holding the same monitor.
                    synchronized (UartService.this) {
                        lockFound = true;
                        Intent intent = new Intent(ACTION + "ACTION_GATT_LOCK_DISCOVER");
                        intent.putExtra("available", 1);
                        intent.putExtra("address", device.getAddress());
                        intent.putExtra("id_hex", name);
                        sendBroadcast(intent);
                    }
                    // Stops at the first match, so two locks with the same number give one
                    // broadcast.
                    return;
                }
            }
        }
    };

    /**
     * 连接锁(who=1)或道闸(who=2)，之前的连接关闭
     */
    public boolean connect(String address, int who) {
        // Returns false without changing any state when initialize has not set the adapter or no
        // address is given.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing first keeps a single GATT client and stops callbacks from the old connection.
        closeGatt();
        this.who = who;
        // Only the flag for the new target is reset; the other target's flag keeps its value.
        if (who == 1) {
            reconnectedLock = false;
        } else {
            reconnectedDaoza = false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection. The outcome arrives later in
        // onConnectionStateChange, so returning true only means the attempt started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.v("zwf", "connect " + address + " who=" + who);
        return true;
    }

    /**
     * Marks the current target first, so the STATE_DISCONNECTED that follows is reported as a
     * plain disconnect, not a reconnect request.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        setReconnected();//主动断开，不重连
        mBluetoothGatt.disconnect();
    }

    /**
     * Stops future scan windows and releases the connection. A scan already running continues
     * until stopScan.
     */
    public void closeBle() {
        cannelScanTimer();
        closeGatt();
    }

    private void closeGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Lets a caller mark the lock connection as finished, so a later drop is reported as a normal
     * disconnect.
     */
    public void setReconnectedLock_T() {
        reconnectedLock = true;
    }

    public void setReconnectedDaoza_T() {
        reconnectedDaoza = true;
    }

    /**
     * Acts on the current who, so it must run before a new connect changes who.
     */
    private void setReconnected() {
        if (who == 1) {
            reconnectedLock = true;
        } else {
            reconnectedDaoza = true;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts as soon as the link is up, and its result goes to
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Example: after connect(addr, 1), a drop before any setReconnectedLock_T or
                // disconnect call broadcasts ACTION_GATT_RECONNECTED_LOCK. A drop after either of
                // them broadcasts ACTION_GATT_DISCONNECTED.
                if (who == 1 ? reconnectedLock : reconnectedDaoza) {
                    broadcast("ACTION_GATT_DISCONNECTED");
                } else {//还没收到数据就断开了，需要重连
                    broadcast(who == 1 ? "ACTION_GATT_RECONNECTED_LOCK" : "ACTION_GATT_RECONNECTED_DAOZA");
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A device without the UART service is reported as unsupported. Otherwise the action
            // names the target, so the client knows to enable notifications.
            if (gatt.getService(UART_SERVICE_UUID) == null) {
                broadcast("DEVICE_DOES_NOT_SUPPORT_UART");
            } else {
                broadcast(who == 1 ? "ACTION__SERVICES_DISCOVERED_LOCK" : "ACTION__SERVICES_DISCOVERED_DAOZA");
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX notifications are forwarded, with the raw bytes under EXTRA_DATA and an
            // action suffix chosen by who.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION + (who == 1 ? "ACTION_DATA_AVAILABLE_LOCK" : "ACTION_DATA_AVAILABLE_DAOZA"));
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Every state broadcast carries who, so receivers can tell lock events from gate events.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra("who", who);
        sendBroadcast(intent);
    }

    /**
     * Null when there is no connection or services have not been discovered yet.
     */
    private BluetoothGattService uart() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UART_SERVICE_UUID);
    }

    /**
     * 写入RX；flag：false锁，true道闸
     */
    public void writeRXCharacteristic(byte[] value, boolean flag) {
        // If there is no GATT, no UART service, or the stack rejects the write, WRITE_ERROR is
        // broadcast. Its who is 2 or 1 taken from flag, not from the connection's who.
        BluetoothGattService service = uart();
        boolean ok = false;
        if (service != null) {
            BluetoothGattCharacteristic rx = service.getCharacteristic(RX_CHAR_UUID);
            rx.setValue(value);
            ok = mBluetoothGatt.writeCharacteristic(rx);
        }
        if (!ok) {
            Intent intent = new Intent(ACTION + "WRITE_ERROR");
            intent.putExtra("who", flag ? 2 : 1);
            sendBroadcast(intent);
        }
    }

    /**
     * 打开TX的通知
     */
    public void enableTXNotification() {
        // Does nothing if the UART service is unavailable. It must run after services are
        // discovered, or no TX data broadcasts will arrive.
        BluetoothGattService service = uart();
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR_UUID);
        mBluetoothGatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Writing the descriptor tells the device to send notifications.
        // setCharacteristicNotification on its own only enables delivery on the phone side.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 分包发给道闸：数据包[总包数, 长度(类型00), 包序号从1起, 至多17字节数据]，最后结束帧[总包数, 0x40, 总包数]
     */
    public void sendByte(byte[] data) {
        // Ceiling division. For 40 bytes, (40+16)/17 = 3 packets carrying 17, 17 and 6 data bytes,
        // with headers [3,17,1], [3,17,2] and [3,6,3], then the end frame [3,0x40,3]. Empty data
        // sends no packets and only [0,0x40,0].
        int total = (data.length + 16) / 17;
        for (int i = 0; i < total; i++) {
            // The last packet takes the remainder and the others carry a full 17 bytes, so no
            // packet exceeds 20 bytes.
            int len = Math.min(17, data.length - i * 17);
            byte[] packet = new byte[len + 3];
            // The byte casts keep only the low 8 bits, so data must fit in 255 packets (4335
            // bytes) for the count and sequence numbers to stay distinct.
            packet[0] = (byte) total;
            packet[1] = (byte) len;
            packet[2] = (byte) (i + 1);
            System.arraycopy(data, i * 17, packet, 3, len);
            // Each packet goes through writeRXCharacteristic, so a refused write broadcasts
            // WRITE_ERROR with who set to 2.
            writeRXCharacteristic(packet, true);
        }
        writeRXCharacteristic(new byte[]{(byte) total, 0x40, (byte) total}, true);
    }

    /**
     * Never null, because the stored list falls back to an empty one.
     */
    public static List<UserLockView> getUserInfoResponse() {
        return UserUtils.getUserInfoResponse();
    }
}
