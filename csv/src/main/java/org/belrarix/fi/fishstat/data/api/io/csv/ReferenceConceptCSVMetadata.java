package org.belrarix.fi.fishstat.data.api.io.csv;

import java.util.List;

/**
 * CSV layout of a concept's objects: headers and columns per attribute, and per language for a
 * multilingual one.
 */
public interface ReferenceConceptCSVMetadata {

	boolean useHeaders();

	boolean useTextQualifier();

	char getTextQualifier();

	/**
	 * Every header, in column order.
	 */
	List<String> getAttributeHeaders();

	/**
	 * The attribute's header, or null when it is not in the layout.
	 */
	String getAttributeHeader(String attribute);

	String getAttributeHeader(String attribute, String language);

	/**
	 * The attribute's column, or -1 when it is not in the layout.
	 */
	int getAttributeColumn(String attribute);

	int getAttributeColumn(String attribute, String language);
}
