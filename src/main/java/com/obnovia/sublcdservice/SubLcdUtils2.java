/*
 * Client helper that binds to the sub-screen service and forwards send requests to it, each with
 * one shared callback. doSubLcdStart starts and binds the service. The ServiceConnection then
 * stores the proxy and tells the listener, after which sends can reach the service. Replies come
 * back through the callback, which wraps command, status and message into a SubLcdReceiveData for
 * the same listener. doSubLcdStop unbinds and clears the proxy, so later sends fail until start
 * connects again.
 */
package com.obnovia.sublcdservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.Serializable;

public class SubLcdUtils2 {

	public static final String  TAG                 = "Midtest.SubLcdUtils";
	
	public static final String  SUBLCD_PACKAGE     = "com.obnovia.sublcdservice";
	
	public static final int  SUBLCD_WIDTH  = 800;
	public static final int  SUBLCD_HEIGHT = 480;
	
	//反馈数据类
    public class SubLcdReceiveData implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set from the callback's command byte, which Java sign-extends: a byte 0x90 arrives here
         * as -112.
         */
        public int  	cmd;
        public int  	status;     //返回状态码
        public int  	size;       //数据大小
        public String  	data;       //数据
        
        public boolean  crc;
    }
	
    public interface SubLcdUtilsListener
    {
        public void onServiceConnected();
        public void onReplyData(SubLcdReceiveData get_data);
    }
    
    private Context 			mActivity;
    private SubLcdUtilsListener mListener;
    private ISubLcdService 		mSubLcdService;
    
    public SubLcdUtils2(Context activity,SubLcdUtilsListener listener)
    {
        mActivity = activity;
        mListener = listener;
    }

	public void doSubLcdInit()
    {
    }
	
    public void doSubLcdStart()
    {   
        // Binds only while no proxy is held; the proxy is set later, in onServiceConnected, not by
        // this call.
        if(mSubLcdService==null) {
            Intent i = new Intent();
            i.setPackage(SUBLCD_PACKAGE);
            i.setAction("com.obnovia.sublcdservice.ISubLcdService");
            mActivity.startService(i);
            mActivity.bindService(i, mConnectionService, Context.BIND_AUTO_CREATE);  
        }
    }

    public void doSubLcdStop()
    {
        try
        {
            // Unbinding a connection that is not bound throws IllegalArgumentException, which is
            // caught here, so stop can be called more than once.
            mActivity.unbindService(mConnectionService);        	
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSubLcdService = null;
    }
    
    private ServiceConnection mConnectionService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // asInterface returns the local object when the service runs in this process, and
            // otherwise a proxy over the binder.
            mSubLcdService = ISubLcdService.Stub.asInterface(service);
            mListener.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            // Cleared on disconnect so that later sends fail at once in service() instead of
            // calling a dead binder; the listener is not told.
            mSubLcdService = null;            
        }
    };
    
    /**
     * One callback object serves every request, so a reply is tied to the call that caused it only
     * by its command byte.
     */
    private ISubLcdCallback mCallback = new ISubLcdCallback.Stub() {
        @Override
        public void onReply(byte cmd, int status, String data) throws RemoteException 
        {
            SubLcdReceiveData get_data = new SubLcdReceiveData();
            get_data.cmd = cmd;
            get_data.status = status;
            get_data.data = data;           
            Log.e(TAG,"onReply msg = " + data);
            // Runs on the thread that delivered the reply; for a service in another process that
            // is a binder thread, not the main thread.
            mListener.onReplyData(get_data);
        }
    };

    /**
     * The connected service, or a RemoteException while start has not connected it or after stop.
     */
    private ISubLcdService service() throws RemoteException
    {
        // Copied to a local so that a disconnect clearing the field after the null check cannot
        // make this return null.
        ISubLcdService service = mSubLcdService;
        if (service == null) throw new RemoteException("SubLcdService is not connected");
        return service;
    }

    /**
     * A failed remote call, or one made while the service is not connected, is only printed; the
     * caller gets no error and no reply.
     */
    public void doSendDataToSubLcd(byte cmd,byte[] data) 
    {
        try {
            service().doSendDataToSubLcd(cmd, data, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void doSendDataToUpgradeSubLcd(byte cmd, String update_params) 
    {
        try {
        	service().doSendDataToUpgradeSubLcd(cmd, update_params, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void doSendTextToSubLcd(String text) 
    {
        try {
            service().doSendTextToSubLcd(text, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void doSendBitmapToSubLcd(Bitmap bitmap) 
    {
        try {
            service().doSendBitmapToSubLcd(bitmap, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void doSendQRCodeToSubLcd(String qrcode_str) 
    {
        try {
            service().doSendQRCodeToSubLcd(qrcode_str, mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void doReadDataPackage() 
    {
        try {
        	service().doReadDataPackage(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
