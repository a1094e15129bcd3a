/*
 * Holds a dataset's timeseries by acronym; adding one with an acronym already present replaces the
 * earlier one.
 */
package org.belrarix.fi.fishstat.data.timeseries.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The timeseries of a dataset, by acronym.
 */
public class Dataset {
	private final Map<String, Timeseries> timeseries = new HashMap();

	public Timeseries getTimeseries(String acronym) {
		return timeseries.get(acronym);
	}

	public void addTimeseries(Timeseries added) {
		timeseries.put(added.getAcronym(), added);
	}
}
