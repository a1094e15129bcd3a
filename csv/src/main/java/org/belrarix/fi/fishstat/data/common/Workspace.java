/*
 * Loads a workspace folder into memory in one constructor. It reads workspace.properties, then
 * makes three separate passes over its keys, so every concept exists and holds its objects before
 * any relationship or timeseries looks it up by acronym. Each built item is stored by acronym and,
 * when a matching CSV file sits in the folder, filled through the CSV services. One static active
 * workspace is kept for lookups, such as TimeseriesService's, that are given no workspace.
 */
package org.belrarix.fi.fishstat.data.common;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.belrarix.fi.fishstat.data.api.io.csv.ReferenceCSVService;
import org.belrarix.fi.fishstat.data.reference.api.Attribute;
import org.belrarix.fi.fishstat.data.reference.api.AttributeType;
import org.belrarix.fi.fishstat.data.reference.api.Concept;
import org.belrarix.fi.fishstat.data.reference.api.Relationship;
import org.belrarix.fi.fishstat.data.timeseries.api.Dataset;
import org.belrarix.fi.fishstat.data.timeseries.api.Timeseries;
import org.belrarix.fi.fishstat.data.timeseries.api.csv.TimeseriesCSVService;

/**
 * The concepts, relationships and datasets of a workspace folder, held in memory. The folder's
 * workspace.properties defines them:
 * <ul>
 * <li>concept.ACRONYM=ATTR:TYPE[:CODE] ... (the ID attribute is implied)</li>
 * <li>relationship.ACRONYM=PARENT CHILD</li>
 * <li>timeseries.DATASET.TIMESERIES=DIM DIM ...</li>
 * </ul>
 * and ACRONYM.csv or DATASET.TIMESERIES.csv beside it, where present, holds the content, loaded
 * with the default CSV layouts: concepts first, then relationships, then timeseries.
 */
public class Workspace {
	/**
	 * Null until setActive is called, so getActive returns null before then.
	 */
	private static Workspace active = null;

	private final Map<String, Concept> concepts = new HashMap();
	private final Map<String, Relationship> relationships = new HashMap();
	private final Map<String, Dataset> datasets = new HashMap();

	public Workspace(File folder) throws Exception {
		Properties properties = new Properties();
		// Any failure to read or load a file propagates out of the constructor.
		try (Reader input = Files.newBufferedReader(new File(folder, "workspace.properties").toPath())) {
			properties.load(input);
		}

		// stringPropertyNames returns a set with no fixed order, so concepts load in no particular
		// order among themselves.
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("concept.")) {
				String acronym = key.substring("concept.".length());
				List<Attribute> attributes = new ArrayList();
				for (String definition : words(properties.getProperty(key))) {
					// "NAME:MULTILINGUAL_STRING" gives a plain attribute, while "ISO:STRING:CODE"
					// gives a code attribute. AttributeType.valueOf needs the exact enum name and
					// throws IllegalArgumentException otherwise.
					String[] parts = definition.split(":");
					attributes.add(new Attribute(parts[0], AttributeType.valueOf(parts[1]),
							parts.length > 2 && parts[2].equals("CODE")));
				}
				Concept concept = new Concept(acronym, attributes);
				concepts.put(acronym, concept);
				File file = new File(folder, acronym + ".csv");
				if (file.exists()) {
					try (Reader input = Files.newBufferedReader(file.toPath())) {
						ReferenceCSVService.instance().upload(concept, input, null, false);
					}
				}
			}
		}

		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("relationship.")) {
				String acronym = key.substring("relationship.".length());
				// "relationship.R=AREA COUNTRY" makes AREA the parent concept and COUNTRY the
				// child, both taken from the concepts loaded above.
				String[] ends = words(properties.getProperty(key));
				Relationship relationship = new Relationship(concepts.get(ends[0]), concepts.get(ends[1]));
				relationships.put(acronym, relationship);
				File file = new File(folder, acronym + ".csv");
				if (file.exists()) {
					try (Reader input = Files.newBufferedReader(file.toPath())) {
						ReferenceCSVService.instance().upload(relationship, input, null, false, null);
					}
				}
			}
		}

		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("timeseries.")) {
				// The text after the prefix is split on dots, so "timeseries.CAPTURE.QTY" gives
				// dataset CAPTURE and timeseries QTY. Only the first two parts are used.
				String[] names = key.substring("timeseries.".length()).split("\\.");
				List<Concept> dimensions = new ArrayList();
				for (String dimension : words(properties.getProperty(key))) {
					dimensions.add(concepts.get(dimension));
				}
				Timeseries timeseries = new Timeseries(names[1], dimensions);
				// Keys naming the same dataset share one Dataset, which is created the first time
				// that dataset is named.
				datasets.computeIfAbsent(names[0], name -> new Dataset()).addTimeseries(timeseries);
				File file = new File(folder, names[0] + "." + names[1] + ".csv");
				if (file.exists()) {
					try (Reader input = Files.newBufferedReader(file.toPath())) {
						// Loads through the default normalised layout, with truncate set.
						TimeseriesCSVService.instance().unMarshall(timeseries, input, null, true);
					}
				}
			}
		}
	}

	private static String[] words(String value) {
		// Trims, then splits on runs of whitespace, so " A   B " gives A and B.
		return value.trim().split("\\s+");
	}

	public static Workspace getActive() {
		return active;
	}

	public static void setActive(Workspace workspace) {
		active = workspace;
	}

	public Concept getConcept(String acronym) {
		return concepts.get(acronym);
	}

	public Relationship getRelationship(String acronym) {
		return relationships.get(acronym);
	}

	public Dataset getDataset(String acronym) {
		return datasets.get(acronym);
	}
}
