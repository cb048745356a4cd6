package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * Default json deserializer. Always returns null.
 */
public final class NullJsonDeserializer extends JsonDeserializer<Object> {



	/**
	 * Used where an endpoint's output carries no meaningful payload. The input is ignored, even
	 * when it is null.
	 */
	@Override
	public Object fromJsonObject(JSONObject jsonObject) {
		return null;
	}



}
