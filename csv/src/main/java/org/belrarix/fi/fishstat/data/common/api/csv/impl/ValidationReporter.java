/*
 * Turns each report into one line with its level and, when given, its row, such as "ERROR row 4:
 * Invalid period, found: x", kept in report order.
 */
package org.belrarix.fi.fishstat.data.common.api.csv.impl;

import org.belrarix.fi.fishstat.data.common.api.csv.ValidationResult;

/**
 * Collects the errors and fatal entries of a validation.
 */
public class ValidationReporter extends ValidationResult {

	public void error(long row, String message) {
		entries.add("ERROR row " + row + ": " + message);
	}

	public void fatal(long row, String message) {
		entries.add("FATAL row " + row + ": " + message);
	}

	public void fatal(String message) {
		entries.add("FATAL: " + message);
	}

	/**
	 * Returns the reporter itself, so later reports still show in the returned result.
	 */
	public ValidationResult getResult() {
		return this;
	}
}
