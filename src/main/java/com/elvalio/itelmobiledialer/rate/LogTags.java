/*
 * Holds one private log tag constant, readable only inside this class.
 */
package com.elvalio.itelmobiledialer.rate;

public class LogTags {

    private static final String TAG = "i";

}
