/*
 * Rebuilds a NumberBox from an object shaped like {"value": n} and rejects a null object.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

public final class NumberBoxJsonDeserializer extends JsonDeserializer<NumberBox> {

	@Override
	public NumberBox fromJsonObject(JSONObject jsonObject) throws SerializationException {
		if (jsonObject == null) {
			throw new SerializationException(JsonObjectCannotBeNullError);
		}
		
		// A missing or non-numeric "value" yields 0 instead of an error, so {} gives a NumberBox
		// holding 0.
		double value = jsonObject.optDouble("value", 0f);
		
		return new NumberBox(value);
	}
}
