/*
 * Writes an Optional as {"isSome":1,"some":payload} or {"isSome":0}, which is the inverse of
 * OptionalJsonDeserializer. The serializer given at construction produces the payload, and its
 * failures are rewrapped with the some-specific message.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Optional<T>} serializer.
 *
 * @param <T> Serialization type.
 */
public final class OptionalJsonSerializer<T> extends JsonSerializer<Optional<T>> {



	static final String UnableToSerializeSomeValueError = "Unable to serialize some value.";



	private final JsonSerializer<T> someSerializer;



	/**
	 * Ctor.
	 */
	public OptionalJsonSerializer(JsonSerializer<T> someSerializer) {
		this.someSerializer = someSerializer;
	}





	@Override
	public JSONObject toJsonObject(Optional<T> value) throws SerializationException {
		if (value == null) {
			throw new SerializationException(ValueCannotBeNullError);
		}



		if (value.isSome()) {
			JSONObject jsonObject;
			try {
				// Rewrapping keeps the inner exception as the cause.
				jsonObject = this.someSerializer.toJsonObject(value.getSome());
			} catch (SerializationException exception) {
				throw new SerializationException(UnableToSerializeSomeValueError, exception);
			}

			try {
				JSONObject jsonObjectWrapper = new JSONObject();
				// Presence is written as a number because the deserializer reads it with getInt.
				jsonObjectWrapper.put("isSome", 1);
				// putOpt skips a null payload, so an inner serializer returning null yields just
				// {"isSome":1}. For example, Some(NumberBox(2.5)) becomes
				// {"isSome":1,"some":{"value":2.5}}.
				jsonObjectWrapper.putOpt("some", jsonObject);
				return jsonObjectWrapper;
			} catch (JSONException exception) {
				throw new SerializationException(UnableToCreateJsonObjectError, exception);
			}
		}
		else {
			// None
			try {
				JSONObject jsonObject = new JSONObject();
				// None carries no payload key; the deserializer looks for "some" only when isSome
				// is nonzero.
				jsonObject.put("isSome", 0);
				return jsonObject;
			} catch (JSONException exception) {
				throw new SerializationException(UnableToCreateJsonObjectError, exception);
			}
		}
	}



}
