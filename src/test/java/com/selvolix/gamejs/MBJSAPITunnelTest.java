/*
 * Feeds JSON command strings to MBJSAPITunnel.forTunnelClient and checks the messages it logs
 * under its tag. Valid SocialService and BankDebit commands each log an unsupported line as the
 * second entry. Malformed JSON or a missing key stops after the first entry.
 */
package com.selvolix.gamejs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MBJSAPITunnelTest {
	/**
	 * An anonymous subclass with no overrides, so the tunnel sees a client with only its default
	 * behaviour.
	 */
	private final TunnelClient client = new TunnelClient() {
	};

	/**
	 * Clears earlier logs so only this call's messages are returned. The activity is built without
	 * setup, so it is never created or started.
	 */
	private List<String> tunnelLog(String commands) {
		ShadowLog.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		MBJSAPITunnel.forTunnelClient(client, activity, commands);
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MBJSAPITunnel")) {
			out.add(item.msg);
		}
		return out;
	}

	@Test
	public void socialServiceAndBankDebitCommandsRun() {
		String social = "{\"interface\":\"SocialService\",\"method\":\"openCommunityFunction\","
				+ "\"parameterNames\":[\"url\"],\"parameterValues\":[\"x\"]}";
		// For SocialService the unsupported message carries the whole command, while for BankDebit
		// it names only the method.
		assertEquals("Unsupport SocialService" + social, tunnelLog(social).get(1));
		String bank = "{\"interface\":\"BankDebit\",\"method\":\"continueTransaction\","
				+ "\"parameterNames\":[\"cb\",\"tx\"],\"parameterValues\":[\"7\",\"t\"]}";
		assertEquals("Unsupport continueTransaction", tunnelLog(bank).get(1));
	}

	@Test
	public void badJsonOrAMissingKeyEndsTheCallQuietly() {
		// A single entry means the tunnel logged its first line and then returned without reaching
		// the dispatch.
		assertEquals(1, tunnelLog("not json").size());
		assertEquals(1, tunnelLog("{\"interface\":\"SocialService\",\"method\":\"openCommunityFunction\","
				+ "\"parameterValues\":[\"x\"]}").size());
		// BankDebit needs its second value
		assertEquals(1, tunnelLog("{\"interface\":\"BankDebit\",\"method\":\"continueTransaction\","
				+ "\"parameterNames\":[],\"parameterValues\":[\"7\"]}").size());
	}
}
