/*
 * Turns a NumberBox into {"value": n}, the shape NumberBoxJsonDeserializer reads back.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

public final class NumberBoxJsonSerializer extends JsonSerializer<NumberBox> {

	@Override
	public JSONObject toJsonObject(NumberBox value) throws SerializationException {

		if (value == null) {
			throw new SerializationException(ValueCannotBeNullError);
		}

		try {
			JSONObject jsonObject = new JSONObject();
			// The boxed double is never null, so the key is always written; a NaN or infinite
			// value makes org.json throw, which surfaces as SerializationException.
			jsonObject.putOpt("value", value.getValue());
			return jsonObject;
		} catch (JSONException exception) {
			throw new SerializationException(UnableToCreateJsonObjectError, exception);
		}
	}
}
