package com.obnovia.sublcdservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.sublcdlibrary.ReceiverDataServices;
import com.android.sublcdlibrary.stubs.ShadowUEventObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start, under Robolectric: binds a SubLcdUtils2 to SubLcdService as the system would, sends
 * the text given as -Dtext, prints the frame that reached the device file, then answers as the
 * display with -Danswer and prints the reply. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SubLcdExample {

	/**
	 * Creates SubLcdService for SubLcdUtils2's bind and ReceiverDataServices from the intent that
	 * the service started, then connects a SubLcdUtils2 with the given listener.
	 */
	static SubLcdUtils2 connect(SubLcdUtils2.SubLcdUtilsListener listener) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.obnovia.sublcdservice.ISubLcdService").setPackage(SubLcdUtils2.SUBLCD_PACKAGE);
		SubLcdService service = Robolectric.buildService(SubLcdService.class, bind).create().get();
		Robolectric.buildService(ReceiverDataServices.class, shadowOf(app).getNextStartedService()).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SubLcdService.class), service.onBind(bind));
		SubLcdUtils2 utils = new SubLcdUtils2(app, listener);
		utils.doSubLcdStart();
		shadowOf(Looper.getMainLooper()).idle();
		return utils;
	}

	static String hex(byte[] bytes, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(String.format("%02X ", bytes[i]));
		}
		return sb.toString().trim();
	}

	@Test
	public void run() throws Exception {
		SubLcdUtils2 utils = connect(new SubLcdUtils2.SubLcdUtilsListener() {
			@Override
			public void onServiceConnected() {
				System.out.println("connected to " + SubLcdUtils2.SUBLCD_PACKAGE);
			}

			@Override
			public void onReplyData(SubLcdUtils2.SubLcdReceiveData data) {
				System.out.println("reply: command " + data.cmd + ", status " + data.status + ", data " + data.data);
			}
		});
		utils.doSendTextToSubLcd(System.getProperty("text", "Welcome"));
		Path device = Paths.get(System.getProperty("sublcd.device"));
		byte[] frame = Files.readAllBytes(device);
		System.out.println("frame: head " + hex(frame, 0, 6) + ", " + frame.length + " bytes in all ("
				+ (frame.length - 9) + " of JPEG), tail " + hex(frame, frame.length - 3, frame.length));
		Files.write(device, System.getProperty("answer", "OK").getBytes());
		ShadowUEventObserver.raise("AK_SPI_RX=READY\0");
		utils.doSubLcdStop();
	}
}
