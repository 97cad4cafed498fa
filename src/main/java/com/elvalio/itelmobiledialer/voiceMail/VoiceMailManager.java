/*
 * Reads and changes a user's call-forwarding settings on a web portal through a two-step request
 * exchange that runs off the UI thread. Each public action stores its inputs in the shared fields
 * and starts a SettingsTask, whose integer code picks one of three private request methods. Each
 * of those methods first asks the portal for a nonce using only the user name. It then sends a
 * second request carrying a digest of the nonce, user name and password, plus that action's
 * parameters. The outcome reaches the SettingsCallback only as an integer code, and an optional
 * loading dialog covers the background work.
 */
package com.elvalio.itelmobiledialer.voiceMail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.rate.LoadingDialog;
import com.elvalio.itelmobiledialer.rate.PackageInfo;
import com.elvalio.itelmobiledialer.rate.UrlUtils;
import com.ivoipe.tikki.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMailManager {

	/**
	 * List handed to VoiceMailInfo.parseSettings together with the second response of a view
	 * request; it is the same list object the caller passed in, so the caller keeps the reference.
	 */
	ArrayList<VoiceMailInfo> settingsList;
	/**
	 * Forwarding conditions are read by updateVoiceMail when its background step runs, not when
	 * updateForwarding is called; each true flag adds one voiceMailCondition parameter.
	 */
	public boolean forwardOnBusy = false;
	public boolean forwardOnNoAnswer = false;
	public boolean forwardOnUnavailable = false;
	public boolean forwardAlways = false;
	/**
	 * Portal credentials: userName goes into every request URL as it is, while userPassword only
	 * ever enters the digest.
	 */
	String userName, userPassword;
	/**
	 * Values sent by the update and forward actions; they start empty and are replaced by
	 * updateForwarding and setForwardNumber just before each task starts.
	 */
	public String voiceEmailAddress = "", voicePassword = "", forwardNumber = "";
	Handler handler;
	/**
	 * Action codes passed to SettingsTask; the number-forwarding action uses the literal 3, which
	 * matches the third case in runAction.
	 */
	public static int VIEW_SETTINGS = 1, UPDATE_SETTINGS = 2;
	String pendingValue = "";
	/**
	 * Receives every outcome code; each path calls it without a null check, and always from the
	 * task's worker thread.
	 */
	SettingsCallback resultListener;
	Context context;
	/**
	 * When false, no LoadingDialog is created, so progressDialog stays null and onDone skips the
	 * dismiss.
	 */
	boolean showProgress;
	/** The forwarding portal's address, from the portal_url setting. */
	String portalUrl;

	/**
	 * Reads the portal address from resources once, so the context must be non-null here; a later
	 * resource change does not reach an existing instance.
	 */
	public VoiceMailManager(Context context, Handler handler, String user, String password, ArrayList<VoiceMailInfo> settingsList,
							SettingsCallback listener, boolean showProgress) {
		super();
		resultListener = listener;
		userName = user;
		userPassword = password;
		this.settingsList = settingsList;
		this.handler = handler;
		this.context = context;
		this.showProgress = showProgress;
		portalUrl = context.getString(R.string.portal_url);
	}

	/**
	 * Runs the view flow in the background; the outcome arrives through resultListener as 0, 1, 3,
	 * 4 or 5.
	 */
	public void viewSettings() {
		new SettingsTask().execute(VIEW_SETTINGS);
	}

	/**
	 * Stores all six values in the shared fields before starting the task, because updateVoiceMail
	 * reads them from the fields rather than from parameters. Results arrive as 11 on success or
	 * 10 on failure, or as the shared codes 3, 4 and 5.
	 */
	public void updateForwarding(boolean forwardOnBusy, boolean forwardOnNoAnswer, boolean forwardOnUnavailable, boolean forwardAlways, String emailId,
								 String password) {
		this.forwardAlways = forwardAlways;
		this.forwardOnBusy = forwardOnBusy;
		this.forwardOnNoAnswer = forwardOnNoAnswer;
		this.forwardOnUnavailable = forwardOnUnavailable;
		this.voiceEmailAddress = emailId;
		this.voicePassword = password;
		new SettingsTask().execute(UPDATE_SETTINGS);
	}

	/**
	 * Results arrive as 21 on success or 20 on failure, or as the shared codes 3, 4 and 5.
	 */
	public void setForwardNumber(String number) {
		this.forwardNumber = number;
		new SettingsTask().execute(3);
	}

	/**
	 * Delegates every check to the platform's default hostname verifier, so setting it on a
	 * connection keeps the standard host-name check.
	 */
	public static final HostnameVerifier	DEFAULT_HOSTNAME_VERIFIER	= new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Builds a TLS context with null key and trust managers, which makes the provider use its
	 * default ones, and installs it as the default factory for later HttpsURLConnection objects.
	 * It runs before each HTTPS connection is opened; a failure is only printed, leaving the
	 * previous default factory in place.
	 */
	public static void installDefaultSslContext() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one portal action per execute call; the Integer parameter picks the action and the
	 * String result is always empty.
	 */
	private class SettingsTask extends AsyncTask<Integer, String, String> {

		/**
		 * Created only when showProgress is set; the null check in onDone relies on it staying
		 * null otherwise.
		 */
		LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// network exchange; because it cannot be cancelled, it stays until onDone dismisses
			// it.
			if (showProgress) {
				progressDialog = new LoadingDialog(context, "Please Wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs on a worker thread, so the request methods, and with them every
			// resultListener.onResult call, happen off the UI thread.
			return runAction(params);
		}

		protected String runAction(Integer... params) {
			// Only the first parameter counts; a code other than 1, 2 or 3 matches no case, and
			// the task then finishes without any request or callback.
			switch (params[0]) {
				case 1:
					fetchSettings();
					break;
				case 2:
					updateVoiceMail();
					break;
				case 3:
					forwardToNumber();
					break;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			onDone(result);
		}

		protected void onDone(String result) {
			// Reached from onPostExecute on the UI thread after the action's callback has already
			// fired; result is always the empty string returned by runAction.
			super.onPostExecute(result);

			Log.e("voiceMail", "Done " + result);

			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

	/**
	 * Fetches the current settings in two requests: the first gets a nonce, and the second adds
	 * the digest and viewSettings=true; the body of the second reply decides between codes 1 and
	 * 0.
	 */
	private void fetchSettings() {
		String nonce = "";
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;

		// The first request only names the user; the portal's reply to it is expected to carry a
		// fresh nonce.
		String url = portalUrl + "?user=" + userName;
		UrlUtils.disableKeepAliveOnOldDevices();
		try {
			URL serverAddress = new URL(url);
			Log.e("URl", serverAddress.toString());
			// Only the HTTPS branch sets the 20-second connect and read timeouts and the hostname
			// verifier; a plain HTTP portal address keeps the connection defaults.
			if (serverAddress.getProtocol().toLowerCase().equals("https")) {
				installDefaultSslContext();
				connection = (HttpsURLConnection) serverAddress.openConnection();
				((HttpsURLConnection) connection).setConnectTimeout(20000);
				((HttpsURLConnection) connection).setReadTimeout(20000);

				((HttpsURLConnection) connection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			} else
				connection = (HttpURLConnection) serverAddress.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Opens the output stream and closes it without writing, so no body bytes are sent
			// before the status code is read.
			PrintWriter printout = new PrintWriter(connection.getOutputStream());
			printout.close();

			int responseCode = connection.getResponseCode();
			Log.e("voiceMail", "HTTP status code " + responseCode);
			// responseCode will be valid here.
			String nonceString = "";
			// On any status other than 200, nonceString stays empty; new JSONObject("") then
			// throws, the catch logs it, nonce stays empty and the method reports 3.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// everything is ok.
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before parsing.
				while ((line = bufferReader.readLine()) != null) {
					builder.append(line);
				}
				bufferReader.close();
				nonceString = builder.toString().trim();
				Log.e("voiceMail", "Response before parsing " + nonceString);
			} else {
				Log.e("voiceMail", "HTTP status code is not http ok!!!. status code : " + responseCode);
			}
			connection.disconnect();
			Log.e("voiceMail", "Nonce Response" + nonceString);
			if (nonceString != null) {
				try {
					JSONObject jsonResponse = new JSONObject(nonceString);
					// A nonce is taken only when errorDescription contains NEW_NONCE_CREATED and a
					// nonce key is present; for example, a body with that description but no nonce
					// key leaves nonce empty and ends in code 3.
					if (jsonResponse.has("errorDescription")) {
						String errorDes = jsonResponse.getString("errorDescription").trim();
						if (errorDes.contains("NEW_NONCE_CREATED")) {
							if (jsonResponse.has("nonce")) {
								nonce = jsonResponse.getString("nonce").trim();
							}

						}
					}
					Log.e("NONCE", nonce + " ");
				} catch (JSONException e) {
					Log.e("voiceMail", "Json parsing error: " + e.getMessage());
				}
			} else {
				Log.e("voiceMail", "Couldn't get json from server.");
			}

			// An empty nonce skips the second request entirely, and the listener gets code 3.
			if (nonce != null && !nonce.equals("")) {

				Log.e("voiceMail", "voice mail->Nonce Received=" + nonce);

				// The password itself never goes into the URL; only the digest from
				// PackageInfo.computeMd5 over nonce, user name and password does, next to the
				// nonce it was built from.
				String pass = PackageInfo.computeMd5(nonce, userName, userPassword);
				url = portalUrl + "?user=" + userName + "&password=" + pass + "&nonce="
						+ nonce + "&viewSettings=true";
				serverAddress = new URL(url);
				// the query carries the password digest, so only host and path are logged
				Log.e("2nd URl", serverAddress.getHost() + serverAddress.getPath());

				if (serverAddress.getProtocol().toLowerCase().equals("https")) {
					installDefaultSslContext();
					secondConnection = (HttpsURLConnection) serverAddress.openConnection();
					((HttpsURLConnection) secondConnection).setConnectTimeout(20000);
					((HttpsURLConnection) secondConnection).setReadTimeout(20000);

					((HttpsURLConnection) secondConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				} else
					secondConnection = (HttpURLConnection) serverAddress.openConnection();

				secondConnection.setDoOutput(true);
				secondConnection.setRequestMethod("GET");
				secondConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter outStream = new PrintWriter(secondConnection.getOutputStream());
				outStream.close();

				responseCode = secondConnection.getResponseCode();
				Log.e("voiceMail", "HTTP status code " + responseCode);
				// responseCode will be valid here.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// everything is ok.
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream()));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = bufferReader.readLine()) != null) {
						builder.append(line);
					}
					bufferReader.close();
					nonceString = builder.toString().trim();
					Log.e("voiceMail", "Response before parsing " + nonceString);
				} else {
					Log.e("voiceMail", "HTTP status code is not http ok!!!. status code : " + responseCode);
					// Clearing the body means parseSettings receives an empty string for a non-200
					// reply.
					nonceString = "";
				}
				secondConnection.disconnect();

				Log.e("voiceMail", "voice mail Second response -> " + nonceString);

				// parseSettings gets the body and settingsList, and its boolean alone picks code 1
				// or 0.
				if (!VoiceMailInfo.parseSettings(nonceString, settingsList)) {
					// settings could not be parsed
					resultListener.onResult(0);
				} else {
					// settings loaded
					resultListener.onResult(1);
				}
			} else {
				// no nonce received
				resultListener.onResult(3);
			}
		} catch (SocketTimeoutException ex) {
			// Timeouts get code 4 and every other exception, including runtime ones, gets 5; this
			// catch must stay before the general one, because SocketTimeoutException is a subclass
			// of Exception.
			ex.printStackTrace();
			resultListener.onResult(4);
		} catch (Exception ex) {
			ex.printStackTrace();
			resultListener.onResult(5);
		} finally {

			// Covers paths where an exception skipped the earlier disconnect calls; on normal
			// paths each connection is disconnected a second time here.
			if (connection != null) {
				connection.disconnect();
			}

			if (secondConnection != null) {
				secondConnection.disconnect();
			}
		}
	}

	/**
	 * Uses the same nonce handshake as fetchSettings, but the second request sets forwarding to
	 * VOICE_MAIL with the chosen conditions and the voicemail e-mail and password; the JSON result
	 * field decides between codes 11 and 10.
	 */
	private void updateVoiceMail() {
		String nonce = "";
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;

		String url = portalUrl + "?user=" + userName;
		UrlUtils.disableKeepAliveOnOldDevices();
		try {
			URL serverAddress = new URL(url);
			Log.e("voiceMail", serverAddress.toString());
			if (serverAddress.getProtocol().toLowerCase().equals("https")) {
				installDefaultSslContext();
				connection = (HttpsURLConnection) serverAddress.openConnection();
				((HttpsURLConnection) connection).setConnectTimeout(20000);
				((HttpsURLConnection) connection).setReadTimeout(20000);

				((HttpsURLConnection) connection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			} else
				connection = (HttpURLConnection) serverAddress.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			PrintWriter printout = new PrintWriter(connection.getOutputStream());
			printout.close();

			int responseCode = connection.getResponseCode();
			Log.e("voiceMail", "HTTP status code " + responseCode);
			// responseCode will be valid here.
			String nonceString = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// everything is ok.
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = bufferReader.readLine()) != null) {
					builder.append(line);
				}
				bufferReader.close();
				nonceString = builder.toString().trim();
				Log.e("voiceMail", "Response before parsing " + nonceString);
			} else {
				Log.e("voiceMail", "HTTP status code is not http ok!!!. status code : " + responseCode);
			}
			connection.disconnect();
			Log.e("voiceMail", "Nonce Response" + nonceString);
			if (nonceString != null) {
				try {
					JSONObject jsonResponse = new JSONObject(nonceString);
					if (jsonResponse.has("errorDescription")) {
						String errorDes = jsonResponse.getString("errorDescription").trim();
						if (errorDes.contains("NEW_NONCE_CREATED")) {
							if (jsonResponse.has("nonce")) {
								nonce = jsonResponse.getString("nonce").trim();
							}

						}
					}
					Log.e("NONCE", nonce + " ");
				} catch (JSONException e) {
					Log.e("voiceMail", "Json parsing error: " + e.getMessage());
				}
			} else {
				Log.e("voiceMail", "Couldn't get json from server.");
			}

			if (nonce != null && !nonce.equals("")) {

				Log.e("voiceMail", "voice mail->Nonce Received=" + nonce);

				String pass = PackageInfo.computeMd5(nonce, userName, userPassword);
				// Each true flag appends its own voiceMailCondition parameter in a fixed order.
				// With forwardOnBusy and forwardAlways set, cond is
				// "&voiceMailCondition=BUSY&voiceMailCondition=ALWAYS"; with no flag set, no
				// condition is sent at all.
				String cond = "";
				if (forwardOnBusy) {
					cond += "&voiceMailCondition=BUSY";
				}
				if (forwardOnNoAnswer) {
					cond += "&voiceMailCondition=NO_ANSWER";
				}
				if (forwardOnUnavailable) {
					cond += "&voiceMailCondition=UNAVAILABLE";
				}
				if (forwardAlways)
					cond += "&voiceMailCondition=ALWAYS";
				// E-mail and password are URL-encoded as UTF-8, while userName, the digest and the
				// nonce are added as they are; String.valueOf turns a null field into the text
				// "null" rather than throwing.
				url = portalUrl + "?user=" + userName + "&password=" + pass + "&nonce="
						+ nonce + "&forwardTo=VOICE_MAIL" + cond + "&voiceEmail=" + URLEncoder.encode(String.valueOf(voiceEmailAddress), "UTF-8")
						+ "&voicePassword=" + URLEncoder.encode(String.valueOf(voicePassword), "UTF-8");
				serverAddress = new URL(url);
				// the query carries passwords, so only host and path are logged
				Log.e("voiceMail", serverAddress.getHost() + serverAddress.getPath());

				if (serverAddress.getProtocol().toLowerCase().equals("https")) {
					installDefaultSslContext();
					secondConnection = (HttpsURLConnection) serverAddress.openConnection();
					((HttpsURLConnection) secondConnection).setConnectTimeout(20000);
					((HttpsURLConnection) secondConnection).setReadTimeout(20000);

					((HttpsURLConnection) secondConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				} else
					secondConnection = (HttpURLConnection) serverAddress.openConnection();

				secondConnection.setDoOutput(true);
				secondConnection.setRequestMethod("GET");
				secondConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter outStream = new PrintWriter(secondConnection.getOutputStream());
				outStream.close();

				responseCode = secondConnection.getResponseCode();
				Log.e("voiceMail", "HTTP status code " + responseCode);
				// responseCode will be valid here.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// everything is ok.
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream()));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = bufferReader.readLine()) != null) {
						builder.append(line);
					}
					bufferReader.close();
					nonceString = builder.toString().trim();
					Log.e("voiceMail", "Response before parsing " + nonceString);
				} else {
					Log.e("voiceMail", "HTTP status code is not http ok!!!. status code : " + responseCode);
					nonceString = "";
				}
				secondConnection.disconnect();

				Log.e("voiceMail", "voice mail Second response -> " + nonceString);
				// result stays empty unless the body is JSON with a result key, so a non-200
				// reply, a body that cannot be parsed or a missing key all end in code 10.
				String result = "";
				if (nonceString != null) {
					try {
						JSONObject jsonResponse = new JSONObject(nonceString);
						if (jsonResponse.has("result")) {
							result = jsonResponse.getString("result").trim();
						}

						Log.e("voiceMail", result + " " + result);
					} catch (JSONException e) {
						Log.e("voiceMail", "Json parsing error: " + e.getMessage());
					}
				} else {
					Log.e("voiceMail", "Couldn't get json from server.");
				}

				// The match is exact and case-sensitive after trimming: "success" gives 11, while
				// "Success" or "ok" give 10.
				if (result.equals("success")) {
					// voice mail forwarding updated
					resultListener.onResult(11);
				} else {
					// voice mail forwarding update failed
					resultListener.onResult(10);
				}
			} else {
				// no nonce received
				resultListener.onResult(3);
			}
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			// Same mapping as fetchSettings: 4 for a timeout and 5 for any other exception, thrown
			// by either request or by the URL encoding.
			resultListener.onResult(4);
		} catch (Exception ex) {
			ex.printStackTrace();
			resultListener.onResult(5);
		} finally {

			if (connection != null) {
				connection.disconnect();
			}

			if (secondConnection != null) {
				secondConnection.disconnect();
			}
		}
	}

	/**
	 * Uses the same handshake again, with forwardTo=FORWARD_NUMBER and the encoded forwardNumber
	 * in the second request; a result of "success" gives 21, and anything else gives 20.
	 */
	private void forwardToNumber() {
		String nonce = "";
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;

		String url = portalUrl + "?user=" + userName;
		UrlUtils.disableKeepAliveOnOldDevices();
		try {
			URL serverAddress = new URL(url);
			Log.e("voiceMail", serverAddress.toString());
			if (serverAddress.getProtocol().toLowerCase().equals("https")) {
				installDefaultSslContext();
				connection = (HttpsURLConnection) serverAddress.openConnection();
				((HttpsURLConnection) connection).setConnectTimeout(20000);
				((HttpsURLConnection) connection).setReadTimeout(20000);

				((HttpsURLConnection) connection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
			} else
				connection = (HttpURLConnection) serverAddress.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			PrintWriter printout = new PrintWriter(connection.getOutputStream());
			printout.close();

			int responseCode = connection.getResponseCode();
			Log.e("voiceMail", "HTTP status code " + responseCode);
			// responseCode will be valid here.
			String nonceString = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// everything is ok.
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = bufferReader.readLine()) != null) {
					builder.append(line);
				}
				bufferReader.close();
				nonceString = builder.toString().trim();
				Log.e("voiceMail", "Response before parsing " + nonceString);
			} else {
				Log.e("voiceMail", "HTTP status code is not http ok!!!. status code : " + responseCode);
			}
			connection.disconnect();
			Log.e("voiceMail", "Nonce Response" + nonceString);
			if (nonceString != null) {
				try {
					JSONObject jsonResponse = new JSONObject(nonceString);
					if (jsonResponse.has("errorDescription")) {
						String errorDes = jsonResponse.getString("errorDescription").trim();
						if (errorDes.contains("NEW_NONCE_CREATED")) {
							if (jsonResponse.has("nonce")) {
								nonce = jsonResponse.getString("nonce").trim();
							}

						}
					}
					Log.e("NONCE", nonce + " ");
				} catch (JSONException e) {
					Log.e("voiceMail", "Json parsing error: " + e.getMessage());
				}
			} else {
				Log.e("voiceMail", "Couldn't get json from server.");
			}

			if (nonce != null && !nonce.equals("")) {

				Log.e("voiceMail", "voice mail->Nonce Received=" + nonce);

				String pass = PackageInfo.computeMd5(nonce, userName, userPassword);
				// forwardNumber is encoded as UTF-8, so a leading + becomes %2B, and a null number
				// is sent as the text "null".
				url = portalUrl + "?user=" + userName + "&password=" + pass + "&nonce="
						+ nonce + "&forwardTo=FORWARD_NUMBER&forwardNumber=" + URLEncoder.encode(String.valueOf(forwardNumber), "UTF-8");
				serverAddress = new URL(url);
				// the query carries the password digest, so only host and path are logged
				Log.e("voiceMail", serverAddress.getHost() + serverAddress.getPath());

				if (serverAddress.getProtocol().toLowerCase().equals("https")) {
					installDefaultSslContext();
					secondConnection = (HttpsURLConnection) serverAddress.openConnection();
					((HttpsURLConnection) secondConnection).setConnectTimeout(20000);
					((HttpsURLConnection) secondConnection).setReadTimeout(20000);

					((HttpsURLConnection) secondConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				} else
					secondConnection = (HttpURLConnection) serverAddress.openConnection();

				secondConnection.setDoOutput(true);
				secondConnection.setRequestMethod("GET");
				secondConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter outStream = new PrintWriter(secondConnection.getOutputStream());
				outStream.close();

				responseCode = secondConnection.getResponseCode();
				Log.e("voiceMail", "HTTP status code " + responseCode);
				// responseCode will be valid here.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// everything is ok.
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream()));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = bufferReader.readLine()) != null) {
						builder.append(line);
					}
					bufferReader.close();
					nonceString = builder.toString().trim();
					Log.e("voiceMail", "Response before parsing " + nonceString);
				} else {
					Log.e("voiceMail", "HTTP status code is not http ok!!!. status code : " + responseCode);
					nonceString = "";
				}
				secondConnection.disconnect();

				Log.e("voiceMail", "voice mail Second response -> " + nonceString);
				// As in updateVoiceMail, result stays empty for a non-200 reply, a body that
				// cannot be parsed or a missing result key, which leads to code 20.
				String result = "";
				if (nonceString != null) {
					try {
						JSONObject jsonResponse = new JSONObject(nonceString);
						if (jsonResponse.has("result")) {
							result = jsonResponse.getString("result").trim();
						}

						Log.e("voiceMail", result + " " + result);
					} catch (JSONException e) {
						Log.e("voiceMail", "Json parsing error: " + e.getMessage());
					}
				} else {
					Log.e("voiceMail", "Couldn't get json from server.");
				}

				// Only the exact trimmed text "success" counts as success.
				if (result.equals("success")) {
					// forwarding to number set
					resultListener.onResult(21);
				} else {
					// forwarding to number failed
					resultListener.onResult(20);
				}
			} else {
				// no nonce received
				resultListener.onResult(3);
			}
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			// Codes 4 and 5 mean the same for all three actions, so a caller can tell a stalled
			// network from other failures without knowing which action ran.
			resultListener.onResult(4);
		} catch (Exception ex) {
			ex.printStackTrace();
			resultListener.onResult(5);
		} finally {

			// Releases whichever connections were opened, even when an exception skipped their
			// regular disconnect.
			if (connection != null) {
				connection.disconnect();
			}

			if (secondConnection != null) {
				secondConnection.disconnect();
			}
		}
	}
}
