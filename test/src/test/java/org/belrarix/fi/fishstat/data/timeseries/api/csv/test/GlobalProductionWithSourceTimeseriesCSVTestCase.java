/*
 * Validates a CSV file against the GLOBAL_PRODUCTION QUANTITY timeseries, then loads the file with
 * unMarshall. The descriptor sets only the attributes of five dimensions, leaving headers as
 * createNormalisedMetadata gives them. The test fails unless validate returns a valid result and
 * the load leaves exactly 3 observations in the timeseries.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv.test;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.belrarix.fi.fishstat.data.common.api.csv.ValidationResult;
import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.TimeseriesServiceFactory;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.NormalisedTimeseriesCSVMetadata;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalProductionWithSourceTimeseriesCSVTestCase {

	@BeforeClass
	public static void setUp() throws Exception {
		JUnitTestHelper.setTestActiveWorkspace();
	}

	@Test
	public void testLoadQuantityCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("GLOBAL_PRODUCTION").getTimeseries("QUANTITY");
		NormalisedTimeseriesCSVMetadata normalised_descriptor = TimeseriesCSVService.instance().createNormalisedMetadata(ts);
		// Unlike the CCSBT tests, no setDimensionHeader call is made here, so the headers stay as
		// the descriptor was created.
		normalised_descriptor.setDimensionAttribute("COUNTRY","FID");
		normalised_descriptor.setDimensionAttribute("SPECIES","FID");
		normalised_descriptor.setDimensionAttribute("AREA","FID");
		normalised_descriptor.setDimensionAttribute("PRODUCTION_SOURCE","FID");
		normalised_descriptor.setDimensionAttribute("MEASURE","CODE");
		
		// Validation. insertion must be blocked when dataset has errors.
		Reader source = new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/production/global_production_with_source.csv")));
		System.out.println("validating input CSV...");
		// The same descriptor is passed to validate here and to unMarshall below.
		ValidationResult result = TimeseriesCSVService.instance().validate(ts, source, normalised_descriptor);
		// Fails the test with this message when the result is not valid.
		Assert.assertTrue("Validation check failed", result.isValid());
		
		if (result.isValid()) {
			System.out.println("loading input CSV...");
			// Un-marshalling, from the file opened again, since validation has read the first reader
			// to its end.
			source = new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/production/global_production_with_source.csv")));
			TimeseriesCSVService.instance().unMarshall(ts, source, normalised_descriptor,true);	
			// Reads the observation count from ts after the load and expects it to be 3.
			Assert.assertEquals("Observations loaded", 3, ts.getObservations().size());
		} else {
			System.out.println(result.toString());
		}		
	}
}
