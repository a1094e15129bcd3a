/*
 * Builds a normalised descriptor for the timeseries and gives each of its four dimensions an
 * attribute and a header. It then hands the timeseries, a UTF8 writer on a file under
 * Commons.TMP_DIR and the descriptor to marshall.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv.test;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.belrarix.fi.fishstat.data.common.Commons;
import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.TimeseriesServiceFactory;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.NormalisedTimeseriesCSVMetadata;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes the CAPTURE QUANTITY timeseries to a CSV file in the normalised layout.
 */
public class CaptureTimeseriesCSVTestCase {

	@BeforeClass
	public static void setUp() throws Exception {
		// setUp passes false to setTestActiveWorkspace, while the other CSV test classes here call
		// it with no argument.
		JUnitTestHelper.setTestActiveWorkspace(false);
	}

	/**
	 * Has no assertion: it passes when marshall throws no exception, and each run replaces
	 * capture_quantity.csv, since FileOutputStream opens it without append.
	 */
	@Test
	public void testDownloadQuantityCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("CAPTURE").getTimeseries("QUANTITY");

		NormalisedTimeseriesCSVMetadata descriptor = TimeseriesCSVService.instance().createNormalisedMetadata(ts);
		descriptor.setDimensionAttribute("SPECIES", "ALPHA_3_CODE");
		descriptor.setDimensionHeader("SPECIES","SPECIES");
		descriptor.setDimensionAttribute("AREA", "CODE");
		// Headers need not equal the dimension code: AREA is written under FAO_MAJOR_AREA and
		// COUNTRY under UN_COUNTRY.
		descriptor.setDimensionHeader("AREA","FAO_MAJOR_AREA");
		descriptor.setDimensionAttribute("COUNTRY", "UN_CODE");
		descriptor.setDimensionHeader("COUNTRY","UN_COUNTRY");
		descriptor.setDimensionAttribute("MEASURE", "CODE");
		descriptor.setDimensionHeader("MEASURE","UNIT");

		TimeseriesCSVService.instance().marshall(ts, new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(Commons.TMP_DIR + "capture_quantity.csv")), "UTF8"), descriptor);
	}
}
