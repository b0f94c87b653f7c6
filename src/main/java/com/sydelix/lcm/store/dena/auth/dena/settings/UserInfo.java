package com.sydelix.lcm.store.dena.auth.dena.settings;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The store account's user info, as the server answers it; carried in intents.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String openId;
    private String mid;
    private String phone;

    /** The user info of the JSON, or null without one. */
    public static UserInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.openId = json.optString("openId");
        info.mid = json.optString("mid");
        info.phone = json.optString("phone");
        return info;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return "UserInfo{openId=" + openId + ", mid=" + mid + ", phone=" + phone + "}";
    }
}
