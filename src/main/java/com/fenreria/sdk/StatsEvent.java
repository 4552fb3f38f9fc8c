/*
 * Builds a JSON envelope for an event: subclasses supply the module and event names, and
 * toJsonObject adds the creation time and the subclass's own fields, which are serialized with
 * underscore field names.
 */
package com.fenreria.sdk;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class StatsEvent {
	public static final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	/**
	 * Captured when the event is constructed; transient keeps it out of the "data" tree, since it
	 * already appears as "eventMs".
	 */
	private final transient long timestampMs = System.currentTimeMillis();

	/**
	 * @return The name of the product/module.
	 */
	public abstract String getModule();

	/**
	 * @return The name of this event.
	 */
	public abstract String getEvent();

	public JsonElement toJsonObject() {
		JsonObject out = new JsonObject();
		out.addProperty("module", getModule());
		out.addProperty("event", getEvent());
		out.addProperty("eventMs", timestampMs);
		// Stored as a JSON string, not a nested object: a subclass field userId becomes the text
		// {"user_id":...}.
		out.addProperty("data", gson.toJsonTree(this).toString());
		return out;
	}
}
