package com.sydelix.lcm.sdk.user;

/**
 * One of the ids a user holds on the platform; the game keeps a list of them.
 */
public class IdBean {
}
