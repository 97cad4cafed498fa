/*
 * Lets the user spread an invite link, passed in the "branchLink" extra, through three actions: a
 * Facebook post through the ShareButton, a plain-text message to the com.facebook.orca app or its
 * store page when the app is absent, and a Facebook app invite that logs in first when there is no
 * valid token. One CallbackManager receives onActivityResult and routes results to the callbacks
 * registered on the share dialog, the login manager and the share button. After a login, the
 * static pendingAction picks what to run next. Most paths finish the activity at once; a share
 * finishes it in onResume when the user comes back.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.ivoipe.tikki.R;

import java.util.Arrays;

public class FacebookSharingActivity extends Activity {
	/**
	 * Set when the share view is tapped; onResume reads it to close the screen after the share
	 * flow returns.
	 */
	public boolean shareClicked;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private TextView fbShareView;
	private TextView privateMessageButton;
	private TextView inviteNotificationButton;
	private AppInviteContent appInviteContent;
	private ShareLinkContent shareLinkContent;


	String branchLink = "";
	ShareButton shareButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before setContentView; the SDK is initialised before the layout, which holds a
		// ShareButton, is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FacebookSdk.sdkInitialize(this.getApplicationContext());

		setContentView(R.layout.activity_facebook);

		// The link that every share path below sends.
		branchLink = getIntent().getStringExtra("branchLink");
		System.out.println("facebookBranchLink = " + branchLink);

		shareClicked = false;

		shareButton = (ShareButton)findViewById (R.id.imageButtonFBShare);
		shareButton.setBackgroundResource(R.drawable.btn_facebook_items_back);
		// Zero resource ids clear the button's compound drawables, leaving only the background.
		shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,  0);

		setupFacebook();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Also runs right after onCreate while the flag is still false, so only a resume after a
		// share tap closes the screen.
		if( shareClicked ) {
			shareClicked = false;
			finish();
		}
	}

	/**
	 * Only stores the post on the ShareButton; replaceAll swaps every "name" in the sms_content
	 * text for the app name, and since the pattern has no regex metacharacters it works as a plain
	 * text replace.
	 */
	public void shareLink() {

		ShareLinkContent content =
				new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(branchLink))
						.setImageUrl(Uri.parse(Invite_Activity.APP_IMAGE_URL))
						.setContentTitle(getString(R.string.app_name))
						.setContentDescription(getString(R.string.sms_content).replaceAll("name",
								getString(R.string.app_name)))

						.build();

		shareButton.setShareContent(content);
	}

	private void sendPrivateMessage() {

		// Sends straight to the app when its package is found, otherwise shows its store page; the
		// screen closes either way.
		if(isPackageInstalled("com.facebook.orca")) {
			sendMessengerIntent();
		}
		else openPlayStore("com.facebook.orca");

		finish();
	}

	private void loginAndInvite() {

		// Without a usable token the invite is recorded in pendingAction and login starts; the
		// login success callback calls this method again, and by then the token is current, so the
		// invite branch runs.
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
			pendingAction = PENDING_ACTION_INVITE;
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
		}
		else {
			// When the SDK reports that the invite dialog cannot be shown, a toast says so and the
			// screen still closes.
			if(AppInviteDialog.canShow()) {
				AppInviteDialog.show(this, appInviteContent);
			}
			else {
				showToast("Invitation cannot be sent.");
			}
			finish();
		}
	}

	private void setupFacebook() {

		FacebookSdk.sdkInitialize(this.getApplicationContext());

		// Every callback registered below depends on this manager getting results in
		// onActivityResult.
		callbackManager = CallbackManager.Factory.create();

		shareDialog = new ShareDialog(this);

		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result postResult) {
				System.out.println("bbbbbbaaaaaaaaaaaa");
				if( postResult.getPostId() != null) {
					System.out.println("aaaaaaaaaaaa");
				}
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				showToast("Post Error: " + error.getMessage());
			}
		});

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						accessToken = loginResult.getAccessToken();
						// The default 0 of pendingAction matches neither constant, so a login with
						// nothing pending only finishes the screen.
						if (pendingAction == PENDING_ACTION_POST) {
							shareLinkWithButton();
						} else if (pendingAction == PENDING_ACTION_INVITE) {
							loginAndInvite();
						}
						finish();
					}

					@Override
					public void onCancel() {
						showToast("Cancelled.");
						finish();
					}

					@Override
					public void onError(FacebookException exception) {
						showToast("Login Error: " + exception.getMessage());
						System.out.println(exception.toString());
						finish();
					}
				}
		);


		// Same id as shareButton, so this is the same view under a TextView type; its click
		// listener sets the share content.
		fbShareView = (TextView)findViewById (R.id.imageButtonFBShare);
		privateMessageButton = (TextView) findViewById (R.id.send_private_message_button);
		inviteNotificationButton = (TextView) findViewById (R.id.send_invite_notification_button);

		// Content for the app invite path; the share-link content below is set on the button when
		// a post is pending after login.
		appInviteContent =
				new AppInviteContent.Builder()
						.setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
						.setPreviewImageUrl("http://203.0.113.10/512X512.png")
						.build();

		shareLinkContent =
				new ShareLinkContent.Builder()
						.setContentTitle(getString(R.string.app_name))
						.setContentDescription(getString(R.string.sms_content).replaceAll("name",
								getString(R.string.app_name)))
						.setImageUrl(Uri.parse("http://203.0.113.10/512X512.png") )
						.build();

		fbShareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Log.i("facebook-test","");
				shareClicked = true;
				shareLink();
			}
		});

		privateMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPrivateMessage();
			}
		});

		inviteNotificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAndInvite();
			}
		});
		
		

		shareButton.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result postResult) {
				
				ReferralInviteManager fbInvite = new ReferralInviteManager(FacebookSharingActivity.this);
				// After a successful post, the share is reported through ReferralInviteManager
				// with the "FB:Share;;" prefix and the stored Facebook referral id.
				fbInvite.confirmInvite("FB:Share;;"+ ReferralInviteManager.facebookReferralId);
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {
				showToast("Post Error: " + error.getMessage());
			}
		});
	}
	
	private void showToast(String text)
	{
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	// What to do once a Facebook login completes
	private static final int PENDING_ACTION_POST = 1;
	private static final int PENDING_ACTION_INVITE = 2;
	/**
	 * Static, so the pending action outlives this activity instance while login runs.
	 */
	private static int pendingAction;
	private static AccessToken accessToken = null;


	private void shareLinkWithButton() {
		shareButton.setShareContent(shareLinkContent);
	}

	private void sendMessengerIntent() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.setPackage("com.facebook.orca");

		// The message is the sms_content text with "name" replaced, a blank line, then the link.
		sendIntent.putExtra( Intent.EXTRA_TEXT,
				getString(R.string.sms_content).replaceAll("name",
						getString(R.string.app_name)) +
						"\n\n" + branchLink );

		sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(sendIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here is what delivers login and share results to the callbacks registered in
		// setupFacebook.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = getApplicationContext().getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which becomes
			// false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void openPlayStore(String id) {
		try {
			openUrl("market://details?id=" + id);
		} catch (ActivityNotFoundException anfe) {
			openUrl("http://play.google.com/store/apps/details?id=" + id);
		}
	}

	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

}
