package com.elravo.gobandroid.plugins.interop;

/**
 * Generic class representing a value or none.
 *
 * @param <T> Value type.
 */
public final class Optional<T> {



	/**
	 * When false, some is always null. Every factory below keeps this pairing.
	 */
	private final boolean isSome;

	private final T some;





	/**
	 * Default ctor.
	 *
	 * @param isSome Indicates containment of value.
	 * @param some Contained value.
	 */
	private Optional(boolean isSome, T some) {

		this.isSome = isSome;
		this.some = some;
	}





	/**
	 * Indicates containment of value.
	 *
	 * @return True if Optional contains a value; False otherwise.
	 */
	public boolean isSome() {
		return this.isSome;
	}





	/**
	 * Indicates containment of value.
	 *
	 * @return True if Optional does not contain a value; False otherwise.
	 */
	public boolean isNone() {
		return !isSome;
	}





	/**
	 * Get the contained value.
	 *
	 * @return Contained value.
	 * @throws UnsupportedOperationException Optional does not contain a value.
	 */
	public T getSome() {

		// The flag is checked instead of some, because Some() legitimately holds null.
		if (!this.isSome) {
			throw new UnsupportedOperationException("Accessing to Some value on None object.");
		}

		return this.some;
	}





	@Override
	public String toString() {
		if (this.isSome) {
			return String.format("Some(%s)", this.some);
		} else {
			return "None";
		}
	}





	/**
	 * Shortcut to create an Optional with a value assigned.
	 *
	 * @param value Contained value.
	 * @param <T> Value type.
	 * @return New Optional.
	 */
	public static final <T> Optional<T> Some(T value) {
		return new Optional<T>(true, value);
	}



	/**
	 * Shortcut to create an Optional with no value but dedicated to Void functions.
	 *
	 * @param <T> Value type.
	 * @return New Optional.
	 */
	public static final <T> Optional<T> Some() {
		// For void calls, this reports success with a null value. isSome() stays true, so it is
		// distinct from None().
		return new Optional<T>(true, null);
	}




	/**
	 * Shortcut to create an Optional without a value assigned.
	 *
	 * @param <T> Value type.
	 * @return New Optional.
	 */
	public static final <T> Optional<T> None() {
		return new Optional<T>(false, null);
	}
}
