/*
 * Runs the bound service behind ISubLcdService. Each request is turned into a command byte and
 * payload and passed to BaseSubLcd, which frames it for the display. Text and QR codes become
 * bitmaps and then JPEG pictures, all under CMD_PICTURE. Only the latest command and callback are
 * kept, and the display's answer goes to that callback with status 0.
 */
package com.obnovia.sublcdservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Layout;

import com.android.sublcdlibrary.BaseSubLcd;
import com.android.sublcdlibrary.OnSubCallback;
import com.android.sublcdlibrary.ReceiverDataServices;
import com.android.sublcdlibrary.SubLcdException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The sub LCD service: frames each request onto the display, and hands the display's answer to the
 * callback of the last request.
 */
public class SubLcdService extends Service {

	/** The command that carries a JPEG picture. */
	public static final byte CMD_PICTURE = (byte) 0x01;

	/**
	 * Font size used when rendering text onto a display-sized bitmap.
	 */
	public static final int TEXT_SIZE = 48;

	/**
	 * Side in pixels of the square QR code bitmap.
	 */
	public static final int QRCODE_SIZE = 400;

	private final BaseSubLcd mSubLcd = new BaseSubLcd();

	/**
	 * Command of the latest request; it is echoed in the reply.
	 */
	private byte mCommand;

	/**
	 * Callback of the latest request or read; an earlier callback gets no answer.
	 */
	private ISubLcdCallback mCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		mSubLcd.addOnSubCallback(new OnSubCallback() {
			@Override
			public void onRecive(String data) {
				try {
					if (mCallback != null) {
						// Status is always 0 here; the data string is the display's answer.
						mCallback.onReply(mCommand, 0, data);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		startService(new Intent(this, ReceiverDataServices.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Synchronized so that the command, the callback and the write stay paired when binder threads
	 * send at the same time.
	 */
	private synchronized void send(byte cmd, byte[] data, ISubLcdCallback callback) {
		mCommand = cmd;
		mCallback = callback;
		try {
			mSubLcd.doSendDataToSubLcd(cmd, data);
		} catch (SubLcdException e) {
			e.printStackTrace();
		}
	}

	private final ISubLcdService.Stub mBinder = new ISubLcdService.Stub() {
		@Override
		public void doSendDataToSubLcd(byte cmd, byte[] data, ISubLcdCallback callback) {
			send(cmd, data, callback);
		}

		@Override
		public void doSendDataToUpgradeSubLcd(byte cmd, String update_params, ISubLcdCallback callback) {
			send(cmd, update_params.getBytes(), callback);
		}

		@Override
		public void doSendTextToSubLcd(String text, ISubLcdCallback callback) {
			// The text is centred on a bitmap the size of the display and then sent like any
			// picture.
			doSendBitmapToSubLcd(BaseSubLcd.doCreateBitmap(text, Layout.Alignment.ALIGN_CENTER,
					SubLcdUtils2.SUBLCD_WIDTH, SubLcdUtils2.SUBLCD_HEIGHT, TEXT_SIZE), callback);
		}

		@Override
		public void doSendBitmapToSubLcd(Bitmap bitmap, ISubLcdCallback callback) {
			// The bitmap is sent as JPEG bytes.
			send(CMD_PICTURE, mSubLcd.doBitmapToByte(bitmap), callback);
		}

		@Override
		public void doSendQRCodeToSubLcd(String qrcode_str, ISubLcdCallback callback) {
			try {
				BitMatrix matrix = new QRCodeWriter().encode(qrcode_str, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE);
				// Fills the pixel array row by row, so pixel (x, y) sits at y * width + x, as
				// createBitmap expects.
				int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
				for (int y = 0; y < matrix.getHeight(); y++) {
					for (int x = 0; x < matrix.getWidth(); x++) {
						pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
					}
				}
				doSendBitmapToSubLcd(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(),
						Bitmap.Config.ARGB_8888), callback);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void doReadDataPackage(ISubLcdCallback callback) {
			// Only the callback changes; mCommand keeps the last command sent, so the reply to
			// this read carries that command.
			mCallback = callback;
		}
	};
}
