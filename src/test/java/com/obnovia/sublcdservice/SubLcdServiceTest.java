/*
 * Drives SubLcdService end to end through SubLcdUtils2. Before each test it connects through
 * SubLcdExample.connect. The test checks the frame written to the device file, then plays the
 * display by writing an answer and raising a READY uevent. One test wraps both binders so that
 * every call and reply is parcelled through Stub and Proxy.
 */
package com.obnovia.sublcdservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.sublcdlibrary.stubs.ShadowUEventObserver;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubLcdServiceTest {

	private final Path device = Paths.get(System.getProperty("sublcd.device"));

	private final List<SubLcdUtils2.SubLcdReceiveData> replies = new ArrayList<>();

	/**
	 * Counts onServiceConnected calls, so that a restart can be checked.
	 */
	private int connected;

	private SubLcdUtils2 utils;

	@Before
	public void connect() {
		utils = SubLcdExample.connect(new SubLcdUtils2.SubLcdUtilsListener() {
			@Override
			public void onServiceConnected() {
				connected++;
			}

			@Override
			public void onReplyData(SubLcdUtils2.SubLcdReceiveData get_data) {
				replies.add(get_data);
			}
		});
	}

	/** The frame in the device file, checked for its head and length; returns its payload. */
	private byte[] payload(int cmd) throws Exception {
		byte[] frame = Files.readAllBytes(device);
		assertEquals((byte) 0xAA, frame[0]);
		assertEquals((byte) cmd, frame[1]);
		// Bytes 4 and 5 hold the big-endian payload length, which is the frame length minus 6 head
		// bytes and 3 tail bytes.
		assertEquals(frame.length - 9, ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF));
		assertEquals(0x0A, frame[frame.length - 1]);
		return Arrays.copyOfRange(frame, 6, frame.length - 3);
	}

	/** Plays the display: writes its answer and raises the uevent; returns the reply that came back. */
	private SubLcdUtils2.SubLcdReceiveData answer(String answer) throws Exception {
		Files.write(device, answer.getBytes());
		ShadowUEventObserver.raise("AK_SPI_RX=READY\0");
		// Exactly one reply per answer is expected; replies is emptied again by remove, so the
		// next answer starts from zero.
		assertEquals(1, replies.size());
		assertEquals(answer, replies.get(0).data);
		assertEquals(0, replies.get(0).status);
		return replies.remove(0);
	}

	private static Bitmap jpeg(byte[] payload) {
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertTrue(payload[0] == (byte) 0xFF && payload[1] == (byte) 0xD8);
		return BitmapFactory.decodeByteArray(payload, 0, payload.length);
	}

	@Test
	public void connectsStopsAndStartsAgain() throws Exception {
		assertEquals(1, connected);
		utils.doSubLcdStop();
		// After stopping, the connection counts as unbound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		Files.deleteIfExists(device);
		utils.doSendTextToSubLcd("Closed");
		// Neither a stopped instance nor one that was never started may write a frame.
		new SubLcdUtils2(RuntimeEnvironment.getApplication(), null).doSendTextToSubLcd("Not started");
		assertTrue(Files.notExists(device));

		utils.doSubLcdStart();
		shadowOf(Looper.getMainLooper()).idle();
		// Starting again connects anew, so the counter reaches 2.
		assertEquals(2, connected);
		utils.doSendDataToSubLcd((byte) 0x31, "123".getBytes());
		assertArrayEquals("123".getBytes(), payload(0x31));
	}

	@Test
	public void rawDataAndUpgradeAreFramedAndAnswered() throws Exception {
		utils.doSendDataToSubLcd((byte) 0x31, "123456789".getBytes());
		assertArrayEquals("123456789".getBytes(), payload(0x31));
		// The reply echoes the command of the request it answers: 0x31 here and 0x40 next.
		assertEquals(0x31, answer("OK").cmd);

		utils.doSendDataToUpgradeSubLcd((byte) 0x40, "version=2");
		assertArrayEquals("version=2".getBytes(), payload(0x40));
		assertEquals(0x40, answer("UPDATED").cmd);
	}

	@Test
	public void textBitmapAndQrCodeAreSentAsJpegPictures() throws Exception {
		utils.doSendTextToSubLcd("Thank you");
		// Text comes out as a 480-wide JPEG picture.
		assertEquals(480, jpeg(payload(SubLcdService.CMD_PICTURE)).getWidth());
		assertEquals(SubLcdService.CMD_PICTURE, answer("SHOWN").cmd);

		Bitmap red = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		utils.doSendBitmapToSubLcd(red);
		assertTrue(Color.red(jpeg(payload(SubLcdService.CMD_PICTURE)).getPixel(240, 400)) > 200);
		answer("SHOWN");

		utils.doSendQRCodeToSubLcd("https://shop.example/pay/42");
		Bitmap qr = jpeg(payload(SubLcdService.CMD_PICTURE));
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// Decoding the QR code back from the JPEG shows the content survives compression.
		assertEquals("https://shop.example/pay/42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
		answer("SHOWN");
	}

	@Test
	public void readDataPackageHandsOnTheNextAnswer() throws Exception {
		utils.doReadDataPackage();
		// The read only registers the callback, so the next answer reaches it.
		assertEquals("CARD 1234", answer("CARD 1234").data);
	}

	/** A binder of another process: no local interface, so asInterface gives a Proxy that parcels. */
	private static IBinder remote(final IBinder stub) {
		// Because queryLocalInterface returns null, asInterface builds a Proxy, and every call
		// goes through Parcels and onTransact.
		return new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void callsCrossTheBinderThroughBothProxies() throws Exception {
		final List<String> got = new ArrayList<>();
		ISubLcdCallback callback = ISubLcdCallback.Stub.asInterface(remote(new ISubLcdCallback.Stub() {
			@Override
			public void onReply(byte command, int status, String msg) {
				got.add(command + " " + status + " " + msg);
			}
		}));
		// The service is created without a bind intent and reached only through the wrapped
		// binder.
		ISubLcdService service = ISubLcdService.Stub.asInterface(remote(
				Robolectric.buildService(SubLcdService.class).create().get().onBind(null)));

		service.doSendDataToSubLcd((byte) 0x31, "123".getBytes(), callback);
		assertArrayEquals("123".getBytes(), payload(0x31));
		service.doSendDataToUpgradeSubLcd((byte) 0x40, "version=2", callback);
		assertArrayEquals("version=2".getBytes(), payload(0x40));
		service.doSendTextToSubLcd("Hi", callback);
		jpeg(payload(SubLcdService.CMD_PICTURE));
		service.doSendBitmapToSubLcd(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), callback);
		jpeg(payload(SubLcdService.CMD_PICTURE));
		service.doSendQRCodeToSubLcd("42", callback);
		jpeg(payload(SubLcdService.CMD_PICTURE));
		service.doReadDataPackage(callback);
		Files.write(device, "OK".getBytes());
		ShadowUEventObserver.raise("AK_SPI_RX=READY\0");
		// Only one reply arrives, to the last callback set. Its command is 1 because the QR code
		// was the last request sent and the read keeps that command.
		assertEquals(Arrays.asList("1 0 OK"), got);
	}
}
