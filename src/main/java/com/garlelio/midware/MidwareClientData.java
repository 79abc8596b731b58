/*
 * Byte buffer read from a remote device, tagged with its address.
 */
package com.garlelio.midware;

public class MidwareClientData {
	public String address;
	public byte[] data;
}
