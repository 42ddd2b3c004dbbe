/*
 * Answers device queries by calling the given listener synchronously. Connection status comes from
 * the MyApplication.getDevice flag, and the SSID algorithm is passed straight back.
 * getResolvePerson reports the count first. For a positive count it also opens a TCP socket to the
 * application's gateway address and port, writes a fixed command, and hands any reply to
 * speedConfg as a hex string.
 */
package net.taltania.imifi.model;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.util.ByteUtils;

public class DeviceModelImpl implements DeviceModel
{
	public void getDeviceStatus(OnObtainDeviceDetailsListener listener)
	{
		boolean connected=MyApplication.getDevice;
		listener.deviceConnectStatus(connected);
	}

	/**
	 * The socket work blocks, so this must be called off the Android main thread.
	 */
	public void getResolvePerson(int i,OnObtainDeviceDetailsListener listener)
	{
		listener.deviceResolvePerson(i);
		// A zero or negative count only notifies the listener and opens no socket.
		if(i>0)
		{
			Socket mmSocket = null;
			try
			{
				mmSocket = new Socket(MyApplication.getInstance().gatewayIp, MyApplication.getInstance().tcpPort);
				InputStream mmInStream = mmSocket.getInputStream();
				OutputStream mmOutStream = mmSocket.getOutputStream();

				if(mmOutStream!=null){
					mmOutStream.write(ByteUtils.hexStringToBytes("414141410A000000"));
				}
				if (mmInStream != null) {
					try
					{
						// Waits 80 ms for the reply; available() counts only bytes that have
						// already arrived, so a slower reply is missed and speedConfg is not
						// called.
						Thread.sleep(80L);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (mmInStream.available() > 0) {
						// The buffer is sized to the bytes available at that moment and filled by
						// a single read.
						byte[] buffer = new byte[mmInStream.available()];
						mmInStream.read(buffer);
						String data = ByteUtils.Bytes2HexString(buffer);
						System.out.println("<--FirstPageFragment_1-->:"+data);
						listener.speedConfg(data);
						Log.i("ImifiConnectReceiver", "data:" + data);
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mmSocket != null) {
					try {
						mmSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void getResoveSSID(String algorithm, OnObtainDeviceDetailsListener listener) {
	listener.deviceResoveSSID(algorithm);
	}

	/**
	 * Receives the results of each DeviceModel query.
	 */
	public interface OnObtainDeviceDetailsListener
	{
		public abstract void deviceConnectStatus(boolean connected);
	  void deviceResolvePerson(int person);

	  void speedConfg(String speedConfgData);
	  
	  void deviceResoveSSID(String aglorithm);
	}
}
