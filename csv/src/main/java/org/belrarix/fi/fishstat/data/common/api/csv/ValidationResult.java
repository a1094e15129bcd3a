package org.belrarix.fi.fishstat.data.common.api.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries reported while validating a CSV file, one line each.
 */
public class ValidationResult {
	protected final List<String> entries = new ArrayList();

	/**
	 * True when nothing was reported.
	 */
	public boolean isValid() {
		return entries.isEmpty();
	}

	/**
	 * One line per entry, with its level and row.
	 */
	@Override
	public String toString() {
		return String.join(System.lineSeparator(), entries);
	}
}
