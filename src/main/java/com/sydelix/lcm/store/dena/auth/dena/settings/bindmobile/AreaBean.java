/*
 * An immutable pair of calling code and display name; toString joins them, so code 81 with name
 * "Area" reads "Area +81".
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

/**
 * A phone area: its calling code and its name.
 */
public class AreaBean {
    private final int code;
    private final String name;

    public AreaBean(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " +" + code;
    }
}
