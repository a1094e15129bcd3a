package org.belrarix.fi.fishstat.data.timeseries.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrarix.fi.fishstat.data.reference.api.Concept;
import org.belrarix.fi.fishstat.data.reference.api.ReferenceObject;

/**
 * A timeseries: its dimension concepts, in order, and its observations, each for a key (one object
 * per dimension) and a period.
 */
public class Timeseries {

	/**
	 * The value and status symbol of a key at a period; both may be null.
	 */
	public static class Observation {
		private final List<ReferenceObject> key;
		private final Integer period;
		private final Double value;
		private final String status;

		public Observation(List<ReferenceObject> key, Integer period, Double value, String status) {
			this.key = key;
			this.period = period;
			this.value = value;
			this.status = status;
		}

		public List<ReferenceObject> getKey() {
			return key;
		}

		public Integer getPeriod() {
			return period;
		}

		public Double getValue() {
			return value;
		}

		public String getStatus() {
			return status;
		}
	}

	private final String acronym;
	private final List<Concept> dimensions;
	private final Map<List<Object>, Observation> observations = new LinkedHashMap();

	public Timeseries(String acronym, List<Concept> dimensions) {
		this.acronym = acronym;
		this.dimensions = dimensions;
	}

	public String getAcronym() {
		return acronym;
	}

	public List<Concept> getDimensions() {
		return dimensions;
	}

	/**
	 * Sets the observation of its key and period, replacing any there was.
	 */
	public void setObservation(Observation observation) {
		List<Object> key_period = new ArrayList(observation.getKey());
		key_period.add(observation.getPeriod());
		observations.put(key_period, observation);
	}

	public void removeAll() {
		observations.clear();
	}

	/**
	 * Every observation, in the order they were first set.
	 */
	public List<Observation> getObservations() {
		return new ArrayList(observations.values());
	}
}
