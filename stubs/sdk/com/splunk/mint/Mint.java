// Stand-in for Splunk Mint's crash reporting (com.splunk.mint.Mint): there is nothing to report to,
// so starting a session only logs it.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

	private Mint() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("Mint", "session started for " + context.getClass().getSimpleName());
	}
}
