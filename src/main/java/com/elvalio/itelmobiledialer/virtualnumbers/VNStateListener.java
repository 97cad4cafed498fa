/*
 * Declares four callbacks: three take a success flag, and one takes a state string for a didId.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

public interface VNStateListener {
    void onAcceptCallsEnabled(boolean success);
    void onAcceptCallsDisabled(boolean success);
    void onAcceptCallsFailed(boolean success);
    void onAcceptCallsState(String didId,String state);
}
