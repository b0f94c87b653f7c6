package com.sydelix.lcm.sdk.user;

/**
 * One of the ids a user holds on the platform: its kind and value.
 */
public class IdBean {
    private final String type;
    private final String id;

    public IdBean(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
