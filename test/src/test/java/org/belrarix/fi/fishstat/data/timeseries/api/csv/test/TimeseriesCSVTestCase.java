/*
 * Loads and writes the TEST_DATASET LENGTH timeseries with the CSV service. testLoadDefaultCSV and
 * testDownloadDefaultCSV pass null as the descriptor. testDownloadDefaultNormalisedCSV passes a
 * normalised descriptor used as created, with no attribute or header set.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv.test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.belrarix.fi.fishstat.data.common.Commons;
import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.TimeseriesServiceFactory;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeseriesCSVTestCase {

	@BeforeClass
	public static void setUp() throws Exception {
		JUnitTestHelper.setTestActiveWorkspace();
	}

	/**
	 * None of these tests asserts anything; each passes when its calls throw no exception. JUnit 4
	 * does not guarantee the order of test methods, so the downloads may run before or after this
	 * load.
	 */
	@Test
	public void testLoadDefaultCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("TEST_DATASET").getTimeseries("LENGTH");
		
		// Un-marshalling
		TimeseriesCSVService.instance().unMarshall(ts, new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/test/test.csv"))), null, true);
	}

	@Test
	public void testDownloadDefaultCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("TEST_DATASET").getTimeseries("LENGTH");
		
		// Marshalling
		TimeseriesCSVService.instance().marshall(ts, new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(Commons.TMP_DIR + "test_out.csv")), "UTF8"), null);
	}

	@Test
	public void testDownloadDefaultNormalisedCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("TEST_DATASET").getTimeseries("LENGTH");

		// Differs from testDownloadDefaultCSV only in the descriptor passed and the output file
		// name.
		TimeseriesCSVService.instance().marshall(ts, new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(Commons.TMP_DIR + "test_normalised_out.csv")), "UTF8"), TimeseriesCSVService.instance().createNormalisedMetadata(ts));
	}
}
