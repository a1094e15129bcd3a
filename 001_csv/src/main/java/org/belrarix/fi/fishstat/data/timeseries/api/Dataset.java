package org.belrarix.fi.fishstat.data.timeseries.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A dataset and its timeseries by acronym.
 */
public class Dataset {
	private final String acronym;
	private final Map<String, Timeseries> timeseries = new HashMap();

	public Dataset(String acronym) {
		this.acronym = acronym;
	}

	public String getAcronym() {
		return acronym;
	}

	public Timeseries getTimeseries(String acronym) {
		return timeseries.get(acronym);
	}

	public void addTimeseries(Timeseries added) {
		timeseries.put(added.getAcronym(), added);
	}
}
