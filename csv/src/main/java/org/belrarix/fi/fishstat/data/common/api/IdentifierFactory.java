package org.belrarix.fi.fishstat.data.common.api;

/**
 * Builds identifiers from their text form.
 */
public class IdentifierFactory {

	/**
	 * Parses the value; a value that is not a long throws NumberFormatException.
	 */
	public static Identifier instance(String value) {
		return new Identifier(Long.parseLong(value));
	}
}
