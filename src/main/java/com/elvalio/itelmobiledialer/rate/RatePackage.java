package com.elvalio.itelmobiledialer.rate;

/**
 * One plan on offer, built by RateFragment from a row of the package table.
 */
public class RatePackage {

    public long id;
    public String planName;
    /** The plan's price in dollars, as the package table holds it. */
    public String cost;
    /** Lower case, as RateFragment.countryNames holds it. */
    public String countryName;
    public int minutes;

    public RatePackage(int id, String planName, String value, String totalValue, String autoRenew,
                       String activationTime, String deActTime, String validity, String countryName, int minutes) {
        // The int id is widened to long.
        this.id = id;
        this.planName = planName;
        // cost takes totalValue, not value.
        this.cost = totalValue;
        this.countryName = countryName;
        this.minutes = minutes;
    }
}
