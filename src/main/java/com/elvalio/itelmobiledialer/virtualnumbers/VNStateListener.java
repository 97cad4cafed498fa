package com.elvalio.itelmobiledialer.virtualnumbers;

public interface VNStateListener {
    void onFirstStateChanged(boolean enabled);
    void onSecondStateChanged(boolean enabled);
    void onThirdStateChanged(boolean enabled);
    void onNumberEvent(String name,String number);
}
