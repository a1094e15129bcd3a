package org.belrarix.fi.fishstat.data.timeseries.api.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrarix.fi.fishstat.data.reference.api.Concept;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;

/**
 * CSV layout of a timeseries' dimensions: per dimension, the attribute its cells hold (default
 * ID, the identifier) and its column header (default the dimension's acronym).
 */
public abstract class TimeseriesCSVMetadata {
	private final Timeseries timeseries;
	private final Map<String, String> attributes = new HashMap();
	private final Map<String, String> headers = new HashMap();

	protected TimeseriesCSVMetadata(Timeseries timeseries) {
		this.timeseries = timeseries;
		for (Concept dimension : timeseries.getDimensions()) {
			attributes.put(dimension.getAcronym(), "ID");
			headers.put(dimension.getAcronym(), dimension.getAcronym());
		}
	}

	public void setDimensionAttribute(String dimension, String attribute) {
		attributes.put(dimension, attribute);
	}

	public String getDimensionAttribute(String dimension) {
		return attributes.get(dimension);
	}

	public void setDimensionHeader(String dimension, String header) {
		headers.put(dimension, header);
	}

	public String getDimensionHeader(String dimension) {
		return headers.get(dimension);
	}

	/**
	 * The dimension headers, in the timeseries' dimension order.
	 */
	public List<String> getDimensionHeaders() {
		List<String> ordered = new ArrayList();
		for (Concept dimension : timeseries.getDimensions()) {
			ordered.add(headers.get(dimension.getAcronym()));
		}
		return ordered;
	}
}
