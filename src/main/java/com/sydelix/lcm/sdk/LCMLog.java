package com.sydelix.lcm.sdk;

import com.sydelix.lcm.store.googleplay.SLog;

/**
 * The SDK's log: the store's SLog under the SDK's name.
 */
public class LCMLog extends SLog {
}
