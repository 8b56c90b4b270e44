/*
 * Exposes six Cordova actions that encrypt or decrypt byte arrays sent from JavaScript with AES.
 * execute matches the action string and hands off to one private handler. Each handler reads its
 * arguments as array buffers on the calling thread, then runs the AES call on Cordova's thread
 * pool. It returns the resulting bytes through success, or the exception message through error.
 * The AES128 pair reverses key and data before use, while the CCM and packet pairs pass key, data
 * and nonce through as received.
 */
package com.telink.cordova.crypto;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * This class encrypts/decrypts a byte array.
 */
public class CryptoPlugin extends CordovaPlugin {
	private static final String TAG = "CryptoPlugin";

	/**
	 * These strings must equal the action names the JavaScript side passes to Cordova's exec, or
	 * execute falls through to returning false.
	 */
	private static final String ACTION_ENCRYPT_AES_STD = "encryptAES128";
	private static final String ACTION_DECRYPT_AES_STD = "decryptAES128";
	private static final String ACTION_ENCRYPT_AES_CCM = "encryptAESCCM";
	private static final String ACTION_DECRYPT_AES_CCM = "decryptAESCCM";
	private static final String ACTION_ENCRYPT_PACKET = "encryptPacket";
	private static final String ACTION_DECRYPT_PACKET = "decryptPacket";

	/**
	 * Returning false for an unrecognised action lets Cordova report an invalid-action error to
	 * the JavaScript caller's error callback.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext)
			throws JSONException
	{
		Log.d(TAG, "action = " + action);
		// Stays true for every known action even though the crypto work finishes later; the
		// outcome reaches JavaScript only through the callback context.
		boolean result = true;

		if (action.equals(ACTION_ENCRYPT_AES_STD)) {
			encryptAES128(action, args, callbackContext);
		} else if (action.equals(ACTION_DECRYPT_AES_STD)) {
			decryptAES128(action, args, callbackContext);
		} else if (action.equals(ACTION_ENCRYPT_AES_CCM)) {
			encryptAESCCM(action, args, callbackContext);
		} else if (action.equals(ACTION_DECRYPT_AES_CCM)) {
			decryptAESCCM(action, args, callbackContext);
		} else if (action.equals(ACTION_ENCRYPT_PACKET)) {
			encryptPacket(action, args, callbackContext);
		} else if (action.equals(ACTION_DECRYPT_PACKET)) {
			decryptPacket(action, args, callbackContext);
		} else {
			result = false;
		}

		return result;
	}
	/**
	 * Argument 0 is the key and argument 1 the plaintext; if either is missing, getArrayBuffer
	 * throws JSONException out of execute before any background work starts.
	 */
	private void encryptAES128(String action, CordovaArgs args, CallbackContext callbackContext)
	throws JSONException {
		// key and data arrive in reversed byte order
		final byte[] key = Arrays.reverse(args.getArrayBuffer(0));
		final byte[] plaintext = Arrays.reverse(args.getArrayBuffer(1));
		// The AES work runs off the calling thread, and the final locals are what the anonymous
		// Runnable captures.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				byte[] cipher;
				try {
					cipher = AES.encrypt(key, plaintext);
					Log.d(TAG, "encryptAES128 : " + Arrays.toString(cipher));
					// Passing a byte array to success delivers an ArrayBuffer to the JavaScript
					// success callback.
					callbackContext.success(cipher);
				} catch (Exception e) {
					// Any exception from the AES call, runtime ones included, is turned into an
					// error result carrying only its message.
					callbackContext.error(e.getMessage());
				}
			}
		});

	}

	/**
	 * Same argument layout and reversal as encryptAES128, with argument 1 holding the ciphertext.
	 */
	private void decryptAES128(String action, CordovaArgs args, CallbackContext callbackContext)
	throws JSONException {
		// key and data arrive in reversed byte order
		final byte[] key = Arrays.reverse(args.getArrayBuffer(0));
		final byte[] cipher = Arrays.reverse(args.getArrayBuffer(1));
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				byte[] plaintext;
				try {
					plaintext = AES.decrypt(key, cipher);
					Log.d(TAG, "decryptAES128 : " + plaintext.length);
					callbackContext.success(plaintext);
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}
	private void encryptAESCCM(String action, CordovaArgs args, CallbackContext callbackContext)
	throws JSONException {
		// Unlike the AES128 pair, no byte reversal is applied here, and argument 2 carries the
		// nonce.
		final byte[] key = args.getArrayBuffer(0);
		final byte[] plaintext = args.getArrayBuffer(1);
		final byte[] nonce = args.getArrayBuffer(2);
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				byte[] cipher;
				try {
					// The three-argument overload, taking the nonce, is the one used by both the
					// CCM and packet actions.
					cipher = AES.encrypt(key, plaintext, nonce);
					Log.d(TAG, "encryptAESCCM : " + cipher);
					callbackContext.success(cipher);
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}
	private void decryptAESCCM(String action, CordovaArgs args, CallbackContext callbackContext)
	throws JSONException {
		final byte[] key = args.getArrayBuffer(0);
		final byte[] cipher = args.getArrayBuffer(1);
		final byte[] nonce = args.getArrayBuffer(2);
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				byte[] plaintext;
				try {
					plaintext = AES.decrypt(key, cipher, nonce);
					Log.d(TAG, "decryptAESCCM : " + plaintext);
					callbackContext.success(plaintext);
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}
	/**
	 * Performs the same AES.encrypt call with the same three arguments as encryptAESCCM; only the
	 * log output differs.
	 */
	private void encryptPacket(String action, CordovaArgs args, CallbackContext callbackContext)
	throws JSONException {
		final byte[] key = args.getArrayBuffer(0);
		final byte[] plaintext = args.getArrayBuffer(1);
		final byte[] nonce = args.getArrayBuffer(2);
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {

					// Lengths are logged before encryption so a bad nonce or data size shows up
					// even when AES throws.
					Log.d(TAG, "plaintext : " + plaintext.length);
					Log.d(TAG, "iv : " + nonce.length);
					byte[] encrypted = AES.encrypt(key, plaintext, nonce);

					Log.d(TAG, "encryptPacket : " + Arrays.toString(encrypted));


					callbackContext.success(encrypted);
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}
	/**
	 * Mirrors decryptAESCCM: key, ciphertext and nonce at indexes 0 to 2, passed unreversed to the
	 * nonce-taking AES.decrypt.
	 */
	private void decryptPacket(String action, CordovaArgs args, CallbackContext callbackContext)
	throws JSONException {
		final byte[] key = args.getArrayBuffer(0);
		final byte[] encrypted = args.getArrayBuffer(1);
		final byte[] nonce = args.getArrayBuffer(2);
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {

					Log.d(TAG, "plaintext : " + Arrays.toString(encrypted));
					Log.d(TAG, "iv : " + nonce.length);
					byte[] decrypted = AES.decrypt(key, encrypted, nonce);

					// Only the length of the decrypted data is logged, not its content.
					Log.d(TAG, "decryptPacket : " + decrypted.length);


					callbackContext.success(decrypted);
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
			}
		});
	}
}
