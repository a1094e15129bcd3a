package org.belrarix.fi.fishstat.data.api.io.exceptions;

/**
 * Checked exception of the CSV services; it may carry the CSV row the error was found on.
 */
public class FSIOException extends Exception {
	private static final long serialVersionUID = 1L;

	private final long row;

	public FSIOException(String message) {
		this(message, null, -1);
	}

	public FSIOException(String message, Throwable cause) {
		this(message, cause, -1);
	}

	public FSIOException(String message, long row) {
		this(message, null, row);
	}

	public FSIOException(String message, Throwable cause, long row) {
		super(message, cause);
		this.row = row;
	}

	/**
	 * The CSV row of the error, or -1 when there is none.
	 */
	public long getCSVRowCount() {
		return row;
	}

	/**
	 * The message without the row.
	 */
	public String getPlainMessage() {
		return super.getMessage();
	}

	/**
	 * The message, followed by the row when there is one.
	 */
	@Override
	public String getMessage() {
		return row == -1 ? super.getMessage() : super.getMessage() + ", row: " + row;
	}
}
