package org.belrarix.fi.fishstat.data.reference.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.belrarix.fi.fishstat.data.common.api.Identifier;
import org.belrarix.fi.fishstat.data.reference.api.exceptions.ReferenceServiceException;

/**
 * A reference concept: its attributes, ID first, and its objects by identifier.
 */
public class Concept {
	private final String acronym;
	private final List<Attribute> attributes = new ArrayList();
	private final Map<Identifier, ReferenceObject> objects = new LinkedHashMap();

	/**
	 * The ID attribute (IDENTIFIER, code) is put before the given ones.
	 */
	public Concept(String acronym, List<Attribute> attributes) {
		this.acronym = acronym;
		this.attributes.add(new Attribute("ID", AttributeType.IDENTIFIER, true));
		this.attributes.addAll(attributes);
	}

	public String getAcronym() {
		return acronym;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * The attribute of that acronym, or null when there is none.
	 */
	public Attribute getAttribute(String acronym) {
		for (Attribute attribute : attributes) {
			if (attribute.getAcronym().equals(acronym)) {
				return attribute;
			}
		}
		return null;
	}

	public List<Attribute> getCodeAttributes() {
		List<Attribute> codes = new ArrayList();
		for (Attribute attribute : attributes) {
			if (attribute.isCodeAttribute()) {
				codes.add(attribute);
			}
		}
		return codes;
	}

	public Collection<ReferenceObject> getObjects() {
		return objects.values();
	}

	/**
	 * A new object of this concept, not added to it.
	 */
	public ReferenceObject createObject() {
		return new ReferenceObject(this);
	}

	/**
	 * Adds the objects in order, giving each the next identifier of the concept as its ID value.
	 */
	public void addAll(List<ReferenceObject> added) {
		Attribute id_attribute = getAttribute("ID");
		for (ReferenceObject object : added) {
			Identifier id = new Identifier(objects.size() + 1);
			object.setAttribute(id_attribute, id);
			objects.put(id, object);
		}
	}

	public void removeAll() {
		objects.clear();
	}

	public ReferenceObject getObject(Identifier id) {
		return objects.get(id);
	}

	/**
	 * The object whose code attribute holds the value, or null when none does.
	 */
	public ReferenceObject getObject(String acronym, Object value) throws ReferenceServiceException {
		Attribute attribute = getAttribute(acronym);
		if (attribute == null || !attribute.isCodeAttribute()) {
			throw new ReferenceServiceException("Not a code attribute of " + this.acronym + ": " + acronym);
		}
		for (ReferenceObject object : objects.values()) {
			if (Objects.equals(object.getAttribute(attribute), value)) {
				return object;
			}
		}
		return null;
	}
}
