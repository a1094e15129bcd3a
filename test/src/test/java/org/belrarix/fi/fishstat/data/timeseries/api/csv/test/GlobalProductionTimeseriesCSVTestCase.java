/*
 * Exports the PRODUCTION QUANTITY timeseries to global_production.csv under Commons.TMP_DIR. It
 * uses a denormalised descriptor in which COUNTRY, SPECIES and AREA each get the FID attribute and
 * a header equal to their own code, and then calls marshall.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv.test;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.belrarix.fi.fishstat.data.common.Commons;
import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.TimeseriesServiceFactory;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.DenormalisedTimeseriesCSVMetadata;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalProductionTimeseriesCSVTestCase {

	@BeforeClass
	public static void setUp() throws Exception {
		JUnitTestHelper.setTestActiveWorkspace();
	}

	/**
	 * Has no assertion: the test passes when marshall throws no exception.
	 */
	@Test
	public void testDownloadQuantityCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("PRODUCTION").getTimeseries("QUANTITY");
		DenormalisedTimeseriesCSVMetadata descriptor = TimeseriesCSVService.instance().createDenormalisedMetadata(ts);
		
		descriptor.setDimensionAttribute("COUNTRY","FID");
		descriptor.setDimensionHeader("COUNTRY","COUNTRY");
		descriptor.setDimensionAttribute("SPECIES","FID");
		descriptor.setDimensionHeader("SPECIES","SPECIES");
		descriptor.setDimensionAttribute("AREA","FID");
		descriptor.setDimensionHeader("AREA","AREA");
		
		// The same marshall call serves the normalised exports; only the descriptor type passed
		// differs.
		TimeseriesCSVService.instance().marshall(ts, new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(Commons.TMP_DIR + "global_production.csv")), "UTF8"), descriptor);
	}
}
