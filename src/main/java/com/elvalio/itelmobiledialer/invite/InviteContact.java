/*
 * Holds one invite-list contact's name, phone and avatar; the fields are final, set once by the
 * constructor and afterwards only read through the getters.
 */
package com.elvalio.itelmobiledialer.invite;

/**
 * A contact on the invite list.
 */
public class InviteContact {

    private final String name;
    private final String phone;
    private final String avatar;

    public InviteContact(String name, String phone, String avatar) {
        this.name = name;
        this.phone = phone;
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatar() {
        return avatar;
    }
}
