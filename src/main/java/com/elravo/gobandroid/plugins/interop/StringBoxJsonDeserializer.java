/*
 * Rebuilds a StringBox from {"value": text} and rejects a null object.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

public final class StringBoxJsonDeserializer extends JsonDeserializer<StringBox> {

	@Override
	public StringBox fromJsonObject(JSONObject jsonObject) throws SerializationException {
		if (jsonObject == null) {
			throw new SerializationException(JsonObjectCannotBeNullError);
		}
		
		// A missing "value" gives null instead of an error, so {} yields a StringBox holding null.
		String value = jsonObject.optString("value", null);

		return new StringBox(value);
	}
}
