/*
 * Tests ProfileActivity against StandInServer. The stored profile is fetched into the form, saving
 * checks the first name and email and sends the fields, a failed fetch falls back to the stored
 * profile, and a picked photo goes through UCrop and is uploaded. setUp starts the server and
 * SIPProvider, stores the credentials, opens the activity and waits for "is_profile_set", which
 * the tests treat as the sign that the fetch has finished. The @After method puts back the server
 * account's name and email, since the first test changes them.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.ivoipe.tikki.R;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2, job 3: the profile loads from the stand-in, saving checks the fields and sends them, a photo is cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "MobileDialer" preferences the app reads; the tests write credentials here and poll
     * its flags.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    private StandInServer server;
    private ProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        com.elvalio.itelmobiledialer.signalling.SIPProvider.getInstance().start(app);
        prefs.edit().putString("username", "8801711000001").putString("password", "4711").commit();
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // No test touches the form until the profile has loaded.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getBoolean("is_profile_set", false);
            }
        });
    }

    @Test
    public void loadsTheProfileAndChecksFirstNameAndEmailOnSave() throws Exception {
        // The server holds "Ann Marie Lee": the last word goes to the last name and the rest to
        // the first name.
        assertEquals("Ann Marie", text(R.id.first_name));
        assertEquals("Lee", text(R.id.last_name));
        assertEquals("ann@example.com", text(R.id.email));

        ((EditText) profile.findViewById(R.id.first_name)).setText(" ");
        // A first name of a single space is refused with a toast, so a blank name counts as empty.
        profile.findViewById(R.id.done).performClick();
        assertEquals("Please insert first name ", ShadowToast.getTextOfLatestToast());
        ((EditText) profile.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) profile.findViewById(R.id.email)).setText("ann@");
        // "ann@" is refused with an alert dialog, and the activity stays open.
        profile.findViewById(R.id.done).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertFalse(profile.isFinishing());

        alert.dismiss();
        ((EditText) profile.findViewById(R.id.first_name)).setText("Annie");
        ((EditText) profile.findViewById(R.id.last_name)).setText("Lee-Smith");
        ((EditText) profile.findViewById(R.id.email)).setText("annie.lee@example.org");
        // Valid fields are accepted and the activity finishes.
        profile.findViewById(R.id.done).performClick();
        assertTrue(profile.isFinishing());

        // the saved profile reaches the server and comes back when the profile opens again
        final StandInServer.Account account = server.accounts.get("8801711000001");
        // The server gets the first and last names joined by a space.
        StandInServer.await(() -> "Annie Lee-Smith".equals(account.name));
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The new instance fetches again, so this waits until the form is filled.
        StandInServer.await(() -> text(R.id.first_name).length() > 0);
        assertEquals("Annie Lee-Smith annie.lee@example.org", text(R.id.first_name) + " " + text(R.id.last_name) + " " + text(R.id.email));
    }

    /** A fetch that fails keeps the stored profile; saving it lets the user leave the next time. */
    @Test
    public void aFailedFetchShowsTheStoredProfileAndSavingItLetsTheUserLeave() throws Exception {
        // A wrong password makes the fetch fail, and clearing "is_profile_set" makes the activity
        // try to fetch.
        prefs.edit().putString("password", "wrong").putBoolean("is_profile_set", false).commit();
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Waits until the form shows something, or ends at once when no fullName is stored to fall
        // back on.
        StandInServer.await(() -> text(R.id.first_name).length() > 0 || prefs.getString("fullName", "").isEmpty());
        // The form shows the profile that setUp's successful fetch stored.
        assertEquals("Ann Marie Lee ann@example.com", text(R.id.first_name) + " " + text(R.id.last_name) + " " + text(R.id.email));

        // Saving the stored profile marks it as set, so the next instance lets the back button
        // finish the activity.
        profile.findViewById(R.id.done).performClick();
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.settings_back_btn).performClick();
        assertTrue(profile.isFinishing());
    }

    @After
    public void restoreTheSeededProfile() {
        // Puts back the values the server account had at the start, because the first test saves
        // new ones.
        server.accounts.get("8801711000001").name = "Ann Marie Lee";
        server.accounts.get("8801711000001").email = "ann@example.com";
    }

    @Test
    public void aPickedPhotoIsCroppedAndUploaded() throws Exception {
        // The upload button starts a chooser; the test answers it with a content Uri for an image.
        profile.findViewById(R.id.upload_image).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // The next started activity is the UCrop request; its output Uri is where the cropped file
        // is expected.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        FileOutputStream out = new FileOutputStream(new File(output.getPath()));
        // A 200x200 JPEG is written at the output path, so the upload has a real file to send.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.accounts.get("8801711000001").picture != null;
            }
        });
        // The uploaded bytes must match the size of the cropped file.
        assertEquals(new File(output.getPath()).length(), server.accounts.get("8801711000001").picture.length);
        // After the upload, the owner image must show a BitmapDrawable.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) profile.findViewById(R.id.ownerImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
            }
        });
    }

    /**
     * Reads the current text of the EditText with the given id in the current profile instance.
     */
    private String text(int id) {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }
}
