/*
 * Converts reference data between CSV text and the in-memory model: the objects of a concept, and
 * the parent–child pairs of a relationship, are read from a Reader or written to a Writer through
 * the javacsv CsvReader and CsvWriter. Each public entry point checks its arguments and falls back
 * to default metadata from createConceptMetadata or createRelationshipMetadata. It then hands off
 * to a private worker, and failures surface as FSIOException. The validate methods walk the same
 * CSV without calling any method that changes the concept or relationship, and collect
 * row-numbered errors in a ValidationReporter instead of throwing. Both uploads parse every row
 * before removeAll, addAll, setChildren or addChildren is called, so a bad row stops the load
 * first.
 */
package org.belrarix.fi.fishstat.data.api.io.csv;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.belrarix.fi.fishstat.data.api.io.csv.impl.ReferenceConceptCSVMetadataImpl;
import org.belrarix.fi.fishstat.data.api.io.csv.impl.ReferenceRelationshipCSVMetadataImpl;
import org.belrarix.fi.fishstat.data.api.io.exceptions.FSIOException;
import org.belrarix.fi.fishstat.data.common.api.Identifier;
import org.belrarix.fi.fishstat.data.common.api.IdentifierFactory;
import org.belrarix.fi.fishstat.data.common.api.MultilingualString;
import org.belrarix.fi.fishstat.data.common.api.csv.ValidationResult;
import org.belrarix.fi.fishstat.data.common.api.csv.impl.ValidationReporter;
import org.belrarix.fi.fishstat.data.reference.api.Attribute;
import org.belrarix.fi.fishstat.data.reference.api.AttributeType;
import org.belrarix.fi.fishstat.data.reference.api.Concept;
import org.belrarix.fi.fishstat.data.reference.api.ReferenceObject;
import org.belrarix.fi.fishstat.data.reference.api.Relationship;
import org.belrarix.fi.fishstat.data.reference.api.exceptions.ReferenceServiceException;

/**
 * Class handling CSV / reference object converter
 *
 */
public class ReferenceCSVService {
	/**
	 * Shared instance, created by the first call to instance() and returned by every later call.
	 */
	private static ReferenceCSVService instance = null;

	public static ReferenceCSVService instance() {
		if (instance == null) {
			instance = new ReferenceCSVService();
		}
		return instance;
	}

	/**
	 * Loads concept objects from CSV. A null metadata is replaced by the defaults built from the
	 * concept. With truncate set, the existing objects are removed and the parsed ones added;
	 * otherwise the parsed objects are appended.
	 */
	public void upload(Concept concept, Reader input,
			ReferenceConceptCSVMetadata metadata, boolean truncate)
			throws FSIOException {
		// The argument checks throw inside the try, so they reach the first catch and pass through
		// unchanged. Any other exception, such as a reflection failure while converting a cell, is
		// wrapped as 'Unable to load objects'.
		try {
			// Security
			if (concept == null) {
				throw new FSIOException("Concept can not be null");
			}
			if (input == null) {
				throw new FSIOException("Input CSV can not be null");
			}
			if (metadata == null) {
				metadata = createConceptMetadata(concept);
			}

			// The whole input is parsed first; if any row fails, _upload throws and neither
			// removeAll nor addAll is reached.
			List<ReferenceObject> loaded = _upload(concept, input, metadata);
			if (truncate) {
				System.out.println("truncating...");
				concept.removeAll();
			}
			concept.addAll(loaded);
		} catch (FSIOException csve) {
			throw csve;
		} catch (Exception e) {
			throw new FSIOException("Unable to load objects", e);
		}
	}

	/**
	 * Writes the concept's objects to CSV, one record per object, and a null metadata falls back
	 * to the concept defaults. Errors other than FSIOException are wrapped as 'Unable to download
	 * objects'.
	 */
	public void download(Concept concept, Writer output,
			ReferenceConceptCSVMetadata metadata) throws FSIOException {
		try {
			// Security
			if (concept == null) {
				throw new FSIOException("Concept can not be null");
			}
			if (output == null) {
				throw new FSIOException("Output CSV can not be null");
			}
			if (metadata == null) {
				metadata = createConceptMetadata(concept);
			}

			_download(concept, output, metadata);
		} catch (FSIOException csve) {
			throw csve;
		} catch (Exception e) {
			throw new FSIOException("Unable to download objects", e);
		}
	}

	/**
	 * Builds each record by inserting attribute values at the columns given by the metadata. A
	 * column of -1 leaves that attribute, or that language of a multilingual attribute, out of the
	 * file.
	 */
	private void _download(Concept concept, Writer output,
			ReferenceConceptCSVMetadata metadata) throws Exception {
		CsvWriter writer = new CsvWriter(output, ',');

		// The header row is taken as is from the metadata list, and it is written before the text
		// qualifier is set on the writer.
		if (metadata.useHeaders()) {
			List<String> headers = metadata.getAttributeHeaders();
			writer.writeRecord(headers.toArray(new String[headers.size()]));
		}

		if (metadata.useTextQualifier()) {
			writer.setTextQualifier(metadata.getTextQualifier());
		}

		// Objects and attributes are walked in the order the concept returns them, and that is the
		// order in which values are inserted into each record.
		for (ReferenceObject object : concept.getObjects()) {
			// ArrayList.add(index, value) inserts and shifts, so each column index must be no
			// larger than the count of values already added. Example: columns 0, 1, 2 in attribute
			// order give [a, b, c]. A first column of 1 on an empty record throws
			// IndexOutOfBoundsException, which download wraps. Two values both placed at column 0
			// end up in reverse order.
			ArrayList<String> record = new ArrayList();
			for (Attribute attribute : concept.getAttributes()) {
				Object value = object.getAttribute(attribute);
				if (attribute.getType().equals(
						AttributeType.MULTILINGUAL_STRING)) {
					// Each language in MultilingualString.LANGUAGES gets its own column, looked up
					// by acronym and language.
					MultilingualString multi_string_value = (MultilingualString) value;
					for (String language : MultilingualString.LANGUAGES) {
						int column = metadata.getAttributeColumn(
								attribute.getAcronym(), language);
						if (column != -1) {
							record.add(column,
									multi_string_value.getValue(language));
						}
					}
				} else {
					int column = metadata.getAttributeColumn(attribute
							.getAcronym());
					if (column != -1) {
						// A null value stays null in the record instead of becoming the text
						// 'null'.
						record.add(column,
								value == null ? null : String.valueOf(value));
					}
				}
			}
			// Each object yields exactly one record, even when the metadata maps no column, in
			// which case the record is empty.
			writer.writeRecord(record.toArray(new String[record.size()]));
		}

		// The writer is flushed and closed only after every object has been written.
		writer.flush();
		writer.close();
	}

	/**
	 * add relationship to CSV
	 * 
	 * @param relationship
	 * @param output
	 * @param metadata
	 * @throws FSIOException
	 */
	public void download(Relationship relationship, Writer output,
			ReferenceRelationshipCSVMetadata metadata) throws FSIOException {
		// A null metadata is replaced by createRelationshipMetadata(), which is built without
		// reference to this relationship. Failures other than FSIOException become 'Unable to
		// download relationship'.
		try {
			// Security
			if (relationship == null) {
				throw new FSIOException("Relationship can not be null");
			}
			if (output == null) {
				throw new FSIOException("Output CSV can not be null");
			}
			if (metadata == null) {
				metadata = createRelationshipMetadata();
			}

			_download(relationship, output, metadata);
		} catch (FSIOException csve) {
			throw csve;
		} catch (Exception e) {
			throw new FSIOException("Unable to download relationship", e);
		}
	}

	/**
	 * Writes one record per parent–child pair. Each side is written as the value of a named code
	 * attribute, or as the object's identifier string when the metadata names no attribute or
	 * names 'ID' in any case. The header row is written here regardless of useHeaders.
	 */
	private void _download(Relationship relationship, Writer output,
			ReferenceRelationshipCSVMetadata metadata) throws Exception {
		CsvWriter writer = new CsvWriter(output, ',');

		if (metadata.useTextQualifier()) {
			writer.setTextQualifier(metadata.getTextQualifier());
		}
		
		Attribute parent_attribute = null;
		// A named parent attribute must exist on the parent concept and be a code attribute;
		// otherwise an FSIOException is raised before any record is written.
		if (metadata.getParentAttribute() != null
				&& !metadata.getParentAttribute().equalsIgnoreCase("ID")) {
			parent_attribute = relationship.getParentConcept().getAttribute(
					metadata.getParentAttribute());
			if (parent_attribute == null || !parent_attribute.isCodeAttribute()) {
				throw new FSIOException(
						"Parent reference attribute is not a valid (code) attribute for the concept: "
								+ metadata.getParentAttribute());
			}
		}

		Attribute child_attribute = null;
		// The same rule applies to the child attribute, checked against the child concept.
		if (metadata.getChildAttribute() != null
				&& !metadata.getChildAttribute().equalsIgnoreCase("ID")) {
			child_attribute = relationship.getChildConcept().getAttribute(
					metadata.getChildAttribute());
			if (child_attribute == null || !child_attribute.isCodeAttribute()) {
				throw new FSIOException(
						"Child reference attribute is not a valid (code) attribute for the concept: "
								+ metadata.getChildAttribute());
			}
		}

		// write header
		ArrayList<String> headers = new ArrayList();
		// The header text defaults to PARENT_ID when the metadata header is null or empty. With no
		// column (-1), the header is appended and its index is stored back into the metadata, so
		// this call changes the metadata object it was given.
		String header = metadata.getParentHeader();
		int column = metadata.getParentColumn();
		if (column != -1) {
			headers.add(column, (header != null && header.length() != 0) ? header : "PARENT_ID");
		} else {
			headers.add((header != null && header.length() != 0) ? header : "PARENT_ID");
			metadata.setParentColumn(headers.size() - 1);
		}
		header = metadata.getChildHeader();
		column = metadata.getChildColumn();
		// Header inserts follow the same ArrayList.add(index) rule as the rows below, which keeps
		// header and data aligned. Example: both columns -1 give parent 0 and child 1. Parent 0
		// and child 0 put the child first, giving CHILD_ID,PARENT_ID, and every row is built the
		// same way. A parent column of 1 throws IndexOutOfBoundsException on the empty list.
		if (column != -1) {
			headers.add(column, (header != null && header.length() != 0) ? header : "CHILD_ID");
		} else {
			headers.add((header != null && header.length() != 0) ? header : "CHILD_ID");
			metadata.setChildColumn(headers.size() - 1);
		}
		writer.writeRecord(headers.toArray(new String[headers.size()]));

		// write rows
		for (ReferenceObject parent : relationship.getParents()) {
			String parent_value = null;
			if (parent_attribute != null) {
				parent_value = Objects.toString(parent.getAttribute(parent_attribute), null);
			} else {
				parent_value = parent.getId().stringValue();
			}
			// A null value aborts the download midway, after the earlier records have already been
			// handed to the writer.
			if (parent_value == null) {
				throw new FSIOException("Parent reference attribute is null: "
						+ parent);
			}
			for (ReferenceObject child : relationship.getChildren(parent)) {
				String child_value = null;
				if (child_attribute != null) {
					child_value = Objects.toString(child.getAttribute(child_attribute), null);
				} else {
					child_value = child.getId().stringValue();
				}
				if (child_value == null) {
					throw new FSIOException("Child reference attribute is null: " + parent);
				}
				ArrayList<String> record = new ArrayList();
				// The columns come from the metadata, which by now holds the indexes fixed while
				// the header was written.
				record.add(metadata.getParentColumn(), parent_value);
				record.add(metadata.getChildColumn(), child_value);
				writer.writeRecord(record.toArray(new String[record
						.size()]));
			}
		}

		writer.flush();
		writer.close();
	}

	/**
	 * Checks that the CSV can supply both ends of each pair before any record is read. With
	 * headers, it reads the header row and requires the parent and child header names from the
	 * metadata to be present. Without headers, it requires both columns to be set and below the
	 * reader's column count. The text qualifier is applied after the header row has been read.
	 */
	private void checkHeaders(final Relationship relationship,
			final CsvReader reader,
			final ReferenceRelationshipCSVMetadata metadata) throws Exception {
		List<String> headers = null;
		if (metadata.useHeaders()) {
			// readHeaders returning false, for instance on input with no rows, ends the check with
			// an FSIOException.
			if (!reader.readHeaders()) {
				throw new FSIOException("CSV header could not be read");
			}
			headers = Arrays.asList(reader.getHeaders());
		}

		if (metadata.useTextQualifier()) {
			reader.setTextQualifier(metadata.getTextQualifier());
		}

		// Header names are matched exactly with List.contains, so case and spacing must agree with
		// the file.
		if (metadata.useHeaders()) {
			String parent_header = metadata.getParentHeader();
			if (parent_header == null) {
				throw new FSIOException(
						"No CSV metadata header provided for parent attribute: "
								+ metadata.getParentAttribute());
			} else if (!headers.contains(parent_header)) {
				throw new FSIOException(
						"Expected CSV metadata header not found: "
								+ parent_header);
			}
			String child_header = metadata.getChildHeader();
			if (child_header == null) {
				throw new FSIOException(
						"No CSV metadata header provided for child attribute: "
								+ metadata.getChildAttribute());
			} else if (!headers.contains(child_header)) {
				throw new FSIOException(
						"Expected CSV metadata header not found: "
								+ child_header);
			}
		} else {
			// Without headers, both columns must be given explicitly, because -1 is the unset
			// marker and fails here.
			int column = metadata.getParentColumn();
			if (column == -1) {
				throw new FSIOException(
						"No CSV metadata column provided for parent attribute: "
								+ metadata.getParentAttribute());
			} else if (column >= reader.getColumnCount()) {
				throw new FSIOException(
						"CSV metadata column provided for parent attribute is out of bound: "
								+ column);
			}
			column = metadata.getChildColumn();
			if (column == -1) {
				throw new FSIOException(
						"No CSV metadata column provided for child attribute: "
								+ metadata.getChildAttribute());
			} else if (column >= reader.getColumnCount()) {
				throw new FSIOException(
						"CSV metadata column provided for child attribute is out of bound: "
								+ column);
			}
		}
	}

	/**
	 * Runs the same checks for a concept, applied to each code attribute except the one whose
	 * acronym is exactly 'ID', which is never read from the CSV. A multilingual code attribute
	 * needs a header or column for every language in MultilingualString.LANGUAGES. Attributes that
	 * are not code attributes are not checked here.
	 */
	private void checkHeaders(final Concept concept, final CsvReader reader,
			final ReferenceConceptCSVMetadata metadata) throws Exception {
		List<String> headers = null;
		if (metadata.useHeaders()) {
			if (!reader.readHeaders()) {
				throw new FSIOException("CSV header could not be read");
			}
			headers = Arrays.asList(reader.getHeaders());
		}

		if (metadata.useTextQualifier()) {
			reader.setTextQualifier(metadata.getTextQualifier());
		}

		for (Attribute attribute : concept.getCodeAttributes()) {
			if (!attribute.getAcronym().equals("ID")) {
				if (metadata.useHeaders()) {
					if (attribute.getType().equals(
							AttributeType.MULTILINGUAL_STRING)) {
						for (String lang : MultilingualString.LANGUAGES) {
							String header = metadata.getAttributeHeader(
									attribute.getAcronym(), lang);
							if (header == null) {
								throw new FSIOException(
										"No CSV metadata header provided for code attribute: "
												+ attribute.getAcronym()
												+ ", language:" + lang);
							} else if (!headers.contains(header)) {
								throw new FSIOException(
										"Expected CSV metadata header not found: "
												+ header);
							}
						}
					} else {
						String header = metadata.getAttributeHeader(attribute
								.getAcronym());
						if (header == null) {
							throw new FSIOException(
									"No CSV metadata header provided for code attribute: "
											+ attribute.getAcronym());
						} else if (!headers.contains(header)) {
							throw new FSIOException(
									"Expected CSV metadata header not found: "
											+ header);
						}
					}
				} else {
					if (attribute.getType().equals(
							AttributeType.MULTILINGUAL_STRING)) {
						for (String lang : MultilingualString.LANGUAGES) {
							int column = metadata.getAttributeColumn(
									attribute.getAcronym(), lang);
							if (column == -1) {
								throw new FSIOException(
										"No CSV metadata column provided for code attribute: "
												+ attribute.getAcronym()
												+ ", language: " + lang);
							} else if (column >= reader.getColumnCount()) {
								throw new FSIOException(
										"CSV metadata column provided for code attribute: "
												+ attribute.getAcronym()
												+ ", language: " + lang
												+ " is out of bound: " + column);
							}
						}
					} else {
						int column = metadata.getAttributeColumn(attribute
								.getAcronym());
						if (column == -1) {
							throw new FSIOException(
									"No CSV metadata column provided for code attribute: "
											+ attribute.getAcronym());
						} else if (column >= reader.getColumnCount()) {
							throw new FSIOException(
									"CSV metadata column provided for code attribute: "
											+ attribute.getAcronym()
											+ " is out of bound: " + column);
						}
					}
				}
			}
		}
	}

	/**
	 * Parses every record into a new object from concept.createObject and returns them as a list;
	 * adding them to the concept is left to upload. The attribute with acronym 'ID' is skipped on
	 * every row.
	 */
	private List<ReferenceObject> _upload(Concept concept, Reader input,
			ReferenceConceptCSVMetadata metadata) throws Exception {
		List<ReferenceObject> loaded = new ArrayList();

		CsvReader reader = new CsvReader(input, ',');

		// The header row is consumed so that the first readRecord returns data and
		// reader.get(header) can find columns by name.
		if (metadata.useHeaders()) {
			reader.readHeaders();
		}

		if (metadata.useTextQualifier()) {
			reader.setTextQualifier(metadata.getTextQualifier());
		}

		// Each record yields one object, and the list keeps the input order.
		while (reader.readRecord()) {
			try {
				ReferenceObject object = concept.createObject();
				for (Attribute attribute : concept.getAttributes()) {
					if (!attribute.getAcronym().equals("ID")) {
						Object attribute_value = null;
						if (attribute.getType().equals(
								AttributeType.MULTILINGUAL_STRING)) {
							// Every language is read and set on the MultilingualString, including
							// null values.
							MultilingualString multi_string = new MultilingualString();
							for (String lang : MultilingualString.LANGUAGES) {
								String value = null;
								if (metadata.useHeaders()) {
									String header = metadata
											.getAttributeHeader(
													attribute.getAcronym(),
													lang);
									value = reader.get(header);
								} else {
									int column = metadata.getAttributeColumn(
											attribute.getAcronym(), lang);
									value = reader.get(column);
								}
								multi_string.setValue(lang, value);
							}
							attribute_value = multi_string;
						} else {
							String value = null;
							if (metadata.useHeaders()) {
								String header = metadata.getAttributeHeader(attribute.getAcronym());
								value = reader.get(header);
							} else {
								int column = metadata.getAttributeColumn(attribute.getAcronym());
								value = reader.get(column);
							}
							// A non-null cell is turned into the attribute's runtime type through
							// that type's public constructor taking one String, for example new
							// Integer("12") for an Integer type. Unlike validate, this step also
							// passes an empty string, so a type whose constructor rejects it fails
							// the row.
							if (value != null) {
								Constructor<?> constructor = attribute.getType()
										.getRuntimeType()
										.getConstructor(String.class);
								attribute_value = constructor
										.newInstance(value);
							}
						}
						// A null cell leaves attribute_value null, and that null is what gets set.
						object.setAttribute(attribute, attribute_value);
					}
				}
				loaded.add(object);
			} catch (Exception e) {
				if (reader != null) {
					reader.close();
				}
				throw new FSIOException("Unable to unmarshall CSV row: "
						+ e.getMessage(), e, reader.getCurrentRecord() + 1);
			}
		}
		reader.close();

		return loaded;
	}

	/**
	 * Method for validating the unmarshalled reference objects against this
	 * validation plan
	 * 
	 * @param concept
	 * @param input
	 * @param metadata
	 * @param log
	 * @return
	 */
	public ValidationResult validate(Concept concept, Reader input,
			ReferenceConceptCSVMetadata metadata, ILog log) {
		// Reports problems instead of throwing. A null concept or input, a header or column
		// problem, or unreadable input ends as one file-level fatal entry. Problems with
		// individual attributes are recorded per row while the scan goes on, so one row can
		// contribute several errors.
		ValidationReporter reporter = new ValidationReporter();

		try {
			if (concept == null) {
				throw new FSIOException("Concept can not be null");
			}
			if (input == null) {
				throw new FSIOException("Input CSV can not be null");
			}
			if (metadata == null) {
				metadata = createConceptMetadata(concept);
			}

			// Check CSV metadata
			CsvReader reader = new CsvReader(input, ',');
			checkHeaders(concept, reader, metadata);

			// init sets for checking attribute values
			Map<Attribute, Set<Object>> code_attributes_values = new HashMap();
			for (Attribute attribute : concept.getCodeAttributes()) {
				code_attributes_values.put(attribute, new HashSet());
			}

			while (reader.readRecord()) {
				// The try sits inside the attribute loop, so an error on one attribute does not
				// stop the checks on the rest of the same row.
				for (Attribute attribute : concept.getAttributes()) {
					try {
						if (!attribute.getAcronym().equals("ID")) {
							Object attribute_value = null;
							// Multilingual attributes are read here but are neither converted nor
							// checked for emptiness or uniqueness.
							if (attribute.getType().equals(
									AttributeType.MULTILINGUAL_STRING)) {
								MultilingualString multi_string = new MultilingualString();
								for (String lang : MultilingualString.LANGUAGES) {
									String value = null;
									if (metadata.useHeaders()) {
										String header = metadata
												.getAttributeHeader(
														attribute.getAcronym(),
														lang);
										value = reader.get(header);
									} else {
										int column = metadata
												.getAttributeColumn(attribute
														.getAcronym(), lang);
										value = reader.get(column);
									}
									multi_string.setValue(lang, value);
								}
								attribute_value = multi_string;
							} else {
								String value = null;
								if (metadata.useHeaders()) {
									String header = metadata
											.getAttributeHeader(
													attribute.getAcronym());
									value = reader.get(header);
								} else {
									int column = metadata
											.getAttributeColumn(attribute
													.getAcronym());
									value = reader.get(column);
								}
								// Null and empty cells skip conversion; they are an error for a
								// code attribute and accepted for any other attribute.
								if (value != null && value.length() > 0) {
									try {
										Constructor<?> constructor = attribute
												.getType()
												.getRuntimeType()
												.getConstructor(String.class);
										attribute_value = constructor
												.newInstance(value);
									} catch (Exception e) {
										System.out.println("attr=" + attribute.getAcronym() + " ,type=" + attribute.getType().toString());
										Class klass = attribute.getType().getRuntimeType();
										System.out.println("getRuntimeType=" + klass.getName());
										Constructor[] constructors = klass.getConstructors();
										for (int i=0; i<constructors.length; i++) {
											System.out.println(i + "=" + constructors[i]);
										}
										throw new FSIOException(
												"IO: Uncompatible type error found for attribute: "
														+ attribute.getAcronym()
														+ ", expected: "
														+ attribute.getType()
																.getRuntimeType()
														+ ", found: "
														+ value.getClass(),
												reader.getCurrentRecord() + 1);
									}

									// check code attributes uniqueness by
									// attribute value
									if (attribute.isCodeAttribute()) {
										// Uniqueness uses the converted value's equals and
										// hashCode. Example with an Integer type: cells 7, 8 and
										// 07 in three rows convert to 7, 8 and 7, so the third row
										// is reported as non-unique.
										Set<Object> values = code_attributes_values
												.get(attribute);
										if (values.contains(attribute_value)) {
											throw new FSIOException(
													"Non unique value found for attribute: "
															+ attribute
																	.getAcronym()
															+ ", found: "
															+ value,
													reader.getCurrentRecord() + 1);
										} else {
											values.add(attribute_value);
										}
									}
								} else {
									// check code attribute is not empty
									if (attribute.isCodeAttribute()) {
										throw new FSIOException(
												"Null value found for attribute: "
														+ attribute.getAcronym(),
												reader.getCurrentRecord() + 1);
									}
								}
							}
						}
					} catch (FSIOException re) {
						// An FSIOException's row number and message become an error entry; any
						// other exception becomes a fatal entry for the current row.
						reporter.error(re.getCSVRowCount(), re
								.getPlainMessage());
					} catch (Exception e) {
						reporter.fatal(reader.getCurrentRecord() + 1,
								"Unexpected fatal error found validating CSV record: "
										+ e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// Failures outside the row loop, including the argument checks and checkHeaders, end
			// validation with a single fatal entry that has no row number.
			reporter
					.fatal("R1 Unexpected fatal error found validating CSV file: "
							+ e.getMessage());
		}

		return reporter.getResult();
	}

	/**
	 * upload / append to relationship from CSV
	 * 
	 * @param relationship
	 * @param input
	 * @param metadata
	 * @param truncate
	 * @throws FSIOException
	 */
	public void upload(Relationship relationship, Reader input,
			ReferenceRelationshipCSVMetadata metadata, boolean truncate,
			ILog log) throws FSIOException {
		// Loads parent–child pairs, and a null metadata becomes createRelationshipMetadata(). Both
		// catch branches print the stack trace before throwing. Other exceptions, such as a
		// reflection failure while converting a cell, are wrapped as 'Unable to load
		// relationship'.
		try {
			// Security
			if (relationship == null) {
				throw new FSIOException("Relationship can not be null");
			}
			if (input == null) {
				throw new FSIOException("Input CSV can not be null");
			}
			if (metadata == null) {
				metadata = createRelationshipMetadata();
			}

			_upload(relationship, input, metadata, truncate, log);
		} catch (FSIOException csve) {
			csve.printStackTrace();
			throw csve;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FSIOException("Unable to load relationship", e);
		}
	}

	/**
	 * Method for validating the unmarshalled reference objects against this
	 * validation plan
	 * 
	 * @param relationship
	 * @param input
	 * @param metadata
	 * @param log
	 * @return
	 */
	public ValidationResult validate(Relationship relationship, Reader input,
			ReferenceRelationshipCSVMetadata metadata, ILog log) {
		// Resolves every row to a parent and a child object the way _upload does, but calls
		// nothing that changes the relationship, and records each unresolved or malformed row as
		// an error. metadata and relationship are used without a null check, so a null one ends in
		// a single file-level fatal entry.
		ValidationReporter reporter = new ValidationReporter();

		try {
			// A named parent reference attribute, other than 'ID' in any case, must exist on the
			// parent concept and be a code attribute; otherwise validation stops with one fatal
			// entry.
			if (metadata.getParentAttribute() != null
					&& !metadata.getParentAttribute().equalsIgnoreCase("ID")
					&& (relationship.getParentConcept().getAttribute(
							metadata.getParentAttribute()) == null || !relationship
							.getParentConcept().getAttribute(
									metadata.getParentAttribute())
							.isCodeAttribute())) {
				throw new FSIOException(
						"Parent reference attribute is not a valid (code) attribute for the concept: "
								+ metadata.getParentAttribute());
			}

			if (metadata.getChildAttribute() != null
					&& !metadata.getChildAttribute().equalsIgnoreCase("ID")
					&& (relationship.getChildConcept().getAttribute(
							metadata.getChildAttribute()) == null || !relationship
							.getChildConcept().getAttribute(
									metadata.getChildAttribute())
							.isCodeAttribute())) {
				throw new FSIOException(
						"Child reference attribute is not a valid (code) attribute for the concept: "
								+ metadata.getChildAttribute());
			}

			// Check CSV metadata
			CsvReader reader = new CsvReader(input, ',');
			checkHeaders(relationship, reader, metadata);

			// Pairs are grouped by parent as in _upload, which also removes repeated pairs; the
			// map stays local to this call.
			Map<ReferenceObject, Set<ReferenceObject>> groups = new HashMap();
			while (reader.readRecord()) {
				try {
					String value = null;
					if (metadata.useHeaders()) {
						value = reader.get(metadata.getParentHeader());
					} else {
						value = reader.get(metadata.getParentColumn());
					}

					// A null cell is an error for the row, while an empty string goes on to
					// conversion or identifier parsing.
					if (value == null) {
						throw new FSIOException(
								"Invalid null parent object found", reader
										.getCurrentRecord() + 1);
					}

					ReferenceObject parent = null;
					String reference_attribute = metadata.getParentAttribute();
					// With a named attribute, the cell is converted to the attribute's runtime
					// type and looked up by value; otherwise it is parsed as an identifier and
					// looked up by id.
					if (reference_attribute != null
							&& !reference_attribute.equalsIgnoreCase("ID")) {
						Object attribute_value = null;
						try {
							Attribute attribute = relationship
									.getParentConcept().getAttribute(
											reference_attribute);
							try {
								Constructor<?> constructor = attribute
										.getType().getRuntimeType()
										.getConstructor(String.class);
								attribute_value = constructor
										.newInstance(value);
							} catch (Exception e) {
								System.out.println("attr=" + attribute.getAcronym() + " ,type=" + attribute.getType().toString()
										+ " ,jdbc=" + attribute.getType().getJdbcType());

								throw new FSIOException(
										"IO: Uncompatible type error found for attribute: "
												+ attribute.getAcronym()
												+ ", expected: "
												+ attribute.getType()
														.getRuntimeType()
												+ ", found: "
												+ value.getClass(),
										reader.getCurrentRecord() + 1);
							}
							// Lookup errors from the concept become a row error that carries the
							// concept acronym, the attribute and the cell text.
							parent = relationship.getParentConcept().getObject(
									reference_attribute, attribute_value);
						} catch (ReferenceServiceException e) {
							throw new FSIOException(
									"Unable to get parent reference object: "
											+ relationship.getParentConcept()
													.getAcronym()
											+ ", "
											+ reference_attribute + "=" + value
											+ ", error: " + e.getMessage(), e,
									reader.getCurrentRecord() + 1);
						}
					} else {
						// the value is a reference base identifier
						Identifier id = null;
						try {
							id = IdentifierFactory.instance(value);
						} catch (Exception e) {
							throw new FSIOException(
									"Unexpected parent object identifier, found: "
											+ value, reader.getCurrentRecord()
											+ 1);
						}
						// The identifier path reports an unmatched parent as E1, while the
						// attribute path reaches the E2 check below.
						parent = relationship.getParentConcept().getObject(id);
						if (parent == null) {
							throw new FSIOException(
									"E1: No matching parent reference object found for : "
											+ relationship.getParentConcept()
													.getAcronym()
											+ "."
											+ reference_attribute + "=" + id + ", concept=" + relationship.getParentConcept(),
									reader.getCurrentRecord() + 1);
						}
					}
					if (parent == null) {
						throw new FSIOException(
								"E2: No matching parent reference object found for : "
										+ relationship.getParentConcept().getAcronym()
										+ "."
										+ reference_attribute + "=" + value,
								reader.getCurrentRecord() + 1);
					}

					// The existing child set for this parent is reused, so rows for the same
					// parent accumulate.
					Set<ReferenceObject> children = groups.get(parent);
					if (children == null) {
						children = new HashSet();
					}

					value = null;
					if (metadata.useHeaders()) {
						value = reader.get(metadata.getChildHeader());
					} else {
						value = reader.get(metadata.getChildColumn());
					}
					if (value == null) {
						throw new FSIOException(
								"Invalid null child object found", reader
										.getCurrentRecord() + 1);
					}

					ReferenceObject child = null;
					reference_attribute = metadata.getChildAttribute();
					if (reference_attribute != null
							&& !reference_attribute.equalsIgnoreCase("ID")) {
						// Unlike on the parent side, a failing child conversion is not caught
						// here, so it ends in the generic catch as a fatal entry for the row.
						try {
							Constructor<?> constructor = relationship
									.getChildConcept()
									.getAttribute(reference_attribute)
									.getType().getRuntimeType()
									.getConstructor(String.class);
							Object attribute_value = constructor
									.newInstance(value);
							child = relationship.getChildConcept().getObject(
									reference_attribute, attribute_value);
						} catch (ReferenceServiceException e) {
							throw new FSIOException(
									"Unable to get child reference object: "
											+ relationship.getChildConcept()
													.getAcronym()
											+ ", "
											+ reference_attribute + "=" + value
											+ ", error: " + e.getMessage(), e,
									reader.getCurrentRecord() + 1);
						}
					} else {
						// the value is a reference base identifier
						Identifier id = null;
						try {
							id = IdentifierFactory.instance(value);
						} catch (Exception e) {
							throw new FSIOException(
									"Unexpected child object identifier, found: "
											+ value, reader.getCurrentRecord()
											+ 1);
						}
						// An identifier that cannot be parsed is a row error; an unknown
						// identifier leaves child null for the check below.
						child = relationship.getChildConcept().getObject(id);
					}

					// An unresolved child goes to the log, when there is one, and to the reporter
					// as an error of its row.
					if (child == null) {
						if (log != null) {
							log
									.log(new Status(
											IStatus.ERROR,
											"ReferenceCSVService.validate",
											"No matching child reference object found for : "
													+ reference_attribute + "="
													+ value));
						}
						throw new FSIOException(
								"No matching child reference object found for : "
										+ reference_attribute + "=" + value,
								reader.getCurrentRecord() + 1);
					} else {
						children.add(child);
					}

					groups.put(parent, children);
				} catch (FSIOException re) {
					// Row-level FSIOExceptions become errors, and the loop continues with the next
					// record.
					reporter.error(re.getCSVRowCount(), re.getPlainMessage());
				} catch (Exception e) {
					reporter
							.fatal(
									reader.getCurrentRecord() + 1,
									"Unexpected fatal error found validating CSV record: "
											+ e.getMessage());
				}
			}
		} catch (Exception e) {
			// Failures before the loop, including the attribute checks above and checkHeaders, end
			// as one fatal entry tagged R2.
			reporter
					.fatal("R2 Unexpected fatal error found validating CSV file: "
							+ e.getMessage());
		}
		return reporter.getResult();
	}

	/**
	 * Reads all rows into a map from each parent object to its set of children. It stops at the
	 * first bad row with an FSIOException whose row number is getCurrentRecord() + 2. No header or
	 * column check is made here; validate performs those through checkHeaders.
	 */
	private void _upload(Relationship relationship, Reader input,
			ReferenceRelationshipCSVMetadata metadata, boolean truncate, ILog log)
			throws Exception {
		CsvReader reader = new CsvReader(input, ',');

		// The header row is consumed so named columns can be read; without headers, columns are
		// addressed by index.
		if (metadata.useHeaders()) {
			reader.readHeaders();
		}

		if (metadata.useTextQualifier()) {
			reader.setTextQualifier(metadata.getTextQualifier());
		}

		Map<ReferenceObject, Set<ReferenceObject>> groups = new HashMap();

		while (reader.readRecord()) {
			String value = null;
			if (metadata.useHeaders()) {
				String header = metadata.getParentHeader();
				value = reader.get(header);
			} else {
				int column = metadata.getParentColumn();
				value = reader.get(column);
			}
			// A null parent cell stops the load; with headers, the header name is looked up again
			// on every row.
			if (value == null) {
				throw new FSIOException("Unable to read parent object CSV reference", reader.getCurrentRecord() + 2);
			}

			ReferenceObject parent = null;
			String reference_attribute = metadata
					.getParentAttribute();
			if (reference_attribute != null
					&& !reference_attribute.equalsIgnoreCase("ID")) {
				// Only ReferenceServiceException is caught around the lookup. A conversion failure
				// propagates, and upload wraps it as 'Unable to load relationship'.
				try {
					Constructor<?> constructor = relationship
							.getParentConcept()
							.getAttribute(reference_attribute)
							.getType().getRuntimeType()
							.getConstructor(String.class);
					Object attribute_value = constructor
							.newInstance(value);
					parent = relationship.getParentConcept()
							.getObject(reference_attribute,
									attribute_value);
				} catch (ReferenceServiceException e) {
					throw new FSIOException(
							"Unable to get parent reference object: "
									+ relationship
											.getParentConcept()
											.getAcronym()
									+ ", "
									+ reference_attribute
									+ "="
									+ value,
							e,
							reader.getCurrentRecord() + 2);
				}
			} else {
				// the value is a reference base identifier
				Identifier id = null;
				try {
					id = IdentifierFactory.instance(value);
				} catch (Exception e) {
					throw new FSIOException(
							"Key value is not an identifier: "
									+ value,
									e,
									reader.getCurrentRecord() + 2);
				}
				parent = relationship.getParentConcept()
						.getObject(id);
			}

			// An unmatched parent is logged when a log is given, and then stops the load as E3.
			if (parent == null) {
				if (log != null) {
					log.log(new Status(IStatus.ERROR,
							getClass().getName(),
							"E3: No matching parent reference object found for : "
							+ relationship
									.getParentConcept()
									.getAcronym()
							+ "."
							+ reference_attribute
							+ "="
							+ value
							+ " row="
									+ (reader.getCurrentRecord() + 2)));
				}
				throw new FSIOException(
						"E3: No matching parent reference object found for : "
								+ relationship
										.getParentConcept()
										.getAcronym()
								+ "."
								+ reference_attribute
								+ "="
								+ value,
								reader.getCurrentRecord() + 2);
			}

			// Groups merge rows of the same parent. Example: rows (P1,C1), (P1,C2), (P2,C1),
			// (P1,C1) give P1 -> {C1, C2} and P2 -> {C1}, with the repeated pair absorbed by the
			// HashSet when the lookups return equal objects.
			Set<ReferenceObject> children = groups
					.get(parent);
			if (children == null) {
				children = new HashSet();
			}

			value = null;
			if (metadata.useHeaders()) {
				String header = metadata
						.getChildHeader();
				value = reader.get(header);
			} else {
				int column = metadata.getChildColumn();
				value = reader.get(column);
			}
			// A missing child cell is logged with its row number, when a log is given, before the
			// load stops.
			if (value == null) {
				if (log != null) {
					log.log(new Status(IStatus.ERROR,
							getClass().getName(),
							"Unable to read child object CSV reference " + (reader
									.getCurrentRecord() + 2)));
				}
				throw new FSIOException("Unable to read child object CSV reference", reader.getCurrentRecord() + 2);
			}

			ReferenceObject child = null;
			reference_attribute = metadata
					.getChildAttribute();
			if (reference_attribute != null
					&& !reference_attribute.equalsIgnoreCase("ID")) {
				// Child resolution mirrors the parent side, except that a
				// ReferenceServiceException is also logged before the load stops.
				try {
					Constructor<?> constructor = relationship
							.getChildConcept()
							.getAttribute(reference_attribute)
							.getType().getRuntimeType()
							.getConstructor(String.class);
					Object attribute_value = constructor
							.newInstance(value);
					child = relationship.getChildConcept()
							.getObject(reference_attribute,
									attribute_value);
				} catch (ReferenceServiceException e) {
					if (log != null) {
						log.log(new Status(
								IStatus.ERROR,
								getClass().getName(),
								"Unable to get child reference object: "
										+ relationship
												.getChildConcept()
												.getAcronym()
										+ ", "
										+ reference_attribute
										+ "="
										+ value + (reader.getCurrentRecord() + 2)));
					}
					throw new FSIOException(
							"Unable to get child reference object: "
									+ relationship
											.getChildConcept()
											.getAcronym()
									+ ", "
									+ reference_attribute
									+ "="
									+ value,
									e, reader.getCurrentRecord() + 2);
				}
			} else {
				// the value is a reference base identifier
				Identifier id = null;
				// A cell that IdentifierFactory cannot parse stops the load, with the parsing
				// exception attached as the cause.
				try {
					id = IdentifierFactory.instance(value);
				} catch (Exception e) {
					throw new FSIOException(
							"Key value is not an identifier: "
									+ value,
									e,
									reader.getCurrentRecord() + 2);
				}
				child = relationship.getChildConcept()
						.getObject(id);
			}

			// An unmatched child, whether looked up by attribute or by identifier, is logged when
			// a log is given and then stops the load.
			if (child == null) {
				if (log != null) {
					log.log(new Status(IStatus.ERROR,
							"ReferenceCSVService._upload",
							"No matching child reference object found for : "
									+ reference_attribute
									+ "="
									+ value + ", row=" + (reader.getCurrentRecord() + 2)));
				}
				throw new FSIOException(
						"No matching child reference object found for : "
								+ reference_attribute
								+ "="
								+ value,
								reader.getCurrentRecord() + 2);
			}

			children.add(child);

			groups.put(parent, children);
		}

		// Reached only when every row has resolved, so a failing row leaves the relationship as it
		// was. Removal happens here; the groups are then applied with setChildren.
		if (truncate) {
			relationship.removeAll();
		}
		// With truncate, each parent's children are replaced by exactly the collected set; without
		// it, the set is added to what the relationship already holds for that parent.
		for (Map.Entry<ReferenceObject, Set<ReferenceObject>> entry : groups
				.entrySet()) {
			ReferenceObject parent = entry.getKey();
			if (truncate) {
				relationship.setChildren(parent, entry.getValue());
			} else {
				relationship.addChildren(parent, entry.getValue());
			}
		}

	}

	/**
	 * Default concept metadata, built from the concept and used by upload, download and validate
	 * when null metadata is passed.
	 */
	public ReferenceConceptCSVMetadata createConceptMetadata(Concept concept) {
		return (new ReferenceConceptCSVMetadataImpl(concept));
	}

	/**
	 * Default relationship metadata, built without reference to any relationship and used when
	 * null metadata is passed to the relationship upload or download.
	 */
	public ReferenceRelationshipCSVMetadata createRelationshipMetadata() {
		return (new ReferenceRelationshipCSVMetadataImpl());
	}
}
