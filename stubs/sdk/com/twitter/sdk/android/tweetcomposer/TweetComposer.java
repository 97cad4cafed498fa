// Stand-in for the Twitter SDK's TweetComposer: its Builder's show() starts an ACTION_SEND with the
// text and link (and the image, if any), to the Twitter app when it is installed.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text = "";
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(image == null ? "text/plain" : "image/jpeg");
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, image);
            }
            intent.setPackage("com.twitter.android");
            // No Twitter app: any ACTION_SEND handler gets it, where the SDK opens its web
            // composer.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                intent.setPackage(null);
            }
            context.startActivity(intent);
        }
    }
}
