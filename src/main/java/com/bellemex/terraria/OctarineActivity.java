package com.bellemex.terraria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

/**
 * The main activity. It loads the engine and sets the Java services going: billing, Google Drive
 * saves, the Amazon games services and the Whispersync cache, which the engine reaches through the
 * fields here, and the Google sign-in.
 */
public class OctarineActivity extends Activity {
	AmazonGamesServices gamesServices = new AmazonGamesServices();
	WhispersyncCache whispersyncCache = new WhispersyncCache();
	private Timer whispersyncScheduler = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("octarine");

		ArrayList<String> skus = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.skus)));
		AmazonBillingBridge.billing = new AmazonBilling(this, skus);
		new GoogleDrive(this);

		whispersyncCache.Initialize();
		whispersyncScheduler.scheduleAtFixedRate(whispersyncCache, 0, 60 * 1000);

		startActivityForResult(new Intent(this, GoogleAuth.class), 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		gamesServices.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gamesServices.onResume(this);
	}

	@Override
	protected void onPause() {
		gamesServices.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		gamesServices.onStop();
		super.onStop();
	}
}
