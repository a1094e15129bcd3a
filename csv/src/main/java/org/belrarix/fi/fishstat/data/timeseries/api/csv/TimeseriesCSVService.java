/*
 * Converts a timeseries' observations to and from comma-separated CSV. Reading and validating
 * share checkHeaders, which consumes the header row, and read, which resolves each dimension cell
 * of the current record to an object of that dimension's concept. unMarshall collects every
 * observation before changing the timeseries, while validate only reports problems. Writing goes
 * through key, which turns an observation's key back into cells, and uses the normalised or
 * denormalised layout depending on the metadata's class. One shared instance is created on the
 * first call to instance.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.belrarix.fi.fishstat.data.api.io.exceptions.FSIOException;
import org.belrarix.fi.fishstat.data.common.api.IdentifierFactory;
import org.belrarix.fi.fishstat.data.common.api.csv.ValidationResult;
import org.belrarix.fi.fishstat.data.common.api.csv.impl.ValidationReporter;
import org.belrarix.fi.fishstat.data.reference.api.Attribute;
import org.belrarix.fi.fishstat.data.reference.api.Concept;
import org.belrarix.fi.fishstat.data.reference.api.ReferenceObject;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries.Observation;

/**
 * Class handling CSV / timeseries observation converter
 *
 */
public class TimeseriesCSVService {
	private static TimeseriesCSVService instance = null;

	public static TimeseriesCSVService instance() {
		if (instance == null) {
			instance = new TimeseriesCSVService();
		}
		return instance;
	}

	/**
	 * Default normalised layout of the timeseries.
	 */
	public NormalisedTimeseriesCSVMetadata createNormalisedMetadata(Timeseries timeseries) {
		return new NormalisedTimeseriesCSVMetadata(timeseries);
	}

	/**
	 * Default denormalised layout of the timeseries.
	 */
	public DenormalisedTimeseriesCSVMetadata createDenormalisedMetadata(Timeseries timeseries) {
		return new DenormalisedTimeseriesCSVMetadata(timeseries);
	}

	/**
	 * Reads every normalised CSV row into an observation, then sets them all. A null metadata
	 * falls back to the default layout. When truncate is set, existing observations are removed
	 * only after the whole file has parsed.
	 */
	public void unMarshall(Timeseries timeseries, Reader input,
			NormalisedTimeseriesCSVMetadata metadata, boolean truncate)
			throws FSIOException {
		try {
			if (timeseries == null) {
				throw new FSIOException("Timeseries can not be null");
			}
			if (input == null) {
				throw new FSIOException("Input CSV can not be null");
			}
			if (metadata == null) {
				metadata = createNormalisedMetadata(timeseries);
			}

			CsvReader reader = new CsvReader(input, ',');
			// Must run before the first readRecord, so the header line isn't taken as data and
			// read can look cells up by header name.
			checkHeaders(reader, metadata);
			List<Observation> loaded = new ArrayList();
			while (reader.readRecord()) {
				// Any failing row aborts the whole load before anything is set, so the timeseries
				// is left as it was.
				loaded.add(read(timeseries, reader, metadata));
			}
			reader.close();

			if (truncate) {
				// Without truncate, loaded observations replace existing ones with the same key
				// and period, and the rest stay.
				timeseries.removeAll();
			}
			for (Observation observation : loaded) {
				// When a file repeats a key and period, the later row replaces the earlier one but
				// keeps its place in the order.
				timeseries.setObservation(observation);
			}
		} catch (FSIOException csve) {
			// FSIOException passes through unchanged so its row survives; any other exception is
			// wrapped with no row.
			throw csve;
		} catch (Exception e) {
			throw new FSIOException("Unable to load observations", e);
		}
	}

	/**
	 * Checks a normalised CSV without loading it. Never throws: a missing header is one fatal
	 * entry, and each failing row, or key and period seen twice, an error on its row.
	 */
	public ValidationResult validate(Timeseries timeseries, Reader input,
			NormalisedTimeseriesCSVMetadata metadata) {
		ValidationReporter reporter = new ValidationReporter();

		try {
			if (metadata == null) {
				// A null timeseries leads to an exception that is not an FSIOException, which ends
				// validation with one fatal entry.
				metadata = createNormalisedMetadata(timeseries);
			}

			CsvReader reader = new CsvReader(input, ',');
			// A missing header throws past the loop, so no rows are checked and the result holds a
			// single fatal entry.
			checkHeaders(reader, metadata);

			// Keys hold the concept's own stored objects, and ReferenceObject keeps Object's
			// identity equality, so equal keys are ones that resolve to the same objects.
			Set<List<Object>> seen = new HashSet();
			while (reader.readRecord()) {
				try {
					Observation observation = read(timeseries, reader, metadata);
					List<Object> key_period = new ArrayList(observation.getKey());
					key_period.add(observation.getPeriod());
					// add returns false when a key and period come up a second time; the first row
					// counts as valid and only the second is reported.
					if (!seen.add(key_period)) {
						throw new FSIOException("Duplicate observation found for key and period: "
								+ observation.getPeriod(), reader.getCurrentRecord() + 1);
					}
				} catch (FSIOException re) {
					// Only FSIOException is caught here, so reading goes on to the next row. Any
					// other exception leaves the loop through the outer catch as a fatal entry.
					reporter.error(re.getCSVRowCount(), re.getPlainMessage());
				}
			}
		} catch (Exception e) {
			reporter.fatal("Unexpected fatal error found validating CSV file: "
					+ e.getMessage());
		}
		return reporter.getResult();
	}

	/**
	 * Reads the header row; every header of the layout must be present.
	 */
	private void checkHeaders(CsvReader reader,
			NormalisedTimeseriesCSVMetadata metadata) throws Exception {
		if (!reader.readHeaders()) {
			throw new FSIOException("CSV header could not be read");
		}
		List<String> headers = Arrays.asList(reader.getHeaders());
		for (String header : metadata.getHeaders()) {
			// Matching is exact and case-sensitive, and extra columns are ignored.
			if (!headers.contains(header)) {
				throw new FSIOException("Expected CSV metadata header not found: " + header);
			}
		}
	}

	/**
	 * Resolves the current record to an observation. An empty value or status cell is null.
	 */
	private Observation read(Timeseries timeseries, CsvReader reader,
			NormalisedTimeseriesCSVMetadata metadata) throws Exception {
		// Adds one to the reader's zero-based record index, so reported rows count from 1.
		long row = reader.getCurrentRecord() + 1;

		List<ReferenceObject> key = new ArrayList();
		for (Concept dimension : timeseries.getDimensions()) {
			String value = reader.get(metadata.getDimensionHeader(dimension.getAcronym()));
			String reference_attribute = metadata.getDimensionAttribute(dimension.getAcronym());
			ReferenceObject object = null;
			try {
				if (reference_attribute.equalsIgnoreCase("ID")) {
					// A cell that is not a long throws NumberFormatException, which the catch
					// below wraps with the row.
					object = dimension.getObject(IdentifierFactory.instance(value));
				} else {
					// The cell goes through the attribute type's String constructor, so "12"
					// matches an INTEGER code 12.
					Constructor<?> constructor = dimension.getAttribute(reference_attribute)
							.getType().getRuntimeType().getConstructor(String.class);
					// getObject throws for an attribute that is not a code attribute. A runtime
					// class with no String constructor, such as MultilingualString's, also throws
					// here; both are wrapped below.
					object = dimension.getObject(reference_attribute, constructor.newInstance(value));
				}
			} catch (Exception e) {
				throw new FSIOException("Unable to get reference object: "
						+ dimension.getAcronym() + "." + reference_attribute + "=" + value, e, row);
			}
			if (object == null) {
				// A well-formed cell that matches no object gets its own message, separate from
				// parse failures.
				throw new FSIOException("No matching reference object found for : "
						+ dimension.getAcronym() + "." + reference_attribute + "=" + value, row);
			}
			key.add(object);
		}

		String value = reader.get(metadata.getPeriodHeader());
		Integer period = null;
		try {
			// The period is required: an empty or non-numeric cell fails Integer.valueOf.
			period = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new FSIOException("Invalid period, found: " + value, e, row);
		}

		value = reader.get(metadata.getMeasureValueHeader());
		Double measure = null;
		try {
			// An empty cell is a missing measure (null), while "abc" is an error; "1e3" parses as
			// 1000.0.
			measure = value.isEmpty() ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			throw new FSIOException("Invalid value, found: " + value, e, row);
		}

		String status = reader.get(metadata.getMeasureStatusHeader());
		return new Observation(key, period, measure, status.isEmpty() ? null : status);
	}

	/**
	 * Writes the observations: one row each with a normalised metadata; else, null falling back
	 * to the default denormalised layout, one row per key with a value and a status column for
	 * each period present, ascending.
	 */
	public void marshall(Timeseries timeseries, Writer output,
			TimeseriesCSVMetadata metadata) throws FSIOException {
		try {
			if (timeseries == null) {
				throw new FSIOException("Timeseries can not be null");
			}
			if (output == null) {
				throw new FSIOException("Output CSV can not be null");
			}
			if (metadata == null) {
				metadata = createDenormalisedMetadata(timeseries);
			}

			CsvWriter writer = new CsvWriter(output, ',');
			// The metadata's class chooses the layout; any subclass other than the normalised one
			// is written denormalised.
			if (metadata instanceof NormalisedTimeseriesCSVMetadata) {
				List<String> headers = ((NormalisedTimeseriesCSVMetadata) metadata).getHeaders();
				writer.writeRecord(headers.toArray(new String[headers.size()]));
				for (Observation observation : timeseries.getObservations()) {
					List<String> record = key(timeseries, observation.getKey(), metadata);
					record.add(String.valueOf(observation.getPeriod()));
					record.add(text(observation.getValue()));
					record.add(text(observation.getStatus()));
					writer.writeRecord(record.toArray(new String[record.size()]));
				}
			} else {
				// The TreeSet sorts periods ascending, so the columns run 1950, 1950_S, 1951,
				// 1951_S whatever the order of the observations.
				Set<Integer> periods = new TreeSet();
				// List equality compares elements, so observations with equal keys merge into one
				// row, and rows keep their first-seen order.
				Map<List<ReferenceObject>, Map<Integer, Observation>> rows = new LinkedHashMap();
				for (Observation observation : timeseries.getObservations()) {
					periods.add(observation.getPeriod());
					rows.computeIfAbsent(observation.getKey(), k -> new LinkedHashMap())
							.put(observation.getPeriod(), observation);
				}

				// getDimensionHeaders builds a fresh list on each call, so appending period
				// headers leaves the metadata unchanged.
				List<String> headers = metadata.getDimensionHeaders();
				for (Integer period : periods) {
					headers.add(String.valueOf(period));
					headers.add(period + "_S");
				}
				writer.writeRecord(headers.toArray(new String[headers.size()]));

				for (Map.Entry<List<ReferenceObject>, Map<Integer, Observation>> row : rows.entrySet()) {
					List<String> record = key(timeseries, row.getKey(), metadata);
					for (Integer period : periods) {
						Observation observation = row.getValue().get(period);
						// A key with no observation for a period gets two empty cells, which keeps
						// the columns aligned.
						record.add(observation == null ? "" : text(observation.getValue()));
						record.add(observation == null ? "" : text(observation.getStatus()));
					}
					writer.writeRecord(record.toArray(new String[record.size()]));
				}
			}
			writer.flush();
			writer.close();
		} catch (FSIOException csve) {
			throw csve;
		} catch (Exception e) {
			throw new FSIOException("Unable to download observations", e);
		}
	}

	/**
	 * The dimension cells of a key: each object's identifier, or the value of its dimension's
	 * attribute.
	 */
	private List<String> key(Timeseries timeseries, List<ReferenceObject> key,
			TimeseriesCSVMetadata metadata) throws FSIOException {
		List<String> record = new ArrayList();
		// The dimension is taken at the same index as the key's object, so a key must list its
		// objects in dimension order.
		for (int i = 0; i < key.size(); i++) {
			Concept dimension = timeseries.getDimensions().get(i);
			String reference_attribute = metadata.getDimensionAttribute(dimension.getAcronym());
			if (reference_attribute.equalsIgnoreCase("ID")) {
				record.add(key.get(i).getId().stringValue());
			} else {
				Attribute attribute = dimension.getAttribute(reference_attribute);
				// Writing checks by name that the attribute exists and doesn't require it to be a
				// code attribute.
				if (attribute == null) {
					throw new FSIOException("Unknown attribute of " + dimension.getAcronym()
							+ ": " + reference_attribute);
				}
				record.add(text(key.get(i).getAttribute(attribute)));
			}
		}
		return record;
	}

	private static String text(Object value) {
		// A null becomes an empty cell; any other value prints through String.valueOf, so a Double
		// 12 becomes "12.0".
		return value == null ? "" : String.valueOf(value);
	}
}
