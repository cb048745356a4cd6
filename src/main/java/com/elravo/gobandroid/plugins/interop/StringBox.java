package com.elravo.gobandroid.plugins.interop;

/**
 * Immutable holder that lets a bare string travel as a JSON object under the key "value".
 */
public final class StringBox {
	private final String value;

	public StringBox(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
