/*
 * Shows and edits the user's profile: a photo, a first and last name, and an email. Stored values
 * come from the "MobileDialer" preferences, and a background ProfileInfoTask then asks the billing
 * server for the current name and email. A picked photo goes from the camera or gallery through a
 * square UCrop crop and is uploaded with the stored username and password. Saving writes the name,
 * email and the "is_profile_set" flag, then broadcasts to the dialer. Back navigation is blocked
 * until that flag is true.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserHelper;
import com.elvalio.itelmobiledialer.ims.ProfileImageUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends Activity {

    private EditText firstNameField, lastNameField, emailField;
    private SharedPreferences preferences;
    private String fullName, email;
    /**
     * imagePath holds the cropped file's path. serverUri is the upload endpoint and ends in "?".
     */
    private String imagePath, serverUri;
    /**
     * Base endpoint without a trailing "?". ProfileInfoTask uses it for both the nonce and
     * profile-info requests.
     */
    public String profilePictureUrl;
    private String username, password;
    private ImageView ownerImage;
    /**
     * URI of the file the camera writes into. It also serves as UCrop's output destination.
     * pickImage sets it, and onActivityResult reads it on both result passes.
     */
    private Uri imageUri;

    /**
     * Shared static value, filled in onCreate with the current display size.
     */
    public static Point displaySize = new Point();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Both endpoints are built from the same billing URL. serverUri goes to uploadImage and
        // profilePictureUrl goes to ProfileInfoTask.
        serverUri = SIPProvider.getInstance().billingUrl + "profilePictureHandler.do?";
        profilePictureUrl = SIPProvider.getInstance().billingUrl + "profilePictureHandler.do";

        Log.i("Dialer-Billing","[ProfileActivity] serverUri = " + serverUri);
        Log.i("Dialer-Billing","[ProfileActivity] profilePictureBaseUrl = " + profilePictureUrl);

        // Credentials default to "" when absent and are passed unchanged to the upload and to the
        // info request.
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");

        // The title extra is optional. Without it the layout's own title text stays.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("title")) {
            String title = extras.getString("title");
            TextView text = (TextView) findViewById(R.id.title);
            text.setText(title);
        }

        ownerImage = (ImageView) findViewById(R.id.ownerImage);
        // Runs during onCreate, so the image view's height and width are whatever it reports at
        // this point.
        loadProfilePicture();

        ImageView uploadProfile = (ImageView) findViewById(R.id.upload_image);
        uploadProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        emailField = (EditText) findViewById(R.id.email);

        // Must follow the findViewById calls above, because the task's callback writes into these
        // three fields.
        fetchProfileInfo();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.back_button_layout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Click handler keyed by view id. It covers the back button and the done button.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_back_btn: {
                // Leaving is only allowed once "is_profile_set" is true; that flag is set when the
                // profile is saved or the server returned a non-"null" name or email.
                if (preferences.getBoolean("is_profile_set",false)) {
                    finish();
                } else {
                    Toast.makeText(ProfileActivity.this, "Please save your profile information", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.done: {
                // Trace: first "Ann" and last "Lee" give "Ann Lee". An empty last name gives "Ann
                // ", which applyProfileInfo later splits back into "Ann" and "".
                fullName = firstNameField.getText().toString() + " " + lastNameField.getText().toString();
                email = emailField.getText().toString().trim();

                // Only the first name is required. The last name may be empty, and an empty email
                // skips validation.
                if (firstNameField.getText().toString().trim().length() <= 0) {
                    Toast.makeText(ProfileActivity.this, "Please insert first name ", Toast.LENGTH_LONG).show();
                    return;
                }

                else if (email.length() > 0 && !isValidEmail(email)) {
                    // Blocking dialog that only the OK button closes. The user stays on the form
                    // to correct the email.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProfileActivity.this);

                    dialogBuilder.setCancelable(false)
                            .setMessage("Invalid Email Address! Please enter a correct Email Address")
                            .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = dialogBuilder.create();
                    alert.show();
                    return;
                } else {
                    // commit writes synchronously, so "is_profile_set" is stored before the
                    // broadcast and finish. The broadcast carries an empty "send_profile" extra on
                    // the dialer's action.
                    preferences.edit()
                            .putString("fullName", fullName)
                            .putString("userEmain", email)
                            .putBoolean("is_profile_set",true)
                            .commit();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("send_profile", ""));
                    finish();
                }

                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the first-name field's window token, which belongs to the same window as the other
        // fields.
        imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
    }

    private void pickImage() {

        try {
            // The output file must exist before any camera intent is built, because each one
            // receives its URI. If creation fails, no chooser is shown.
            imageUri = Uri.fromFile(ContactNameResolver.createImageFile());
        } catch (java.io.IOException ex) {
            Log.e("ProfileActivity", "Expetion creating Image File " + ex);
            ex.printStackTrace();
            return;
        }

        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listofInfo = packageManager.queryIntentActivities(captureIntent, 0);

        // Builds one explicit copy of the capture intent for every activity that handles it. Each
        // copy writes to the same imageUri.
        for (ResolveInfo info : listofInfo) {
            final String packageName = info.activityInfo.packageName;

            final Intent intent = new Intent(captureIntent);

            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intent.setPackage(packageName);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Passes a front-camera hint under this extra key to the camera activity.
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // The gallery GET_CONTENT intent is the chooser's main entry. The camera intents are added
        // as extra initial choices.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        // Request code 100 is matched first in onActivityResult.
        startActivityForResult(chooserIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("ProfileActivity", "On activity result");

                boolean isCamera;
                // Source rules: no data means camera, and data without an action means gallery.
                // Otherwise the source is camera only if the action is ACTION_IMAGE_CAPTURE.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                final Uri selectedImageUri;

                if (isCamera) {
                    selectedImageUri = imageUri;
                } else {
                    selectedImageUri = (data == null ? null : data.getData());
                    // For a gallery pick, the file created for the camera is deleted. imageUri is
                    // still passed to UCrop below as the crop destination.
                    deleteImageFile(FileChooserHelper.getPath(ProfileActivity.this, imageUri));
                }

                try {
                    // Square crop, at most 200×200. Starting it from this activity returns its
                    // result here under UCrop.REQUEST_CROP. Any exception is only logged.
                    UCrop.of(selectedImageUri, imageUri).withAspectRatio(1f, 1f).withMaxResultSize(200, 200).start(ProfileActivity.this);
                } catch (Exception ex) {
                    Log.v("ProfileActivity", "Crop File create exception: " + ex.getMessage());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();

                // On cancel, the pre-created camera file is removed.
                deleteImageFile(FileChooserHelper.getPath(ProfileActivity.this, imageUri));
            }
        }

        // 69: crop request finished, 96: crop error
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // Checked independently of the block above. A request-100 result never matches
            // REQUEST_CROP, so one callback runs only one branch.
            Uri selectedImageUri = UCrop.getOutput(data);
            imagePath = FileChooserHelper.getPath(this, selectedImageUri);

            File selectedFile = new File(imagePath);
            // The upload runs only when the cropped file is present on disk.
            if (selectedFile.exists()) {
                ProfileImageUtils profileImage = new ProfileImageUtils(ProfileActivity.this);
                profileImage.uploadImage(serverUri, ownerImage, username, password, imagePath);
            }
        }
        else if (resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(ProfileActivity.this, getString(R.string.cropping_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns File.delete's result. Both callers ignore it.
     */
    private boolean deleteImageFile(String imagePath) {
        File file = new File(imagePath);
        return file.delete();
    }

    private void loadProfilePicture() {
        // Fallback order: the stored profile image file decoded to the view's size, then the
        // contact photo URI, then the default icon.
        File imageFile = ProfileImageUtils.getProfileImageFile(ProfileActivity.this, null);

        Bitmap bitmap = ProfileImageUtils.decodeSampledBitmap(imageFile.getAbsolutePath(),
                ownerImage.getHeight(), ownerImage.getWidth());

        if (bitmap != null) {
            ownerImage.setImageBitmap(bitmap);
        } else {
            Uri photoUri = ContactPhotoUtil.getPhotoUri(this);
            if (photoUri != null) {
                ownerImage.setImageURI(photoUri);
            } else { // No photoUri found
                ownerImage.setImageResource(R.drawable.unknown_profile_icon);
            }

        }
    }

    public boolean isValidEmail(CharSequence target) {
        // Null is rejected. Otherwise the whole string must match Android's EMAIL_ADDRESS pattern.
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void fetchProfileInfo() {
        // Loaded before the request so applyProfileInfo has values to show if the server call
        // fails.
        fullName = preferences.getString("fullName", "");
        email = preferences.getString("userEmain", "");

        // Runs in parallel on the thread pool. The empty String[] makes the cast in doInBackground
        // succeed.
        new ProfileInfoTask(profilePictureUrl, username, password)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed, even when the screen stays open. Other keys return false
        // without calling super.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                if (preferences.getBoolean("is_profile_set",false)) {
                    finish();
                } else {
                    Toast.makeText(ProfileActivity.this, "Please save your profile information", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Raw AsyncTask. Parameters arrive as Object[] and the result as Object, so both are cast back
     * by hand.
     */
    private class ProfileInfoTask extends AsyncTask {
        private String baseUrl;
        private String profileInfoAction = "getProfileInfo";
        private String nonceAction = "getNonce";

        private String username, password;

        public ProfileInfoTask(String baseUrl, String username, String password) {
            super();

            this.username = username;
            this.password = password;
            this.baseUrl = baseUrl;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object[] params) {
            // The array is the String[0] passed in fetchProfileInfo, so the cast to String[]
            // holds.
            return requestProfile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so applyProfileInfo can write to the views.
            applyProfileInfo((Integer) result);
        }

        protected Integer requestProfile(String... params) {
            // -1 stands for no response, and it stays -1 if the nonce call returns null.
            int responseCode = -1;

            try
            {
                ProfileApi.ApiResponse nonceResponse = ProfileApi.getNonce(baseUrl, nonceAction, username);
                if (nonceResponse != null) {
                    Log.d("Pelo", "Status Code at First Request:" + nonceResponse.status + " Nonce :" + nonceResponse.nonce);
                    // The nonce call's status is kept as the result. Only a profile request
                    // answering 0 replaces it.
                    responseCode = nonceResponse.status;

                    if (nonceResponse.nonce != null) {
                        // Digest is built from the nonce and the stored credentials. It is sent
                        // only when a nonce came back.
                        String digest = ProfileApi.computeDigest(nonceResponse.nonce, username, password);

                        ProfileApi.ApiResponse response = ProfileApi.sendProfileRequest(profileInfoAction, username,
                                nonceResponse.nonce,  digest, baseUrl);

                        if (response.status == 0) {
                            responseCode = response.status;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An exception leaves responseCode at its last value, -1 or the nonce status.
                e.printStackTrace();
            }

            return responseCode;
        }

        protected void applyProfileInfo(Integer result)
        {
            boolean isProfileInfoLoaded = false;

            // If result is 0 the server's values are applied. Any other code, including -1, shows
            // the stored name and email.
            if (result == 0) {
                // Reads the static ProfileApi.ProfileData fields. A null field leaves both the
                // view and the preference untouched.
                if (ProfileApi.ProfileData.name != null) {
                    // The literal string "null" clears the fields and the stored name, and does
                    // not count as loaded.
                    if (ProfileApi.ProfileData.name.equals("null")) {
                        firstNameField.setText("");
                        lastNameField.setText("");

                        preferences.edit().putString("fullName", "").apply();
                    } else {
                        // Splits at the last space: "Mary Ann Lee" becomes first "Mary Ann" and
                        // last "Lee", while "Mary" becomes first "Mary" and an empty last name.
                        int lastIndex = ProfileApi.ProfileData.name.lastIndexOf(' ');
                        if (lastIndex == -1) {
                            firstNameField.setText(ProfileApi.ProfileData.name);
                            lastNameField.setText("");
                        } else {
                            firstNameField.setText(ProfileApi.ProfileData.name.substring(0, lastIndex));
                            lastNameField.setText(ProfileApi.ProfileData.name.substring(lastIndex + 1));
                        }

                        Log.i("updateProfile", "[ProfileActivity] got username = " + ProfileApi.ProfileData.name);
                        preferences.edit().putString("fullName", ProfileApi.ProfileData.name).apply();

                        isProfileInfoLoaded = true;
                    }
                }

                if (ProfileApi.ProfileData.email != null) {
                    if (ProfileApi.ProfileData.email.equals("null")) {
                        preferences.edit().putString("userEmain", "").apply();
                        emailField.setText("");
                    } else {
                        preferences.edit().putString("userEmain", ProfileApi.ProfileData.email).apply();
                        emailField.setText(ProfileApi.ProfileData.email);

                        isProfileInfoLoaded = true;
                    }
                }
            } else {
                // Same last-space split applied to the stored fullName. For example, "Ann " gives
                // "Ann" and "".
                int lastIndex = fullName.lastIndexOf(' ');
                firstNameField.setText(lastIndex == -1 ? fullName : fullName.substring(0, lastIndex));
                lastNameField.setText(lastIndex == -1 ? "" : fullName.substring(lastIndex + 1));
                emailField.setText(email);
            }
            // A failed request does not reset the flag.
            if (isProfileInfoLoaded) {
                preferences.edit().putBoolean("is_profile_set", true).commit();
            }
        }
    }

}
