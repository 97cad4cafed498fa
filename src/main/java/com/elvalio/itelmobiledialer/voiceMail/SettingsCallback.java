/*
 * Callback that receives one integer status code when an operation finishes.
 */
package com.elvalio.itelmobiledialer.voiceMail;

public interface SettingsCallback {

    void onResult(int statusCode);
}
