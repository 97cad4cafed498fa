/*
 * Holds one account's call forwarding and voicemail settings and builds them from a JSON reply.
 * parseSettings empties the caller's list, then adds exactly one entry only when the JSON has
 * result "success". Keys absent from the reply keep the field defaults of false or empty string.
 */
package com.elvalio.itelmobiledialer.voiceMail;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMailInfo {

    public boolean callForwardEnabled =false;
    public String callForwardNumber = "";
    public boolean voiceMailEnabled = false;
    public String voiceMailCondition = "";
    public String voiceEmail ="";
    public boolean forwardVoiceMailToEmail = false;
    public String voicePassword = "";

    /**
     * Returns true only when an entry was added. A null input returns false, as does a result
     * other than "success": a missing result key leaves status empty and so also fails.
     */
    public static boolean parseSettings(String vmInfo, ArrayList<VoiceMailInfo> settingsList) {

        settingsList.clear();
        String status = "";
        System.out.println("1st "+ vmInfo);
        if(vmInfo != null) {
            try {
                JSONObject json = new JSONObject(vmInfo);
                // Trimmed, so " success " also counts as success.
                if (json.has("result"))
                    status = json.getString("result").trim();
                if (status.equals("success")){
                    VoiceMailInfo vmi = new VoiceMailInfo();
                    if(json.has("callForwardEnable")){
                        vmi.callForwardEnabled = json.getBoolean("callForwardEnable");
                        Log.e("voiceMail", "call " + vmi.callForwardEnabled);
                    }

                    if(json.has("callForwardNumber"))
                        vmi.callForwardNumber =  json.getString("callForwardNumber");

                    if(json.has("voiceMailEnable")){
                        vmi.voiceMailEnabled = json.getBoolean("voiceMailEnable");
                        Log.e("voiceMail", "voice " + vmi.voiceMailEnabled);

                    }
                    if(json.has("voiceMailCondition"))
                        vmi.voiceMailCondition = json.getString("voiceMailCondition");

                    if(json.has("voiceEmail"))
                        vmi.voiceEmail = json.getString("voiceEmail");

                    if(json.has("forwardVoiceMailToEmail"))
                        vmi.forwardVoiceMailToEmail = json.getBoolean("forwardVoiceMailToEmail");

                    if(json.has("voicePassword"))
                        vmi.voicePassword = json.getString("voicePassword");

                    // Added only after every field is read, so a JSONException from any getter
                    // above returns false with the list still empty.
                    settingsList.add(vmi);

                } else {
                    return false;
                }

            } catch (JSONException e) {
                Log.e("voiceMail", "Json parsing error: " + e.getMessage());
                return false;
            }
            return true;
        } else {
            Log.e("voiceMail", "Couldn't get json from server.");
            return false;
        }
    }

}
