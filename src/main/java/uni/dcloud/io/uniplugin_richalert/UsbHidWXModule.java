/*
 * Exposes the HID device to JavaScript as a Weex module. Each JS method reports through a callback
 * with a JSON object. Its "return" field is 0 on success, 1 on failure and -1 on an exception, and
 * "msg" holds the reason. The module is also the IUsbDeviceEvent listener of its UsbHidDevice and
 * forwards connect, disconnect and received data to the callbacks registered through setUsbEvent.
 * It closes the device when the module is destroyed.
 */
package uni.dcloud.io.uniplugin_richalert;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;

import uni.dcloud.io.uniplugin_richalert.UsbHid.IUsbDeviceEvent;
import uni.dcloud.io.uniplugin_richalert.UsbHid.UsbHidDevice;

public class UsbHidWXModule extends WXSDKEngine.DestroyableModule  implements IUsbDeviceEvent {
     /**
      * Same action string as in UsbReceiver, so the intent handed to SetIntent carries this
      * action.
      */
     protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    protected PendingIntent mPermissionIntent;
    protected UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;
    protected UsbHidDevice usbHidDevice = new UsbHidDevice();
    private JSCallback usbEvent = null;
    private JSCallback recvEvent = null;
    @JSMethod(uiThread = true)
     public void SendData(byte[] sdata, JSCallback callback){
        JSONObject data = new JSONObject();
        try{
            byte[] rdata = usbHidDevice.SendData(sdata, (callback!=null));
            if(callback!=null){
                if(rdata == null){
                    data.put("return",1); 
                    data.put("msg","发送失败"); 
                }else{
                    data.put("return",0); 
                    data.put("msg",""); 
                    data.put("recvData",rdata); 
                }
                callback.invoke(data);
            } 
        }catch(Exception e){
            e.printStackTrace();
            data.put("return",-1);
            data.put("msg",e.getMessage());
            if(callback!=null){
                callback.invoke(data);
            }
        }
     }
    @JSMethod(uiThread = true)
     public void OpenDevice(int vid, int pid, JSCallback callback){
        Context context = mWXSDKInstance.getContext();
        JSONObject data = new JSONObject();
        data.put("return",0);
        data.put("msg","");
        try{ 
            // Registers the receiver and listener on every call, before opening. If a connection
            // is already open, the call reports 0 without reopening.
            usbHidDevice.SetIntent(context,new Intent(ACTION_USB_PERMISSION),this);
        }catch(InterruptedException e){e.printStackTrace();}
        if(!usbHidDevice.isConnection){
            // A false result also covers a permission request that was just made. The device may
            // then connect later and be reported through the usbEvent callback.
            if(!usbHidDevice.OpenUsb(vid, pid)){
                data.put("return",1);
                data.put("msg","打开失败"); 
            }else{
                data.put("return",0);
                data.put("msg",""); 
            }
        }
        callback.invoke(data);
     }
	@Override
	public void destroy() {
       // Null matches any device, so whichever device is open gets closed.
       usbHidDevice.CloseUsb(null);
	}
    @JSMethod(uiThread = true)
    public void getHidDeviceList(JSCallback callback){
        // Lists every attached USB device, not only HID ones, whether or not permission was
        // granted.
        List<UsbDevice> devices =usbHidDevice.GetDeviceList(mWXSDKInstance.getContext());
        JSONArray array = new JSONArray();
        for (UsbDevice device: devices) {
            JSONObject data = new JSONObject();

            data.put("vid",device.getVendorId());
            data.put("pid",device.getProductId());
            data.put("name",device.getDeviceName());
            data.put("pname",device.getProductName());
            // "class" holds the Java class name of the UsbDevice object, not a USB device class
            // code.
            data.put("class",device.getClass().getName());
            array.add(data);
        }
        callback.invoke(array);
    }
    @JSMethod(uiThread = true)
    public void setUsbEvent(JSCallback callback,JSCallback rec)
    {
        // Replaces both earlier callbacks; invokeAndKeepAlive below lets each one be called many
        // times.
        usbEvent = callback;
        recvEvent = rec;
    }
	@Override
	public void UsbLineOnEvent(UsbDevice device, UsbDeviceConnection connection) {
        if(usbEvent!=null){
            JSONObject data = new JSONObject();
            // flag 1 means connected; the disconnect event uses flag 0 with the same fields.
            data.put("flag", 1);
            data.put("vid", device.getVendorId());
            data.put("pid", device.getProductId());
            data.put("device", device);
            data.put("connection", connection);
            usbEvent.invokeAndKeepAlive(data);
            
        }
	}
	@Override
	public void UsbLineOffEvent(UsbDevice device, UsbDeviceConnection connection) {
        if(usbEvent!=null){
            JSONObject data = new JSONObject();
            data.put("flag", 0);
            data.put("vid", device.getVendorId());
            data.put("pid", device.getProductId());
            data.put("device", device);
            data.put("connection", connection);
            usbEvent.invokeAndKeepAlive(data);
        }
	}
	@Override
	public void onRecvOnEvent(byte[] data) {
        if(recvEvent!=null){
            JSONObject result = new JSONObject();
            result.put("return",0);
            result.put("msg","");
            // The data is cloned because UsbHidDevice zeroes its read buffer right after this call
            // returns.
            result.put("recvData",data.clone());
            recvEvent.invokeAndKeepAlive(result);
        }
	}
}
