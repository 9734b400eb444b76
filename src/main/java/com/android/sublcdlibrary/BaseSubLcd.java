/*
 * Frames payloads for the sub-display and writes them to its SPI device node, and turns text or
 * images into JPEG bytes to send. doSendDataToSubLcd builds each frame from a 6-byte header (0xAA,
 * command, 4-byte big-endian payload length), the payload, and a 3-byte tail (two CRC bytes, then
 * 0x0A), and writes the frame in one call. The output stream is opened for each send and closed
 * right after the write. Replies are read back from the same device node. The callback registered
 * here is shared through static fields with ReceiverDataServices.
 */
package com.android.sublcdlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BaseSubLcd implements SubLcdCommon{
	
	private static final String TAG = BaseSubLcd.class.getName();

	/** The display's SPI device; the system property sublcd.device points elsewhere. */
	static final String DEVICE = System.getProperty("sublcd.device", "/dev/ak_spi2.0");
	
	
	/**
	 * Open only during a send; writeToFile closes it and resets it to null after each write, so
	 * every frame opens the device afresh.
	 */
	private FileOutputStream output;
	
	/**
	 * Static, so one callback is shared by every instance; MyReceiver reports to it.
	 */
	private static OnSubCallback mCall;
	
	/**
	 * The body catches every exception and logs it instead of throwing. Example: a 100-byte
	 * payload becomes a 109-byte frame (6 header, 100 payload, 3 tail).
	 */
	public synchronized void doSendDataToSubLcd(byte cmd,
			byte[] data) throws SubLcdException {

		// A null payload sends nothing, but an empty array still sends a header with length 0 and
		// a CRC tail.
		if (data == null) {
			Log.e(TAG, "doSendDataToSubLCD NoData");
			return;
		}

		openFileOutputStream();
		int size = data.length;

		try {
		byte[] head = doGeneralStartBytes(cmd, size);
				// The CRC covers only the payload, not the header.
				String hex = doGetModBusCRC(data);
				byte[] tail = doGeneralStopBytes(hex);
				Log.d(TAG, "doSendDataToSubLCD hex = " + hex);
				Log.d(TAG, "doSendDataToSubLCD size = " + size);

				byte[] all_tx = new byte[0];
				all_tx = byteMerger(all_tx, head);
				all_tx = byteMerger(all_tx, data);
				all_tx = byteMerger(all_tx, tail);
				size = all_tx.length;
				Log.d(TAG, "doSendDataToSubLCD all_tx size = " + size);
				writeToFile(all_tx);
				// writeToFile has already closed and cleared the stream, so on success this does
				// nothing.
				closeFileOutputStream();
				Log.d(TAG, "doSendDataToSubLCD tail = " + Arrays.toString(tail));

			} catch (Exception e) {
				closeFileOutputStream();
				Log.i(TAG, "doSendDataToSubLCD e:"+e.toString());
			}
		

	}
	
	public void addOnSubCallback(OnSubCallback c){
		// Also hands the callback to the service, so both receive paths report to the same
		// listener.
		mCall = c;
		ReceiverDataServices.setOnSubCallback(c);
	}
	
	public void removeSubCallback(){
		// Clears only the service's callback; mCall here keeps its value.
		ReceiverDataServices.removeCallback();
	}

	/**
	 * Open FileOutputStream
	 */
	private void openFileOutputStream(){
		try{
			if(output == null){
				output = new FileOutputStream(new File(DEVICE));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Close FileOutputStream
	 */
	private void closeFileOutputStream(){
		if(output != null){
			try{
				output.close();
			} catch (IOException e){
				e.printStackTrace();
			}
			
			output = null;
		}
	}
	
	/**
	 * Byte array merger
	 * @param byte_1
	 * @param byte_2
	 * @return
	 */
	private byte[] byteMerger(byte[] byte_1, byte[] byte_2){  
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];  
	    System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);  
	    System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);  
	    return byte_3;  
	}
	
	/**
	 * size counts only the payload. Example: 1000 (0x3E8) gives AA, cmd, 00, 00, 03, E8.
	 */
	private byte[] doGeneralStartBytes(byte cmd, int size){
		byte[] head = new byte[6];
		head[0] = (byte) 0xAA;
		head[1] = cmd;
		head[2] = (byte) ((size >> 24) & 0xFF);
		head[3] = (byte) ((size >> 16) & 0xFF);
		head[4] = (byte) ((size >> 8) & 0xFF);
		head[5] = (byte) (size & 0xFF);
		
		return head;
	}
	
	/**
	 * Computes a CRC-16 with polynomial 0x8005, initial value 0xFFFF, bit-reversed input bytes and
	 * a bit-reversed result, and returns it as lowercase hex without leading zeros.
	 */
	private String doGetModBusCRC(byte [] buf){

		int CRC = 0x0000ffff;
		int POLYNOMIAL = 0x00008005;
		int i, j;
		for (i = 0; i < buf.length; i++) {
			// Bytes are reversed in place for the calculation and reversed back after the loop, so
			// the caller's array ends as it started.
			buf[i] = doReverseByte(buf[i]);
			// A negative byte sign-extends into bits above 15; those bits never reach the bit-15
			// test and are cut off by the mask after each shift.
			CRC ^= buf[i] << 8;
			for (j = 0; j < 8; j++) {
				if ((CRC & 0x00008000) != 0) {
					CRC = CRC << 1;
					CRC ^= POLYNOMIAL;
				} else {
					CRC = CRC << 1;
				}
				CRC &= 0x0000ffff;
			}
		}

		for(i = 0; i < buf.length; i ++){
			buf[i] = doReverseByte(buf[i]);
		}

		// Reversing each byte and swapping the two bytes reverses all 16 bits, which gives the
		// reflected result.
		CRC = ((doReverseByte((byte) ((CRC & 0x0000ff00) >> 8))) & 0x000000ff)
		| (((doReverseByte((byte) (CRC & 0x000000ff)) << 8)) & 0x0000ff00);
		return Integer.toHexString(CRC & 0xffff);
	}

	/**
	 * Mirrors bit k to bit 7-k; for example, 0x01 becomes 0x80 and 0xA0 becomes 0x05.
	 */
	private byte doReverseByte(byte i) {
		byte j = 0;
		int k;
		for (k = 0; k < 8; k++) {
			if (k > 3) {
				j |= (i & (1 << k)) >> (k * 2 - 7);
			} else {
				j |= (i & (1 << k)) << (7 - k * 2);
			}
		}
		return j;
	}
	
	private byte[] doGeneralStopBytes(String hex){
		byte[] tail = new byte[3];
		// pad to two full CRC bytes
		while (hex.length() < 4) {
			hex = "0" + hex;
		}
		// Example: CRC 0xA3 gives "a3", which is padded to "00a3", so the tail is 00, A3, 0A with
		// the high CRC byte first.
		byte[] crc = doHexStrToBytes(hex);
		tail[0] = crc[0];
		tail[1] = crc[1];
		tail[2] = (byte) 0x0A;
		
		return tail;
	}
	
	private byte[] doHexStrToBytes(String hex){
		if (hex == null || hex.trim().equals("")) {
			return new byte[0];
		}
		// Each pair of hex digits becomes one byte; an odd trailing digit is dropped.
		byte[] bytes = new byte[hex.length() / 2];
		String subStr;
		for (int i = 0; i < hex.length() / 2; i++) {
			subStr = hex.substring(i * 2, i * 2 + 2);
			bytes[i] = (byte) Integer.parseInt(subStr, 16);
		}
		return bytes;
	}
	
	/**
	 * write data to file & thread safe
	 * @param data
	 */
	private synchronized void writeToFile(byte[] data){
		try{
			// Reopens the stream if it was cleared, for example when no openFileOutputStream call
			// came first.
			if(output == null) {
				openFileOutputStream();
			}
			Log.d(TAG, "writeFile start");
			output.write(data);
			Log.d(TAG, "writeFile flush");
			output.flush();
			Log.d(TAG, "writeFile close");
			// Closing after every write makes each frame one open-write-close cycle on the device
			// node.
			output.close();
			output = null;
			Log.d(TAG, "writeFile release");
		} catch(Exception e){
			Log.d(TAG, "writeFile error = " + e);
			closeFileOutputStream();
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Bitmap change to byte[] (JPEG)
	 * @param bitmap
	 * @return
	 */
	public byte[] doBitmapToByte(Bitmap bitmap) {
		// resize bitmap
		Bitmap bmp = doResizeBitmap(bitmap, 480, 800);
		// Letterboxes the image into 480x800 on white, then encodes it as a quality-100 JPEG.
		return doReadBitmatToBytes(bmp);
	}

	/**
	 * Create text bitmap
	 * @param content
	 * @param align
	 * @param width
	 * @param height
	 * @param textSize
	 * @return
	 */
	public static Bitmap doCreateBitmap(String content, Layout.Alignment align, int width, int height, int textSize){

		TextPaint tp = new TextPaint();
		tp.setTextSize(textSize);
		Paint.FontMetricsInt fmi = tp.getFontMetricsInt();
		int textHeight = fmi.bottom - fmi.top;

		Rect rect = new Rect();
		tp.getTextBounds(content, 0, content.length(), rect);
		int textWidth = rect.right - rect.left;

		// The bitmap gets no background fill.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		TextPaint textPaint = new TextPaint();
		textPaint.setARGB(255, 0, 0, 0);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		// StaticLayout wraps black anti-aliased text at the bitmap width and draws it from the
		// top-left corner; text taller than height is cut off at the bitmap edge.
		StaticLayout layout = new StaticLayout(content, textPaint, width, align, 1.0F, 0.0F, true);
		canvas.save();
		canvas.translate(0, 0);
		layout.draw(canvas);
		canvas.restore();

		return bitmap;
	}

	/**
	 * Resize bitmap, scaling ratio keep
	 * @param bmp
	 * @param width
	 * @param height
	 * @return
	 */
	public Bitmap doResizeBitmap(Bitmap bmp, int width, int height){
		int bmpWidth = bmp.getWidth();  
		int bmpHeight = bmp.getHeight();

		float scaleW = (float) width/bmpWidth;
		float scaleH = (float) height/bmpHeight;
		// Takes the smaller ratio so the whole image fits. Example: 960x800 into 480x800 gives
		// scale 0.5, a 480x400 image, left 0 and top 200.
		float scale = scaleW>scaleH?scaleH:scaleW;

		float left = width/2 - (scale*bmpWidth)/2;
		float top = height/2 - (scale*bmpHeight)/2;

	    Bitmap first = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
	    Canvas canvas = new  Canvas(first);
	    // White fills the bars left around the scaled image.
	    canvas.drawColor(Color.WHITE);
	    canvas.save();
	    Bitmap second = doResizeBitmap(bmp, scale);
	    canvas.drawBitmap(second, left, top, null);
	    canvas.restore();

	    return first;
	}

	/**
	 * Bitmap resize
	 * @param bmp
	 */
	public Bitmap doResizeBitmap(Bitmap bmp, float scale){  
		int bmpWidth = bmp.getWidth();  
		int bmpHeight = bmp.getHeight();
		Matrix matrix = new Matrix();  
		matrix.postScale(scale, scale);
		// Passing true applies filtering while scaling.
		Bitmap bm = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
		return bm;
	}  

	/**
	 * Bitmap to JPEG byte[]
	 * @param bitmap
	 * @return
	 */
	public byte[] doReadBitmatToBytes(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		return data;
	}
	
	
	/**
	 * read data from kernel & thread safe
	 * @return string
	 *   response data
	 */
	private synchronized String doReadDataFromSubLCD() {
		// Reads one chunk of at most 1024 bytes and expects a reply starting with 0xA1, with the
		// payload length in the byte at index 4 and the payload starting at index 5.
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(DEVICE);
			byte[] buffer = new byte[1024];
			int len = -1;
			StringBuilder sb = new StringBuilder();

			len = fis.read(buffer);
			if (len > 0) {

				// compare sublcd sign data
				int receive_start = byteToInteger(buffer[0]);
				int RECEIVE_START = byteToInteger((byte)0xA1);
				Log.e(TAG, "doReadDataFromSubLCD receive_start = " + receive_start);
				Log.e(TAG, "doReadDataFromSubLCD SUBLCD_START = " + RECEIVE_START);
				if(receive_start == RECEIVE_START){
					byte[] tempByte;
					// Example: a reply of A1, three other bytes, 03, 'a', 'b', 'c' yields "abc".
					int bufferLength = buffer[4];
					tempByte = new byte[bufferLength];
					System.arraycopy(buffer,5, tempByte, 0, bufferLength);
					
					// Decoded with the platform default charset.
					sb.append(new String(tempByte,0,bufferLength));
				}else{
					Log.e(TAG, "doReadDataFromSubLCD data is incorrect,drop it!");
					// A wrong start byte returns this marker text rather than an empty string.
					sb.append(" data is incorrect");
				}
			} else {
				Log.e(TAG, "doReadDataFromSubLCD len = " + len);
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
		// Reached only when an exception was thrown.
		return "";
	}
	
	
	/**
	 * Receive data broadcast
	 *
	 */
	private class MyReceiver extends BroadcastReceiver {
		
		/**
		 * Received response data, execute callback
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the device on each broadcast and passes the decoded payload to the static
			// callback.
			String data = doReadDataFromSubLCD();
			Log.d(TAG, "doReadDataFromSubLCD sb = " + data );
			mCall.onRecive(data);
		}
	}
 
	/**
	 * are converted from byte to integer
	 * @param b
	 * @return
	 */
	private int byteToInteger(byte b) {
		
		// Gives the unsigned value; for example, 0xA1 becomes 161 instead of -95.
		return b & 0xFF;
	}
	
	/**
	 * read byte[] from InputStream
	 * @param inStream
	 * @return
	 */
	public byte[] doReadByteFromStream(InputStream inStream){
				
		try{
			byte[] buffer = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// Reads until the end of the stream, then closes both streams; returns null if any
			// step throws.
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			byte[] data = outStream.toByteArray();
			outStream.close();
			inStream.close();
			return data;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;	
	}
}
