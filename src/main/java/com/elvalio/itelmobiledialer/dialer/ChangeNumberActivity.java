/*
 * Lets the user replace the account's phone number by choosing a country and number, having the
 * dialer service send a pin, and verifying that pin. onCreate fills the country code from the SIM
 * and pre-fills the number from the device's own numbers, and onSignUp validates the entry and
 * opens a confirmation dialog that starts SignupRequester. SignupRequester stores the new number
 * under temporary keys and broadcasts change requests until the service acknowledges, then
 * switches to the pin view. The pin comes from an incoming SMS or is typed, and PinVerifier
 * repeats verification requests until the receiver reports success or failure. On success the
 * receiver promotes the temporary keys to the real credentials, clears local data, opens the
 * profile and asks for a fresh registration.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ConfirmDialog;
import com.elvalio.itelmobiledialer.rate.LoadingDialog;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.CountryFlags;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.PacketizerClock;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;

import java.util.ArrayList;

public class ChangeNumberActivity extends Activity
{
	private ImageButton confirmButton;
	private Button signupButton, resendButton, noSmsButton;
	private TextView titleText, infoText, countryCodeText;
	private EditText numberField, usernameField, passwordField;
	private SharedPreferences preferences;
	LoadingDialog progressDialog;
	private CountDownTimer countDownTimer;
	private Button countryButton;

	/**
	 * Set true only by the "success" report; PinVerifier's timer reads it to decide whether to
	 * show the invalid-password message.
	 */
	private boolean signupSucceeded = false;
	private boolean verified = false;
	private boolean waitingFlag = false;
	/**
	 * True while the number picker is open; cleared once a picked number comes back in
	 * onActivityResult.
	 */
	private boolean hasMultipleNumbers = false;
	/**
	 * Set by setupSimCountry: true only when the SIM's ISO code matched an entry in CountryFlags.
	 */
	private boolean countrySelected;
	private boolean unusedFlag = false;
	/**
	 * Set true by PinVerifier and false by a "failed" report; while true, each timer tick resends
	 * the verification request.
	 */
	boolean pinInProgress;
	private String simCountryIso;
	/**
	 * Makes the success branch run at most once, even if the service reports success several
	 * times.
	 */
	private boolean signupCompleted = false;
	private Drawable arrowDrawable;

	/**
	 * Registered twice in onCreate, for local status reports from the dialer service and for
	 * system SMS broadcasts, so one handler serves both sources.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
			{
				Bundle bundle = intent.getExtras();

				if (bundle != null)
				{
					Object[] pdus = (Object[]) bundle.get("pdus");
					// Only the first PDU of the bundle is decoded into the message.
					SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);

					String smsBody = msg.getMessageBody();
					String originator = msg.getOriginatingAddress();

					// Any SMS whose body contains "password" in any letter case counts as the pin
					// message; e.g. "Your password is 4821" yields pin "4821", because every
					// non-digit is removed.
					if (smsBody.toLowerCase().contains("password"))
					{
						// keep only the digits of the message as the pin
						String receivedPin = smsBody.replaceAll("\\D", "");
						preferences.edit().putString("TEMP_PIN", receivedPin).commit();
						// Posting runs verification after this broadcast callback returns, using
						// the pin just committed as TEMP_PIN.
						new Handler().post(new PinVerifier());
						dismissProgressDialog();
					}
				}
			}
			else if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent")
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					String requestType = bundle.getString("requesttype");

					if (requestType.equalsIgnoreCase("success"))
					{
						dismissProgressDialog();
						Toast.makeText(ChangeNumberActivity.this, R.string.change_number_success,
								Toast.LENGTH_LONG).show();
						signupSucceeded = true;

						if (!signupCompleted)
						{
							signupCompleted = true;
							// These keys were written by SignupRequester (number) and by the SMS
							// or typed pin path (TEMP_PIN).
							String newUsername = preferences.getString("username_changed",
									"");
							String newPhoneNumber = preferences.getString("phone_changed",
									"");
							String newPassword = preferences.getString("TEMP_PIN", "");
							// substring(1) drops the "+" that the country code text always starts
							// with when filled in here; e.g. "+44" gives "44".
							Log.i("change-number", "signup country code = "
									+ countryCodeText.getText().toString()
									.substring(1));

							// Empties the shared referral links before the account switches.
							ReferralInviteManager.emailLink=ReferralInviteManager.smsLink="";
							// store new username, password and phone
							preferences.edit().putString("username", newUsername)
									.putString("password", newPassword)
									.putString("phone", newPhoneNumber)
									.putString("signup_country_code",
											countryCodeText.getText().toString().substring(1))
									.putBoolean("is_profile_set", false).commit();

							// open profile
							openProfileAfterSignup();

							// These shared static flags mark registration and login as gone and
							// the account, profile and number as changed, so state kept outside
							// this screen reflects the new account.
							if (SIPProvider.registered)
							{
								SIPProvider.registered = false;
							}

							if (RootActivity.loggedIn)
							{
								RootActivity.loggedIn = false;
							}

							if (!MyTikkiActivity.accountChanged)
							{
								MyTikkiActivity.accountChanged = true;
							}

							if (!MyTikkiActivity.profileChanged)
							{
								MyTikkiActivity.profileChanged = true;
							}

							if (!MyTikkiActivity.numberChanged)
							{
								MyTikkiActivity.numberChanged = true;
							}

							// Broadcasts start_registration to the dialer service before the
							// screen closes.
							startRegistration();
							finish();
						}
					}
					else if (requestType.equalsIgnoreCase("sms_ack"))
					{
						// Stops SignupRequester's ticks from sending more change requests.
						smsAcknowledged = true;
					}
					else if (requestType.equalsIgnoreCase("pin_received"))
					{
						// The service has the pin, so verification starts the same way as for an
						// SMS pin.
						new Handler().post(new PinVerifier());
						dismissProgressDialog();
					}
					else if (requestType.equalsIgnoreCase("failed"))
					{
						Toast.makeText(ChangeNumberActivity.this, R.string.changed_number_failed,
								Toast.LENGTH_LONG).show();
						// Clearing pinInProgress makes PinVerifier's next tick cancel its timer
						// and show the invalid-password message.
						pinInProgress = false;
						signupSucceeded = false;
					}
				}
			}
		}
	};
	/**
	 * Guards openProfileAfterSignup so local data is cleared and the profile opened only once.
	 */
	private boolean profileOpened = false;
	/**
	 * Written by the receiver and onResend, read by SignupRequester's timer ticks.
	 */
	private volatile boolean smsAcknowledged = false;
	ArrayList<String> phoneNumbers;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_number);

		signupButton = (Button) findViewById(R.id.signup);
		confirmButton = (ImageButton) findViewById(R.id.signup2);
		resendButton = (Button) findViewById(R.id.resend);
		noSmsButton = (Button) findViewById(R.id.nosms);

		titleText = (TextView) findViewById(R.id.text1);
		infoText = (TextView) findViewById(R.id.text2);

		numberField = (EditText) findViewById(R.id.numberfield);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);

		// The "MobileDialer" store holds both the temporary change keys and the live credentials.
		preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		// The same receiver is also registered for system SMS below; onDestroy unregisters it from
		// both.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, smsFilter);

		countryButton = (Button) findViewById(R.id.button_select_country);
		countryCodeText = (TextView) findViewById(R.id.text_country_code);

		arrowDrawable = getResources().getDrawable(R.drawable.down_arrow_button_selector);
		arrowDrawable.setBounds(0, 0, 30, 30);

		// Must run after countryButton, countryCodeText and arrowDrawable are set, since it writes
		// the SIM's country into them.
		setupSimCountry();

		countryButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Show activity to choose country
				Intent i = new Intent(ChangeNumberActivity.this, CountrySelectionActivity.class);
				// Request code 100 is what onActivityResult checks to accept a chosen country.
				startActivityForResult(i, 100);
			}
		});

		// load phone numbers
		phoneNumbers = new ArrayList<String>();
		// Replaces the list again; if the SIM country is unknown it stays empty and nothing is
		// pre-filled.
		loadPhoneNumbers();

		if (phoneNumbers != null && phoneNumbers.size() == 1)
		{
			numberField.setText(phoneNumbers.get(0));
		}
		else if (phoneNumbers != null && phoneNumbers.size() > 1)
		{
			hasMultipleNumbers = true;
			
			// show dialog to select from multiple contacts
			Bundle bundle = new Bundle();
			// The list sent to the picker starts with an empty entry ahead of the real numbers.
			phoneNumbers.add(0, "");
			bundle.putSerializable("PhoneList", phoneNumbers);

			Intent myIntent = new Intent(this, ConfirmDialogue.class);
			myIntent.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers");
			myIntent.putExtra("ListOfNumbers", bundle);
			// The pick comes back to onActivityResult, which recognises it by its "Return Action"
			// extra rather than by this request code.
			startActivityForResult(myIntent, 0);
		}

		adjustForSmallScreen();

		resetSignupView();

		ImageButton previous = (ImageButton) findViewById(R.id.backButton);
		previous.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				finish();
			}
		});

		LinearLayout back = (LinearLayout) findViewById(R.id.back_button_layout);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				finish();
			}
		});
	}

	/**
	 * Fetches the device's numbers and removes the SIM's country prefix from each. E.g. with code
	 * "44", "+441234567890" becomes "1234567890"; a number without that prefix is left exactly as
	 * it was, leading "+" included. An unknown SIM country returns before any number is fetched.
	 */
	private void loadPhoneNumbers()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		simCountryIso = telephonyManager.getSimCountryIso();

		int countryIndex = CountryFlags.getIndexByIso(simCountryIso);
		if (countryIndex == -1)
			return;

		String simCountryCode = CountryFlags.countryCodes[countryIndex];

		// get all phone numbers in the phone from acceptable sources
		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
		phoneNumbers = telephonyInfo.getPhoneNumbers();

		// strip the country code from the numbers
		if (phoneNumbers != null)
		{
			for (int i = 0; i < phoneNumbers.size(); i++)
			{
				String number = phoneNumbers.get(i);

				if (number.startsWith("+"))
				{
					number = number.substring(1);
				}

				if (number.startsWith(simCountryCode))
				{
					number = number.substring(simCountryCode.length());
					phoneNumbers.set(i, number);
				}
			}
		}
	}

	/**
	 * Hides the info bar when the display is under 480 px tall; API 13 and later read the height
	 * through getSize, older versions through getHeight.
	 */
	@SuppressLint("NewApi")
	private void adjustForSmallScreen()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int screenHeight = 0;

		if (Build.VERSION.SDK_INT >= 13)
		{
			Point point = new Point();
			display.getSize(point);
			screenHeight = point.y;
		}
		else
		{
			screenHeight = display.getHeight();
		}

		if (screenHeight < 480)
		{
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}
	}

	/**
	 * Both receiver registrations and any running request timer are released so nothing calls back
	 * into a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		unregisterReceiver(smsReceiver);
		if (countDownTimer != null)
			countDownTimer.cancel();

		super.onDestroy();
	}

	/**
	 * Returns the screen to number entry and clears fullNumber, so a stale number is never reused.
	 */
	private void resetSignupView()
	{
		fullNumber = "";

		signupButton.setVisibility(View.VISIBLE);
		countryButton.setVisibility(View.VISIBLE);
		countryCodeText.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.GONE);
		resendButton.setVisibility(View.GONE);
		noSmsButton.setVisibility(View.GONE);

		titleText.setText(R.string.signup_text_1);
		infoText.setText(R.string.signup_info_1);

		titleText.setVisibility(View.VISIBLE);
		infoText.setVisibility(View.VISIBLE);

		numberField.setHint("");
		numberField.setInputType(InputType.TYPE_CLASS_PHONE);
		findViewById(R.id.tv3).setVisibility(View.VISIBLE);
	}

	/**
	 * Switches the same field to hidden numeric pin entry and hides the country controls.
	 */
	private void showVerificationView()
	{
		signupButton.setVisibility(View.GONE);
		countryButton.setVisibility(View.GONE);
		countryCodeText.setVisibility(View.GONE);
		confirmButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.VISIBLE);
		noSmsButton.setVisibility(View.GONE);

		numberField.setText("");

		titleText.setVisibility(View.GONE);
		infoText.setVisibility(View.GONE);

		numberField.setHint(getResources().getString(R.string.verification_code));
		numberField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		findViewById(R.id.tv3).setVisibility(View.INVISIBLE);
	}

	private String fullNumber;

	/**
	 * Builds fullNumber from the country code and the entry, dropping one leading zero; e.g. "+44"
	 * and "07123" give "+447123". Checks then run in order: a country is chosen, a number is
	 * typed, PacketizerClock is ready. Only then does smsSignupEnabled choose between the IMEI SMS
	 * dialog (5) and the plain confirmation dialog.
	 */
	public void onSignUp(View view)
	{
		resetSignupView();
		String enteredNumber = numberField.getText().toString();
		if (enteredNumber.startsWith("0"))
		{
			fullNumber = countryCodeText.getText().toString() + enteredNumber.substring(1);
		}
		else
		{
			fullNumber = countryCodeText.getText().toString() + enteredNumber;
		}
		if (countryCodeText.getText().toString().length() == 0)
			Toast.makeText(ChangeNumberActivity.this, "Please select a country first.", Toast.LENGTH_LONG)
					.show();
		else
			if (numberField.getText().length() == 0)
				Toast.makeText(ChangeNumberActivity.this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
			else
				if (!PacketizerClock.isReady())
					Toast.makeText(ChangeNumberActivity.this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
				else
					if (SIPProvider.smsSignupEnabled)
					{
						// Removing first makes onCreateDialog build the dialog anew each time
						// instead of reusing a cached one.
						removeDialog(5);
						showDialog(5);
					}
					else
					{
						showConfirmDialog();
					}
	}

	/**
	 * On OK, SignupRequester starts with the fullNumber built by onSignUp; on Cancel the number
	 * field is emptied.
	 */
	private void showConfirmDialog()
	{
		final ConfirmDialog confirmDialog = new ConfirmDialog(ChangeNumberActivity.this, getString(R.string.continue_button), String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), fullNumber));
		confirmDialog.setButtonTexts(getString(R.string.ok_button), getString(R.string.cancel));
		confirmDialog.getYesButton().setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				confirmDialog.dismiss();
				new Handler().post(new SignupRequester());
			}
		});
		confirmDialog.getNoButton().setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				confirmDialog.dismiss();
				numberField.setText("");
			}
		});
		confirmDialog.show();
	}

	/**
	 * Clearing the acknowledgement lets the next SignupRequester send requests again.
	 */
	public void onResend(View view)
	{
		smsAcknowledged = false;
		numberField.setText("");
		resetSignupView();
	}

	public void onVoice(View view)
	{
		// Rebuilt each time so its message shows the current fullNumber.
		removeDialog(1);
		showDialog(1);
	}

	/**
	 * A typed pin takes the same path as one read from SMS: stored as TEMP_PIN, then verified.
	 */
	public void onActivate(View view)
	{
		if (numberField.getText().length() == 0)
		{
			Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
			return;
		}

		preferences.edit().putString("TEMP_PIN", numberField.getText().toString()).commit();
		new Handler().post(new PinVerifier());
	}

	/**
	 * Builds dialogs by id: 1 asks for a voice-call pin, 3 confirms exit, 4 confirms a pin by SMS,
	 * 5 offers to send an SMS with the IMEI.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 3:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
						.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								exitActivity();
							}
						}).setNegativeButton(R.string.no_button, null).create();

			case 1:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setTitle(R.string.continue_button)
						.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), fullNumber, getString(R.string.app_name)))
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Asks the dialer service for a voice call instead of an SMS.
								sendDialerIntent("requesttype", "voicecall");
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								numberField.setText("");
							}
						}).create();

			case 4:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setTitle(R.string.continue_button)
						.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), fullNumber))
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								new Handler().post(new SignupRequester());
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								numberField.setText("");
								dismissDialog(4);
							}
						}).create();
				
			case 5:
				return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setTitle(R.string.continue_button)
						.setMessage(R.string.signup_message_want_to_send_sms)
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Posted so the SMS is sent after the dialog's click handling has
								// returned.
								new Handler().post(
									new Runnable(){
										@Override
										public void run() {
											sendSmsWithImei();
										}
									}
								);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								numberField.setText("");
								dismissDialog(5);
							}
						}).create();

			default:
				return null;
		}
	}

	/**
	 * Sends "IMEI:" followed by the device IMEI as an SMS, then starts SignupRequester. Any
	 * exception during sending shows a retry message and no change request is made.
	 */
	private void sendSmsWithImei()
	{
		String imei = ContactNameResolver.getImei(this);
		String smsMessage = "IMEI:" + imei;
		try
		{
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage("01000000000", null, smsMessage, null, null);
			
			Toast.makeText(getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
			
			new Handler().post(new SignupRequester());
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Clears subscribers, call logs and SMS logs before the profile opens.
	 */
	private void openProfileAfterSignup()
	{
		if (profileOpened)
			return;

		profileOpened = true;

		// clear subscribers, call-logs and sms-logs
		DataHelper.getInstance(this).clearSubscribers();
		DataHelper.getInstance(this).clearCallLogs();
		DataHelper.getInstance(this).clearSmsLogs();
		
		// open profile activity
		Intent profileIntent = new Intent(this, ProfileActivity.class);
		startActivity(profileIntent);
	}

	/**
	 * Saves the digits of fullNumber as the temporary username and phone, e.g. "+44 7123" becomes
	 * "447123". A 30 s timer then sends a change request about every 3 s until sms_ack arrives,
	 * and after 30 s shows the pin view whether or not the acknowledgement came.
	 */
	private class SignupRequester implements Runnable
	{
		public void run()
		{
			// store the new number as temporary username and phone
			preferences.edit().putString("username_changed", fullNumber.replaceAll("\\D", ""))
					.putString("phone_changed", fullNumber.replaceAll("\\D", "")).commit();
			showProgressDialog(getString(R.string.waiting_for_sms));

			countDownTimer = new CountDownTimer(30000L,
          3000L) {

				@Override
				public void onTick(long millisUntilFinished)
				{
					if (!smsAcknowledged)
					{
						sendDialerIntent("requesttype", "signup_changenum");
					}
				}

				@Override
				public void onFinish()
				{
					showVerificationView();
					dismissProgressDialog();
				}
			}.start();
		}
	}

	/**
	 * Any previous dialog is dismissed first, so at most one progress dialog is tracked and shown.
	 */
	private void showProgressDialog(String message)
	{
		Point point = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(point);

		dismissProgressDialog();
		progressDialog = new LoadingDialog(ChangeNumberActivity.this, message, point);
		progressDialog.show();
	}

	private void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Cancels any running timer, such as SignupRequester's, so the two never tick at once. It
	 * sends one verification request right away and resends every 2 s for up to 20 s while
	 * pinInProgress holds. A "failed" report or the end of the 20 s without "success" returns to
	 * the pin view with an invalid-password message.
	 */
	private class PinVerifier implements Runnable
	{
		@Override
		public void run()
		{
			pinInProgress = true;
			Log.d("Signup", "OnActivateRunnable");

			// show progress dialog
			showProgressDialog(getString(R.string.singup_in_progress));

			// start timer to wait for result
			if (countDownTimer != null)
				countDownTimer.cancel();
			countDownTimer = new CountDownTimer(20000L,
					2000L)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					if (pinInProgress)
					{
						sendDialerIntent("requesttype", "pinverification_changenum");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					}
					else
					{
						// cancel timer
						countDownTimer.cancel();

						if (signupSucceeded == false)
						{
							Toast.makeText(ChangeNumberActivity.this, R.string.invalid_password,
									Toast.LENGTH_LONG).show();
							showVerificationView();
							dismissProgressDialog();
							signupSucceeded = false;
						}
					}
				}

				@Override
				public void onFinish()
				{
					if (signupSucceeded == false)
					{
						Toast.makeText(ChangeNumberActivity.this, R.string.invalid_password,
								Toast.LENGTH_LONG).show();
						showVerificationView();
						dismissProgressDialog();
						signupSucceeded = false;
					}
				}
			}.start();
			// Sends at once rather than waiting for the first tick.
			sendDialerIntent("requesttype", "pinverification_changenum");
		}
	}

	/**
	 * Every request to the dialer service goes out as a local broadcast with a single extra.
	 */
	private void sendDialerIntent(String key, String value)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Back closes the screen; false is returned for every key.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		KeyCharacterMap key = KeyCharacterMap.load(event.getDeviceId());
		char number = key.getNumber(keycode);

		if (keycode == KeyEvent.KEYCODE_BACK)
		{
			exitActivity();
			return false;
		}
		return false;
	}

	/**
	 * The empty "start_registration" extra is itself the signal.
	 */
	private synchronized void startRegistration()
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void exitActivity()
	{
		this.finish();
	}

	/**
	 * A picked number is recognised by its "Return Action" extra whatever the request code; a
	 * country needs request code 100 and RESULT_OK. The country index is looked up from the
	 * returned name to set flag, name and "+" code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// nothing to do without returned data
		if (data == null)
		{
			return;
		}
		else
			if (data.hasExtra("Return Action")
					&& data.getStringExtra("Return Action")
							.equals("PickFromMultipleContactsForMultipleLineNumbers"))
			{
				// set the picked number to the number field
				String selectedNumber = data.getStringExtra("NumberPicked");
				// onSignUp rebuilds fullNumber from the field anyway, so the field text is what
				// counts.
				fullNumber = selectedNumber;
				numberField.setText(selectedNumber);
				hasMultipleNumbers = false;
			}
			else
				if (requestCode == 100 && resultCode == RESULT_OK)
			{
				String selectedCountry = data.getStringExtra("CountryName");
				int countryIndex = CountryFlags.indexOfCountryName(selectedCountry);

				Drawable flag = getResources().getDrawable(CountryFlags.flagResources[countryIndex]);
				flag.setBounds(0, 0, 60, 40);

				countryButton.setCompoundDrawables(flag, null, arrowDrawable, null);

				countryButton.setText(CountryFlags.countryNames[countryIndex]);
				countryCodeText.setText("+" + CountryFlags.countryCodes[countryIndex]);
			}
	}

	/**
	 * Puts the SIM's country flag, name and "+" code on the controls. An empty ISO code or one not
	 * in CountryFlags returns early, leaving the code text empty, so onSignUp asks for a country.
	 */
	private void setupSimCountry()
	{
		countrySelected = false;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		simCountryIso = telephonyManager.getSimCountryIso();

		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
		phoneNumbers = telephonyInfo.getPhoneNumbers();

		if (simCountryIso == null || simCountryIso.length() == 0)
			return;

		// get country position from CountryFlags database
		int countryIndex = CountryFlags.getIndexByIso(simCountryIso);
		if (countryIndex == -1)
			return;

		Drawable flag = getResources().getDrawable(CountryFlags.flagResources[countryIndex]);
		flag.setBounds(0, 0, 60, 40);

		countryButton.setCompoundDrawables(flag, null, arrowDrawable, null);

		countryButton.setText("  " + CountryFlags.countryNames[countryIndex] + "  ");
		countryCodeText.setText("+" + CountryFlags.countryCodes[countryIndex]);

		countrySelected = true;
	}

	/**
	 * While the number picker is open, resuming does nothing further.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (hasMultipleNumbers)
		{
			return;
		}
	}
}
