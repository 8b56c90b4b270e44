package com.telink.cordova.crypto;

/** Byte array helpers for CryptoPlugin. */
public final class Arrays {
	/** Returns a new array holding the bytes in reverse order. */
	public static byte[] reverse(byte[] bytes) {
		// A new array, so the caller's input is left unchanged. Empty input gives empty output.
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return reversed;
	}

	/** Returns the bytes as text for the debug log. */
	public static String toString(byte[] bytes) {
		// Fully qualified because this class is itself named Arrays.
		return java.util.Arrays.toString(bytes);
	}
}
