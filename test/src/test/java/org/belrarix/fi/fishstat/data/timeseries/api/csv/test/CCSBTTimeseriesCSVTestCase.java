/*
 * Loads CSV files into timeseries of the SBT_SURFACE and SBT_SURFACE_YR datasets through
 * TimeseriesCSVService. Every test follows the same order. It looks up a timeseries through the
 * service factory and creates a normalised descriptor for it. It then sets an attribute name and a
 * header for each dimension, plus the period, value and status headers. Finally it passes the
 * timeseries, a reader on the file and the descriptor to unMarshall. The quantity and effort tests
 * of one dataset read the same file and differ only in the measure, value and status headers.
 */
package org.belrarix.fi.fishstat.data.timeseries.api.csv.test;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.TimeseriesServiceFactory;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.NormalisedTimeseriesCSVMetadata;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;
import org.junit.BeforeClass;
import org.junit.Test;

public class CCSBTTimeseriesCSVTestCase {

	@BeforeClass
	public static void setUp() throws Exception {
		// JUnit runs this static method once, before the first test of the class, so the workspace
		// is set before any dataset is looked up by code.
		JUnitTestHelper.setTestActiveWorkspace();
	}

	/**
	 * Has no assertion: the test passes if the lookup, the descriptor setup and unMarshall throw
	 * no exception.
	 */
	@Test
	public void testLoadQuantityCSV() throws Exception {
		// The dataset and the timeseries are both looked up by code in the workspace set in setUp.
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("SBT_SURFACE").getTimeseries("QUANTITY");
		// The descriptor is built from ts, and each setDimensionAttribute and setDimensionHeader
		// pair below names one dimension of ts by its code, giving first the attribute and then
		// the header.
		NormalisedTimeseriesCSVMetadata normalised_descriptor = TimeseriesCSVService.instance().createNormalisedMetadata(ts);
		normalised_descriptor.setDimensionAttribute("CCSBT_AREA", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_AREA","CCSBT_AREA");
		normalised_descriptor.setDimensionAttribute("CCSBT_GEAR", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_GEAR","CCSBT_GEAR");
		// COUNTRY is matched on UN_CODE, while both CCSBT dimensions use CODE.
		normalised_descriptor.setDimensionAttribute("COUNTRY", "UN_CODE");
		normalised_descriptor.setDimensionHeader("COUNTRY","COUNTRY");
		normalised_descriptor.setDimensionAttribute("MEASURE", "ID");
		// Between the quantity and effort tests, the measure header differs (MEASURE_CATCH here,
		// MEASURE_EFFORT there), as do the value and status headers, while the file read stays the
		// same.
		normalised_descriptor.setDimensionHeader("MEASURE","MEASURE_CATCH");
		// Period, value and status headers are set through their own methods, not through a
		// dimension code.
		normalised_descriptor.setPeriodHeader("PERIOD");
		normalised_descriptor.setMeasureValueHeader("CATCH");
		normalised_descriptor.setMeasureStatusHeader("CATCH_SYMBOL");

		// Un-marshalling
		 TimeseriesCSVService.instance().unMarshall(ts, new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/CCSBT/CEData_Surface_aggregated_filtered.csv"))), normalised_descriptor,true);
	}
	
	/**
	 * Same steps, dataset and file as testLoadQuantityCSV, but for the EFFORT timeseries with
	 * effort headers.
	 */
	@Test
	public void testLoadEffortCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("SBT_SURFACE").getTimeseries("EFFORT");
		NormalisedTimeseriesCSVMetadata normalised_descriptor = TimeseriesCSVService.instance().createNormalisedMetadata(ts);
		normalised_descriptor.setDimensionAttribute("CCSBT_AREA", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_AREA","CCSBT_AREA");
		normalised_descriptor.setDimensionAttribute("CCSBT_GEAR", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_GEAR","CCSBT_GEAR");
		normalised_descriptor.setDimensionAttribute("COUNTRY", "UN_CODE");
		normalised_descriptor.setDimensionHeader("COUNTRY","COUNTRY");
		normalised_descriptor.setDimensionAttribute("MEASURE", "ID");
		normalised_descriptor.setDimensionHeader("MEASURE","MEASURE_EFFORT");
		normalised_descriptor.setPeriodHeader("PERIOD");
		normalised_descriptor.setMeasureValueHeader("EFFORT");
		normalised_descriptor.setMeasureStatusHeader("EFFORT_SYMBOL");
		
		// Un-marshalling
		TimeseriesCSVService.instance().unMarshall(ts, new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/CCSBT/CEData_Surface_aggregated_filtered.csv"))), normalised_descriptor,true);
	}
	
	/**
	 * Uses the SBT_SURFACE_YR dataset and the by-month file, and adds a fifth dimension, MONTH, to
	 * the four set in the SBT_SURFACE tests.
	 */
	@Test
	public void testLoadQuantityYrCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("SBT_SURFACE_YR").getTimeseries("QUANTITY");
		NormalisedTimeseriesCSVMetadata normalised_descriptor = TimeseriesCSVService.instance().createNormalisedMetadata(ts);
		normalised_descriptor.setDimensionAttribute("CCSBT_AREA", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_AREA","CCSBT_AREA");
		normalised_descriptor.setDimensionAttribute("CCSBT_GEAR", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_GEAR","CCSBT_GEAR");
		normalised_descriptor.setDimensionAttribute("COUNTRY", "UN_CODE");
		normalised_descriptor.setDimensionHeader("COUNTRY","COUNTRY");
		normalised_descriptor.setDimensionAttribute("MEASURE", "ID");
		normalised_descriptor.setDimensionHeader("MEASURE","MEASURE_CATCH");		
		// MONTH is matched on the CODE_NUM attribute rather than CODE, and is read under the
		// header MONTH.
		normalised_descriptor.setDimensionAttribute("MONTH", "CODE_NUM");
		normalised_descriptor.setDimensionHeader("MONTH","MONTH");
		normalised_descriptor.setPeriodHeader("PERIOD");
		normalised_descriptor.setMeasureValueHeader("CATCH");
		normalised_descriptor.setMeasureStatusHeader("CATCH_SYMBOL");

		// Un-marshalling
		 TimeseriesCSVService.instance().unMarshall(ts, new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/CCSBT/CEData_Surface_aggregated_filtered_by_month.csv"))), normalised_descriptor,true);
	}
	
	/**
	 * Effort counterpart of testLoadQuantityYrCSV: same dataset, file and MONTH dimension, with
	 * the measure, value and status headers switched to their effort names.
	 */
	@Test
	public void testLoadEffortYrCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("SBT_SURFACE_YR").getTimeseries("EFFORT");
		NormalisedTimeseriesCSVMetadata normalised_descriptor = TimeseriesCSVService.instance().createNormalisedMetadata(ts);
		normalised_descriptor.setDimensionAttribute("CCSBT_AREA", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_AREA","CCSBT_AREA");
		normalised_descriptor.setDimensionAttribute("CCSBT_GEAR", "CODE");
		normalised_descriptor.setDimensionHeader("CCSBT_GEAR","CCSBT_GEAR");
		normalised_descriptor.setDimensionAttribute("COUNTRY", "UN_CODE");
		normalised_descriptor.setDimensionHeader("COUNTRY","COUNTRY");
		normalised_descriptor.setDimensionAttribute("MEASURE", "ID");
		normalised_descriptor.setDimensionHeader("MEASURE","MEASURE_EFFORT");				
		normalised_descriptor.setDimensionAttribute("MONTH", "CODE_NUM");
		normalised_descriptor.setDimensionHeader("MONTH","MONTH");
		normalised_descriptor.setPeriodHeader("PERIOD");
		normalised_descriptor.setMeasureValueHeader("EFFORT");
		normalised_descriptor.setMeasureStatusHeader("EFFORT_SYMBOL");
		
		// Un-marshalling
		TimeseriesCSVService.instance().unMarshall(ts, new InputStreamReader(new BufferedInputStream(new FileInputStream("src/test/resources/CCSBT/CEData_Surface_aggregated_filtered_by_month.csv"))), normalised_descriptor,true);
	}
}
