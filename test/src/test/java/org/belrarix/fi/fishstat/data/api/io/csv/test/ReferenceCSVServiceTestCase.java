/*
 * Tests upload, download and validation of the COUNTRY concept and the AREA_CCSBT_AREA
 * relationship in the test workspace. A new Workspace is built from the test directory before each
 * test, so each test reads the fixture data as loaded from that directory. Concept downloads are
 * compared as ordered lists of lines. Relationship downloads are compared as sets. Failing uploads
 * are checked for the reported row and for leaving the earlier content in place.
 */
package org.belrarix.fi.fishstat.data.api.io.csv.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belrarix.fi.fishstat.data.api.io.csv.ReferenceCSVService;
import org.belrarix.fi.fishstat.data.api.io.csv.impl.ReferenceRelationshipCSVMetadataImpl;
import org.belrarix.fi.fishstat.data.api.io.exceptions.FSIOException;
import org.belrarix.fi.fishstat.data.common.Workspace;
import org.belrarix.fi.fishstat.data.common.utils.JUnitTestHelper;
import org.belrarix.fi.fishstat.data.reference.api.Concept;
import org.belrarix.fi.fishstat.data.reference.api.Relationship;
import org.junit.Before;
import org.junit.Test;

/**
 * Uploads, downloads and validates concepts and relationships of the test workspace.
 */
public class ReferenceCSVServiceTestCase {
	/**
	 * Uploads carry no ID column; the download adds a leading ID column, as the expected lines in
	 * the first test show.
	 */
	private static final String COUNTRY_HEADER = "UN_CODE,FID,NAME_EN,NAME_FR,NAME_ES\n";

	private final ReferenceCSVService service = ReferenceCSVService.instance();

	@Before
	public void setUp() throws Exception {
		JUnitTestHelper.setTestActiveWorkspace();
	}

	/**
	 * Splitting on \R accepts any line break the writer emits and keeps row order, so concept
	 * downloads are compared line by line, header first.
	 */
	private static List<String> download(Concept concept) throws Exception {
		StringWriter output = new StringWriter();
		ReferenceCSVService.instance().download(concept, output, null);
		return Arrays.asList(output.toString().split("\\R"));
	}

	/**
	 * The lines of a relationship download, in no order.
	 */
	private static Set<String> download(Relationship relationship,
			ReferenceRelationshipCSVMetadataImpl metadata) throws Exception {
		StringWriter output = new StringWriter();
		ReferenceCSVService.instance().download(relationship, output, metadata);
		// Collecting into a set lets relationship rows come back in any order, and it also
		// collapses repeated lines.
		return new HashSet(Arrays.asList(output.toString().split("\\R")));
	}

	private static Set<String> lines(String... lines) {
		return new HashSet(Arrays.asList(lines));
	}

	@Test
	public void testUploadConceptThenDownload() throws Exception {
		Concept country = Workspace.getActive().getConcept("COUNTRY");
		// With the last flag true, the upload replaces the existing rows, so the download holds
		// only these two rows with IDs 1 and 2.
		service.upload(country, new StringReader(COUNTRY_HEADER
				+ "4,40,Afghanistan,Afghanistan,Afganistán\n8,50,Albania,Albanie,Albania\n"), null, true);

		assertEquals(Arrays.asList("ID,UN_CODE,FID,NAME_EN,NAME_FR,NAME_ES",
				"1,4,40,Afghanistan,Afghanistan,Afganistán", "2,8,50,Albania,Albanie,Albania"),
				download(country));
	}

	@Test
	public void testUploadConceptAppendsAndFailingRowKeepsConcept() throws Exception {
		Concept country = Workspace.getActive().getConcept("COUNTRY");
		// With the flag false, the row is appended to the fixture's rows: the header plus four
		// rows gives 5 lines, and the new row gets ID 4. The empty NAME_FR and NAME_ES come back
		// empty.
		service.upload(country, new StringReader(COUNTRY_HEADER + "4,40,Afghanistan,,\n"), null, false);
		List<String> appended = download(country);
		assertEquals(5, appended.size());
		assertEquals("4,4,40,Afghanistan,,", appended.get(4));

		try {
			// Row 1 is valid and row 2 has the non-numeric UN_CODE "x". The exception reports row
			// 2, and the download afterwards must equal the appended state, so the failed
			// replacing upload keeps not even row 1.
			service.upload(country, new StringReader(COUNTRY_HEADER + "8,50,,,\nx,60,,,\n"), null, true);
			fail("a bad number must fail the upload");
		} catch (FSIOException e) {
			assertEquals(2, e.getCSVRowCount());
		}
		assertEquals(appended, download(country));
	}

	@Test
	public void testValidateConcept() throws Exception {
		Concept country = Workspace.getActive().getConcept("COUNTRY");
		assertTrue(service.validate(country, new StringReader(COUNTRY_HEADER + "4,40,a,b,c\n8,50,a,b,c\n"),
				null, null).isValid());

		// Each bad row gives one entry, in row order: row 2 repeats UN_CODE 4, row 3 has an empty
		// FID, and row 4 has "x" as UN_CODE. Row 1 is clean, so there are exactly 3 entries.
		String[] entries = service.validate(country, new StringReader(COUNTRY_HEADER
				+ "4,40,a,b,c\n4,41,a,b,c\n8,,a,b,c\nx,42,a,b,c\n"), null, null).toString().split("\\R");
		assertEquals(3, entries.length);
		assertTrue(entries[0], entries[0].startsWith("ERROR row 2: Non unique value found for attribute: UN_CODE"));
		assertTrue(entries[1], entries[1].startsWith("ERROR row 3: Null value found for attribute: FID"));
		assertTrue(entries[2], entries[2].startsWith("ERROR row 4: IO: Uncompatible type error found for attribute: UN_CODE"));

		// A header without the UN_CODE column gives a single FATAL entry that names the missing
		// column, rather than per-row errors.
		entries = service.validate(country, new StringReader("FID,NAME_EN,NAME_FR,NAME_ES\n40,a,b,c\n"),
				null, null).toString().split("\\R");
		assertEquals(1, entries.length);
		assertTrue(entries[0], entries[0].startsWith("FATAL: ") && entries[0].endsWith("UN_CODE"));
	}

	@Test
	public void testUploadRelationshipByIdentifiers() throws Exception {
		Relationship relationship = Workspace.getActive().getRelationship("AREA_CCSBT_AREA");
		// Without metadata, the PARENT_ID and CHILD_ID values are object IDs. The flag true
		// replaces any earlier links with the single pair 1,3.
		service.upload(relationship, new StringReader("PARENT_ID,CHILD_ID\n1,3\n"), null, true, null);
		assertEquals(lines("PARENT_ID,CHILD_ID", "1,3"), download(relationship, null));

		// Appending keeps 1,3 and adds 1,1 and 2,2.
		service.upload(relationship, new StringReader("PARENT_ID,CHILD_ID\n1,1\n2,2\n"), null, false, null);
		assertEquals(lines("PARENT_ID,CHILD_ID", "1,3", "1,1", "2,2"), download(relationship, null));

		try {
			// The unknown child ID 4 on the second data row fails the whole replacing upload. The
			// download afterwards still shows the three appended links.
			service.upload(relationship, new StringReader("PARENT_ID,CHILD_ID\n1,1\n2,4\n"), null, true, null);
			fail("an unknown child must fail the upload");
		} catch (FSIOException e) {
			assertEquals(3, e.getCSVRowCount());
			assertTrue(e.getMessage(), e.getMessage().contains("No matching child reference object"));
		}
		assertEquals(lines("PARENT_ID,CHILD_ID", "1,3", "1,1", "2,2"), download(relationship, null));
	}

	@Test
	public void testRelationshipByCodeAttributes() throws Exception {
		Relationship relationship = Workspace.getActive().getRelationship("AREA_CCSBT_AREA");
		// Setting CODE on both sides makes the columns hold CODE attribute values instead of IDs,
		// under the same header. Downloading with the same metadata writes the codes back.
		ReferenceRelationshipCSVMetadataImpl metadata = new ReferenceRelationshipCSVMetadataImpl();
		metadata.setParentAttribute("CODE");
		metadata.setChildAttribute("CODE");
		service.upload(relationship, new StringReader("PARENT_ID,CHILD_ID\n57,9\n81,4\n"), metadata, true, null);
		assertEquals(lines("PARENT_ID,CHILD_ID", "57,9", "81,4"), download(relationship, metadata));

		// NAME is rejected as a reference attribute at download time, and the message ends with
		// the attribute name.
		metadata.setParentAttribute("NAME");
		try {
			download(relationship, metadata);
			fail("a reference attribute that is not a code attribute must fail the download");
		} catch (FSIOException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("(code) attribute for the concept: NAME"));
		}
	}

	@Test
	public void testValidateRelationship() throws Exception {
		Relationship relationship = Workspace.getActive().getRelationship("AREA_CCSBT_AREA");
		// createRelationshipMetadata supplies default metadata, under which the IDs 1, 2 and 3
		// resolve.
		assertTrue(service.validate(relationship, new StringReader("PARENT_ID,CHILD_ID\n1,3\n2,1\n"),
				service.createRelationshipMetadata(), null).isValid());

		// Only parent 9 on row 2 is unknown, so the result is one entry with no line break.
		String result = service.validate(relationship, new StringReader("PARENT_ID,CHILD_ID\n1,3\n9,1\n"),
				service.createRelationshipMetadata(), null).toString();
		assertFalse(result.contains("\n"));
		assertTrue(result, result.startsWith("ERROR row 2: E1: No matching parent reference object"));

		// Here the parent resolves and child 4 does not, which gives the child-side message.
		result = service.validate(relationship, new StringReader("PARENT_ID,CHILD_ID\n1,3\n2,4\n"),
				service.createRelationshipMetadata(), null).toString();
		assertTrue(result, result.startsWith("ERROR row 2: No matching child reference object"));
	}
}
