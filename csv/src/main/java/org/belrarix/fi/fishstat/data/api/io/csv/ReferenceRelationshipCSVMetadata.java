package org.belrarix.fi.fishstat.data.api.io.csv;

/**
 * CSV layout of a relationship's pairs. A null or "ID" attribute refers to objects by
 * identifier; any other names a code attribute of the concept.
 */
public interface ReferenceRelationshipCSVMetadata {

	boolean useHeaders();

	boolean useTextQualifier();

	char getTextQualifier();

	String getParentAttribute();

	String getChildAttribute();

	String getParentHeader();

	String getChildHeader();

	/**
	 * The parent column, or -1 when none is set.
	 */
	int getParentColumn();

	void setParentColumn(int column);

	int getChildColumn();

	void setChildColumn(int column);
}
