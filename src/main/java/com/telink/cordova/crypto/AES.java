package com.telink.cordova.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 (ECB, no padding), and AES-CCM (RFC 3610) without associated data, with a 4-byte MIC. */
public final class AES {
	/**
	 * Fixed tag size. It also sets the flags bits (4 - 2) / 2 << 3 = 0x08 in B0.
	 */
	private static final int MIC_LENGTH = 4;

	/**
	 * ECB without padding, so data must be a whole number of 16-byte blocks or doFinal throws.
	 */
	public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	/** Answers the ciphertext followed by the MIC. */
	public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce) throws GeneralSecurityException {
		// The MIC is taken over the plaintext, then the data and MIC are encrypted in place in one
		// buffer.
		Cipher aes = cipher(Cipher.ENCRYPT_MODE, key);
		byte[] result = java.util.Arrays.copyOf(data, data.length + MIC_LENGTH);
		System.arraycopy(mac(aes, nonce, data), 0, result, data.length, MIC_LENGTH);
		return ctr(aes, nonce, result, data.length);
	}

	/** Takes the ciphertext followed by the MIC, and answers the data once the MIC matches. */
	public static byte[] decrypt(byte[] key, byte[] data, byte[] nonce) throws GeneralSecurityException {
		// Encrypt mode here too, because both the CTR key stream and CBC-MAC only run AES forward.
		Cipher aes = cipher(Cipher.ENCRYPT_MODE, key);
		// Input shorter than the MIC gives an empty plaintext and a short mic, which fails the
		// check below.
		int length = Math.max(data.length - MIC_LENGTH, 0);
		byte[] result = ctr(aes, nonce, data.clone(), length);
		byte[] plaintext = java.util.Arrays.copyOf(result, length);
		byte[] mic = java.util.Arrays.copyOfRange(result, length, result.length);
		// isEqual also fails when lengths differ.
		if (!MessageDigest.isEqual(mac(aes, nonce, plaintext), mic)) {
			throw new AEADBadTagException("MIC mismatch");
		}
		return plaintext;
	}

	private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/** CBC-MAC of block B0 and the zero-padded data. */
	private static byte[] mac(Cipher aes, byte[] nonce, byte[] data) throws GeneralSecurityException {
		// B0 flags for a 13-byte nonce: 1 << 3 | 1 = 0x09. The Adata bit stays clear. A 2-byte
		// length field keeps only the low 16 bits of data.length.
		byte[] x = aes.doFinal(block((MIC_LENGTH - 2) / 2 << 3 | 14 - nonce.length, nonce, data.length));
		for (int offset = 0; offset < data.length; offset += 16) {
			// A short last block XORs fewer bytes, which equals zero padding.
			xor(x, 0, data, offset, Math.min(16, data.length - offset));
			x = aes.doFinal(x);
		}
		return java.util.Arrays.copyOf(x, MIC_LENGTH);
	}

	/** XORs the data with the key stream S1, S2, ... and the MIC after it with S0. */
	private static byte[] ctr(Cipher aes, byte[] nonce, byte[] bytes, int length) throws GeneralSecurityException {
		for (int offset = 0; offset < length; offset += 16) {
			// Counters start at 1 because counter 0 (S0) is kept for the MIC.
			xor(bytes, offset, aes.doFinal(block(14 - nonce.length, nonce, offset / 16 + 1)), 0,
					Math.min(16, length - offset));
		}
		// Covers the 4 MIC bytes when encrypting, or 0 to 4 when decrypting.
		xor(bytes, length, aes.doFinal(block(14 - nonce.length, nonce, 0)), 0, bytes.length - length);
		return bytes;
	}

	/** The flags, the nonce, and the value in the 15 - nonce.length bytes left. */
	private static byte[] block(int flags, byte[] nonce, int value) throws GeneralSecurityException {
		// The value field is 15 - nonce.length bytes (2 to 8), and 14 - nonce.length must fit in 3
		// flag bits.
		if (nonce.length < 7 || nonce.length > 13) {
			throw new InvalidAlgorithmParameterException("nonce must be 7 to 13 bytes");
		}
		byte[] block = new byte[16];
		block[0] = (byte) flags;
		System.arraycopy(nonce, 0, block, 1, nonce.length);
		// Big-endian from byte 15 down. With a 13-byte nonce, value 0x0102 gives block[14] = 0x01
		// and block[15] = 0x02. Bytes past an int's four stay 0.
		for (int i = 15; i > nonce.length; i--, value >>>= 8) {
			block[i] = (byte) value;
		}
		return block;
	}

	private static void xor(byte[] target, int targetOffset, byte[] source, int sourceOffset, int count) {
		for (int i = 0; i < count; i++) {
			target[targetOffset + i] ^= source[sourceOffset + i];
		}
	}
}
