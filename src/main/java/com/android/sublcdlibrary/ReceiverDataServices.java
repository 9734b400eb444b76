/*
 * Bound service that watches kernel uevents for AK_SPI_RX and, when the value is READY, reads the
 * sub-display device once and passes the text to a static callback. BaseSubLcd sets and clears
 * that callback through the static methods, from addOnSubCallback and removeSubCallback, so one
 * callback serves every instance. Observation starts in onCreate and stops in onDestroy.
 */
package com.android.sublcdlibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.UEventObserver;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class ReceiverDataServices extends Service {

	private static final String TAG = ReceiverDataServices.class.getName();

	private final IBinder mBinder = new LocalBinder();

	private static OnSubCallback call;

	private UEventObserver mEvent;

	public class LocalBinder extends Binder {
		/**
		 * Lets in-process clients that bind get the service object directly.
		 */
		ReceiverDataServices getService() {
			return ReceiverDataServices.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public static void setOnSubCallback(OnSubCallback c) {
		call = c;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The observer receives events until onDestroy stops it. It acts only when AK_SPI_RX equals
		// READY.
		mEvent = new UEventObserver() {
			@Override
			public void onUEvent(UEventObserver.UEvent event) {
				Log.e(TAG, "onUEvent mEvent");
				String state = event.get("AK_SPI_RX");
				Log.e(TAG, "onUEvent state = " + state);
				if ("READY".equals(state)) {
					if (call != null) {
						// Nothing is read when no callback is set.
						call.onRecive(doReadDataFromSubLCD());
					}
				}
			}
		};
		mEvent.startObserving("AK_SPI_RX");

	}

	@Override
	public void onDestroy() {
		mEvent.stopObserving();
		super.onDestroy();
	}

	public static void startCallback() {

	}

	public static void removeCallback() {
		call = null;
	}

	/**
	 * Unlike BaseSubLcd's reader, this returns every byte read, header included, as
	 * default-charset text; it returns an empty string on a failed or empty read.
	 */
	private synchronized String doReadDataFromSubLCD() {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(BaseSubLcd.DEVICE);
			byte[] buffer = new byte[1024];
			int len = -1;
			StringBuilder sb = new StringBuilder();

			len = fis.read(buffer);
			if (len > 0) {
				sb.append(new String(buffer, 0, len));
			} else {
				Log.d(TAG, "doReadDataFromSubLCD len = " + len);
			}
			Log.d(TAG, "doReadDataFromSubLCD sb = " + sb.toString());

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
}
