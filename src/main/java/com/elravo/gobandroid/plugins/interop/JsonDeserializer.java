package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonDeserializer base class.
 *
 * @param <T> Deserialization type.
 */
public abstract class JsonDeserializer<T> {



	protected static final String JsonObjectCannotBeNullError = "Json object cannot be null.";

	protected static final String UnableToParseJsonObjectError = "Unable to parse json object.";



	private static final String UnableToParseJsonStringError = "Unable to parse json string.";



	/**
	 * Deserialize a json string.
	 *
	 * @param value Json string to deserialize.
	 * @return Deserialized object.
	 * @throws SerializationException In case of serialization errors.
	 */
	public T fromJsonString(String value) throws SerializationException {

		// A null string is passed to the JSONObject constructor as is, so any failure to parse it
		// is wrapped in SerializationException.
		JSONObject jsonObject;

		try {
			// Only JSONException is caught here, so the caller sees one checked exception type for
			// malformed text.
			jsonObject = new JSONObject(value);
		} catch (JSONException exception) {
			throw new SerializationException(UnableToParseJsonStringError, exception);
		}

		// Parsing and mapping are separate, so subclasses only handle an already parsed object and
		// wrappers can reuse fromJsonObject on nested fields.
		return fromJsonObject(jsonObject);
	}





	/**
	 * Deserialize a json object.
	 *
	 * @param jsonObject Json object to deserialize.
	 * @return Deserialized object.
	 * @throws SerializationException In case of serialization errors.
	 */
	public abstract T fromJsonObject(JSONObject jsonObject) throws SerializationException;



}
