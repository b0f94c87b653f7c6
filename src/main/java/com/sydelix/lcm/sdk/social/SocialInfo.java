package com.sydelix.lcm.sdk.social;

/**
 * An account linked to the user: its provider and its id there.
 */
public class SocialInfo {
    private final String type;
    private final String id;

    public SocialInfo(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
