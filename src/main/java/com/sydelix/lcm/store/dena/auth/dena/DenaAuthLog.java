package com.sydelix.lcm.store.dena.auth.dena;

import com.sydelix.lcm.store.googleplay.SLog;

/**
 * The login module's log: the store's SLog under the module's name.
 */
public class DenaAuthLog extends SLog {
}
