// Stand-in for the Facebook SDK's AccessToken: a signed-in user's token. Sign-in with Facebook is
// not rebuilt, so there is never a current token.
package com.facebook;

import java.util.Date;

public class AccessToken {
    private final Date expires;

    public AccessToken(Date expires) {
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
