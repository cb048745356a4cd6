package com.elravo.gobandroid.plugins.interop;

/**
 * Generic class representing a value or an {@link Error}.
 *
 * @param <TOk> Ok value type.
 * @param <TErr> Err value type.
 */
public final class Result<TOk, TErr> {



	/**
	 * Exactly one side is meaningful. The unused field is always null for Ok and Err built by the
	 * factories.
	 */
	private final boolean isOk;

	private final TOk ok;

	private final TErr err;





	/**
	 * Default ctor.
	 *
	 * @param isOk Indicates containment of value.
	 * @param ok Contained ok value.
	 * @param err Contained err value.
	 */
	private Result(boolean isOk, TOk ok, TErr err) {

		this.isOk = isOk;
		this.ok = ok;
		this.err = err;
	}





	/**
	 * Indicates containment of ok value.
	 *
	 * @return True if Result contains an ok value; False otherwise.
	 */
	public boolean isOk() {
		return this.isOk;
	}





	/**
	 * Indicates containment of err value.
	 *
	 * @return True if Result contains an err value; False otherwise.
	 */
	public boolean isErr() {
		return !isOk;
	}





	/**
	 * Get the contained ok value.
	 *
	 * @return Contained ok value.
	 * @throws UnsupportedOperationException Result does not contain an ok value.
	 */
	public TOk getOk() {

		// The check uses the flag, not null, because Ok() carries a null ok value on purpose.
		if (!this.isOk) {
			throw new UnsupportedOperationException("Accessing to Ok value on Err object.");
		}

		return this.ok;
	}





	/**
	 * Get the contained err value.
	 *
	 * @return Contained err value.
	 * @throws UnsupportedOperationException Result does not contain an err value.
	 */
	public TErr getErr() {

		// An Err may hold a null err if Err(null) is called; only the flag decides.
		if (this.isOk) {
			throw new UnsupportedOperationException("Accessing to Err value on Ok object.");
		}

		return this.err;
	}





	@Override
	public String toString() {
		if (this.isOk) {
			return String.format("Ok(%s)", this.ok);
		} else {
			return String.format("Err(%s)", this.err);
		}
	}







	/**
	 * Shortcut to create a Result with an ok value assigned.
	 *
	 * @param ok Contained ok value.
	 * @param <TOk> Ok value type.
	 * @param <TErr> Err value type.
	 * @return New Result.
	 */
	public static final <TOk, TErr> Result<TOk, TErr> Ok(TOk ok) {
		return new Result<TOk, TErr>(true, ok, null);
	}






	/**
	 * Shortcut to create a Result with no value but dedicated to Void functions.
	 *
	 * @param <TOk> Ok value type.
	 * @param <TErr> Err value type.
	 * @return New Result.
	 */
	public static final <TOk, TErr> Result<TOk, TErr> Ok() {
		// Void success. getOk() then returns null rather than throwing.
		return new Result<TOk, TErr>(true, null, null);
	}





	/**
	 * Shortcut to create a Result with an err value assigned.
	 *
	 * @param err Contained err value.
	 * @param <TOk> Ok value type.
	 * @param <TErr> Err value type.
	 * @return New Result.
	 */
	public static final <TOk, TErr> Result<TOk, TErr> Err(TErr err) {
		return new Result<TOk, TErr>(false, null, err);
	}



}
