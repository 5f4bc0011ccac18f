/*
 * Drives the lock and parking-barrier features end to end: a stub backend supplies the login and
 * the saved keys, and Device plays a peripheral that exposes the UART service. Tests push
 * notifications through the app's GATT callback and read back everything the app wrote to RX.
 * Barrier frames are [total, head, index, payload]; the head's low bits hold the payload length,
 * 0x40 marks an end frame and 0xC0 marks a resent packet or a resend request. Order matters:
 * loggedIn() must run before a Device is built, because the constructor feeds the app's scan
 * callback. connect() must run before notify(), and closeAll after each test stops state leaking
 * between tests.
 */
package com.yk.ysqxxw;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;

import com.tallavik.zwf.lock.LockHelper;
import com.yk.floats.FloatView;
import com.yk.zwf.been.UserLockView;
import com.yk.zwf.service.UartService;
import com.yk.zwf.tools.UserUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Keys, door lock and parking barrier, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * The exact bytes the app must write to LOCK0001 once the link is up, compared whole.
	 */
	static final byte[] KEY_PACKET = {18, 1, 0, 0, 17, 34, 51, 68, 85, 102, 119, -120, -103, -86, -69, -52, -35, -18, -1, 1};
	static final byte[] OPENED = {0x12, 0x02, 0x00, 0x02};
	/**
	 * 40 bytes, split by the barrier protocol into packets of 17, 17 and 6 starting at offsets 0,
	 * 17 and 34.
	 */
	static final byte[] MSG = "{\"car\":\"A12345\",\"fee\":15000,\"paid\":true}".getBytes(UTF_8);
	/**
	 * What the app writes back after it delivers a complete barrier message.
	 */
	static final byte[] ECHO = {1, (byte) 0x80, 1};

	private WebActivity web;
	/**
	 * Filled by the listener installed in barrier() and polled by waitFor, hence the synchronized
	 * list.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void close() {
		TestSupport.closeAll();
	}

	@Test
	public void homeTabFetchesKeysAndCodes() {
		List<UserLockView> locks = loggedIn();
		assertEquals("LOCK0001", locks.get(0).getNumber());
		assertEquals("00112233445566778899AABBCCDDEEFF", locks.get(0).getCodeKey());
		assertEquals("LOCK0002", locks.get(1).getNumber());
		assertEquals("0F1E2D3C4B5A69788796A5B4C3D2E1F0", locks.get(1).getCodeKey());
		assertEquals("2027-12-31 00:00:00", UserUtils.getKeyExpireTime("51"));
	}

	@Test
	public void ownerWithoutKeysIsTold() {
		TestSupport.backend();
		// A second account with no keys: only the no-keys toast appears and the saved list stays
		// empty.
		web = TestSupport.login("13800000002", "654321");
		TestSupport.waitForToast("您暂未拥有钥匙");
		assertTrue(UserUtils.getUserInfoResponse().isEmpty());
	}

	@Test
	public void floatButtonOpensLock() throws Exception {
		loggedIn();
		Device lock = new Device("LOCK0001");
		// The Device was reported by the scan first; the click makes the app open a link to it,
		// and connect() then completes that link.
		floatView().performClick();
		lock.connect();
		assertArrayEquals(KEY_PACKET, lock.last());
		// sp is private, so the sound pool is read by reflection to check what it played.
		SoundPool sound = (SoundPool) field(WebActivity.class, "sp").get(web);
		// A frame differing from OPENED only in its last byte must not play the open sound.
		lock.notify(new byte[] {0x12, 0x02, 0x00, 0x01});
		assertFalse(shadowOf(sound).wasResourcePlayed(R.raw.voice_open));
		lock.notify(OPENED);
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.voice_open));
	}

	@Test
	public void shakeOpensLock() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before login, so the accelerometer exists when the app goes to listen to it.
		shadowOf(sm).addSensor(acc); // the phone's accelerometer
		loggedIn();
		Device lock = new Device("LOCK0001");
		// A single reading with a large y component counts as a shake, so the key packet is sent
		// without any button click.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(acc).setValues(new float[] {0, 25, 9.8f}).build());
		TestSupport.idle(100);
		lock.connect();
		assertArrayEquals(KEY_PACKET, lock.last());
	}

	@Test
	public void noAnswerWithinSixSecondsClosesLink() {
		loggedIn();
		Device lock = new Device("LOCK0001");
		floatView().performClick();
		lock.connect();
		// A second click while the lock is still opening only shows the in-progress toast; the
		// link stays up.
		floatView().performClick();
		assertEquals("正在开门中", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(lock.gatt()).isConnected());
		// Just over six seconds without an answer: the app shows the retry toast and closes the
		// link itself.
		TestSupport.idle(6300);
		assertEquals("请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(lock.gatt()).isConnected());
	}

	@Test
	public void droppedLinkIsRetriedThreeTimes() {
		loggedIn();
		Device lock = new Device("LOCK0001");
		floatView().performClick();
		// Four connects: the first attempt plus three reconnects. Each drop before an answer must
		// make the app open a new GATT link, so the link count goes 1, 2, 3, 4. After the fourth
		// drop the retry toast is shown instead.
		for (int i = 0; i < 4; i++) {
			lock.connect();
			assertArrayEquals(KEY_PACKET, lock.last());
			assertFalse(ShadowToast.showedToast("请重试"));
			// Counted before the drop, so the wait can tell a new link from an old one; it ends on
			// a new link or on the retry toast.
			int links = shadowOf(lock.d).getBluetoothGatts().size();
			shadowOf(lock.gatt()).notifyDisconnection(lock.d.getAddress());
			TestSupport.waitFor(() -> shadowOf(lock.d).getBluetoothGatts().size() > links || ShadowToast.showedToast("请重试"));
		}
		// Exactly four links: there is no fifth attempt.
		assertEquals(4, shadowOf(lock.d).getBluetoothGatts().size());
		assertEquals("请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barrierMessageWithLostPacketIsResent() {
		Device dz = barrier();
		// Packets 1 and 3 arrive and 2 is lost; the end frame makes the app request packet 2 with
		// {1, 0xC0, 2}, and nothing is delivered yet.
		dz.notify(frame(3, 17, 1, 0, 17));
		dz.notify(frame(3, 6, 3, 34, 6));
		dz.notify(frame(3, 0x40, 3, 0, 0));
		assertArrayEquals(new byte[] {1, (byte) 0xC0, 2}, dz.last());
		assertEquals(0, results.size());
		// The resent packet carries 0xC0 in its head; once all three are present the message is
		// delivered once, under code 5, which must be LockHelper.TYPE_DAOZA_MSG to pass the
		// listener's filter.
		dz.notify(frame(3, 17 | 0xC0, 2, 17, 17));
		assertEquals("[5:" + new String(MSG, UTF_8) + "]", results.toString());
		assertArrayEquals(ECHO, dz.last());
	}

	/** The request for a lost packet goes unanswered: it is asked for again. */
	@Test
	public void unansweredResendRequestIsRepeated() {
		Device dz = barrier();
		dz.notify(frame(3, 17, 1, 0, 17));
		dz.notify(frame(3, 6, 3, 34, 6));
		dz.notify(frame(3, 0x40, 3, 0, 0));
		// With no reply, the app writes again; the second write must repeat the same request.
		TestSupport.waitFor(() -> dz.written.size() > 1);
		assertArrayEquals(new byte[] {1, (byte) 0xC0, 2}, dz.written.get(1));
	}

	/** The lost packet is the last one: its resend gives the message's length. */
	@Test
	public void barrierMessageWithLostLastPacketIsResent() {
		Device dz = barrier();
		dz.notify(frame(3, 17, 1, 0, 17));
		dz.notify(frame(3, 17, 2, 17, 17));
		dz.notify(frame(3, 0x40, 3, 0, 0));
		// Packet 3 is missing, so {1, 0xC0, 3} is requested; its resend, with a length of 6,
		// completes the 40-byte message.
		assertArrayEquals(new byte[] {1, (byte) 0xC0, 3}, dz.last());
		dz.notify(frame(3, 6 | 0xC0, 3, 34, 6));
		assertEquals("[5:" + new String(MSG, UTF_8) + "]", results.toString());
		assertArrayEquals(ECHO, dz.last());
	}

	/** Once its services are discovered, the barrier's link subscribes to TX before any message. */
	@Test
	public void barrierLinkSubscribesToNotifications() {
		Device dz = barrier();
		assertEquals(0, dz.written.size());
		// Nothing has gone to RX yet; the latest GATT write must be the notification-enable value
		// on TX's CCCD.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(dz.gatt()).getLatestWrittenBytes());
	}

	@Test
	public void sendDataSendsPacketsAndResendsOnRequest() {
		Device dz = barrier();
		// sendData must split the 40 bytes into packets 17, 17 and 6, then write the end frame {3,
		// 0x40, 3}. A barrier request {3, 0xC0, n} must then make it resend packet n with 0xC0 in
		// the head.
		web.lockHelper.sendData(new String(MSG, UTF_8));
		assertEquals(4, dz.written.size());
		assertArrayEquals(frame(3, 17, 1, 0, 17), dz.written.get(0));
		assertArrayEquals(frame(3, 17, 2, 17, 17), dz.written.get(1));
		assertArrayEquals(frame(3, 6, 3, 34, 6), dz.written.get(2));
		assertArrayEquals(new byte[] {3, 0x40, 3}, dz.written.get(3));
		dz.notify(new byte[] {3, (byte) 0xC0, 2});
		assertArrayEquals(frame(3, 17 | 0xC0, 2, 17, 17), dz.last());
		dz.notify(new byte[] {3, (byte) 0xC0, 3});
		assertArrayEquals(frame(3, 6 | 0xC0, 3, 34, 6), dz.last());
	}

	/** A last packet of 17 bytes is resent whole. */
	@Test
	public void fullLastPacketIsResentWhole() {
		Device dz = barrier();
		// 51 bytes is 3 × 17, so packet 3 is full: its resend must carry all 17 bytes from offset
		// 34, with head 0xC0 | 17.
		byte[] text = (new String(MSG, UTF_8) + "-0123456789").getBytes(UTF_8);
		assertEquals(51, text.length);
		web.lockHelper.sendData(new String(text, UTF_8));
		dz.notify(new byte[] {3, (byte) 0xC0, 3});
		byte[] last = new byte[20];
		last[0] = 3;
		last[1] = (byte) (0xC0 | 17);
		last[2] = 3;
		System.arraycopy(text, 34, last, 3, 17);
		assertArrayEquals(last, dz.last());
	}

	@Test
	public void barrierLinkDroppedBeforeDataIsReconnected() {
		Device dz = barrier();
		// A drop before any data makes the app reconnect, which opens a second link.
		shadowOf(dz.gatt()).notifyDisconnection(dz.d.getAddress());
		TestSupport.idle(100);
		assertEquals(2, shadowOf(dz.d).getBluetoothGatts().size());
		dz.connect();
		// After a frame has been received, a drop is final: the link count stays at 2 and the
		// barrier-disconnected toast shows.
		dz.notify(frame(1, 0x40, 1, 0, 0)); // data on the link: a drop now is final
		shadowOf(dz.gatt()).notifyDisconnection(dz.d.getAddress());
		TestSupport.idle(100);
		assertEquals(2, shadowOf(dz.d).getBluetoothGatts().size());
		assertEquals("道闸断开连接", ShadowToast.getTextOfLatestToast());
	}

	/** Packet rules: a complete message is delivered at the end frame, or without it after 700 ms. */
	@Test
	public void completeMessageIsDeliveredAndEchoed() {
		Device dz = barrier();
		dz.notify(frame(3, 17, 1, 0, 17));
		dz.notify(frame(3, 17, 2, 17, 17));
		dz.notify(frame(3, 6, 3, 34, 6));
		dz.notify(frame(3, 0x40, 3, 0, 0));
		assertEquals("[5:" + new String(MSG, UTF_8) + "]", results.toString());
		// A complete message with its end frame produces only the echo, with no resend request.
		assertEquals(1, dz.written.size());
		assertArrayEquals(ECHO, dz.last());
		results.clear();
		dz.notify(frame(3, 17, 1, 0, 17));
		dz.notify(frame(3, 17, 2, 17, 17));
		dz.notify(frame(3, 6, 3, 34, 6));
		assertEquals(0, results.size());
		// Without an end frame, the message must still arrive once the timer fires, about 700 ms
		// later, followed by the same echo.
		TestSupport.waitFor(() -> results.size() == 1);
		assertArrayEquals(ECHO, dz.last());
	}

	/** Under 3 bytes, shorter than its length, index beyond total: none kept, the end frame asks nothing. */
	@Test
	public void invalidPacketsAreIgnored() {
		Device dz = barrier();
		dz.notify(new byte[] {3, 17});
		// Head 17 claims 17 payload bytes, but only 5 follow.
		dz.notify(frame(3, 17, 1, 0, 5));
		// Index 4 is above the total of 3.
		dz.notify(frame(3, 17, 4, 0, 17));
		dz.notify(frame(3, 0x40, 3, 0, 0));
		assertEquals(0, dz.written.size());
		assertEquals(0, results.size());
	}

	/** Logged in, home tab shown and the owner's locks saved. */
	private List<UserLockView> loggedIn() {
		TestSupport.backend();
		web = TestSupport.login();
		// Waits until both of the stub backend's locks have been saved.
		TestSupport.waitFor(() -> UserUtils.getUserInfoResponse().size() == 2);
		return UserUtils.getUserInfoResponse();
	}

	/** A barrier found by the scan, connected by the app on its own; results recorded. */
	private Device barrier() {
		loggedIn();
		try {
			// The private listener is replaced so barrier messages are recorded; every result is
			// still forwarded to OnLockResulte so the toasts appear. It must be set before the
			// barrier connects.
			field(LockHelper.class, "lockResulteListener").set(web.lockHelper,
					(LockHelper.LockResulteListener) (code, text) -> {
						if (code == LockHelper.TYPE_DAOZA_MSG) {
							results.add(code + ":" + text);
						}
						web.OnLockResulte(code, text);
					});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Device dz = new Device("DZ0001");
		dz.connect();
		// The connect-success toast confirms the link is up and the UART service has been found.
		assertEquals("连接道闸成功", ShadowToast.getTextOfLatestToast());
		return dz;
	}

	private FloatView floatView() {
		WindowManager wm = (WindowManager) web.getSystemService(Context.WINDOW_SERVICE);
		// The lock button is a FloatView added through the window manager, not part of the
		// activity's layout.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof FloatView) {
				return (FloatView) v;
			}
		}
		throw new AssertionError("no lock button");
	}

	/** A barrier frame [total, head, index, MSG[from..from+len)]. */
	private static byte[] frame(int total, int head, int index, int from, int len) {
		// Three header bytes plus len payload bytes copied from MSG at from; arraycopy throws if
		// from + len goes past 40.
		byte[] b = new byte[3 + len];
		b[0] = (byte) total;
		b[1] = (byte) head;
		b[2] = (byte) index;
		System.arraycopy(MSG, from, b, 3, len);
		return b;
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A lock or barrier with the Nordic UART service, found by the app's scan. */
	static final class Device {
		final BluetoothDevice d;
		final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
		/**
		 * One service object, offered again to every new link in connect().
		 */
		final BluetoothGattService uart = new BluetoothGattService(UartService.UART_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

		Device(String name) {
			// RX records every value the app writes, cloned so the record keeps the bytes as they
			// were at write time.
			BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0) {
				@Override
				public boolean setValue(byte[] v) {
					written.add(v.clone());
					return super.setValue(v);
				}
			};
			// TX needs the CCCD descriptor so the app can enable notifications on it.
			tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, 0));
			uart.addCharacteristic(rx);
			uart.addCharacteristic(tx);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Names starting with DZ get a different hardware address, so a barrier and a lock are
			// separate devices.
			d = adapter.getRemoteDevice(name.startsWith("DZ") ? "00:11:22:33:44:66" : "00:11:22:33:44:55");
			shadowOf(d).setName(name);
			// Calls the LE scan callback the app registered, as if the scan had found this device,
			// then idles so the app can react and open a link.
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(d, -50, new byte[0]);
			TestSupport.idle(100);
		}

		/** The link of the app's latest connect. */
		BluetoothGatt gatt() {
			List<BluetoothGatt> all = shadowOf(d).getBluetoothGatts();
			// Reconnects append links, so the last one is the current link.
			return all.get(all.size() - 1);
		}

		void connect() {
			// The service must be added before the connection is reported, so that discovery finds
			// it.
			shadowOf(gatt()).addDiscoverableService(uart);
			shadowOf(gatt()).notifyConnection(d.getAddress());
			TestSupport.idle(100);
		}

		void notify(byte[] value) {
			tx.setValue(value);
			// The callback is invoked directly with TX holding the new value, as a notification
			// arriving from the device would.
			shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), tx);
			TestSupport.idle(100);
		}

		byte[] last() {
			// Throws if the app has written nothing yet.
			return written.get(written.size() - 1);
		}
	}
}
