package com.garlelio.midware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Front end for SPP client/server links and MIFARE Classic access. Worker threads report through
 * mhandler, so the maps and role are only changed on the thread that created this object.
 */
public class MidwareDataCenter {

	// Bluetooth related:
	public static final int PAIR_OK = 0;
	public static final int PAIR_ALREADY = 1;
	public static final int PAIR_ERROR = -1;

	public static final int MSG_SERVER_DATA = 1;
	public static final int MSG_SERVER_INFO = 0;
	public static final int MSG_CLIENT_DATA = 3;
	public static final int MSG_CLIENT_INFO = 2;

	public static final int SPP_CLIENT_CONNECT = 0;
	public static final int SPP_SERVER_CONNECT = 1;
	public static final int SPP_CLIENT_CONNECT_FAILED = 2;
	public static final int SPP_SERVER_CONNECT_FAILED = 3;
	public static final int SPP_CLIENT_DISCONNECT = 4;
	public static final int SPP_SERVER_DISCONNECT = 5;
	public static final int SPP_SERVER_START_SUCCESS = 6;

	public static final int BUFFER_SIZE = 512;

	// NFC related
	static MifareClassic mc; // Mifare Card handle
	public static final int NFC_MSG_INIT_FAIL = 0; // NFC init failed
	public static final int NFC_MSG_INIT_OK = 1; // NFC init success
	public static final int NFC_MSG_AUTH_FAIL = 2; // 验证失败
	public static final int NFC_MSG_AUTH_OK = 3; // 验证成功
	public static final int NFC_MSG_READ_FAIL = 4; // 读取块失败
	public static final int NFC_MSG_READ_OK = 5; // 读取块成功
	public static final int NFC_MSG_WRITE_FAIL = 6; // 写入块失败
	public static final int NFC_MSG_WRITE_OK = 7; // 写入块成功
	/**
	 * Shared by all four NFC calls so only one card operation runs at a time. A call made while
	 * busy returns without sending any message.
	 */
	static boolean busy = false; // NFC操作是否繁忙
	/**
	 * Set only by nfcInit, so nfcInit must run before the other NFC calls. Results arrive on this
	 * handler's thread.
	 */
	static Handler mHandler;

	static final int INIT_ROLE = 0;
	static final int CLIENT_ROLE = 1;
	static final int SERVER_ROLE = 2;

	MidwareSPPServer mSppServer;
	Handler mSerChildHandler = null;
	HashMap<String, MidwareSPPClient> clientMap = new HashMap<String, MidwareSPPClient>();
	HashMap<String, MidwareSPPClient.ClientHandler> handlerMap = new HashMap<String, MidwareSPPClient.ClientHandler>();
	MidwareInterface mMidwareInterface;
	/**
	 * Changed only by connect events; disconnect events leave the last role in place.
	 */
	int curentRole = INIT_ROLE;
	/**
	 * Handler() binds to the constructing thread's Looper, so this class must be created on a
	 * thread that has one. Events from all worker threads are handled here.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SERVER_INFO: {
				switch (msg.arg1) {
				case MidwareDataCenter.SPP_SERVER_CONNECT: {
					// The server thread's own Handler; it writes msg.obj to the connected client.
					mSerChildHandler = (Handler) msg.obj;
					curentRole = SERVER_ROLE;
				}
					break;
				default:
					break;
				}
			}
				break;

			case MSG_CLIENT_INFO: {
				switch (msg.arg1) {
				case MidwareDataCenter.SPP_CLIENT_CONNECT: {
					// The client's handler already carries the server address, which was set
					// before this message was sent.
					MidwareSPPClient.ClientHandler cHandler = (MidwareSPPClient.ClientHandler) msg.obj;
					handlerMap.put(cHandler.getAddress(), cHandler);
					curentRole = CLIENT_ROLE;
					// Once this device is a client, its own listening server is shut down.
					if (mSppServer != null && mSppServer.isAlive()) {
						mSppServer.free();
						mSppServer.interrupt();
					}
				}
					break;

				case MidwareDataCenter.SPP_CLIENT_CONNECT_FAILED: {
					// Failed when connecting to server, remove it from the
					// client list map.
					String addr = (String) msg.obj;
					clientMap.remove(addr);
				}
					break;

				// Connection to the server was lost.
				case MidwareDataCenter.SPP_CLIENT_DISCONNECT: {
					// Remove client handler from the handler map.
					String addr = (String) msg.obj;
					// Removing both entries makes later sends to this address drop silently.
					handlerMap.remove(addr);
					clientMap.remove(addr);
				}
					break;
				default:
					break;
				}
			}

				break;
			default:
				break;
			}
			// Every message is forwarded, including those handled above. setInterfaceHandle must
			// be called before any connection starts, or this dereferences null.
			mMidwareInterface.receiveData(msg);
		}
	};

	// Classic Bluetooth APIs:
	/**
	 * Check whether device's Bluetooth adapter has been turn on.
	 * 
	 * @return Return true if Bluetooth adapter is enabled, false otherwise.
	 */
	public static boolean isBtAdapterOn() {
		boolean ret = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Turn device's Bluetooth adapter off.
	 * 
	 * @return Return true if the adapter was enabled and disabling has begun.
	 */
	public static boolean turnBtOff() {
		boolean ret = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null && btAdapter.isEnabled()) {
			ret = btAdapter.disable();
		}
		return ret;
	}

	/**
	 * Init Bluetooth via checking whether device supports bluetooth. If it has
	 * supported, tun it on.
	 */
	public static boolean init() {
		// Returns false if there is no adapter and also if it is already on; true only when
		// enabling has started.
		boolean ret = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (!btAdapter.isEnabled()) {
				ret = btAdapter.enable();
			}
		}
		return ret;
	}

	/**
	 * Start searching the nearby bluetooth devices.
	 */
	public static boolean startSearch() {
		// Returns false without restarting when discovery is already running.
		boolean ret = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			if (!btAdapter.isDiscovering()) {
				ret = btAdapter.startDiscovery();
			}
		}
		return ret;
	}

	/**
	 * Cancel searching.
	 */
	public static boolean cancelSearch() {
		boolean ret = false;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			ret = btAdapter.cancelDiscovery();
		}
		return ret;
	}

	/**
	 * Get a set of devices that have already been paired.
	 * 
	 * @return The set of bonded devices, or null if there is no Bluetooth
	 *         adapter.
	 */
	public static Set<BluetoothDevice> getBondedDevices() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = null;
		if (btAdapter != null) {
			pairedDevices = btAdapter.getBondedDevices();
		}
		return pairedDevices;
	}

	/**
	 * Pair to a device.
	 * 
	 * @param strMac
	 *            Mac address of BD_ADDR
	 * @return Return PAIR_OK if pairing was requested. Return PAIR_ALREADY if
	 *         the device is not in the unpaired state. Return PAIR_ERROR if
	 *         there is no Bluetooth adapter.
	 */
	public static int pairToDevice(String strMac) {
		int ret = PAIR_ERROR;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			ret = PAIR_ERROR;
		} else {
			// getRemoteDevice throws IllegalArgumentException for a malformed MAC string.
			BluetoothDevice btDevice = btAdapter.getRemoteDevice(strMac);
			if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				try {
					// An exception or false result here is only logged; PAIR_OK is still returned.
					createBond(btDevice.getClass(), btDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ret = PAIR_OK;
			} else {
				ret = PAIR_ALREADY;
			}
		}
		return ret;
	}

	/**
	 * Unpairing to a device.
	 * 
	 * @param strMac
	 *            Mac address of BD_ADDR
	 */
	public static void unpairDevice(String strMac) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			BluetoothDevice btDevice = btAdapter.getRemoteDevice(strMac);
			// Only bonded devices are unpaired; any other bond state does nothing.
			if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					removeBond(btDevice.getClass(), btDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Create bond when pairing the device.
	public static boolean createBond(Class<? extends BluetoothDevice> btClass,
			BluetoothDevice btDevice) throws Exception {
		// Looks up a public no-argument createBond by name. getMethod throws if there is none, and
		// the exception passes to the caller.
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	// Remove existing bond when unpairing the device.
	public static boolean removeBond(Class<? extends BluetoothDevice> btClass,
			BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public void setInterfaceHandle(MidwareInterface eventHandler) {
		this.mMidwareInterface = eventHandler;
	}

	/**
	 * Interface for sending data from server to the client. This interface can
	 * only be used if this instance is acting as a server role.
	 * 
	 * @param msgArray
	 *            The byte array of data to be sent to the client.
	 */
	public void setOutputDataToClient(byte[] msgArray) {
		// msg.what stays 0; the server's handler ignores it and writes msg.obj as is. Before a
		// client connects there is no handler and the data is dropped.
		Message msg = new Message();
		msg.obj = msgArray;
		if (mSerChildHandler != null) {
			mSerChildHandler.sendMessage(msg);
		}
	}

	/**
	 * Interface for client to connect a bluetooth server side.
	 * 
	 * @param strMac
	 *            MAC Address of server's bluetooth adapter
	 * @param sppUUID
	 *            UUID of the bluetooth server side.
	 */
	public void startSocketClientConnect(String strMac, UUID sppUUID) {
		// Initialize socket client connection based on <SPP> protocol.
		MidwareSPPClient sppClient = new MidwareSPPClient(mhandler, strMac,
				sppUUID);
		if (sppClient != null) {
			// Keyed by MAC, so a second connect to the same address replaces the earlier entry.
			clientMap.put(strMac, sppClient);
			sppClient.start();
		}
	}

	/**
	 * Disconnect to the current server.
	 * 
	 * @param addr
	 *            MAC Address of server bluetooth adapter that already connected
	 * @return Return true if a client for this MAC address exists.
	 */
	public boolean disconnectFromServer(String addr) {
		// If a client for this address exists, close its socket. Otherwise do
		// nothing.
		boolean ret = false;
		// Closing the socket ends the client's read loop, which posts SPP_CLIENT_DISCONNECT and
		// clears both maps for this address.
		MidwareSPPClient sppClient = clientMap.get(addr);
		if (sppClient != null) {
			sppClient.disconnect();
			ret = true;
		}
		return ret;
	}

	/**
	 * Interface for server to start up. This method should be called otherwise
	 * client cannot connect to server.
	 * 
	 * @param strName
	 *            Profile Name of server.
	 * @param sppUUID
	 *            Profile UUID of server.
	 */
	public void startSppServer(String strName, UUID sppUUID) {
		// Each call makes a new listening thread; the earlier one, and its sockets, are freed first.
		if (mSppServer != null) {
			mSppServer.free();
		}
		mSppServer = new MidwareSPPServer(mhandler, strName, sppUUID);
		if (mSppServer != null) {
			mSppServer.start();
		}
	}

	/**
	 * Interface for sending data from client to a bluetooth server side. This
	 * interface can only be used if this instance is acting as a client role.
	 * 
	 * @param strAddr
	 *            MAC address of the server.
	 * @param msgArray
	 *            the byte array of data to be sent to the server.
	 */
	void setOutputDataToServer(String strAddr, byte[] msgArray) {
		Message msg = new Message();
		msg.obj = msgArray;
		// There is no handler until SPP_CLIENT_CONNECT for this address arrives; until then data
		// is dropped.
		MidwareSPPClient.ClientHandler clientHandler = handlerMap.get(strAddr);
		if (clientHandler != null) {
			clientHandler.sendMessage(msg);
		}
	}

	/**
	 * Interface for sending data from client/server to the connected peer,
	 * depending on the current role.
	 * 
	 * @param msgArray
	 *            the byte array of data to be sent.
	 */
	public void setOutputData(String strAddr, byte[] msgArray) {
		// strAddr matters only in client role; in INIT_ROLE nothing is sent.
		switch (curentRole) {
		case CLIENT_ROLE:
			setOutputDataToServer(strAddr, msgArray);
			break;
		case SERVER_ROLE:
			setOutputDataToClient(msgArray);
			break;

		default:
			break;
		}
	}

	/**
	 * 根据NFC Intent获取MifareClassic卡片，并初始化该卡片准备接受操作 此函数会异步执行 只有handle返回为成功时才可以对该NFC卡片继续操作
	 * 
	 * @param intent
	 *            从Activity里面传递过来的NFC Intent
	 * @param handle
	 *            NFC Message Handler，所有的NFC的结果都是通过Message的形式交给用户
	 *            0：NFC初始化失败 1：NFC初始化成功 2：验证失败 3：验证成功 4：读取块失败 5：读取块成功 6：写入块失败
	 *            7：写入块成功
	 * */
	public static void nfcInit(Intent intent, Handler handle) {
		// API 10 以下版本不支持
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			return;

		// busy如果为true，有线程占用该函数
		if (busy)
			return;
		else
			busy = true;

		mHandler = handle;

		// 从Intent当中读取NFC卡片
		Parcelable tag = intent.getParcelableExtra("android.nfc.extra.TAG");
		if (tag == null) {
			// Intent中没有NFC卡片
			busy = false;
			mHandler.sendEmptyMessage(NFC_MSG_INIT_FAIL);
			return;
		}
		// 获取MifareClassic对象
		mc = MifareClassic.get((Tag) tag);
		if (mc == null) {
			// 不是MifareClassic卡
			busy = false;
			mHandler.sendEmptyMessage(NFC_MSG_INIT_FAIL);
		} else {
			// 开启一个异步线程，以防止数据传输时阻塞主线程
			new Thread() {
				public void run() {
					// Closing first drops any connection left from earlier use, so connect starts
					// fresh.
					try {
						// 重新连接卡片
						mc.close();
						mc.connect();
					} catch (IOException e) {
						busy = false;
						mHandler.sendEmptyMessage(NFC_MSG_INIT_FAIL);
						return;
					}
					busy = false;

					// If connect returns without error but the tag is not connected, no message is
					// sent at all.
					if (mc.isConnected()) {
						mHandler.sendEmptyMessage(NFC_MSG_INIT_OK);
					}
				}
			}.start();
		}
	}

	/**
	 * 根据Sector Number和Byte数组密码对NFC卡片进行验证，并返回验证结果
	 * 此函数会异步进行，当handle返回为3时才可以进行读取和写入块的操作
	 * 
	 * @param sectorIndex
	 *            MifareClassic的扇区序号
	 * @param password
	 *            Byte数组表示的密码
	 * @param keyAorB
	 *            true为密钥A,false为密钥B
	 * */
	public static void nfcAuthSector(final int sectorIndex,
			final byte[] password, final boolean keyAorB) {
		// API 10 以下版本不支持
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			return;

		// busy如果为true，有线程占用该函数
		if (busy)
			return;
		else
			busy = true;

		if (mc == null || mc.isConnected() == false) {
			// 卡的使用为没有获得
			busy = false;
			// The log texts 1, 2 and 3 tell the three auth failure paths apart.
			Log.i("nfc", "1");
			mHandler.sendEmptyMessage(NFC_MSG_AUTH_FAIL);
			return;
		}
		// 开启一个异步线程，以防止数据传输时阻塞主线程
		new Thread() {
			public void run() {
				boolean ret;
				// Authentication is per sector and must succeed before blocks of that sector are
				// read or written.
				try {
					// 用密钥A或密钥B验证扇区
					if (keyAorB)
						ret = mc.authenticateSectorWithKeyA(sectorIndex,
								password);
					else
						ret = mc.authenticateSectorWithKeyB(sectorIndex,
								password);

				} catch (IOException e) {
					Log.i("nfc", "2");
					busy = false;
					mHandler.sendEmptyMessage(NFC_MSG_AUTH_FAIL);
					return;
				}
				busy = false;
				if (ret) {
					mHandler.sendEmptyMessage(NFC_MSG_AUTH_OK);
				} else {
					Log.i("nfc", "3");
					mHandler.sendEmptyMessage(NFC_MSG_AUTH_FAIL);
				}
			}
		}.start();

	}

	/**
	 * 根据绝对Block序号对NFC卡片读取一个块，Message返回值可以进行分析
	 * 
	 * @param blockIndex
	 *            绝对Block序号
	 * */
	public static void nfcReadBlock(final int blockIndex) {
		// API 10 以下版本不支持
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			return;

		// busy如果为true，有线程占用该函数
		if (busy)
			return;
		else
			busy = true;

		if (mc == null || mc.isConnected() == false) {
			// 卡的使用为没有获得
			busy = false;
			mHandler.sendEmptyMessage(NFC_MSG_READ_FAIL);
			return;
		}
		// 开启一个异步线程，以防止数据传输时阻塞主线程
		new Thread() {
			public void run() {
				byte[] data;
				try {
					// 读取对应的块并返回
					data = mc.readBlock(blockIndex);
				} catch (IOException e) {
					busy = false;
					mHandler.sendEmptyMessage(NFC_MSG_READ_FAIL);
					return;
				}
				busy = false;
				Message msg = new Message();
				msg.what = NFC_MSG_READ_OK;
				// The block's bytes, 16 for MIFARE Classic, travel in msg.obj.
				msg.obj = data;
				mHandler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * 根据绝对Block序号对NFC卡片写入一个块，Message返回值可以读取进行写入状态
	 * 
	 * @param blockIndex
	 *            绝对Block序号
	 * @param data
	 *            Byte数组所要写入的数据
	 * */
	public static void nfcWriteBlock(final int blockIndex, final byte[] data) {
		// API 10 以下版本不支持
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			return;

		// busy如果为true，有线程占用该函数
		if (busy)
			return;
		else
			busy = true;

		if (mc == null || mc.isConnected() == false) {
			// 卡的使用为没有获得
			busy = false;
			mHandler.sendEmptyMessage(NFC_MSG_WRITE_FAIL);
			return;
		}
		// 开启一个异步线程，以防止数据传输时阻塞主线程
		new Thread() {
			public void run() {
				// A MIFARE Classic block is 16 bytes, so data must hold exactly one block.
				try {
					// 写入对应的块
					mc.writeBlock(blockIndex, data);
				} catch (IOException e) {
					busy = false;
					mHandler.sendEmptyMessage(NFC_MSG_WRITE_FAIL);
					return;
				}
				busy = false;
				mHandler.sendEmptyMessage(NFC_MSG_WRITE_OK);
			}
		}.start();
	}

}
