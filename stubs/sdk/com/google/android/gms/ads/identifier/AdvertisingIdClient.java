// Stand-in for the advertising id client (com.google.android.gms.ads.identifier
// .AdvertisingIdClient): the advertising id is one id made on this machine the first time it is
// asked for, and kept in the app's preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static final String PREFS = "advertising_id";

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		synchronized (AdvertisingIdClient.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString("id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("id", id).commit();
			}
			return new Info(id);
		}
	}

	public static final class Info {

		private final String id;

		private Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
