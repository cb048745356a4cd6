/*
 * Turns a StringBox into {"value": text}, the shape StringBoxJsonDeserializer reads.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringBoxJsonSerializer extends JsonSerializer<StringBox> {

	@Override
	public JSONObject toJsonObject(StringBox value) throws SerializationException {

		if (value == null) {
			throw new SerializationException(ValueCannotBeNullError);
		}

		try {
			JSONObject jsonObject = new JSONObject();
			// putOpt writes nothing for a null string, giving {}, which the deserializer's null
			// fallback turns back into a null value.
			jsonObject.putOpt("value", value.getValue());
			return jsonObject;
		} catch (JSONException exception) {
			throw new SerializationException(UnableToCreateJsonObjectError, exception);
		}
	}
}
