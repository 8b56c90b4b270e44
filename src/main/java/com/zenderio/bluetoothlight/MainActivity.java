package com.zenderio.bluetoothlight;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's one activity: the Cordova host that loads the launch URL set by config.xml.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchUrl is set from config.xml during super.onCreate, so this call must come after it.
		loadUrl(launchUrl);
	}
}
