/*
 * Carries one referral report row as a plain bean: each field is written through its setter and
 * read back unchanged through its getter, with no checks or conversions between them.
 */
package com.elvalio.itelmobiledialer.invite;

/**
 * One row of the referral report: the friend invited, when, the bonus and its status
 * (0 waiting, 1 accepted).
 */
public class ReferralItem {

    private String friendContact;
    private long eventTime;
    private String referrerBonusAmount;
    /**
     * Read as in the class comment, 0 waiting and 1 accepted; the setter stores any other int as
     * it is.
     */
    private int status;

    public String getFriendContact() {
        return friendContact;
    }

    public void setFriendContact(String friendContact) {
        this.friendContact = friendContact;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public String getReferrerBonusAmount() {
        return referrerBonusAmount;
    }

    public void setReferrerBonusAmount(String referrerBonusAmount) {
        this.referrerBonusAmount = referrerBonusAmount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
