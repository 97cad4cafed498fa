// Stand-in for the Branch SDK's BranchUniversalObject, with the builder methods the app calls.
// generateShortUrl builds the link on the spot, with no Branch server:
// https://link.example.com/<identifier>?<metadata>&~channel=..&~feature=..&<control params>.
// Title, description, image and index mode are preview and search data that Branch's servers
// serve; the stand-in serves none, so they are not kept.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    private static final String LINK_HOST = "link.example.com";

    public enum CONTENT_INDEX_MODE {
        PUBLIC
    }

    private String canonicalIdentifier = "";
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 Branch.BranchLinkCreateListener callback) {
        Uri.Builder link = new Uri.Builder().scheme("https").authority(LINK_HOST).path(canonicalIdentifier);
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            link.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        link.appendQueryParameter("~channel", linkProperties.getChannel());
        link.appendQueryParameter("~feature", linkProperties.getFeature());
        for (Map.Entry<String, String> entry : linkProperties.getControlParams().entrySet()) {
            link.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Calls back before returning, with no server; Branch's SDK calls back later, once its
        // server has made the link.
        callback.onLinkCreate(link.build().toString(), null);
    }
}
