// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): there is
// no push network here, so register() makes a registration token on this machine and keeps it
// until unregister(); getMessageType() reads the type a received push intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	// The intent extra that holds the message type; a push without it is a plain message.
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging instance;

	private String token;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			token = sb.toString();
		}
		return token;
	}

	public synchronized void unregister() throws IOException {
		token = null;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
