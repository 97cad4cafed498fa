package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.dialer.ProfileApi;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Profile pictures: the files they are kept in, decoding them, and the upload of the user's own.
 */
public class ProfileImageUtils {

    private Context context;

    public ProfileImageUtils(Context context) {
        this.context = context;
    }

    /** The file of the profile picture of a number or token; null names the user's own picture. */
    public static File getProfileImageFile(Context context, String name) {
        // mkdirs runs on every call, so the folder exists before any write. It does nothing when
        // the folder is already there.
        File directory = new File(context.getFilesDir(), "profile_images");
        directory.mkdirs();
        // Example: null gives profile_images/own.jpg, and "123" gives profile_images/123.jpg.
        return new File(directory, (name == null ? "own" : name) + ".jpg");
    }

    /**
     * Decodes the picture, scaled down by powers of two while it stays at least height x width;
     * sizes of 0 decode it at full size. Null when there is no picture.
     */
    public static Bitmap decodeSampledBitmap(String path, int height, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads the bounds only. It fills outHeight and outWidth without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Halving stops before either side would drop below its target. Example: a 4000 high, 3000
        // wide image with targets 1000 and 700 gives 4000/2 and 3000/2, then 4000/4=1000 and
        // 3000/4=750, which gives 4. At 8, 500 < 1000, so it stops and decodes at 1000x750.
        while (height > 0 && width > 0 && options.outHeight / (options.inSampleSize * 2) >= height
                && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Uploads the picture at imagePath as the user's own (url ends in "?"); once the server has it,
     * it is kept as the own profile picture and shown in imageView.
     */
    public void uploadImage(final String url, final ImageView imageView, final String user, final String pass,
                            final String imagePath) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Each upload fetches a fresh nonce, and the digest sent with it is built from
                    // that nonce.
                    String nonce = ProfileApi.getNonce(url, "getNonce", user).nonce;
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + "action=uploadPicture&user=" + user
                            + "&nonce=" + nonce + "&password=" + ProfileApi.computeDigest(nonce, user, pass)).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "image/jpeg");
                    // copy closes the request body, which ends the upload before the response is
                    // read.
                    copy(imagePath, connection.getOutputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Only the first response line is parsed, as JSON. A status of 0 means the
                    // server took the picture.
                    int status = new JSONObject(reader.readLine()).getInt("status");
                    reader.close();
                    connection.disconnect();
                    if (status != 0) {
                        return false;
                    }
                    // The local copy is written only after the server accepted it, so own.jpg
                    // never holds a refused picture.
                    copy(imagePath, new FileOutputStream(getProfileImageFile(context, null)));
                    return true;
                } catch (Exception e) {
                    Log.e("ProfileImageUtils", "upload failed: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean uploaded) {
                if (uploaded) {
                    // Runs on the main thread. Sizes of 0 decode the picture at full size.
                    imageView.setImageBitmap(decodeSampledBitmap(getProfileImageFile(context, null).getAbsolutePath(), 0, 0));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Closes both streams, the caller's out included.
     */
    private static void copy(String path, OutputStream out) throws IOException {
        FileInputStream in = new FileInputStream(path);
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the file, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
