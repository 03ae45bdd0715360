/*
 * Obtains a Google OAuth2 credential for Drive, either from tokens saved in the "Terraria" shared
 * preferences or by showing a login page in a WebView and exchanging the authorization code it
 * returns. onCreate starts a worker thread that runs requestAuthorization, which calls
 * getCredential. When no tokens are stored, CreateCredential posts requestAuthorizationCode to the
 * UI thread and waits on that runnable's monitor until the WebView client or onDestroy notifies
 * it; the code itself passes between the threads through a field. On success a Drive client is
 * built and kept in GoogleDriveCache.googleDrive, then the result is set,
 * OctarineBridge.nativeGoogleLoggedInEvent is called and the activity finishes.
 */
package com.bellemex.terraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.android.Kiwi;
import com.amazon.android.activity.AmazonActivity;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GoogleAuth extends AmazonActivity
{
    private final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private final String APPLICATION_NAME = "Terraria";
    private final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Used for the authorization URL, for the token request and by the WebView client as the
     * prefix that marks the redirect, so all three uses must match.
     */
    private final String REDIRECT_URI = "http://localhost";
    /**
     * Used only in the authorization URL; stored tokens are loaded without checking these scopes,
     * so a change here takes effect only after the stored tokens are gone.
     */
    private final List<String> SCOPES = Arrays.asList(
	    "https://www.googleapis.com/auth/drive.file",
	    "https://www.googleapis.com/auth/drive.metadata");
    private final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    private GoogleAuthorizationCodeFlow flow = null;
    /**
     * Written on the worker thread before requestAuthorizationCode is posted, and read by that
     * runnable on the UI thread.
     */
    private String authorizationUrl = null;
    /**
     * Written on the UI thread when the redirect arrives and read by CreateCredential after its
     * wait ends; it stays null if onDestroy ends the wait instead.
     */
    private String authorizationCode = null;
    /**
     * Static, so both flags outlive this activity; the refresh listener sets them, and while
     * isTokenExpiredOrRevoked is true LoadCredential returns null.
     */
    private static boolean isAuthorized = false;
    private static boolean isTokenExpiredOrRevoked = false;

    private Intent resultIntent = new Intent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
	Kiwi.onCreate(this, true);

	super.onCreate(savedInstanceState);

	// The work runs off the UI thread because CreateCredential blocks in wait() and makes network
	// calls, while the login page it waits for needs the UI thread.
	Thread thread = new Thread(requestAuthorization);
	thread.start();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();

	// A login page left without the redirect wakes CreateCredential, which then has no code
	synchronized (requestAuthorizationCode) {
	    requestAuthorizationCode.notify();
	}
    }

    private Runnable requestAuthorization = new Runnable() {
	@Override
	public void run() {
	    try {
		Credential credential = getCredential();

		if (credential != null) {
		    // The flag is only set to true here; a null credential leaves it unchanged.
		    SetAuthorizationState(true);
		    GoogleDriveCache.googleDrive = new Drive.Builder(HTTP_TRANSPORT, 
			    JSON_FACTORY, credential).setApplicationName(APPLICATION_NAME).build();

		    setResult(Activity.RESULT_OK, resultIntent);
		}
		else {
		    setResult(Activity.RESULT_CANCELED, resultIntent);
		}
		// Called for both outcomes, after the result is set and before finish.
		OctarineBridge.nativeGoogleLoggedInEvent();

		finish();
	    } catch (IOException e) {
		Log.e("Octarine", "[OAUTH2] " + e);
	    }
	}
    };

    /**
     * Stored tokens take priority, and a null from LoadCredential does not fall back to the login
     * page; a new credential is saved only when the exchange succeeded.
     */
    private Credential getCredential() throws IOException {
	if (HasCredentialStored()) {
	    return LoadCredential();
	}
	else {
	    Credential credential = CreateCredential();
	    if (credential != null) {
		StoreCredential(credential);
	    }

	    return credential;
	}
    }

    /**
     * Builds the credential from the saved strings without contacting the server; any refresh
     * happens later, when the Drive client uses it, and reports back through the listener.
     */
    private Credential LoadCredential() {
	Log.d("Octarine", "[OAUTH2] Credential found on device, loading...");

	SharedPreferences preferences = getApplicationContext().getSharedPreferences(
		"Terraria", Context.MODE_PRIVATE );

	String accessToken = preferences.getString("AccessToken", "");
	String refreshToken = preferences.getString("RefreshToken", "");

	GoogleTokenResponse tokenResponse = new GoogleTokenResponse();
	tokenResponse.setAccessToken(accessToken);
	tokenResponse.setRefreshToken(refreshToken);

	GoogleCredential googleCredential = new GoogleCredential.Builder()
	.setTransport(HTTP_TRANSPORT)
	.setJsonFactory(JSON_FACTORY)
	.setClientSecrets(CLIENT_ID, "")
	.addRefreshListener(new CredentialRefreshListener() {
	    @Override
	    public void onTokenResponse(
		    Credential credential,
		    TokenResponse tokenResponse) {
		Log.d("Octarine", "[OAUTH2] Credential was refreshed succesfully");

		isAuthorized = true;
		isTokenExpiredOrRevoked = false;
	    }

	    @Override
	    public void onTokenErrorResponse(
		    Credential credential,
		    TokenErrorResponse tokenErrorResponse) {
		Log.w("Octarine", "[OAUTH2] Credential was not refreshed successfully: "+ tokenErrorResponse.getErrorDescription());

		// Dropping the stored tokens makes the next getCredential call go through CreateCredential
		// and the login page; the native side is notified again from the refreshing thread.
		RemoveCredentialStored();
		isAuthorized = false;
		isTokenExpiredOrRevoked = true;

		OctarineBridge.nativeGoogleLoggedInEvent();
	    }
	}).build();

	if (!isTokenExpiredOrRevoked) {
	    googleCredential.setFromTokenResponse(tokenResponse);
	    return googleCredential;
	}

	return null;
    }

    /**
     * Blocks the calling thread until the WebView client reports the redirect or the activity is
     * destroyed. Returns null if the token exchange throws, as it does with no code.
     */
    private Credential CreateCredential() {
	Log.d("Octarine", "[OAUTH2] Could not find user credential, creating...");

	Credential credential = null;  	
	// Offline access asks the server for a refresh token, which StoreCredential saves and
	// LoadCredential needs.
	GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT,
		JSON_FACTORY, CLIENT_ID, "", SCOPES).setAccessType("offline").setApprovalPrompt("auto").build();

	GoogleAuthorizationCodeRequestUrl urlBuilder = flow.newAuthorizationUrl().setRedirectUri(REDIRECT_URI);
	authorizationUrl = urlBuilder.build();	

	// Show the login page on the UI thread and wait until it delivers the authorization code
	synchronized (requestAuthorizationCode) {
	    // Posting while holding the monitor means the redirect handler's notify must wait until
	    // wait() releases the monitor, so the wake-up cannot come before the wait starts.
	    runOnUiThread(requestAuthorizationCode);

	    try {
		// There is no condition loop, so any notify on this runnable ends the wait, whether or not
		// a code arrived.
		requestAuthorizationCode.wait();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}

	try {
	    GoogleTokenResponse response = flow.newTokenRequest(authorizationCode).setRedirectUri(REDIRECT_URI).execute();
	    credential = flow.createAndStoreCredential(response, null);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return credential;
    }

    /**
     * The commit result is only logged; getCredential returns the credential either way.
     */
    private void StoreCredential(Credential credential) {
	Log.d("Octarine", "[OAUTH2] Storing user credential...");

	String accessToken = credential.getAccessToken();
	String refreshToken = credential.getRefreshToken();

	SharedPreferences preferences = getApplicationContext().getSharedPreferences(
		"Terraria", Context.MODE_PRIVATE );

	SharedPreferences.Editor editor = preferences.edit();
	editor.putString("AccessToken", accessToken);
	editor.putString("RefreshToken", refreshToken);

	boolean success = editor.commit();
	if (success) {
	    Log.d("Octarine", "[OAUTH2] Successfully stored user credential");   
	}
	else {
	    Log.e("Octarine", "[OAUTH2] Error storing user credential");
	}
    }

    public boolean HasCredentialStored() {        
	SharedPreferences preferences = getApplicationContext().getSharedPreferences(
		"Terraria", Context.MODE_PRIVATE );

	// Both tokens must be present; a single saved key counts as no credential.
	return preferences.contains("AccessToken") && preferences.contains("RefreshToken");
    }

    private void RemoveCredentialStored() {
	SharedPreferences preferences = getApplicationContext().getSharedPreferences(
		"Terraria", Context.MODE_PRIVATE );

	// Removes the tokens only when both are present; a lone key is left in place.
	if (preferences.contains("AccessToken") && preferences.contains("RefreshToken")) {
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.remove("AccessToken");
	    editor.remove("RefreshToken");

	    boolean success = editor.commit();
	    if (success) {
		Log.d("Octarine", "[OAUTH2] Successfully removed user credential");  
	    }
	    else {
		Log.e("Octarine", "[OAUTH2] Error removing user credential");
	    }
	}
    }

    public void SetAuthorizationState(boolean state) {
	isAuthorized = state;
    }

    public static boolean IsAuthorized() {
	return isAuthorized;
    }

    private Runnable requestAuthorizationCode = new Runnable() {
	@Override
	public void run() {	    
	    final WebView webview = new WebView(GoogleAuth.this);

	    webview.setWebViewClient(new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
		    boolean handled = false;

		    if (url.startsWith(REDIRECT_URI)) {
			authorizationCode = url.replace(REDIRECT_URI + "/?code=", "");

			synchronized (requestAuthorizationCode) {
			    requestAuthorizationCode.notify();
			}

			handled = true;
		    }

		    // Other URLs get the default handling, so the login pages load inside the WebView.
		    return (handled) ? true : super.shouldOverrideUrlLoading(webView, url);
		}
	    }
		    );

	    // The WebView replaces the activity's content, and JavaScript is enabled before the page
	    // loads.
	    setContentView(webview);
	    webview.getSettings().setJavaScriptEnabled(true);

	    webview.requestFocus();
	    webview.loadUrl(authorizationUrl);
	}
    };
}
