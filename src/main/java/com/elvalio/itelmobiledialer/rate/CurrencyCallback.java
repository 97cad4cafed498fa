/*
 * Receives the USD-based rate that CurrencyConversionTask parses.
 */
package com.elvalio.itelmobiledialer.rate;

public interface CurrencyCallback {
    public void onRateReceived(double dollar);
}
