/*
 * Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.errors.LIAuthError (the error an
 * auth callback reports), which is not served here. The app's files only name the type.
 */
package com.linkedin.platform.errors;

public class LIAuthError {
}
