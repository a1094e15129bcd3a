/*
 * Wraps a long so identifiers compare, hash and print by value: two Identifiers of 7 are equal,
 * share a hash and both print "7".
 */
package org.belrarix.fi.fishstat.data.common.api;

/**
 * Identifier of a reference object: a long value.
 */
public class Identifier {
	private final long value;

	public Identifier(long value) {
		this.value = value;
	}

	public String stringValue() {
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier && ((Identifier) other).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
