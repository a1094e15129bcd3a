package org.belrarix.fi.fishstat.data.reference.api;

import java.sql.Types;

import org.belrarix.fi.fishstat.data.common.api.Identifier;
import org.belrarix.fi.fishstat.data.common.api.MultilingualString;

/**
 * Types of reference attributes, with the Java class of their values and their JDBC type.
 */
public enum AttributeType {
	IDENTIFIER(Identifier.class, Types.BIGINT),
	STRING(String.class, Types.VARCHAR),
	INTEGER(Integer.class, Types.INTEGER),
	MULTILINGUAL_STRING(MultilingualString.class, Types.VARCHAR);

	private final Class<?> runtime_type;
	private final int jdbc_type;

	AttributeType(Class<?> runtime_type, int jdbc_type) {
		this.runtime_type = runtime_type;
		this.jdbc_type = jdbc_type;
	}

	public Class<?> getRuntimeType() {
		return runtime_type;
	}

	public int getJdbcType() {
		return jdbc_type;
	}
}
