package com.elravo.gobandroid.plugins.interop;

import org.json.JSONObject;

/**
 * JsonSerializer base class.
 * 
 * @param <T> Serialization type.
 */
public abstract class JsonSerializer<T> {



	protected static final String ValueCannotBeNullError = "Value cannot be null.";

	protected static final String UnableToCreateJsonObjectError = "Unable to create json object.";



	/**
	 * Serialize into a json string.
	 * 
	 * @param value {@link T} to serialize.
	 * @return Json string.
	 * @throws SerializationException In case of serialization errors.
	 */
	public String toJsonString(T value) throws SerializationException {
		// Whatever toJsonObject throws reaches the caller unwrapped. Only the object form is
		// overridden, so nested serializers can compose objects without re-parsing strings.
		return toJsonObject(value).toString();
	}



	/**
	 * Serialize into a {@link JSONObject}.
	 * 
	 * @param value {@link T} to serialize.
	 * @return JSONObject.
	 * @throws SerializationException In case of serialization errors.
	 */
	public abstract JSONObject toJsonObject(T value) throws SerializationException;



}
