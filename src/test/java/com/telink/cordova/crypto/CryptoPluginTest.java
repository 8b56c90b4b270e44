/*
 * Tests the Crypto plugin end to end. Each test starts MainActivity under Robolectric, gets the
 * bridge secret and the native bridge object, then sends an action whose hex arguments are turned
 * into Base64 and compares the reply text. Expected replies start with "S01 Crypto1 A" plus Base64
 * on success, and with "F09 Crypto1 s" plus the error text on failure.
 */
package com.telink.cordova.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.zenderio.bluetoothlight.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app and calls Crypto over the JavaScript bridge, as cordova.js does. */
@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {
	private static final String KEY = "000102030405060708090a0b0c0d0e0f";
	private static final String DATA = "202122232425262728292a2b2c2d2e2f30313233";
	private static final String NONCE = "a0a1a2a3a4a5a6a7a8a9aaabac";
	private static final String CCM = "798c62f7538b3ac76cbcbf5398943cc304bbbee71c52dc54";

	private ExposedJsApi bridge;
	private int secret;

	@Before
	public void startApp() {
		WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
		JsPromptResult result = new JsPromptResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView,
				"file:///android_asset/www/index.html", "", "gap_init:0", result);
		// Answering the gap_init prompt gives back the bridge secret as text, and every later exec
		// and retrieveJsMessages call must pass it.
		secret = Integer.parseInt(result.getStringResult());
		bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		assertEquals("F07 Crypto1 sInvalid action", call("sign", KEY, DATA));
	}

	@Test
	public void aes128TakesReversedInputs() throws Exception {
		String key = "0f0e0d0c0b0a09080706050403020100";
		assertEquals(ok("69c4e0d86a7b0430d8cdb78070b4c55a"),
				call("encryptAES128", key, "ffeeddccbbaa99887766554433221100"));
		assertEquals(ok("00112233445566778899aabbccddeeff"),
				call("decryptAES128", key, "5ac5b47080b7cdd830047b6ad8e0c469"));
		// Arrays.toString prints the bytes 00 11 22 as "0, 17, 34", so this checks that the
		// decrypted bytes never reach the log.
		assertFalse(logs().contains("0, 17, 34"));
	}

	@Test
	public void ccmEncryptsAndDecrypts() throws Exception {
		assertEquals(ok(CCM), call("encryptAESCCM", KEY, DATA, NONCE));
		assertEquals(ok(DATA), call("decryptAESCCM", KEY, CCM, NONCE));
	}

	@Test
	public void packetsEncryptAndDecrypt() throws Exception {
		String packet = "8d6ccebe87640c76f1b4df9f7fcb0fb92f32f3c4c3558674";
		assertEquals(ok(packet), call("encryptPacket", KEY, DATA, "b0b1b2b3b4b5b6b7"));
		assertEquals(ok(DATA), call("decryptPacket", KEY, packet, "b0b1b2b3b4b5b6b7"));
		// "32, 33" and "-80, -79" are the signed decimal forms of the DATA bytes 20 21 and the
		// third argument's bytes b0 b1, so neither input may show up in the log.
		assertFalse(logs().contains("32, 33") || logs().contains("-80, -79"));
	}

	@Test
	public void failuresReachTheErrorCallback() throws Exception {
		// Four bytes are not a whole AES block, so the no-padding cipher fails; only the prefix is
		// asserted, not the error text.
		assertTrue(call("encryptAES128", KEY, "00112233").startsWith("F09 Crypto1 s"));
		// Changing the first byte from 79 to 78 alters the decrypted data, so the MIC computed
		// from it no longer matches.
		assertEquals("F09 Crypto1 sMIC mismatch", call("decryptAESCCM", KEY, "78" + CCM.substring(2), NONCE));
		// a0a1 is a two-byte nonce, below the seven bytes AES.block requires.
		assertEquals("F09 Crypto1 snonce must be 7 to 13 bytes", call("encryptAESCCM", KEY, DATA, "a0a1"));
	}

	private String call(String action, String... hexArgs) throws Exception {
		String args = "";
		for (String hex : hexArgs) {
			// Builds a JSON array of Base64 strings, for example ["A","B"] for two arguments; the
			// closing quote and bracket are added in the exec call.
			args += (args.isEmpty() ? "[\"" : "\",\"") + base64(hex);
		}
		String message = bridge.exec(secret, "Crypto", action, "Crypto1", args + "\"]");
		// exec can return null when the reply is queued for later, so this polls every 10 ms for
		// at most 1000 tries, about ten seconds.
		for (int i = 0; message == null && i < 1000; i++) {
			Thread.sleep(10);
			message = bridge.retrieveJsMessages(secret, false);
		}
		// Keeps only the text after the first space, which is the form the assertions compare
		// against.
		return message.substring(message.indexOf(' ') + 1);
	}

	private static String logs() {
		return ShadowLog.getLogs().toString();
	}

	private static String ok(String hex) {
		return "S01 Crypto1 A" + base64(hex);
	}

	private static String base64(String hex) {
		// Each pair of hex digits becomes one byte; NO_WRAP keeps the Base64 on one line so it
		// matches the reply text exactly.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
