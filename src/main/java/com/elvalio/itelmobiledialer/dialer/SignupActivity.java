package com.elvalio.itelmobiledialer.dialer;

/**
 * The first signup: the same flow as changing the number, for an app without an account.
 */
public class SignupActivity extends ChangeNumberActivity {
}
