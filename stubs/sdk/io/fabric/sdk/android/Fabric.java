// Stand-in for Fabric (io.fabric.sdk.android.Fabric): there is nothing to report to, so starting
// the kits only logs their names.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

	private static final Fabric instance = new Fabric();

	private Fabric() {
	}

	public static Fabric with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			Log.i("Fabric", "kit started: " + kit.getClass().getSimpleName());
		}
		return instance;
	}
}
