package org.belrarix.fi.fishstat.data.common;

import java.io.File;

/**
 * Shared constants.
 */
public class Commons {
	/**
	 * The system temp folder, ending with a separator.
	 */
	public static final String TMP_DIR = System.getProperty("java.io.tmpdir").endsWith(File.separator)
			? System.getProperty("java.io.tmpdir")
			: System.getProperty("java.io.tmpdir") + File.separator;
}
