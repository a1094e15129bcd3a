package org.belrarix.fi.fishstat.data.timeseries.api.csv;

import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;

/**
 * Layout with one row per key and a value and status column per period.
 */
public class DenormalisedTimeseriesCSVMetadata extends TimeseriesCSVMetadata {

	public DenormalisedTimeseriesCSVMetadata(Timeseries timeseries) {
		super(timeseries);
	}
}
