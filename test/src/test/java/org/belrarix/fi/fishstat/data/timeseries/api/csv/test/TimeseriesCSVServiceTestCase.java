/*
 * Tests loading, writing and validating the LENGTH timeseries of TEST_DATASET in the test
 * workspace. setUp rebuilds the workspace and fetches the series before each test. marshall writes
 * the series with the given metadata and returns the lines in order. Normalised metadata gives one
 * observation per row, while null metadata gives one row per SPECIES and AREA pair with a value
 * column and a status column for each period.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.belrarix.fi.fishstat.data.api.io.exceptions.FSIOException;
import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.TimeseriesServiceFactory;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.NormalisedTimeseriesCSVMetadata;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVMetadata;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;
import org.junit.Before;
import org.junit.Test;

/**
 * Loads, validates and writes the TEST_DATASET LENGTH timeseries (SPECIES, AREA) of the test
 * workspace.
 */
public class TimeseriesCSVServiceTestCase {
	private static final String HEADER = "SPECIES,AREA,PERIOD,VALUE,STATUS\n";

	private final TimeseriesCSVService service = TimeseriesCSVService.instance();
	private Timeseries ts;

	@Before
	public void setUp() throws Exception {
		JUnitTestHelper.setTestActiveWorkspace();
		ts = TimeseriesServiceFactory.getService().getDataset("TEST_DATASET").getTimeseries("LENGTH");
	}

	private List<String> marshall(TimeseriesCSVMetadata metadata) throws Exception {
		StringWriter output = new StringWriter();
		service.marshall(ts, output, metadata);
		return Arrays.asList(output.toString().split("\\R"));
	}

	@Test
	public void testUnMarshallThenMarshall() throws Exception {
		// Normalised metadata lets the SPECIES column hold ALPHA_3_CODE values under the header
		// SP. Read back with the same metadata, the rows come out unchanged, and the third row
		// keeps its empty value with status E.
		NormalisedTimeseriesCSVMetadata metadata = service.createNormalisedMetadata(ts);
		metadata.setDimensionAttribute("SPECIES", "ALPHA_3_CODE");
		metadata.setDimensionHeader("SPECIES", "SP");
		List<String> normalised = Arrays.asList("SP,AREA,PERIOD,VALUE,STATUS", "SBT,1,2018,150.0,",
				"YFT,2,2019,60.5,E", "SBT,1,2019,,E");
		service.unMarshall(ts, new StringReader(String.join("\n", normalised)), metadata, true);

		assertEquals(normalised, marshall(metadata));
		// Null metadata writes IDs in wide form. SBT in area 1 becomes "1,1,150.0,,,E": 2018 has
		// value 150.0 and no status, and 2019 has no value and status E. The fixture's 2019 and
		// 2020 observations are gone, so the flag true replaced them.
		assertEquals(Arrays.asList("SPECIES,AREA,2018,2018_S,2019,2019_S", "1,1,150.0,,,E", "2,2,,,60.5,E"),
				marshall(null));
	}

	@Test
	public void testUnMarshallFailingRowKeepsTimeseries() throws Exception {
		List<String> before = marshall(service.createNormalisedMetadata(ts));
		try {
			// Row 2 has SPECIES ID 9, which matches no reference object. The load fails at row 2
			// and the message names SPECIES.ID=9.
			service.unMarshall(ts, new StringReader(HEADER + "1,1,2018,1.0,\n9,1,2018,1.0,\n"), null, true);
			fail("an unknown dimension value must fail the load");
		} catch (FSIOException e) {
			assertEquals(2, e.getCSVRowCount());
			assertTrue(e.getMessage(), e.getMessage().contains("SPECIES.ID=9"));
		}
		// These lines pin the fixture content; the series must match them exactly after the failed
		// load, so row 1 was not kept.
		assertEquals(Arrays.asList(HEADER.trim(), "1,1,2019,152.5,", "2,2,2020,61.0,E"), before);
		assertEquals(before, marshall(service.createNormalisedMetadata(ts)));
	}

	@Test
	public void testValidate() throws Exception {
		// Row 2 has an unknown species, row 3 has the period 20x9, and row 4 repeats the SPECIES,
		// AREA and PERIOD of row 1. Each of these gives one entry, in row order.
		String[] entries = service.validate(ts, new StringReader(HEADER
				+ "1,1,2019,1.0,\n9,1,2019,1.0,\n1,2,20x9,1.0,\n1,1,2019,2.0,\n"), null).toString().split("\\R");
		assertEquals(3, entries.length);
		assertTrue(entries[0], entries[0].startsWith("ERROR row 2: No matching reference object found"));
		assertTrue(entries[1], entries[1].startsWith("ERROR row 3: Invalid period"));
		assertTrue(entries[2], entries[2].startsWith("ERROR row 4: Duplicate observation"));

		// A header without the STATUS column gives a single FATAL entry that names that column.
		entries = service.validate(ts, new StringReader("SPECIES,AREA,PERIOD,VALUE\n1,1,2019,1.0\n"), null)
				.toString().split("\\R");
		assertEquals(1, entries.length);
		assertTrue(entries[0], entries[0].startsWith("FATAL: ") && entries[0].endsWith("STATUS"));
	}
}
