package com.pelvonia.asteria.flowbuilder2;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Test helper of the designer ITs: flows drawn and saved as the designer does, and its windows searched. */
final class DesignerTests {
	private DesignerTests() {
	}

	/**
	 * A link from an output connector to the default input of a component, drawn as the designer's
	 * default straight line (its grid panel needs a screen).
	 */
	static void link(Flow flow, Connector out, Component to) {
		link(flow, out, to.getDefaultInputConnector());
	}

	/** The same between two connectors of a flow or of a mapping (its tables' items and functions). */
	static void link(BaseHolder holder, Connector out, Connector in) {
		LinkLine line = DefaultLinkFactory.getInstance().getLinkLine("Direct",
				out.getLinkPoint(), out.getLocation(), out.isOutputConnector());
		line.setDragPoint(in.getLinkPoint());
		holder.addLink(new Link(holder.getLinkNameDefault(), out, in, line));
	}

	/** Saves the project to a file of the folder as the designer does and parses the file again. */
	static Project saveAndOpen(Project project, File dir) throws Exception {
		File file = new File(dir, project.getName() + ".xfp");
		OutputStreamByFile os = new OutputStreamByFile(file, "utf-8");
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(new ProjectSerializer().serialize(project));
		} finally {
			os.close();
		}
		return new ProjectParser().parse(file);
	}

	/** The first component of the given class in a container's tree that the condition accepts. */
	static <T> T find(Container c, Class<T> type, Predicate<T> condition) {
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child) && condition.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** All components of the given class in a container's tree that the condition accepts, in order. */
	static <T> List<T> findAll(Container c, Class<T> type, Predicate<T> condition) {
		List<T> found = new ArrayList<T>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child) && condition.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(findAll((Container) child, type, condition));
			}
		}
		return found;
	}
}
