/*
 * Immutable holder for one double, written and read by the NumberBox json classes.
 */
package com.elravo.gobandroid.plugins.interop;

public final class NumberBox {
	private final double value;

	public NumberBox(double value) {
		this.value = value;
	}

	public double getValue() {
		return this.value;
	}
}
