package net.taltania.imifi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import net.taltania.imifi.MyApplication;

public class TcpCommendSocketService extends Service {

	private volatile Socket mTcpSocket = null;
	private volatile InputStream mTcpInStream = null;
	private volatile OutputStream mTcpOutStream = null;
	private volatile TcpCommendReadListener tcpCommendReadListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mTcpSocket = new Socket(MyApplication.getInstance().gatewayIp,
							MyApplication.getInstance().tcpPort);
					mTcpInStream = mTcpSocket.getInputStream();
					mTcpOutStream = mTcpSocket.getOutputStream();
					ReadCommend();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTcpSocket != null) {
			try {
				mTcpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendCommend(TcpCommendReadListener listener, final byte[] msg) {
		this.tcpCommendReadListener = listener;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mTcpOutStream != null) {
					try {
						mTcpOutStream.write(msg);
						mTcpOutStream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	private void ReadCommend() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mTcpInStream != null) {
					BufferedReader mReader = new BufferedReader(
							new InputStreamReader(mTcpInStream));
					try {
						// Each reply is two lines; only the second one carries the data
						while (mReader.readLine() != null) {
							String data = mReader.readLine();
							TcpCommendReadListener listener = tcpCommendReadListener;
							if (data != null && listener != null) {
								listener.read(data);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public interface TcpCommendReadListener {
		void read(String data);
	}

}
