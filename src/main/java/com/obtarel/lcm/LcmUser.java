/*
 * Wraps an SDK User so the game can read its id; getGrade always returns 0, and the no-argument
 * constructor leaves the user null.
 */
package com.obtarel.lcm;

import com.sydelix.lcm.sdk.user.User;

public class LcmUser {

	public User User;

	public User getUser() {
		return User;
	}

	public void setUser(User user) {
		User = user;
	}
	
	public LcmUser() {}
	
	public LcmUser(User user) {
		User = user;
	}

	public long getId() {
		return User.getUserId();
	}

	public int getGrade() {
		return 0;
	}	
}
