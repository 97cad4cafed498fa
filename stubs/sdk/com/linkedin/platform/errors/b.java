/*
 * Stand-in for the LinkedIn Mobile SDK's error class com.linkedin.platform.errors.b (under that
 * obfuscated name, the error an auth callback reports), which is not served here. The app's files
 * only name the type.
 */
package com.linkedin.platform.errors;

public class b {
}
