package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileImageUtilsTest {

    @Test
    public void uploadsThePictureKeepsItAsTheOwnPictureAndShowsIt() throws Exception {
        final StandInServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getCacheDir(), "cropped.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        final ImageView view = new ImageView(app);

        new ProfileImageUtils(app).uploadImage("http://127.0.0.1:18080/billing/profilePictureHandler.do?", view,
                "8801711000002", "2222", picture.getAbsolutePath());
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != null;
            }
        });

        assertEquals(picture.length(), server.accounts.get("8801711000002").picture.length);
        Bitmap own = ProfileImageUtils.decodeSampledBitmap(ProfileImageUtils.getProfileImageFile(app, null).getAbsolutePath(), 50, 50);
        assertEquals(100, own.getWidth());
        assertNotNull(view.getDrawable());
    }
}
