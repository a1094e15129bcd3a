/*
 * Builds the header list of a concept's default CSV layout once, in the constructor, and answers
 * every header and column lookup by searching that list, so an attribute's column is simply its
 * header's position in it. Lookups for a multilingual attribute rebuild its ACRONYM_LANG header
 * and search for that.
 */
package org.belrarix.fi.fishstat.data.api.io.csv.impl;

import java.util.ArrayList;
import java.util.List;

import org.belrarix.fi.fishstat.data.api.io.csv.ReferenceConceptCSVMetadata;
import org.belrarix.fi.fishstat.data.common.api.MultilingualString;
import org.belrarix.fi.fishstat.data.reference.api.Attribute;
import org.belrarix.fi.fishstat.data.reference.api.AttributeType;
import org.belrarix.fi.fishstat.data.reference.api.Concept;

/**
 * Default layout of a concept: headers on, no text qualifier, one column per attribute in the
 * concept's order, and one per language, headed ACRONYM_LANG, for a multilingual attribute.
 */
public class ReferenceConceptCSVMetadataImpl implements ReferenceConceptCSVMetadata {
	private final List<String> headers = new ArrayList();

	/**
	 * Attributes are walked in the concept's order, the implied ID first; a multilingual one
	 * expands to one header per language in LANGUAGES order, so NAME gives NAME_EN, NAME_FR and
	 * NAME_ES.
	 */
	public ReferenceConceptCSVMetadataImpl(Concept concept) {
		for (Attribute attribute : concept.getAttributes()) {
			if (attribute.getType().equals(AttributeType.MULTILINGUAL_STRING)) {
				for (String language : MultilingualString.LANGUAGES) {
					headers.add(header(attribute.getAcronym(), language));
				}
			} else {
				headers.add(attribute.getAcronym());
			}
		}
	}

	/**
	 * Only the language is upper-cased, so ("Name", "fr") gives Name_FR.
	 */
	private static String header(String attribute, String language) {
		return attribute + "_" + language.toUpperCase();
	}

	public boolean useHeaders() {
		return true;
	}

	public boolean useTextQualifier() {
		return false;
	}

	public char getTextQualifier() {
		return '"';
	}

	public List<String> getAttributeHeaders() {
		// This is the live list, so a caller's change to it shifts every later column lookup.
		return headers;
	}

	public String getAttributeHeader(String attribute) {
		return headers.contains(attribute) ? attribute : null;
	}

	public String getAttributeHeader(String attribute, String language) {
		return getAttributeHeader(header(attribute, language));
	}

	public int getAttributeColumn(String attribute) {
		// indexOf is exact and case-sensitive, and it gives the first position when an acronym
		// appears twice.
		return headers.indexOf(attribute);
	}

	public int getAttributeColumn(String attribute, String language) {
		return headers.indexOf(header(attribute, language));
	}
}
