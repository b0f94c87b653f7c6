/*
 * A separate menubar button type that only passes its context to the MenubarButton constructor.
 */
package com.sydelix.lcm.store.dena.auth.dena.menubar.button;

import android.content.Context;

import com.sydelix.lcm.store.dena.auth.dena.menubar.MenubarButton;

/**
 * The menubar's customer-service entry.
 */
public class CsMenubarButton extends MenubarButton {
    public CsMenubarButton(Context context) {
        super(context);
    }
}
