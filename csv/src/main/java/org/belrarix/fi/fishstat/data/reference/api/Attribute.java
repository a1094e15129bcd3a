package org.belrarix.fi.fishstat.data.reference.api;

/**
 * An attribute of a concept; a code attribute identifies the concept's objects.
 */
public class Attribute {
	private final String acronym;
	private final AttributeType type;
	private final boolean code;

	public Attribute(String acronym, AttributeType type, boolean code) {
		this.acronym = acronym;
		this.type = type;
		this.code = code;
	}

	public String getAcronym() {
		return acronym;
	}

	public AttributeType getType() {
		return type;
	}

	public boolean isCodeAttribute() {
		return code;
	}
}
