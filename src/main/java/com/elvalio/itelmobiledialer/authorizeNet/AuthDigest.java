package com.elvalio.itelmobiledialer.authorizeNet;

import com.elvalio.itelmobiledialer.rate.PackageInfo;

/**
 * The digest the payment server checks: lower-case hex MD5 of nonce + user + password, as the
 * other APIs digest.
 */
public class AuthDigest {

    public static String compute(String user, String password, String nonce) {
        // The arguments arrive as user, password, nonce, but the digest takes nonce first; keep
        // this order.
        return PackageInfo.computeMd5(nonce, user, password);
    }
}
