/*
 * Page item whose page content is a WizardContent class named by the text of a Content child
 * element. Each createPage call makes a new instance of that class by reflection and passes it to
 * a CustomWizardPage. getValue reads the instance last stored and returns null before any is
 * stored.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.wizard.AbstractWizardPage;

import org.w3c.dom.Element;

public class CustomPageItem
	extends PageItem {
	
	private String _contentClass;
	private WizardContent _content;
	
	public Object getValue() {
		return (_content == null) ? null : _content.getValue();
	}
	
	protected void processOtherElement(Element el) {
		String name = el.getLocalName();

		if(name.equals("Content"))
			_contentClass = DOMUtil.getChildText(el);
	}
	
	public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
		try {
			Class clazz = Class.forName(_contentClass);
			_content = (WizardContent)clazz.newInstance();
		}
		catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch(InstantiationException e) {
			e.printStackTrace();
		}
		catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		catch(ClassCastException e) {
			e.printStackTrace();
		}

		return new CustomWizardPage(getTitle(), getDescription(), bFirst, bLast, _content);
	}
}
