package com.elvalio.itelmobiledialer.recharge;

import com.elvalio.itelmobiledialer.dialer.AllContactActivity;

/**
 * The contact picker of the share-credit screen: AllContactActivity, which returns the picked
 * number as extra "number".
 */
public class SubscriberActivity extends AllContactActivity {
}
