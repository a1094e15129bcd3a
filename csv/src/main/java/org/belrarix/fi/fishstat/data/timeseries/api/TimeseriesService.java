package org.belrarix.fi.fishstat.data.timeseries.api;

import org.belrarix.fi.fishstat.data.common.Workspace;

/**
 * Gives the datasets of the active workspace.
 */
public class TimeseriesService {

	public Dataset getDataset(String acronym) {
		return Workspace.getActive().getDataset(acronym);
	}
}
