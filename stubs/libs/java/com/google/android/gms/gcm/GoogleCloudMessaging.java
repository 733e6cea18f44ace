// Stand-in for Google Play services' cloud messaging client: reads a delivered push's type; registration gives a local token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** A registration token made from the sender ids and the package name; no network. */
	public String register(String... senderIds) throws IOException {
		// Never throws the declared IOException, which Play services throws when registration
		// fails.
		return "token:" + context.getPackageName() + ":" + String.join(",", senderIds);
	}
}
