/*
 * Operations a Bluetooth service offers the UI: adapter power and discovery, bonded-device lookup,
 * and pairing, data writes and connections addressed by device address string, with pairing status
 * reported as int codes.
 */
package com.garlelio.ui;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public interface IBtAppService {
	// 蓝牙状态
	public boolean isBtAdapterOn();

	public boolean turnBtOff();

	public boolean startSearch();

	public boolean isCancelSearch();

	public Set<BluetoothDevice> getBondedDevices();

	// 蓝牙连接
	int isPair_Already();

	int isPairToDevice(String address);

	void writeDataToRemoteDev(String address, byte[] data);

	int isPairOk();

	void isUnpairDevice(String address);

	int isPairError();

	boolean disconnectFromServer(String address);

	void startConnectSocketClt(String address);
}
