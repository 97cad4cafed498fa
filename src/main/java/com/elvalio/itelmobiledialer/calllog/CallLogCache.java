package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * What the recent-calls list looked up about each number, kept between rows; cleared when the
 * phone's contacts change.
 */
public class CallLogCache {
    /**
     * These maps are static, so entries outlive the activity and are shared by every row and
     * screen that uses them.
     */
    public static HashMap<String, String> numberCache = new HashMap<String, String>();
    /**
     * This maps a number to its contact name, or to the number itself when there is no contact.
     */
    public static HashMap<String, String> nameCache = new HashMap<String, String>();
    public static HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
}
