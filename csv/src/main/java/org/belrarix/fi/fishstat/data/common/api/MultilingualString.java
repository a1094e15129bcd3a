package org.belrarix.fi.fishstat.data.common.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A text with one value per language of LANGUAGES.
 */
public class MultilingualString {
	public static final String[] LANGUAGES = { "en", "fr", "es" };

	private final Map<String, String> values = new HashMap();

	public String getValue(String language) {
		return values.get(language);
	}

	public void setValue(String language, String value) {
		values.put(language, value);
	}
}
