/*
 * Probes whether the Wi-Fi network this phone has just joined is served by the device, and records
 * the outcome in MyApplication's shared fields gatewayIp, getDevice, wifiSSID and wifiPerson. On
 * each connectivity broadcast, initWifi sorts the network into Wi-Fi, mobile or none and stores
 * the DHCP gateway address. For Wi-Fi it starts checkWifi on a new thread, which sends three
 * requests over one TCP socket and waits 80 ms before reading each reply. The replies go to
 * resoveWIFI and resolvePerson, which pass the network name and the wireless client count to
 * DeviceModelImpl with the listener.
 */
package net.taltania.imifi.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.Netgear_IpAddressTranfer;

/**
 * Has no no-argument constructor, so Android cannot create it from the manifest; it must be built
 * with a listener and registered from code.
 */
public class ImifiConnectReceiver extends BroadcastReceiver {
	private Context context;
	/**
	 * Every result this receiver finds is reported to the listener through this object.
	 */
	DeviceModelImpl impl = new DeviceModelImpl();
	private DeviceModelImpl.OnObtainDeviceDetailsListener listener;
	
	public ImifiConnectReceiver(DeviceModelImpl.OnObtainDeviceDetailsListener listener2) {
		super();
		this.listener = listener2;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because initWifi needs system services; each broadcast overwrites it.
		this.context = context;
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			initWifi();
		}
	}

	private void initWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// A null info means there is no active network, which is handled the same as a disconnect.
		if (info != null && info.isAvailable()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.i("ImifiConnectReceiver", "WIFI网络");
				
				WifiManager aWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		        // The gateway is stored before the probe runs; the probe thread later keeps it or
		        // clears it.
		        final String portIp = Netgear_IpAddressTranfer.long2ip(aWifiManager.getDhcpInfo().gateway);
		        MyApplication.getInstance().gatewayIp = portIp;
				checkWifi(portIp);
			}
			if(info.getType() == ConnectivityManager.TYPE_MOBILE){
				MyApplication.getDevice = false;
				Log.i("ImifiConnectReceiver","3g网络");
			}
		}else{
			MyApplication.getDevice = false;
			Log.i("ImifiConnectReceiver","网络断开");
		}
		// Runs for Wi-Fi, mobile and disconnected alike, right after the probe thread starts, so
		// it does not wait for the probe's result.
		impl.getDeviceStatus(listener);
	}
	
	private void checkWifi(String portIp) {
		// The anonymous Runnable can only read a final local, so the parameter is copied into one.
		final String mPort = portIp;
		
		new Thread(new Runnable() {
            public void run() {
                // Declared outside the try so that finally can close it.
                Socket mmSocket = null;
                try {
					int tcpPort = MyApplication.getInstance().tcpPort;
						// A refused or unreachable connection throws here and goes to the catch,
						// which clears the shared state.
						mmSocket = new Socket(mPort, tcpPort);
					InputStream  mmInStream = mmSocket.getInputStream();
					OutputStream mmOutStream = mmSocket.getOutputStream();
					if(mmOutStream != null){
						String hexCommand = "4141414103000000";
						mmOutStream.write(ByteUtils.hexStringToBytes(hexCommand));
					}
					if(mmInStream != null){
						//等待设备返回数据
						try {
							// Uses a fixed wait instead of a blocking read; if nothing has arrived
							// within 80 ms, available() is 0 and the shared flags keep their old
							// values.
							Thread.sleep(80);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(mmInStream.available() > 0){
							// The buffer is sized to whatever bytes are already buffered, so a
							// reply split across packets is only read in part.
							byte[] buffer = new byte[mmInStream.available()];
							mmInStream.read(buffer);
							String data = ByteUtils.Bytes2HexString(buffer);
							// Accepts the device only if the hex text begins with one of four
							// prefixes that differ only in their last byte.
							if(data.indexOf("414141410301000102") == 0
									|| data.indexOf("414141410301000101") == 0
									|| data.indexOf("414141410301000100") == 0
									|| data.indexOf("414141410301000103") == 0){
								MyApplication.getInstance().gatewayIp = mPort;
								MyApplication.getDevice = true;
							}else{
								// A rejected reply also clears the network name and client count,
								// so no stale values are left from an earlier device.
								MyApplication.getDevice = false;
								MyApplication.getInstance().gatewayIp = null;
								//清除wifi列表
								MyApplication.getInstance().wifiSSID = null;
								MyApplication.getInstance().wifiPerson = 0;
							}
						}
						//wifi列表
						if(mmInStream != null && MyApplication.getDevice 
								&& MyApplication.getInstance().gatewayIp != null){
							// Sent only when the first check succeeded, but the wait and read
							// below still run when it is skipped.
							String wifi_hex = "414141410B000000";
							mmOutStream.write(ByteUtils.hexStringToBytes(wifi_hex));
						}
						//解析WIFI
						if(mmInStream != null){
							//等待设备返回数据
							try {
								Thread.sleep(80);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(mmInStream.available() > 0){
								byte[] buffer = new byte[mmInStream.available()];
								mmInStream.read(buffer);
								String data = ByteUtils.Bytes2HexString(buffer);
								// resoveWIFI ignores any reply that does not begin with its own
								// prefix.
								resoveWIFI(data);
							}
						}
						
						//个人信息
						if(mmInStream != null && MyApplication.getDevice 
								&& MyApplication.getInstance().gatewayIp != null){
							String wifi_hex = "4141414106000000";
							mmOutStream.write(ByteUtils.hexStringToBytes(wifi_hex));
						}
						if(mmInStream != null){
							//等待设备返回数据
							try {
								Thread.sleep(80);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(mmInStream.available() > 0){
								byte[] buffer = new byte[mmInStream.available()];
								mmInStream.read(buffer);
								String data = ByteUtils.Bytes2HexString(buffer);
								resolvePerson(data);
							}
						}
					}
					
				} catch (Exception e) {
					// Any exception during the three exchanges resets all four shared values, the
					// same as a rejected reply.
					MyApplication.getInstance().gatewayIp = null;
					MyApplication.getInstance().wifiSSID = null;
					MyApplication.getInstance().wifiPerson = 0;
					MyApplication.getDevice = false;
				}finally{
					
	                // Closing the socket also closes both of its streams, whatever the outcome.
	                if (mmSocket != null) {  
	                    try {  
	                    	mmSocket.close();
	                    } catch (IOException e) {
	                    	e.printStackTrace();
	                    }  
	                }
				}
            }
		}).start();
	}
	
	/**
	 * 	wifi名
	 * @param resultData
	 */
	private void resoveWIFI(final String resultData) {
			// The reply must begin with this prefix at index 0; anything else is ignored.
			int i = resultData.indexOf("414141410B01");
			if(i == 0){
				// Drops the first 16 hex characters, which is the 8-byte header.
				String substring = resultData.substring(16, resultData.length());//去掉前8个字节
				ByteUtils.decode(substring);
				int name = substring.indexOf("00");//wifi名
				int mode = ByteUtils.indexOfByte(substring, "01", 4);//加密模式
				substring.indexOf("02");
				
				// Takes the name from hex character 4 up to the mode marker. For example, with
				// mode 20 it keeps characters 4 to 19, which is 8 bytes, and then decodes them to
				// text.
				if(name >= 0 && mode > 0){
					String wifiname = substring.substring(4, mode);
					String wifiSSID = ByteUtils.decode(wifiname);
					MyApplication.getInstance().wifiSSID = wifiSSID;
					impl.getResoveSSID(wifiSSID,listener);
				}

			}
	}

	//个人信息
	private void resolvePerson(String data) {
		// Turns the hex reply into text and searches it for the client lists by key.
		String jsonString = ByteUtils.decode(data);
		if (jsonString != null) {
            int startIndex = jsonString.indexOf("DHCPClientList");
            //有线连接
            if (startIndex >= 0) {
                String usbPerson = jsonString.substring(startIndex, jsonString.length());
                int usbOpen = usbPerson.indexOf("["), usbClose = usbPerson.indexOf("]");
                if (usbOpen >= 0 && usbClose >= usbOpen) {
                    usbPerson.substring(usbOpen, usbClose + 1);
                }
            }
            
            //无线连接
            startIndex = jsonString.indexOf("WIFIClientList");
            // If there is no wireless list, wifiPerson keeps its previous value and the listener
            // is not called.
            if (startIndex < 0) return;
            String wlanPerson = jsonString.substring(startIndex, jsonString.length());
            int wlanOpen = wlanPerson.indexOf("["), wlanClose = wlanPerson.indexOf("]");
            if (wlanOpen < 0 || wlanClose < wlanOpen) return;
            // Keeps the first bracketed span after the key. For example,
            // WIFIClientList":[{"m":1},{"m":2}] gives "[{...},{...}]", which counts as 2.
            String wlan_JSA = wlanPerson.substring(wlanOpen, wlanClose + 1);
            int count = getCount(wlan_JSA);
            Log.i("ImifiConnectReceiver","PCount----->:" + count);
            MyApplication.getInstance().wifiPerson = count;
			impl.getResolvePerson(count,listener);
        } 
		
	}
	//统计json数组中对象的个数
	private int getCount(String json){
		int count = 0;
		if (json != null){
			for (int i = 0; i < json.length(); i++) { 
				String substring = json.substring(i, i+1);
			    if(substring.equals("{")){
			    	count++;
			    }
			} 
		}
		return count;
	}
}
