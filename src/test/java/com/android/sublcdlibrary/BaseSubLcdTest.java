/*
 * Exercises BaseSubLcd directly against the device file named by the sublcd.device property. The
 * tests cover the frame layout, text rendering, JPEG scaling, reading a stream whole, and delivery
 * of the display's answer. Answers are driven by raising uevents through ShadowUEventObserver.
 */
package com.android.sublcdlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Layout;

import com.android.sublcdlibrary.stubs.ShadowUEventObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseSubLcdTest {

	/**
	 * The path comes from a system property, so the build must set sublcd.device.
	 */
	private final Path device = Paths.get(System.getProperty("sublcd.device"));

	private final BaseSubLcd subLcd = new BaseSubLcd();

	@Before
	public void clearDevice() throws Exception {
		// Deleting the file before each test means an absent file proves nothing was written.
		Files.deleteIfExists(device);
	}

	@Test
	public void frameHasHeadPayloadAndCrcTail() throws Exception {
		byte[] data = "123456789".getBytes();
		subLcd.doSendDataToSubLcd((byte) 0x31, data);
		byte[] frame = Files.readAllBytes(device);
		// The head is 0xAA, the command and two zero bytes, then the payload length as two
		// big-endian bytes: 9 here.
		assertArrayEquals(new byte[] {(byte) 0xAA, 0x31, 0, 0, 0, 9}, Arrays.copyOfRange(frame, 0, 6));
		assertArrayEquals(data, Arrays.copyOfRange(frame, 6, 15));
		// The tail is two check bytes followed by 0x0A; these are the values for "123456789".
		assertArrayEquals(new byte[] {0x4B, 0x37, 0x0A}, Arrays.copyOfRange(frame, 15, frame.length));
		// The caller's array must come back unchanged after framing.
		assertArrayEquals("123456789".getBytes(), data);

		subLcd.doSendDataToSubLcd((byte) 0x31, new byte[] {(byte) 0xE1});
		frame = Files.readAllBytes(device);
		assertArrayEquals(new byte[] {0x08, 0x7F, 0x0A}, Arrays.copyOfRange(frame, frame.length - 3, frame.length));

		Files.delete(device);
		// Null data writes no frame at all, so the deleted file stays absent.
		subLcd.doSendDataToSubLcd((byte) 0x31, null);
		assertFalse(Files.exists(device));
	}

	@Test
	public void textIsDrawnDark() {
		Bitmap bitmap = BaseSubLcd.doCreateBitmap("Total 12.50", Layout.Alignment.ALIGN_CENTER, 300, 120, 40);
		assertEquals(300, bitmap.getWidth());
		assertEquals(120, bitmap.getHeight());
		boolean dark = false;
		// The scan stops at the first opaque pixel with little red, which shows the text was drawn
		// dark.
		for (int y = 0; y < 120 && !dark; y++) {
			for (int x = 0; x < 300 && !dark; x++) {
				int pixel = bitmap.getPixel(x, y);
				dark = Color.alpha(pixel) > 200 && Color.red(pixel) < 60;
			}
		}
		assertTrue(dark);
	}

	@Test
	public void pictureIsScaledOntoWhitePortrait() {
		// 960x800 is scaled to a width of 480 and a height of 400, then centred on a white 480x800
		// picture, so rows 200 to 600 are blue.
		Bitmap picture = Bitmap.createBitmap(960, 800, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		byte[] jpeg = subLcd.doBitmapToByte(picture);
		Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(480, decoded.getWidth());
		assertEquals(800, decoded.getHeight());
		assertNear(Color.WHITE, decoded.getPixel(240, 190));
		assertNear(Color.BLUE, decoded.getPixel(240, 210));
		assertNear(Color.BLUE, decoded.getPixel(240, 590));
		assertNear(Color.WHITE, decoded.getPixel(240, 610));
	}

	private static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	@Test
	public void streamIsReadWhole() {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			// The byte cast wraps, so the values repeat every 256 bytes across the 3000.
			data[i] = (byte) i;
		}
		assertArrayEquals(data, subLcd.doReadByteFromStream(new ByteArrayInputStream(data)));
	}

	@Test
	public void answerReachesTheRegisteredCallbackOnReadyOnly() throws Exception {
		// The first instance is destroyed, so only the second delivers and a single answer
		// arrives.
		Robolectric.buildService(ReceiverDataServices.class).create().destroy();
		Robolectric.buildService(ReceiverDataServices.class).create();
		List<String> answers = new ArrayList<>();
		subLcd.addOnSubCallback(answers::add);
		Files.write(device, "A1 OK".getBytes());

		// A BUSY event must not read the answer; only READY does.
		ShadowUEventObserver.raise("ACTION=change\0AK_SPI_RX=BUSY\0");
		assertEquals(0, answers.size());
		ShadowUEventObserver.raise("ACTION=change\0AK_SPI_RX=READY\0");
		assertEquals(Arrays.asList("A1 OK"), answers);

		// With the callback removed, a later READY adds nothing.
		subLcd.removeSubCallback();
		ShadowUEventObserver.raise("AK_SPI_RX=READY\0");
		assertEquals(1, answers.size());
	}
}
