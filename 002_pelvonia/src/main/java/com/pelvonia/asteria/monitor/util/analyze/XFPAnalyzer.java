/*
 * Scans a directory tree for .xfp files and summarises each one as a Project: how many Flow
 * elements it holds and how often each Component and Function type occurs. read walks the tree,
 * readProject opens one file with a StAX reader, and analyzeXFP tallies its start elements. read
 * then stamps each Project with the file's last-modified time. The projects are wrapped in a
 * FlowInformation together with _projectCount, and main prints that as JSON.
 */
package com.pelvonia.asteria.monitor.util.analyze;

import com.google.gson.Gson;
import com.pelvonia.asteria.monitor.util.json.Component;
import com.pelvonia.asteria.monitor.util.json.FlowInformation;
import com.pelvonia.asteria.monitor.util.json.Function;
import com.pelvonia.asteria.monitor.util.json.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XFPAnalyzer {
	private static final String XFP_FILENAME_EXTENSION = ".xfp";
	private static final String ELEMENT_LOCAL_NAME_FLOW = "Flow";
	private static final String ELEMENT_LOCAL_NAME_COMPONENT = "Component";
	private static final String ELEMENT_LOCAL_NAME_FUNCTION = "Function";
	private static final String ATTRIBUTE_NAME_TYPE = "type";
	private static final String NAMESPACE_FLOWENGINE = "http://www.pelvonia.com/asteria/flowengine";
	private static final String NAMESPACE_MAPPER = "http://www.pelvonia.com/asteria/mapper";
	private static final String XMLINPUTFACTORY_PROP_NAME = "javax.xml.stream.XMLInputFactory";
	private static final String SUN_XMLINPUTFACTORY_CLASS = "com.sun.xml.internal.stream.XMLInputFactoryImpl";

	/**
	 * Counts readable .xfp files that readProject began to parse, including ones whose parsing
	 * later fails, so it can exceed the number of projects returned; it is never reset, so
	 * repeated read calls on one instance add up.
	 */
	int _projectCount = 0;
	Path _homeDirPath;

	public XFPAnalyzer(Path homeDirPath) {
		_homeDirPath = homeDirPath;
	}

	public FlowInformation read() throws IOException {
		List<Project> projectList = new ArrayList<>();
		if (Files.isReadable(_homeDirPath)) {
			// find *.xfp
			String defaultFactory = System.getProperty(XMLINPUTFACTORY_PROP_NAME);
			// The factory property is JVM-wide; it is pointed at the JDK's built-in StAX
			// implementation so XMLInputFactory.newInstance in readProject picks that one, and the
			// finally block restores the earlier value or removes the property.
			System.setProperty(XMLINPUTFACTORY_PROP_NAME, SUN_XMLINPUTFACTORY_CLASS);
			try (Stream<Path> stream = Files.find(_homeDirPath, Integer.MAX_VALUE,
					(path, attr) -> path.toString().endsWith(XFP_FILENAME_EXTENSION))) {
				stream.forEach(path -> {
					try {
						Project project = readProject(path);

						// Converts the file's last-modified time to the system zone, so epoch
						// millis 0 seen from Asia/Tokyo formats as
						// 1970-01-01T09:00:00+09:00[Asia/Tokyo].
						ZonedDateTime zdt = Instant.ofEpochMilli(Files.getLastModifiedTime(path).toMillis())
								.atZone(ZoneId.systemDefault());
						project.updateDate = zdt.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
						projectList.add(project);
					} catch (Exception e) {
						// unreadable or broken project files are skipped
					}
				});
			} catch (UncheckedIOException e) {
				// Files.find reports directory-walk errors as UncheckedIOException from the
				// stream; unwrapping turns them back into the IOException that read declares.
				// Errors for a single file never get here because the lambda above catches them.
				throw e.getCause();
			} finally {
				if (defaultFactory != null) {
					System.setProperty(XMLINPUTFACTORY_PROP_NAME, defaultFactory);
				} else {
					System.clearProperty(XMLINPUTFACTORY_PROP_NAME);
				}
			}
		}
		FlowInformation flowInformation = new FlowInformation();
		flowInformation.projectCount = _projectCount;
		flowInformation.projects = projectList;
		return flowInformation;
	}

	/**
	 * Returns null for an unreadable path; otherwise builds a fresh factory per file with external
	 * entities switched off, and closes both the XML reader and the file stream before returning
	 * or throwing.
	 */
	private Project readProject(Path path) throws IOException, XMLStreamException {
		if (Files.isReadable(path)) {
			_projectCount++;
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try (InputStream stream = Files.newInputStream(path)) {
				XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(stream);
				try {
					return analyzeXFP(xmlStreamReader);
				} finally {
					xmlStreamReader.close();
				}
			}
		}
		return null;
	}

	/**
	 * Checks the current event before advancing, so the event the reader starts on is seen too;
	 * only START_ELEMENT events are examined, and each is matched on both local name and namespace
	 * URI, so a Flow element in another namespace is not counted.
	 */
	private Project analyzeXFP(XMLStreamReader reader) throws XMLStreamException {
		int flowCount = 0;
		Map<String, Integer> componentMap = new HashMap<>();
		Map<String, Integer> functionMap = new HashMap<>();

		while (reader.hasNext()) {
			int eventType = reader.getEventType();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				String localName = reader.getLocalName();
				if (localName.equals(ELEMENT_LOCAL_NAME_FLOW)
						&& reader.getName().getNamespaceURI().equals(NAMESPACE_FLOWENGINE)) {
					flowCount++;
				} else if (localName.equals(ELEMENT_LOCAL_NAME_COMPONENT)
						&& reader.getName().getNamespaceURI().equals(NAMESPACE_FLOWENGINE)) {
					// Tallies per type attribute, so Component types A, A, B give {A=2, B=1}; a
					// missing attribute yields null, which HashMap accepts as a key, so such
					// elements are counted under null.
					String type = reader.getAttributeValue("", ATTRIBUTE_NAME_TYPE);
					if (componentMap.containsKey(type)) {
						Integer count = componentMap.get(type);
						componentMap.put(type, count + 1);
					} else {
						componentMap.put(type, 1);
					}
				} else if (localName.equals(ELEMENT_LOCAL_NAME_FUNCTION)
						&& reader.getName().getNamespaceURI().equals(NAMESPACE_MAPPER)) {
					String type = reader.getAttributeValue("", ATTRIBUTE_NAME_TYPE);
					if (functionMap.containsKey(type)) {
						Integer count = functionMap.get(type);
						functionMap.put(type, count + 1);
					} else {
						functionMap.put(type, 1);
					}
				}
				break;
			}
			reader.next();
		}
		Project project = new Project();
		project.flowCount = flowCount;
		// Components and functions are added in HashMap iteration order, not document order.
		componentMap.forEach((key, value) -> {
			project.addComponent(new Component(key, value));
		});
		functionMap.forEach((key, value) -> {
			project.addFunction(new Function(key, value));
		});
		return project;
	}

	/**
	 * Expects the directory to scan as the first argument; an IOException from the walk is printed
	 * as a stack trace instead of JSON.
	 */
	public static void main(String[] args) {
		XFPAnalyzer analyzer = new XFPAnalyzer(Paths.get(args[0]));
		try {
			Gson gson = new Gson();
			FlowInformation info = analyzer.read();
			System.out.println(gson.toJson(info));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
