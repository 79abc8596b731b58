/*
 * Runs an RFCOMM client connection to one remote device on its own thread and reports everything
 * through the parent handler. The constructor resolves the device by MAC and creates a socket for
 * the service UUID. run connects, hands the parent a ClientHandler for writing, then delivers each
 * read as MSG_CLIENT_DATA until a read throws. Writes go the other way: a byte[] posted to the
 * ClientHandler is written to the socket's output stream.
 */
package com.garlelio.midware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MidwareSPPClient extends Thread {
	Handler mParentHandler;
	BluetoothDevice mBtDev;
	BluetoothSocket mClientSocket;
	OutputStream mOutStrm;
	boolean connected;
	/**
	 * Created in the field initializer, so it binds to the Looper of the thread that constructs
	 * this client, and writes run there rather than on this thread.
	 */
	private ClientHandler mhandler = new ClientHandler();

	public MidwareSPPClient(Handler parentHandler, String strMac,
			UUID MidwareProfileUUID) {
		mParentHandler = parentHandler;
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			mBtDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
					strMac);
		}

		try {
			mClientSocket = mBtDev
					.createRfcommSocketToServiceRecord(MidwareProfileUUID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		InputStream read = null;
		try {
			// Try to connect and open in/out stream.
			mClientSocket.connect();
		} catch (Exception e) {
			// On connect failure the thread closes its socket and ends after reporting the address, so
			// the data center drops it from clientMap.
			Message msg = new Message();
			msg.what = MidwareDataCenter.MSG_CLIENT_INFO;
			msg.arg1 = MidwareDataCenter.SPP_CLIENT_CONNECT_FAILED;
			msg.obj = mBtDev.getAddress();
			mParentHandler.sendMessage(msg);

			e.printStackTrace();
			disconnect();
			return;
		}

		try {
			read = mClientSocket.getInputStream();
			mOutStrm = mClientSocket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		connected = true;
		Message msg = new Message();
		msg.what = MidwareDataCenter.MSG_CLIENT_INFO;
		msg.arg1 = MidwareDataCenter.SPP_CLIENT_CONNECT;
		// The address is set before the handler is published, because the data center keys
		// handlerMap by getAddress().
		mhandler.address = new String(mBtDev.getAddress());
		msg.obj = mhandler;
		mParentHandler.sendMessage(msg);

		int count;
		while (true) {
			msg = new Message();
			msg.what = MidwareDataCenter.MSG_CLIENT_DATA;
			MidwareClientData data = new MidwareClientData();
			data.address = mBtDev.getAddress();
			// A fresh 512-byte buffer is made for each read, since the previous one is still held
			// by a queued message.
			data.data = new byte[MidwareDataCenter.BUFFER_SIZE];
			try {
				count = read.read(data.data);
			} catch (Exception e) {
				connected = false;

				Message message = new Message();
				message.what = MidwareDataCenter.MSG_CLIENT_INFO;
				message.arg1 = MidwareDataCenter.SPP_CLIENT_DISCONNECT;
				message.obj = mBtDev.getAddress();

				mParentHandler.sendMessage(message);
				e.printStackTrace();
				disconnect();
				break;
			}
			// arg1 is the number of valid bytes; for a 20-byte packet only data.data[0..19] is
			// meaningful.
			msg.arg1 = count;
			msg.obj = data;

			mParentHandler.sendMessage(msg);
		}

	}

	public class ClientHandler extends Handler {
		String address;

		public String getAddress() {
			return address;
		}

		@Override
		public void handleMessage(Message msg) {
			if (null != mOutStrm) {
				try {
					mOutStrm.write((byte[]) msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Closing the socket aborts a blocking read in run, which then reports SPP_CLIENT_DISCONNECT
	 * and ends the loop.
	 */
	public void disconnect() {
		try {
			mClientSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
