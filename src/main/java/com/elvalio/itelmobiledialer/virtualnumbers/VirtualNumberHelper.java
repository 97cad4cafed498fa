/*
 * Fetches and updates the DID entries of one account over HTTP form posts, using a nonce-based
 * login. loadNonce asks the server for a nonce. Each later request sends the user, that nonce and
 * an MD5 of nonce+user+password. The nonce and the last parsed DID list live in fields shared
 * between calls: getDidList always loads a fresh nonce first, but updateForwarding only reuses
 * whatever an earlier loadNonce stored, which is empty at first. Status 106 marks an expired
 * nonce. getDidList retries once on it, and updateForwarding returns it to the caller. Every
 * request blocks on the network.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class VirtualNumberHelper {

	private String user;
	private String password;
	/**
	 * Last list parsed by requestDidList. It is cleared and refilled on each successful request,
	 * so getDidList hands callers copies rather than this list.
	 */
	private ArrayList<HashMap<String, String>> dids;
	private Context context;
	/**
	 * Starts empty and is replaced only when the server returns a nonce, so a failed nonce request
	 * keeps the previous value.
	 */
	private String nonce = "";
	private String billingUrl = SIPProvider.getInstance().billingUrl.toString();

	public VirtualNumberHelper(Context context, String user, String password) {

		this.user = user;
		this.password = password;
		this.context = context;
		dids = new ArrayList<>();
	}

	/**
	 * A null result from a network error, or a reply with only a status, leaves the stored nonce
	 * unchanged.
	 */
	void loadNonce(String serverUrl) {
		NonceResult nonceObj = requestNonce(serverUrl, user, password);
		if (nonceObj != null) {
			if (nonceObj.nonce != null) {
				nonce = nonceObj.nonce;
			}
		}
	}

	/**
	 * Splits a reply of key=value pairs separated by ';' and returns only the values, in order.
	 * For example, "status=0;nonce=x1" gives ["0", "x1"]. Returns null if any pair does not split
	 * into exactly two parts, e.g. "a=b=c", or "nonce=", where split drops the trailing empty
	 * string and leaves one part.
	 */
	private String[] parseResponse(String response) {

		Log.d("VNResponseHelper", "Trying to parse server response");

		String responses[] = response.split(";");

		String tokens[] = new String[responses.length];

		for (int i = 0; i < responses.length; i++) {

			String values[] = responses[i].split("=");

			if (values.length == 2) {
				Log.d("VNResponseHelper", responses[i].trim());
				tokens[i] = values[1];

			} else {
				return null;

			}

		}

		return tokens;

	}

	/**
	 * Posts a nonce request with service_type 3, pass fixed to 1 and an empty nonce. Returns null
	 * only when building or sending the request throws. Otherwise it returns a result: status -1
	 * for an unparsable reply, or the defaults (status 0, nonce null) when the body is missing,
	 * reading it throws, or it holds more than two values.
	 */
	private NonceResult requestNonce(String serverURL, String user,
									 String password) {

		Log.d("VNResponseHelper", "**********Inside get nonce new************");

		NonceResult nonceResult = new NonceResult();

		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverURL);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);

			pairs.add(new BasicNameValuePair("user", user));
			pairs.add(new BasicNameValuePair("pass", "1"));
			pairs.add(new BasicNameValuePair("service_type", "3"));
			pairs.add(new BasicNameValuePair("nonce", ""));
			httppost.setEntity(new UrlEncodedFormEntity(pairs));
			Log.v("VNResponseHelper", "Nonce Url: " + serverURL + "user="
					+ user + "&pass=1&service_type=3&nonce=");

			HttpResponse response = httpclient.execute(httppost);

			if (response.getEntity() == null)
				Log.d("VNResponseHelper", "responseEntity is null");

			else {
				try {
					String result = EntityUtils.toString(response.getEntity());
					Log.d("VNResponseHelper", "Response before parsing "
							+ result.trim());
					String tokens[] = parseResponse(result.trim());
					if (tokens != null) {

						if (tokens.length == 1) { // only status code

							nonceResult.statusCode = Integer.parseInt(tokens[0]);
							nonceResult.nonce = null;

						} else if (tokens.length == 2) { // with nonce

							nonceResult.statusCode = Integer.parseInt(tokens[0]);
							nonceResult.nonce = tokens[1];

						}

					} else {

						nonceResult.statusCode = -1;
						nonceResult.nonce = null;
						Log.d("VNResponseHelper",
								"Response can not be parsed properly");

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			Log.e("VNResponseHelper",
					"Exeption while http execute of get nonce - " + e);
			e.printStackTrace();
			return null;
		}

		return nonceResult;

	}

	/**
	 * Hashes nonce, user and password, concatenated in that order and UTF-8 encoded. Returns the
	 * 16-byte digest as 32 lowercase hex characters.
	 */
	private String md5(String nonce, String user, String password) {

		String msg = nonce + user + password;
		MessageDigest md = null;

		Log.d("VNResponseHelper", "Computing md5 of nonce, user and password");

		try {

			md = MessageDigest.getInstance("MD5");
			md.update(msg.getBytes("UTF-8"));

		} catch (Exception e) {

			e.printStackTrace();

		}

		byte[] digest = md.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair. Byte
			// 0x0a gives 10+256=266, then "10a", then "0a"; byte -1 masks to 255, then 511, then
			// "1ff", then "ff".
			hexString.append(Integer
					.toString((digest[i] & 0x000000ff) + 0x100, 16).substring(1));
		}

		return hexString.toString();

	}

	/**
	 * Returns a copy of dids on status 0. On 106 it reloads the nonce and retries once. Any other
	 * outcome, including a second failure, yields an empty list, never null.
	 */
	public ArrayList<HashMap<String, String>> getDidList(String server_url) {

		loadNonce(server_url);

		ArrayList<HashMap<String, String>> myDIDList;
		int requestResult = requestDidList(server_url, user, password, nonce);

		if (requestResult == 0) {

			myDIDList = new ArrayList<HashMap<String, String>>(dids);

		} else if (requestResult == 106) {

			loadNonce(server_url);

			requestResult = requestDidList(server_url, user, password, nonce);
			if (requestResult == 0) {

				myDIDList = new ArrayList<HashMap<String, String>>(dids);

			} else {

				myDIDList = new ArrayList<HashMap<String, String>>();

			}

		} else {

			myDIDList = new ArrayList<HashMap<String, String>>();

		}

		return myDIDList;

	}

	/**
	 * Posts the list request (service_type 2, request_type 1). Returns 0 after refilling dids, 106
	 * for an expired nonce, and -1 for every other outcome.
	 */
	private int requestDidList(String serverURL, String user, String password,
							   String nonce) {

		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverURL);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);

			pairs.add(new BasicNameValuePair("user", user));
			pairs.add(new BasicNameValuePair("pass", md5(nonce, user, password)));
			pairs.add(new BasicNameValuePair("nonce", nonce));
			pairs.add(new BasicNameValuePair("service_type", "2"));
			pairs.add(new BasicNameValuePair("request_type", "1"));
			httppost.setEntity(new UrlEncodedFormEntity(pairs));
			Log.v("VNResponseHelper",
					"DID List Request Url: " + serverURL + "user=" + user
							+ "&pass=***&nonce="
							+ nonce + "&service_type=2&request_type=1");

			HttpResponse response = httpclient.execute(httppost);

			if (response.getEntity() == null) {
				Log.d("VNResponseHelper", "responseEntity is null");
				return -1;

			}

			try {
				String result = EntityUtils.toString(response.getEntity());
				Log.d("VNResponseHelper",
						"Response before parsing " + result.trim());
				// Expected body: a status line, then one DID entry per line.
				String[] parts = result.trim().split("\n");

				// Keeps only the digits of the status line, so "status=106" becomes "106". A line
				// without digits makes parseInt throw, and the catch below returns -1.
				String status = parts[0].replaceAll("\\D", "");

				// A one-line reply has no parts[1]; the index error is caught below and returns
				// -1. dids is cleared only after the status and second line are checked, so a
				// failed status keeps the previous list.
				if (Integer.parseInt(status) == 0 && parts[1].length() > 0) {

					dids.clear();

					for (int i = 1; i < parts.length; i++) {

						HashMap<String, String> did = new HashMap<String, String>();
						int j = 0;
						// Fields are read by position, not by key. The first four ';' separated
						// pairs map to did, did_id, did_owner and forwarded_number, and any later
						// ones are skipped. A pair with no value among the first three throws, and
						// the request returns -1.
						for (String str : parts[i].split(";")) {
							String[] tokens;
							switch (j) {

								case 0: // Did Number
									tokens = str.split("=");
									did.put("did", tokens[1]);
									break;

								case 1: // Did ID
									tokens = str.split("=");
									did.put("did_id", tokens[1]);
									break;
								case 2: // Did Owner
									tokens = str.split("=");
									did.put("did_owner", tokens[1]);
									break;

								case 3:// Forwared Number Optional
									// An empty value such as "forwarded_number=" is stored as an
									// empty string, since splitting it would give only one part.
									if (!str.endsWith("=")) {
										tokens = str.split("=");

										did.put("forwarded_number",
												tokens[1]);
									} else {
										did.put("forwarded_number", "");

									}
									break;
								default:
									break;

							}
							j++;
						}

						dids.add(did);

					}
					return 0; // successfull

				} else if (Integer.parseInt(status) == 106) { // Session expired
					return 106;

				} else {// Request Failed

					// callers run this on a worker thread, where a toast cannot be made
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Error Occured!", Toast.LENGTH_LONG)
									.show();
						}
					});

				}

			} catch (Exception e) {
				Log.v("VNResponseHelper", "Country list Response parsing Error: "
						+ e.getMessage());
				return -1; // failed
			}

		} catch (Exception e) {
			Log.e("VNResponseHelper",
					"Exeption while http execute of get DID List - "
							+ e.getMessage());
			return -1; // failed
		}

		// Reached after the generic failure branch above, once the toast has been posted.
		return -1; // failed

	}

	/**
	 * Sets the forwarding number of one DID entry (service_type 2, request_type 3) using the
	 * stored nonce, without loading a new one. Returns 0, 106 or -1 like requestDidList; on 106
	 * the caller has to refresh the nonce and call again.
	 */
	public int updateForwarding(String server_url, String forwarded_did,
			String did_id) {

		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(server_url);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);

			pairs.add(new BasicNameValuePair("user", user));
			pairs.add(new BasicNameValuePair("pass", md5(nonce, user, password)));
			pairs.add(new BasicNameValuePair("nonce", nonce));
			pairs.add(new BasicNameValuePair("service_type", "2"));
			pairs.add(new BasicNameValuePair("request_type", "3"));
			pairs.add(new BasicNameValuePair("forwarded_number", forwarded_did));
			pairs.add(new BasicNameValuePair("did_id", did_id));

			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			Log.v("VNResponseHelper",
					"DID List Request Url: " + server_url + "user=" + user
							+ "&pass=***&nonce="
							+ nonce
							+ "&service_type=2&request_type=3&forwarded_number="
							+ forwarded_did + "&did_id=" + did_id);

			HttpResponse response = httpclient.execute(httppost);

			if (response.getEntity() == null) {
				Log.d("VNResponseHelper", "responseEntity is null");
				return -1;

			}
			int status;
			try {

				String result = EntityUtils.toString(response.getEntity());
				Log.d("VNResponseHelper",
						"Response before parsing " + result.trim());

				// Every non-digit in the whole body is dropped, so "status=0" parses to 0. An
				// empty or digit-free body throws and returns -1.
				String statusCode = result.trim().replaceAll("\\D", ""); // only status code

				status = Integer.parseInt(statusCode);
				if (status == 0) {

					return 0; // successfull

				} else if (status == 106) { // Session expired

					return 106;

				} else {// Request Failed

					return -1;
				}

			} catch (Exception e) {
				Log.v("VNResponseHelper",
						"Country list Response parsing Error: " + e.getMessage());
				return -1; // failed
			}

		} catch (Exception e) {
			Log.e("VNResponseHelper",
					"Exeption while http execute of get DID List - "
							+ e.getMessage());
			return -1; // failed
		}

	}

	/**
	 * One parsed nonce reply. statusCode stays 0 and nonce stays null when the reply sets neither.
	 */
	private static class NonceResult {

		public String nonce;
		public int statusCode;

	}

}
