/*
 * Holds a relationship's CSV layout in plain mutable fields with defaults. Each getter returns
 * what its setter last stored, with no checks. The text qualifier is fixed: off, with a double
 * quote as the character.
 */
package org.belrarix.fi.fishstat.data.api.io.csv.impl;

import org.belrarix.fi.fishstat.data.api.io.csv.ReferenceRelationshipCSVMetadata;

/**
 * Default layout of a relationship: headers PARENT_ID and CHILD_ID, objects by identifier, no
 * column set and no text qualifier.
 */
public class ReferenceRelationshipCSVMetadataImpl implements ReferenceRelationshipCSVMetadata {
	private boolean use_headers = true;
	/**
	 * Null parent and child attributes keep the default of matching objects by identifier.
	 */
	private String parent_attribute = null;
	private String child_attribute = null;
	/**
	 * The headers and columns are independent settings, and nothing here keeps a header in step
	 * with a column index.
	 */
	private String parent_header = "PARENT_ID";
	private String child_header = "CHILD_ID";
	/**
	 * -1 means no column is set until setParentColumn or setChildColumn stores one.
	 */
	private int parent_column = -1;
	private int child_column = -1;

	public boolean useHeaders() {
		return use_headers;
	}

	public void setUseHeaders(boolean use_headers) {
		this.use_headers = use_headers;
	}

	public boolean useTextQualifier() {
		return false;
	}

	public char getTextQualifier() {
		return '"';
	}

	public String getParentAttribute() {
		return parent_attribute;
	}

	public void setParentAttribute(String parent_attribute) {
		this.parent_attribute = parent_attribute;
	}

	public String getChildAttribute() {
		return child_attribute;
	}

	public void setChildAttribute(String child_attribute) {
		this.child_attribute = child_attribute;
	}

	public String getParentHeader() {
		return parent_header;
	}

	public void setParentHeader(String parent_header) {
		this.parent_header = parent_header;
	}

	public String getChildHeader() {
		return child_header;
	}

	public void setChildHeader(String child_header) {
		this.child_header = child_header;
	}

	public int getParentColumn() {
		return parent_column;
	}

	public void setParentColumn(int parent_column) {
		this.parent_column = parent_column;
	}

	public int getChildColumn() {
		return child_column;
	}

	public void setChildColumn(int child_column) {
		this.child_column = child_column;
	}
}
