/*
 * Exports the QUANTITY and VALUE timeseries of the TRADE dataset, each to its own file under
 * Commons.TMP_DIR. Both tests build a denormalised descriptor and give COUNTRY, TRADE_FLOW,
 * COMMODITY and MEASURE the same attributes and headers. Each then calls marshall with a UTF8
 * writer.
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

public class TradeTimeseriesCSVTestCase {

	@BeforeClass
	public static void setUp() throws Exception {
		JUnitTestHelper.setTestActiveWorkspace();
	}

	/**
	 * Has no assertion: the test passes when marshall throws no exception.
	 */
	@Test
	public void testDownloadQuantityCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("TRADE").getTimeseries("QUANTITY");
		DenormalisedTimeseriesCSVMetadata descriptor = TimeseriesCSVService.instance().createDenormalisedMetadata(ts);
		
		descriptor.setDimensionAttribute("COUNTRY", "FID");
		// COUNTRY is written under the header AREA and TRADE_FLOW under FLOW, so these column
		// names differ from the dimension codes.
		descriptor.setDimensionHeader("COUNTRY","AREA");
		descriptor.setDimensionAttribute("TRADE_FLOW", "FID");
		descriptor.setDimensionHeader("TRADE_FLOW","FLOW");
		descriptor.setDimensionAttribute("COMMODITY", "FID");
		descriptor.setDimensionHeader("COMMODITY","COMMODITY");
		// MEASURE is matched on ID, while the other three dimensions use FID.
		descriptor.setDimensionAttribute("MEASURE", "ID");
		descriptor.setDimensionHeader("MEASURE","MEASURE");
		
		TimeseriesCSVService.instance().marshall(ts, new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(Commons.TMP_DIR + "global_trade_quantity.csv")), "UTF8"), descriptor);
	}
	
	/**
	 * Same descriptor setup as testDownloadQuantityCSV; only the timeseries code and the output
	 * file differ, so the two exports share their column layout as long as both setups stay alike.
	 */
	@Test
	public void testDownloadValueCSV() throws Exception {
		Timeseries ts = TimeseriesServiceFactory.getService().getDataset("TRADE").getTimeseries("VALUE");
		DenormalisedTimeseriesCSVMetadata descriptor = TimeseriesCSVService.instance().createDenormalisedMetadata(ts);
		
		descriptor.setDimensionAttribute("COUNTRY", "FID");
		descriptor.setDimensionHeader("COUNTRY","AREA");
		descriptor.setDimensionAttribute("TRADE_FLOW", "FID");
		descriptor.setDimensionHeader("TRADE_FLOW","FLOW");
		descriptor.setDimensionAttribute("COMMODITY", "FID");
		descriptor.setDimensionHeader("COMMODITY","COMMODITY");
		descriptor.setDimensionAttribute("MEASURE", "ID");
		descriptor.setDimensionHeader("MEASURE","MEASURE");
		
		// Each run replaces global_trade_value.csv, since FileOutputStream opens the file without
		// append.
		TimeseriesCSVService.instance().marshall(ts, new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(Commons.TMP_DIR + "global_trade_value.csv")), "UTF8"), descriptor);
	}
}
