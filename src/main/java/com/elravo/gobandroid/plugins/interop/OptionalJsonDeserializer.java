/*
 * Reads the {"isSome", "some"} wrapper written by OptionalJsonSerializer back into an Optional,
 * handing the payload to the deserializer given at construction. Malformed wrappers and payload
 * failures both surface as SerializationException.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Optional<T>} deserializer.
 *
 * @param <T> Deserialization type.
 */
public final class OptionalJsonDeserializer<T> extends JsonDeserializer<Optional<T>> {



	static final String UnableToDeserializeSomeValueError = "Unable to deserialize some value.";



	private final JsonDeserializer<T> someDeserializer;



	/**
	 * Ctor.
	 */
	public OptionalJsonDeserializer(JsonDeserializer<T> someDeserializer) {
		this.someDeserializer = someDeserializer;
	}







	@Override
	public Optional<T> fromJsonObject(JSONObject jsonObject) throws SerializationException {

		if (jsonObject == null) {
			throw new SerializationException(JsonObjectCannotBeNullError);
		}



		boolean isSome;

		try {
			// "isSome" is required: getInt throws if it is absent or not numeric, and any nonzero
			// number means Some.
			isSome = jsonObject.getInt("isSome") != 0;
		} catch (JSONException exception) {
			throw new SerializationException(UnableToParseJsonObjectError, exception);
		}



		if (isSome) {
			T some;

			try {
				// optJSONObject gives null when "some" is absent or not an object, so the inner
				// deserializer must cope with null; NullJsonDeserializer returns null, while
				// NumberBoxJsonDeserializer throws.
				some = someDeserializer.fromJsonObject(jsonObject.optJSONObject("some"));
			} catch (SerializationException exception) {
				throw new SerializationException(UnableToDeserializeSomeValueError, exception);
			}

			return Optional.Some(some);
		} else {
			return Optional.None();
		}
	}



}
