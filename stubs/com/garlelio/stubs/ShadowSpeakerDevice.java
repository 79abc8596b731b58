package com.garlelio.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack towards a StandInSpeaker (a Robolectric shadow of
 * BluetoothDevice): each RFCOMM socket to a speaker is a socket of its own (Robolectric hands out
 * one shared socket), and pairing with a speaker within reach bonds it as the phone does.
 * Devices that are not stand-in speakers keep Robolectric's behaviour. Use with ShadowSpeakerSocket.
 */
@Implements(BluetoothDevice.class)
public class ShadowSpeakerDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		StandInSpeaker s = StandInSpeaker.at(realDevice.getAddress());
		if (s == null)
			return super.createRfcommSocketToServiceRecord(uuid);
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowSpeakerSocket k = Shadow.extract(socket);
		k.speaker = s;
		s.lastSocket = k;
		StandInSpeaker.wake();
		return socket;
	}

	@Implementation
	protected boolean createBond() {
		StandInSpeaker s = StandInSpeaker.at(realDevice.getAddress());
		if (s == null)
			return super.createBond();
		s.setBond(true);
		return true;
	}

	@Implementation
	protected boolean removeBond() {
		StandInSpeaker s = StandInSpeaker.at(realDevice.getAddress());
		if (s == null)
			return super.removeBond();
		s.setBond(false);
		return true;
	}
}
