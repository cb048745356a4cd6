/*
 * Reads the {"isOk", "ok"} or {"isOk", "errCode", "errDesc"} shape written by ResultJsonSerializer
 * into a Result whose error side is an Error. The ok payload goes to the deserializer given at
 * construction.
 */
package com.elravo.gobandroid.plugins.interop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Result<T, Error>} deserializer.
 *
 * @param <T> Ok value deserialization type.
 */
public final class ResultJsonDeserializer<T> extends JsonDeserializer<Result<T, Error>> {



	static final String UnableToDeserializeOkValueError = "Unable to deserialize ok value.";



	private final JsonDeserializer<T> okDeserializer;



	/**
	 * Ctor.
	 */
	public ResultJsonDeserializer(JsonDeserializer<T> okDeserializer) {
		this.okDeserializer = okDeserializer;
	}







	@Override
	public Result<T, Error> fromJsonObject(JSONObject jsonObject) throws SerializationException {

		if (jsonObject == null) {
			throw new SerializationException(JsonObjectCannotBeNullError);
		}



		boolean isOk;

		try {
			// "isOk" must be present and numeric; any nonzero value selects the ok branch.
			isOk = jsonObject.getInt("isOk") != 0;
		} catch (JSONException exception) {
			throw new SerializationException(UnableToParseJsonObjectError);
		}



		if (isOk) {
			T ok;

			try {
				// A missing or non-object "ok" reaches the inner deserializer as null.
				ok = okDeserializer.fromJsonObject(jsonObject.optJSONObject("ok"));
			} catch (SerializationException exception) {
				throw new SerializationException(UnableToDeserializeOkValueError, exception);
			}

			return Result.Ok(ok);
		} else {
			int errCode;
			String errDesc;

			try {
				// On the error branch "errCode" is mandatory, while "errDesc" falls back to null,
				// which matches the serializer leaving out a null description. For example,
				// {"isOk":0,"errCode":7} gives Err(Error(7, null)).
				errCode = jsonObject.getInt("errCode");
			} catch (JSONException exception) {
				throw new SerializationException(UnableToParseJsonObjectError, exception);
			}

			errDesc = jsonObject.optString("errDesc", null);

			return Result.Err(new Error(errCode, errDesc));
		}
	}



}
