/*
 * Listens for RFCOMM connections under a service name and UUID on its own thread, serving one
 * client at a time. The constructor opens the listening socket and reports
 * SPP_SERVER_START_SUCCESS. run accepts a client, publishes mhandler through SPP_SERVER_CONNECT
 * and forwards each read as MSG_SERVER_DATA. On a read failure it reports SPP_SERVER_DISCONNECT,
 * closes that client and goes back to accept. Outgoing bytes posted to mhandler are written to the
 * current client.
 */
package com.garlelio.midware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MidwareSPPServer extends Thread {

	// Socket
	BluetoothServerSocket mSppServer;
	BluetoothSocket mClientSocket;
	OutputStream mOutStrm;
	Handler mParentHandler;
	/**
	 * Bound to the constructing thread's Looper. Because mOutStrm is replaced for each accepted
	 * client, writes target the most recently accepted one.
	 */
	private Handler mhandler = new Handler() {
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

	};

	public MidwareSPPServer(Handler parentHandler, String strName,
			UUID MidwareProfileUUID) {
		mParentHandler = parentHandler;
		try {
			mSppServer = BluetoothAdapter.getDefaultAdapter()
					.listenUsingRfcommWithServiceRecord(strName,
							MidwareProfileUUID);
			Message msg = new Message();
			msg.what = MidwareDataCenter.MSG_SERVER_INFO;
			msg.arg1 = MidwareDataCenter.SPP_SERVER_START_SUCCESS;
			mParentHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		InputStream read = null;
		Message msg;

		while (true) {
			try {
				// Try to connect and open in/out stream.
				mClientSocket = mSppServer.accept();

			} catch (Exception e) {
				e.printStackTrace();
				// An accept failure, including the one caused by free closing the listening
				// socket, ends the thread for good.
				return;
			}
			// In case that accept fail.
			if (mClientSocket == null) {
				Log.i("------------------erqerwww-----------------",
						"++++++++++++++++++++");
			}

			try {
				read = mClientSocket.getInputStream();
				mOutStrm = mClientSocket.getOutputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}

			msg = new Message();
			msg.what = MidwareDataCenter.MSG_SERVER_INFO;
			msg.arg1 = MidwareDataCenter.SPP_SERVER_CONNECT;
			msg.obj = mhandler;
			mParentHandler.sendMessage(msg);

			int count;
			boolean bflag = true;
			while (bflag) {
				msg = new Message();
				msg.what = MidwareDataCenter.MSG_SERVER_DATA;
				byte[] temp = new byte[MidwareDataCenter.BUFFER_SIZE];
				try {
					count = read.read(temp);
				} catch (Exception e) {
					Message message = new Message();
					message.what = MidwareDataCenter.MSG_SERVER_INFO;
					message.arg1 = MidwareDataCenter.SPP_SERVER_DISCONNECT;
					// Unlike the client's disconnect report, this one carries no address in obj.
					mParentHandler.sendMessage(message);
					e.printStackTrace();
					try {
						mClientSocket.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					// Leaves only the read loop; the outer loop then waits for the next client.
					break;
				}
				msg.arg1 = count;
				msg.obj = temp;
				mParentHandler.sendMessage(msg);
			}
		}

	}

	public void free() {
		try {
			mSppServer.close();
			mClientSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
