package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * Default json serializer. Always serializes to an empty json object.
 */
public final class NullJsonSerializer extends JsonSerializer<Object> {



	/**
	 * Always returns a fresh empty object, so a payload-less call still sends "{}".
	 */
	@Override
	public JSONObject toJsonObject(Object value) {
		return new JSONObject();
	}



}
