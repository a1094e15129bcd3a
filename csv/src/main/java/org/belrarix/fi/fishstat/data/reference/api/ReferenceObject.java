package org.belrarix.fi.fishstat.data.reference.api;

import java.util.HashMap;
import java.util.Map;

import org.belrarix.fi.fishstat.data.common.api.Identifier;

/**
 * An object of a concept: one value per attribute, its identifier being the ID value.
 */
public class ReferenceObject {
	private final Concept concept;
	private final Map<Attribute, Object> values = new HashMap();

	ReferenceObject(Concept concept) {
		this.concept = concept;
	}

	public Identifier getId() {
		return (Identifier) values.get(concept.getAttribute("ID"));
	}

	public Object getAttribute(Attribute attribute) {
		return values.get(attribute);
	}

	public void setAttribute(Attribute attribute, Object value) {
		values.put(attribute, value);
	}
}
