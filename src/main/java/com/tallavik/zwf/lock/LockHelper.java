/*
 * Drives Bluetooth links to a lock and to a daoza device through a bound UartService, reacting to
 * the service's broadcasts and reporting outcomes to the owning Activity through
 * LockResulteListener. service_init must run first: it binds the service and registers
 * UARTStatusChangeReceiver, whose onReceive either does the work directly or turns the broadcast
 * into a message for handlerRefresh, which holds the connect, retry and timeout logic. Daoza
 * replies arrive as numbered packets of up to 17 payload bytes that are reassembled into
 * recievData, with EndTimerTask and MyTimerTask requesting lost packets until all are present. The
 * shared CONNECTION_STATE flag gates new connection attempts, and exit_data undoes the timers,
 * binding and receiver.
 */
package com.tallavik.zwf.lock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.yk.zwf.been.UserLockView;
import com.yk.zwf.service.UartService;
import com.yk.zwf.tools.UserUtils;
import com.yk.zwf.tools.UtilTool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockHelper {
    private static final boolean STATE_DISCONNECTED = false;
    private static final boolean STATE_CONNECTING = true;
    public static final int TYPE_MERGE = 0xC0;
    /**
     * Codes 1 to 5 are the resultCode values passed to OnLockResulte; TYPE_LOCK_OPEN is reported
     * once the lock answers an unlock packet.
     */
    public static final int TYPE_LOCK_Y = 1;//扫描到可用的锁
    public static final int TYPE_LOCK_N = 2;//锁不可用
    public static final int TYPE_LOCK_OPEN = 3;//收到开门判断包
    public static final int TYPE_DAOZA_AVAILABLE = 4;//道闸扫描到结果
    public static final int TYPE_DAOZA_MSG = 5;//收到道闸返回信息
    /**
     * Holds the last payload given to sendData; resend requests from the daoza are answered by
     * slicing 17-byte chunks out of it, so it must stay the array that was sent. Before any
     * sendData call it is a fresh 44-byte array.
     */
    byte[] sendData = new byte[44];
    Activity activity;
    /**
     * True while a connection is being attempted or held; open_lock and handler message 3 refuse
     * new attempts while it is set, and disconnects, reconnect broadcasts and the keep timeout
     * clear it.
     */
    public boolean CONNECTION_STATE = false;
    /**
     * Hex string of the lock key chosen by setNumberKey; it must decode to at least 16 bytes
     * because the services-discovered branch copies 16 bytes from it into the unlock packet.
     */
    String NumberKey;
    Timer timer_keep = null;
    KeepTimerTask keepTask;
    private UartService mService;
    private boolean isbind;
    private String service_address_daoza;
    private String service_address_lock;
    private boolean available_daoza = false;
    /**
     * Availability of the last discovered lock; open_lock only connects when it is 1, so the
     * initial 2 means nothing happens until a discovery reports the lock as available.
     */
    private int lock_state = 2;
    /**
     * Counts reconnect attempts made by start_reconnected; capped at three and reset to 0 after an
     * open or after giving up.
     */
    private int connected_times = 0;
    private Timer timer_endkey;
    private EndTimerTask task_endkey;
    private MyTimerTask task_receive;
    private Timer timer_receive;
    /**
     * Reassembly buffer sized totalNum * 17; zero-based packet n occupies bytes n*17 to n*17+16,
     * the last packet only its contain_len bytes.
     */
    byte[] recievData;
    /**
     * When true, the next data packet allocates fresh buffers; endControl sets it back so each
     * transfer starts clean.
     */
    boolean isfirstbag;
    /**
     * One flag per packet, set once that packet's payload is stored; endControl reads it to find
     * gaps.
     */
    boolean[] checkData;
    /**
     * Zero-based indices of packets still missing, built by endControl and shrunk as resent
     * packets arrive; empty means the transfer is complete.
     */
    private ArrayList<Integer> recive_num;
    private ArrayList<Integer> resend_num;
    int resend_times;
    LockResulteListener lockResulteListener;

    public LockHelper(Activity activity) {
        this.activity = activity;
        isfirstbag = true;
        // The cast requires the Activity to implement LockResulteListener, otherwise construction
        // fails with a ClassCastException.
        lockResulteListener = (LockResulteListener) activity;
    }

    /**
     * Must be called before anything that touches mService, which stays null until
     * onServiceConnected runs; binding completes asynchronously, after the receiver below is
     * already registered.
     */
    public void service_init() {
        Log.v("zwf", "inservice_init");
        Intent bindIntent = new Intent(activity, UartService.class);
        isbind = activity.bindService(bindIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        Log.v("zwf", isbind + "isbind");
        activity.registerReceiver(UARTStatusChangeReceiver,
                makeGattUpdateIntentFilter());
    }

    /**
     * Starts a lock connection only when no attempt is in progress and the last discovery reported
     * the lock usable. Scanning is stopped first; CONNECTION_STATE mirrors the connect result, and
     * on false the scan timer is restarted so discovery resumes.
     */
    public void open_lock() {
        if (CONNECTION_STATE) {
            Toast.makeText(activity, "正在开门中", Toast.LENGTH_SHORT).show();
        } else {


            switch (lock_state) {
                case 1:
                    mService.cannelScanTimer();
                    mService.stopScan();
                    boolean ss = mService.connect(service_address_lock, 1);
                    CONNECTION_STATE = ss;
                    if (!ss) {
                        mService.cannelScanTimer();
                        mService.startScanTimer();
                    }
                    Log.e("zff", "ss" + ss);
                    break;
                case 2:
                    break;
            }

        }
    }

    public void diconnectedBLE() {
        if (mService != null) {
            mService.disconnect();
        }
    }


    /**
     * Clears the service's automatic_open_daoza flag, the same effect as handler message 11.
     */
    public void setDaoza_avilable() {
        mService.automatic_open_daoza = false;
    }

    /**
     * 服务绑定器
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {

        // The binder is cast to UartService.LocalBinder to reach the service instance; a failed
        // initialize is only logged, and init is still called with the Activity.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                Log.e("zwf", "Unable to initialize Bluetooth");
            }
            mService.init(activity);
        }

        public void onServiceDisconnected(ComponentName classname) {
        }
    };
    /**
     * 用于广播之后接收广播返回数据
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        // Each action string is matched on its own; the "who" extra tells a lock link (1) from a
        // daoza link (2). Discovery and open broadcasts are forwarded to handlerRefresh with their
        // extras as message data: 1 lock discovered, 2 daoza discovered, 5 open daoza, 6 open
        // lock.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connection to either device sets CONNECTION_STATE.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                CONNECTION_STATE = true;
                if (intent.getExtras().getInt("who") == 1) {
                    Log.v("fwz", "-------------------------------------------连接锁成功");
                    // A lock connection restarts the keep timer: after 6 s, and every 6 s after,
                    // KeepTimerTask posts message 7, which drops the link if it is still flagged.
                    if (timer_keep != null) {
                        timer_keep.cancel();
                        timer_keep = null;
                    }

                    timer_keep = new Timer();
                    keepTask = new KeepTimerTask();
                    timer_keep.schedule(keepTask, 6000 ,6000);
                } else {
                    Log.e("location", "蓝牙已连接");
                    Log.v("fwz", "-------------------------------------------连接道闸成功");
                    handlerRefresh.sendEmptyMessage(12);
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_LOCK_DISCOVER")) {
                Message msg = new Message();
                Bundle bundle = intent.getExtras();
                msg.what = 1;
                msg.setData(bundle);
                handlerRefresh.sendMessage(msg);
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DAOZA_DISCOVER")) {
                Message msg = new Message();
                Bundle bundle = intent.getExtras();
                msg.what = 2;
                msg.setData(bundle);

                handlerRefresh.sendMessage(msg);
            }
            // On any disconnect scanning resumes, the keep timer stops and the flag clears; only a
            // daoza disconnect shows a toast.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                Log.e("location", "蓝牙断开连接");
                mService.startScanTimer();
                Bundle bundle = intent.getExtras();
                CONNECTION_STATE = false;
                cancelTimer(timer_keep,keepTask);
                if (bundle.getInt("who") == 2) {
                    handlerRefresh.sendEmptyMessage(13);
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_OPEN_LOCK")) {
                Message msg = new Message();
                Bundle bundle = intent.getExtras();
                msg.what = 6;
                msg.setData(bundle);
                handlerRefresh.sendMessage(msg);
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_OPEN_DAOZA")) {
                Message msg = new Message();
                Bundle bundle = intent.getExtras();
                msg.what = 5;
                msg.setData(bundle);
                handlerRefresh.sendMessage(msg);
            }
            if (action.equals("com.nordicsemi.nrfUART.START_DISCOVER")) {
            }
            if (action.equals("com.nordicsemi.nrfUART.WRITE_ERROR")) {
                Bundle bundle = intent.getExtras();
                Log.v("fwz", "----------------------------------------写入错误");
                int who = bundle.getInt("who");
            }
            // Clearing the flag lets open_lock run again when start_reconnected schedules its
            // retry.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_LOCK")) {
                cancelTimer(timer_keep,keepTask);
                CONNECTION_STATE = false;
                start_reconnected();
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_DAOZA")) {
                CONNECTION_STATE = false;
                handlerRefresh.sendEmptyMessage(3);
            }
            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                mService.disconnect();
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_LOCK")) {
                Log.v("fwz", "----------------------------------------锁结束扫描服务");
                // The unlock packet is 20 bytes: three header bytes, 16 key bytes from NumberKey
                // at positions 3 to 18, and a checksum in the last byte.
                byte[] b = new byte[20];
                b[0] = 0x12;//包头
                b[1] = 0x01;//判断码
                b[2] = 0x00;//命令码
                System.out.println(NumberKey+"(((((((((((((((NumberKey");
                byte[] by = UtilTool.hexStringToBytes(NumberKey);
                for (int i = 3, k = 0; i < b.length-1; i++, k++) {
                    b[i] = by[k];
                }

                // The checksum starts at 0x01 and XORs positions 3 to 18; if those bytes XOR to
                // 0x5A, the last byte becomes 0x5B.
                byte temp = 0x01;
                for (int i = 3; i < b.length - 1; i++)
                    temp = (byte) (b[i] ^ temp);
                b[19] = temp;//异或校验

                mService.writeRXCharacteristic(b, false);
                mService.enableTXNotification();
                Log.v("fwz", "----------------------------------------写数据");

            }
            // Daoza service discovery only enables notifications and tells the listener the daoza
            // is usable; no packet is sent here.
            if (action.equals("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_DAOZA")) {

                Log.v("fwz", "----------------------------------------道闸结束扫描服务");
                mService.enableTXNotification();
                lockResulteListener.OnLockResulte(TYPE_DAOZA_AVAILABLE, "");
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_LOCK")) {
                mService.setReconnectedLock_T();//重置锁标志
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                for (int i = 0; i < txValue.length; i++) {
                    System.out.println(txValue[i]);
                }
                // A lock reply counts as opened when byte 1 is 0x02 and byte 3 is 2; anything
                // shorter than 4 bytes is ignored. Opening also resets the reconnect counter.
                if (txValue.length >= 4) {
                    if (txValue[1] == 0x02) {
                        if (txValue[3] == 2) {
                            lockResulteListener.OnLockResulte(TYPE_LOCK_OPEN, "");
                            connected_times = 0;
                        }

                    }
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_DAOZA")) {
                mService.setReconnectedDaoza_T();//重置 道闸标志
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                // Every daoza packet needs its three header bytes: total packet count, a
                // type/length byte and the 1-based packet number.
                if (txValue == null || txValue.length < 3) {
                    return;
                }
                for (int i = 0; i < txValue.length; i++) {
                    System.out.println(txValue[i]);
                }

                //解析数据
                int totalNum = txValue[0]; //总包数
                Log.e("zff", "总包数" + totalNum);
                // The wire number is 1-based, so packet number 1 lands at index 0.
                int currentNum = txValue[2] - 1;//当前包数
                // Example: a header byte 0x45 gives type (0x45 & 0xC0) >> 6 = 1, an end frame, and
                // length 0x45 & 0x3F = 5.
                int type = (txValue[1] & 0xC0) >> 6;//00有数据 01结束帧 10传输完毕 11重传
                int contain_len = txValue[1] & 0x3f;//长度

                switch (type) {
                    // A data packet is validated, stored at index currentNum * 17, and the end
                    // timer is re-armed so a lost end frame is still noticed.
                    case 0:
                        if (!isValidDataPacket(txValue, totalNum, currentNum, contain_len)) {
                            break;
                        }
                        cancelTimer(timer_endkey, task_endkey);
                        // Buffers are reallocated at the start of a transfer or when the total
                        // count changes, so a new transfer never reuses stale flags.
                        if (isfirstbag || checkData == null || recievData == null
                                || checkData.length != totalNum) {
                            Log.e("zff", "isfirstbag==true");
                            isfirstbag = false;
                            recievData = new byte[totalNum * 17];
                            checkData = new boolean[totalNum];

                        }
                        if (totalNum == currentNum + 1) {
                            // Only the last packet gives the real length. Example: 3 packets with
                            // 5 bytes in the last give (3 - 1) * 17 + 5 = 39, saved through
                            // UserUtils for whichever path completes the transfer.
                            int total_len = (totalNum - 1) * 17 + contain_len;
                            UserUtils.saveTotalLen(total_len);
                            Log.e("fwz", "total_len="+total_len);
                        }
                        checkData[currentNum] = true;
                        // c holds the same bytes only for the log line below.
                        byte[] c = new byte[contain_len];
                        int k = 3;//原始数据从下标3开始
                        // The last packet copies only contain_len bytes; earlier packets always
                        // copy a full 17, starting at txValue[3].
                        if (totalNum == currentNum + 1) {//最后一个包
                            int h=0;
                            for (int i = currentNum * 17; i < currentNum * 17 + contain_len; i++, k++,h++) {
                                recievData[i] = txValue[k];
                                c[h] = txValue[k];
                            }

                        } else {
                            int h=0;
                            for (int i = currentNum * 17; i < (currentNum + 1) * 17; i++, k++,h++) {
                                recievData[i] = txValue[k];
                                c[h] = txValue[k];
                            }

                        }
                        Log.e("fgg", "接收的包总数"+totalNum);
                        Log.e("fgg", "接收的当前包"+currentNum);
                        Log.e("fgg", "长度"+contain_len);
                        try {
                            Log.e("fgg", "-----------"+new String(c,"UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        };
                        // Armed after every data packet: if no further packet or end frame arrives
                        // within 700 ms, EndTimerTask runs endControl as if the end frame had
                        // come. The 200 ms period rarely matters because endControl cancels this
                        // timer first.
                        timer_endkey = new Timer();
                        task_endkey = new EndTimerTask();
                        timer_endkey.schedule(task_endkey, 700, 200);
                        break;
                    case 1:
                        Log.e("fwz", "收到结束帧");
                        // An end frame hands over to endControl, which either requests missing
                        // packets or delivers the result.
                        endControl();
                        break;
                    case 2:
                        Log.e("fwz", "完全传输完毕");
                        // Type 2 drops the buffers once the peer reports the transfer finished;
                        // the null checks force the next data packet to reallocate them.
                        recievData = null;
                        checkData = null;
                        recive_num = null;
                        break;
                    case 3:
                        // In type 3 the low six bits separate a resend request from the daoza (0)
                        // from a resent packet carrying data (nonzero length).
                        int resend_type = txValue[1] & 0x3f;

                        if (resend_type == 0) {//重传申请
                            int ret_len;
                            // Reply length is 3 header bytes plus the chunk size. For a 40-byte
                            // sendData the last chunk is (40 - 1) % 17 + 1 = 6 bytes, so ret_len =
                            // 9; every earlier chunk is 17 bytes, giving 20.
                            if (currentNum + 1 == totalNum) {
                                ret_len = (sendData.length - 1) % 17 + 4;
                            } else {
                                ret_len = 20;
                            }

                            // Rejects a packet number that would read past sendData; with 40
                            // bytes, index 2 reads bytes 34 to 39 and passes, while index 3 fails.
                            if (currentNum < 0 || currentNum * 17 + ret_len - 3 > sendData.length) {
                                break;
                            }
                            byte[] ret_data = new byte[ret_len];
                            ret_data[0] = txValue[0];
                            // The reply header marks type 3 with the chunk length in the low bits,
                            // e.g. 0xC0 | 6 = 0xC6 for a 6-byte chunk, and echoes the requested
                            // packet number.
                            ret_data[1] = (byte) (((byte) (ret_len - 3) & 0x3F) | 0xC0);
                            ret_data[2] = txValue[2];
                            for (int l = 3; l < ret_len; l++) {
                                ret_data[l] = sendData[currentNum * 17 + l - 3];
                            }

                            mService.writeRXCharacteristic(ret_data, true);
                            mService.enableTXNotification();


                            Log.e("fwz", "正在重传第" + txValue[2] + "个包");
                        } else {//重传收到的数据
                            Log.e("sss", "txValue.length" + txValue.length);
                            Log.e("fwz", "收到重传数据" + (currentNum + 1));

                            for (int i = 0; i < txValue.length; i++) {
                                Log.e("zzz", "txValue[" + i + "]=" + toHex(txValue[i]));

                            }

                            // A resent packet is accepted only while a resend round is active,
                            // which needs endControl to have built recive_num and the buffer still
                            // to exist.
                            if (!isValidDataPacket(txValue, totalNum, currentNum, contain_len)
                                    || recievData == null || recive_num == null
                                    || currentNum >= recievData.length / 17) {
                                break;
                            }
                            // Stops the repeating resend request; a new one is armed below if
                            // packets are still missing.
                            cancelTimer(timer_receive, task_receive);
                            int total_len = (totalNum - 1) * 17 + contain_len;

                            k = 3;//原始数据从下标3开始
                            if (totalNum == currentNum + 1) {//最后一个包
                                UserUtils.saveTotalLen(total_len);
                                for (int i = currentNum * 17; i < currentNum * 17 + contain_len; i++, k++) {
                                    recievData[i] = txValue[k];
                                }
                            } else {
                                for (int i = currentNum * 17; i < (currentNum + 1) * 17; i++, k++) {
                                    recievData[i] = txValue[k];
                                }
                            }

                            // The cast to Integer makes remove match the packet index by value
                            // instead of removing by position; a duplicate resend finds nothing
                            // and leaves the list unchanged.
                            recive_num.remove((Integer) currentNum);
                            if (recive_num.size() == 0) {//表示包收齐了，准备向服务器发送数据
                                Log.e("fwz", "包收齐了");
                                String rec_string = null;

                                Log.e("fwz","recievData长度："+recievData.length);
                                // The length saved when the last packet arrived bounds how much of
                                // the buffer becomes the result, cutting off the unused tail of
                                // the final 17-byte slot.
                                int result_len = UserUtils.getTotalLen();
                                if (result_len < 0 || result_len > recievData.length) {
                                    break;
                                }
                                byte[] result_Data = new byte[result_len];
                                Log.e("fwz","result_Data长度："+result_Data.length);
                                System.arraycopy(recievData, 0, result_Data, 0,
                                        result_len);
                                try {
                                    rec_string = new String(result_Data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                Log.e("fwz", "收到的数据" +rec_string );

                                lockResulteListener.OnLockResulte(TYPE_DAOZA_MSG, rec_string);
                                // The acknowledgement has type bits 10, the same form this
                                // receiver treats as transfer complete.
                                byte[] echo = {0x01, (byte) 0x80, 0x01};
                                mService.writeRXCharacteristic(echo, true);
                                mService.enableTXNotification();
                            } else {
                                Log.e("fwz", "还差" + recive_num.size() + "个包");

                                // Asks for the lowest still-missing packet, converted back to its
                                // 1-based number; the first byte carries how many are missing and
                                // 0xC0 is type 3 with zero length, the form this class itself
                                // answers as a resend request.
                                currentNum = recive_num.get(0) + 1;
                                byte[] echo = {(byte) recive_num.size(), (byte) (0x80 | 0x40), (byte) currentNum};
                                Log.e("fwz", "正在请求重传第" + currentNum + "个包");
                                mService.writeRXCharacteristic(echo, true);
                                mService.enableTXNotification();

                                // Repeats the request after 250 ms and then every 100 ms until the
                                // next resent packet cancels it.
                                timer_receive = new Timer();
                                task_receive = new MyTimerTask();
                                timer_receive.schedule(task_receive, 250, 100);
                            }


                        }

                        break;
                }

            }
        }
    };
    /**
     * Lists every action the receiver checks; a listed action without a matching branch reaches
     * onReceive and does nothing.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_OPEN_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_OPEN_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_LOCK_DISCOVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DAOZA_DISCOVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_TEST_SHOWTIME");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_TEST_SHOWDIS");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("com.nordicsemi.nrfUART.START_DISCOVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.WRITE_ERROR");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }
    /**
     * Checks the header numbers and that the packet holds its payload: a non-last packet needs 3 +
     * 17 = 20 bytes, a last packet with contain_len 5 needs 8. Negative counts, from header bytes
     * above 127 read as signed, fail here.
     */
    private static boolean isValidDataPacket(byte[] txValue, int totalNum, int currentNum, int contain_len) {
        if (totalNum <= 0 || currentNum < 0 || currentNum >= totalNum || contain_len > 17) {
            return false;
        }
        int len = (totalNum == currentNum + 1) ? contain_len : 17;
        return txValue.length >= 3 + len;
    }

    /**
     * Two-digit lowercase hex of the unsigned byte value, e.g. -1 gives "ff" and 5 gives "05".
     */
    public static String toHex(byte b) {
        String result = Integer.toHexString(b & 0xFF);
        if (result.length() == 1) {
            result = '0' + result;
        }
        return result;
    }


    /**
     * Runs on the Timer thread and re-sends the request for the first missing packet; it reads
     * recive_num, so it must only be scheduled after endControl has built that list.
     */
    class MyTimerTask extends TimerTask {//超时未收到重传包，再次请求重传
        public void run() {
            int currentNum = recive_num.get(0) + 1;
            byte[] echo = {(byte) recive_num.size(), (byte) (0x80 | 0x40), (byte) currentNum};
            Log.e("fwz", "超时请求重传第" + currentNum + "个包");
            mService.writeRXCharacteristic(echo, true);
            mService.enableTXNotification();
        }
    }

    /**
     * Fires when no packet or end frame followed the last data packet; since endControl cancels
     * this timer first, it normally runs once per gap.
     */
    class EndTimerTask extends TimerTask {//定时检查包收齐了没
        public void run() {
            Log.e("fwz", "结束帧丢失，正在检查是否掉包");
            activity.runOnUiThread(new Runnable() {//和收包一样在主线程处理
                public void run() {
                    endControl();
                }
            });
        }
    }

    /**
     * Called on an end frame or by EndTimerTask. It re-arms isfirstbag, lists every unflagged
     * packet index in recive_num, and either starts the resend loop for the first missing one or,
     * when none are missing, trims the buffer to the saved length, passes the UTF-8 text to the
     * listener as TYPE_DAOZA_MSG and acknowledges. Without buffers it returns right after
     * re-arming isfirstbag.
     */
    public void endControl() {
        cancelTimer(timer_endkey, task_endkey);

        isfirstbag = true;
        if (checkData == null || recievData == null) {
            return;
        }
        Log.e("fwz", "正常传输完毕 判断是否掉包 是否需要重传");
        recive_num = new ArrayList<Integer>();
        resend_num = new ArrayList<Integer>();
        for (int j = 0; j < checkData.length; j++) {
            if (!checkData[j]) {
                recive_num.add(j);
            }
        }
        if (recive_num.size() > 0) {
            Log.e("fwz", "还差" + recive_num.size() + "个包");
            int currentNum = recive_num.get(0) + 1;
            byte[] echo = {(byte) recive_num.size(), (byte) (0x80 | 0x40), (byte) currentNum};
            Log.e("fwz", "正在请求重传第" + currentNum + "个包");
            mService.writeRXCharacteristic(echo, true);
            mService.enableTXNotification();

            // Any earlier resend loop is stopped before a new one starts, so only one MyTimerTask
            // repeats at a time.
            cancelTimer(timer_receive, task_receive);
            timer_receive = new Timer();
            task_receive = new MyTimerTask();
            timer_receive.schedule(task_receive, 250, 100);
        } else {
            Log.e("fwz", "没有掉包 准备向服务器传数据");
            String rec_string = null;
            int result_len = UserUtils.getTotalLen();
            if (result_len < 0 || result_len > recievData.length) {
                return;
            }
            byte[] result_Data = new byte[result_len];
            System.arraycopy(recievData, 0, result_Data, 0,
                    result_len);
            try {
                rec_string = new String(result_Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e("fwz", "收到的数据:" +rec_string );
            lockResulteListener.OnLockResulte(TYPE_DAOZA_MSG, rec_string);
            byte[] echo = {0x01, (byte) 0x80, 0x01};
            mService.writeRXCharacteristic(echo, true);
            mService.enableTXNotification();
        }
    }

    /**
     * Stores the UTF-8 bytes in the sendData field before handing them to the service, because
     * resend requests from the daoza are answered from that field.
     */
    public void sendData(String JsonData) {
        // 字符串转成UTF-8字节数组
        try {
            sendData = JsonData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mService.sendByte(sendData);


    }

    /**
     * Does nothing when the timer is null; otherwise the task must be non-null. The fields passed
     * in are not cleared, so a later call on the same pair cancels again, which Timer and
     * TimerTask tolerate.
     */
    public void cancelTimer(Timer timer, TimerTask task) {
        if (timer != null) {
            task.cancel();
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Timers stop first so no task calls the service afterwards, then BLE is shut down, the
     * service unbound once thanks to isbind, and the receiver unregistered, with the exception
     * thrown when it was never registered only logged.
     */
    public void exit_data() {
        Log.e("fff", "exit_data");
        cancelTimer(timer_keep, keepTask);
        cancelTimer(timer_endkey, task_endkey);
        cancelTimer(timer_receive, task_receive);
        clear_service();
        if (isbind) {
            isbind = false;
            activity.unbindService(mServiceConnection);
        }
        try {
            activity.unregisterReceiver(UARTStatusChangeReceiver);

        } catch (Exception ignore) {
            Log.e("zwf", ignore.toString());
        }
    }

    /**
     * resultCode is one of the TYPE_ constants; result is empty except for TYPE_DAOZA_MSG, which
     * carries the reassembled UTF-8 text.
     */
    public  interface LockResulteListener{
        void OnLockResulte(int resultCode, String result);
    }

    /**
     * 连接锁后的超时检查，仍在连接中则断开连接
     *
     */


    class KeepTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts message 7 for the handler to act on.
         */
        public void run() {
            handlerRefresh.sendEmptyMessage(7);
        }
    }

    /**
     * Created without a Looper argument, so messages run on the thread that built the LockHelper.
     * 1 records lock availability, address and key; 2 records the daoza address; 3, 5 and 6 start
     * connections; 4 retries open_lock; 7 is the connection timeout; 11 to 13 change a flag or
     * show toasts.
     */
    Handler handlerRefresh = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {


                case 1:
                    Bundle bundle = msg.getData();
                    // "available" must be 1 for open_lock to connect; address and key are only
                    // updated then, so an unavailable report keeps the previous ones.
                    lock_state = bundle.getInt("available");
                    if (lock_state == 1) {

                        service_address_lock = bundle.getString("address");

                        setNumberKey(bundle.getString("id_hex"));
                        lockResulteListener.OnLockResulte(TYPE_LOCK_Y, "");

                    } else {
                        lockResulteListener.OnLockResulte(TYPE_LOCK_N, "");
                    }

                    break;
                case 2:
                    bundle = msg.getData();
                    available_daoza = bundle.getBoolean("available");
                    if (available_daoza) service_address_daoza = bundle.getString("address");
                    break;
                case 3:
                    if (CONNECTION_STATE) {
                        Toast.makeText(activity, "设备正在连接中", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean ss = mService.connect(service_address_daoza, 2);
                        Log.e("zff", "ss" + ss);
                    }
                    break;

                case 4:
                    open_lock();
                    break;
                case 5:
                    mService.cannelScanTimer();
                    mService.stopScan();
                    boolean ss = mService.connect(msg.getData().getString("address"), 2);
                    if (!ss) {
                        mService.cannelScanTimer();
                        mService.startScanTimer();
                    }
                    Log.v("fwz", "----------------------------------------调用连接函数的返回值" + ss);
                    break;
                // An open-lock broadcast carries its own address and id, so the key is looked up
                // before connecting and the stored lock address is not used.
                case 6:
                    mService.cannelScanTimer();
                    mService.stopScan();
                    setNumberKey(msg.getData().getString("id_hex"));
                    boolean s = mService.connect(msg.getData().getString("address"), 1);
                    CONNECTION_STATE = s;
                    if (!s) {
                        mService.cannelScanTimer();
                        mService.startScanTimer();
                    }
                    Log.v("fwz", "----------------------------------------调用连接函数的返回值" + s);
                    break;
                case 7:
                    // Acts only while the flag is still set; the timer is cancelled here because
                    // it would otherwise keep posting every 6 s.
                    if(CONNECTION_STATE){
                        if (timer_keep != null) {
                            timer_keep.cancel();
                            timer_keep = null;
                        }
                            mService.disconnect();
                        Toast.makeText(activity, "请重试", Toast.LENGTH_SHORT).show();
                        Log.v("fwz", "-------------------------------------------5秒后断开连接");
                        CONNECTION_STATE = false;

                        mService.startScanTimer();
                    }
                    break;
                case 11:
                    mService.automatic_open_daoza = false;
                    Log.v("fwz", "可以自动连接道闸");
                    break;
                case 12:
                    Toast.makeText(activity, "连接道闸成功", Toast.LENGTH_SHORT).show();
                    break;
                case 13:
                    Toast.makeText(activity, "道闸断开连接", Toast.LENGTH_SHORT).show();
                    break;


            }
        }
    };

    /**
     * Each of the first three calls posts message 4 after 200 ms so open_lock runs again; the
     * fourth call resets the counter, restarts scanning and asks the user to retry.
     */
    private void start_reconnected() {
        if (connected_times < 3) {
            Log.v("fwz", "----------------------------------------正在重新连接:" + (connected_times + 1));

            handlerRefresh.sendEmptyMessageDelayed(4,200);

            connected_times++;
        } else {
            connected_times = 0;
            Log.v("fwz", "----------------------------------------重新连接超过次数");

            mService.startScanTimer();
             Toast.makeText(activity,"请重试",Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Takes the code key of the first cached user lock whose number equals id_hex; with no match
     * NumberKey keeps its previous value, and id_hex must be non-null.
     */
    public void setNumberKey(String id_hex) {
        List<UserLockView> list = UartService.getUserInfoResponse();
        for (int i = 0; i < list.size(); i++) {
            if (id_hex.equals(list.get(i).getNumber())) {
                NumberKey = list.get(i).getCodeKey();
                break;
            }
        }

    }
    /**
     * Stops scanning, disconnects and closes BLE on the service if it was ever connected to this
     * helper.
     */
    public void clear_service(){
        if(mService!=null){
            Log.v("fff", "ondestroy_stop");
            mService.stopScan();
            mService.disconnect();
            mService.closeBle();
        }else {
            Log.v("fff","mService == null");
        }
    }
    /**
     * Stores the list as JSON under "userInfo" in the private "user" preferences; commit writes
     * synchronously.
     */
    public void saveUserInfo(List<UserLockView> listUserLock){
        SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        sp.edit().putString("userInfo",new Gson().toJson(listUserLock)).commit();
    }
}
