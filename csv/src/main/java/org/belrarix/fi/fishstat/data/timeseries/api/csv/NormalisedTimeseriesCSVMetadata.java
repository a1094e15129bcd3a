package org.belrarix.fi.fishstat.data.timeseries.api.csv;

import java.util.List;

import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;

/**
 * Layout with one row per observation: the dimension columns, then the period, value and status
 * columns (headers PERIOD, VALUE and STATUS by default).
 */
public class NormalisedTimeseriesCSVMetadata extends TimeseriesCSVMetadata {
	private String period_header = "PERIOD";
	private String value_header = "VALUE";
	private String status_header = "STATUS";

	public NormalisedTimeseriesCSVMetadata(Timeseries timeseries) {
		super(timeseries);
	}

	public String getPeriodHeader() {
		return period_header;
	}

	public void setPeriodHeader(String period_header) {
		this.period_header = period_header;
	}

	public String getMeasureValueHeader() {
		return value_header;
	}

	public void setMeasureValueHeader(String value_header) {
		this.value_header = value_header;
	}

	public String getMeasureStatusHeader() {
		return status_header;
	}

	public void setMeasureStatusHeader(String status_header) {
		this.status_header = status_header;
	}

	/**
	 * Every header, in column order.
	 */
	public List<String> getHeaders() {
		List<String> headers = getDimensionHeaders();
		headers.add(period_header);
		headers.add(value_header);
		headers.add(status_header);
		return headers;
	}
}
