/*
 * Writes a Result<T, Error> as one flat JSON object. The ok payload, produced by the serializer
 * given at construction, nests under "ok", while an error's code and description sit beside
 * "isOk".
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Result<T, Error>} serializer.
 *
 * @param <T> Ok value serialization type.
 */
public final class ResultJsonSerializer<T> extends JsonSerializer<Result<T, Error>> {



	static final String UnableToSerializeOkValueError = "Unable to serialize ok value.";



	private final JsonSerializer<T> okSerializer;



	/**
	 * Ctor.
	 */
	public ResultJsonSerializer(JsonSerializer<T> okSerializer) {
		this.okSerializer = okSerializer;
	}







	@Override
	public JSONObject toJsonObject(Result<T, Error> value) throws SerializationException {

		if (value == null) {
			throw new SerializationException(ValueCannotBeNullError);
		}



		if (value.isOk()) {
			JSONObject jsonObject;
			try {
				// Inner failures are rewrapped with the ok-specific message and keep the original
				// as the cause.
				jsonObject = this.okSerializer.toJsonObject(value.getOk());
			} catch (SerializationException exception) {
				throw new SerializationException(UnableToSerializeOkValueError, exception);
			}

			try {
				JSONObject jsonObjectWrapper = new JSONObject();
				jsonObjectWrapper.put("isOk", 1);
				// putOpt drops a null payload, leaving only {"isOk":1}, which reads back by
				// passing null to the inner deserializer.
				jsonObjectWrapper.putOpt("ok", jsonObject);
				return jsonObjectWrapper;
			} catch (JSONException exception) {
				throw new SerializationException(UnableToCreateJsonObjectError, exception);
			}
		}
		else {
			// Err
			try {
				JSONObject jsonObject = new JSONObject();
				// isOk is written as 0 or 1 because ResultJsonDeserializer reads it with getInt.
				jsonObject.put("isOk", 0);
				jsonObject.put("errCode", value.getErr().code);
				// A null description is left out. For example, Err(Error(7, "busy")) becomes
				// {"isOk":0,"errCode":7,"errDesc":"busy"}.
				jsonObject.putOpt("errDesc", value.getErr().description);
				return jsonObject;
			} catch (JSONException exception) {
				throw new SerializationException(UnableToCreateJsonObjectError, exception);
			}
		}
	}



}
