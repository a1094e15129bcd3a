/*
 * Keeps each parent's children in a set stored under the parent object, with parents in the order
 * they were first added. A parent with no entry is absent from getParents.
 */
package org.belrarix.fi.fishstat.data.reference.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parent/child links between the objects of two concepts.
 */
public class Relationship {
	private final Concept parent_concept;
	private final Concept child_concept;
	private final Map<ReferenceObject, Set<ReferenceObject>> children = new LinkedHashMap();

	public Relationship(Concept parent_concept, Concept child_concept) {
		this.parent_concept = parent_concept;
		this.child_concept = child_concept;
	}

	public Concept getParentConcept() {
		return parent_concept;
	}

	public Concept getChildConcept() {
		return child_concept;
	}

	public Set<ReferenceObject> getParents() {
		// This is the map's live key set, so removing a parent from it drops all of that parent's
		// links.
		return children.keySet();
	}

	/**
	 * The parent's children, empty when it has none.
	 */
	public Set<ReferenceObject> getChildren(ReferenceObject parent) {
		return children.getOrDefault(parent, Collections.emptySet());
	}

	/**
	 * Replaces the parent's children.
	 */
	public void setChildren(ReferenceObject parent, Set<ReferenceObject> objects) {
		// Copies into a new set, so later changes to the caller's set don't reach the
		// relationship.
		children.put(parent, new HashSet(objects));
	}

	/**
	 * Adds to the parent's children.
	 */
	public void addChildren(ReferenceObject parent, Set<ReferenceObject> objects) {
		// Creates the parent's set on first use; adding a child that is already present changes
		// nothing.
		children.computeIfAbsent(parent, key -> new HashSet()).addAll(objects);
	}

	public void removeAll() {
		children.clear();
	}
}
