package com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo;

import android.app.Activity;

/**
 * The account info screen. The settings screens address their results to it.
 */
public class AccountInfoActivity extends Activity {
}
