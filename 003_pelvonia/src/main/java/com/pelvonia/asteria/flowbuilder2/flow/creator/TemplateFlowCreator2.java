/*
 * Creates flows from a template as the parent class does, but also renames the target project
 * after the template project. The new name is the template project's name plus "Impl", and the
 * file path is that name plus ".xfp", so a template named "Order" gives "OrderImpl" and
 * "OrderImpl.xfp". The flows keep their template names and get only new ids. Parsing, the wizard
 * and expansion all come from the parent class.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateFlowCreator2 extends TemplateFlowCreator {

	private static final String PROJECT_NAME_SUFFIX = "Impl";
	private static final String PROJECT_EXTENSION = "xfp";

	@Override
	public Flow[] create(RootContext rc, Project project, String flowname) {
		File f = getFile(_templateFilename);
		try {
			ReplaceItem infoItem = createInfoItem(rc, project, flowname);
			Project temp = null;
			if (_pageList == null) {
				ProjectParser parser = new ProjectParser();
				temp = parser.parse(f);
			} else {
				temp = processWizard(f, rc, infoItem);
				if (temp == null) {
					return null;
				}
			}

			// set project name
			String projectName = temp.getName() + PROJECT_NAME_SUFFIX;
			project.getNameProperty().setValue(projectName);
			project.setFilePath(projectName + "." + PROJECT_EXTENSION);

			int flowCount = temp.getFlowCount();
			Flow[] flows = new Flow[flowCount];
			for (int i = 0; i < flowCount; i++) {
				Document doc = FlowTransferable.getDocument(temp.getFlow(i));
				Element el = DOMUtil.getChildNS(doc.getDocumentElement(), "http://www.pelvonia.com/asteria/flowengine", "Flow");
				// The name attribute is never overwritten here, so flowname reaches the result
				// only through the info item.
				el.setAttribute("id", project.getNextId());
				flows[i] = FlowUtil.parseTransferedDocument(rc, project, doc);
			}
			return flows;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
