/*
 * Builds the package handler endpoint once, at class load, from the billing URL.
 */
package com.elvalio.itelmobiledialer.rate;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class ApiUrls {
	public static final String PACKAGE_API_URL=(SIPProvider.getInstance().billingUrl).toString().concat("api/packageHandler.jsp");
}
