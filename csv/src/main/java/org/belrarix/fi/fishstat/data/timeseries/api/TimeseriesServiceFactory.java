package org.belrarix.fi.fishstat.data.timeseries.api;

/**
 * Hands out the shared timeseries service.
 */
public class TimeseriesServiceFactory {
	private static final TimeseriesService service = new TimeseriesService();

	public static TimeseriesService getService() {
		return service;
	}
}
