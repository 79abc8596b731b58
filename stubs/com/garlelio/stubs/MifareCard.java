package com.garlelio.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Stand-in for a MIFARE Classic 1K card lying on the phone's NFC antenna, reached through the tag
 * service (INfcTag) that the phone's NFC stack gives to a Tag: 16 sectors of 4 blocks of 16 bytes,
 * key A and key B in each sector trailer (factory keys FF..FF). It answers the commands that
 * MifareClassic sends: authenticate with key A (0x60) or B (0x61), read (0x30), write (0xA0); a wrong
 * key fails, and so does a read or write of a sector that is not authenticated. A held card answers
 * nothing until it is released (a slow card).
 */
public class MifareCard extends INfcTag.Default {
	final byte[] uid = { 0x1A, 0x2B, 0x3C, 0x4D };
	final byte[][] blocks = new byte[64][16];
	int authSector = -1; // 已验证的扇区
	boolean held;

	public MifareCard() {
		System.arraycopy(uid, 0, blocks[0], 0, 4);
		blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
		for (int s = 0; s < 16; s++) {
			byte[] t = blocks[s * 4 + 3];
			Arrays.fill(t, (byte) 0xFF);
			t[6] = (byte) 0xFF; t[7] = 0x07; t[8] = (byte) 0x80; t[9] = 0x69;
		}
	}

	/** The Tag the phone's NFC stack makes for this card: techs NFC_A and MIFARE_CLASSIC. */
	public Tag tag() {
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0x08);
		a.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		return new Tag(uid, new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC },
				new Bundle[] { a, new Bundle() }, 1, 0, this);
	}

	/** A tag that is not MIFARE Classic (NFC-A only, such as an Ultralight). */
	public static Tag otherTag() {
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0x00);
		a.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		return new Tag(new byte[] { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 },
				new int[] { TagTechnology.NFC_A }, new Bundle[] { a }, 2, 0, null);
	}

	/** Holds (true) or releases (false) the card's answers. */
	public synchronized void hold(boolean h) {
		held = h;
		notifyAll();
	}

	@Override
	public synchronized TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
		while (held) {
			try {
				wait();
			} catch (InterruptedException e) {
				return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
			}
		}
		int cmd0 = cmd[0] & 0xFF, block = cmd[1] & 0xFF, sector = block / 4;
		if (block >= 64)
			return fail();
		byte[] trailer = blocks[sector * 4 + 3];
		if ((cmd0 == 0x60 || cmd0 == 0x61) && cmd.length == 12) {
			int k = cmd0 == 0x60 ? 0 : 10;
			if (!Arrays.equals(Arrays.copyOfRange(cmd, 2, 6), uid)
					|| !Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), Arrays.copyOfRange(trailer, k, k + 6)))
				return fail();
			authSector = sector;
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
		}
		if (sector != authSector)
			return fail();
		if (cmd0 == 0x30 && cmd.length == 2) {
			byte[] b = blocks[block].clone();
			if (block % 4 == 3)
				Arrays.fill(b, 0, 6, (byte) 0); // 密钥A读不出
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, b);
		}
		if (cmd0 == 0xA0 && cmd.length == 18) {
			System.arraycopy(cmd, 2, blocks[block], 0, 16);
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
		}
		return fail();
	}

	// 失败后卡片停止，须重新验证
	TransceiveResult fail() {
		authSector = -1;
		return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
	}

	@Override
	public synchronized int connect(int handle, int tech) {
		return 0;
	}

	@Override
	public synchronized int reconnect(int handle) {
		authSector = -1;
		return 0;
	}

	@Override
	public boolean isPresent(int handle) {
		return true;
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}

	@Override
	public int getMaxTransceiveLength(int tech) {
		return 253;
	}
}
