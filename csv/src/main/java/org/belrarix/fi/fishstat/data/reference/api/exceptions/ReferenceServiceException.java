package org.belrarix.fi.fishstat.data.reference.api.exceptions;

/**
 * Checked exception of the reference model.
 */
public class ReferenceServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReferenceServiceException(String message) {
		super(message);
	}
}
