/*
 * Writes a Project back into an XML document with a "Project" root, the counterpart of
 * ProjectParser. Root attributes come from BinderSerializer, then the version attributes, one
 * element per external-variables definition with its file path set through the project, and
 * finally every flow in index order.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderSerializer;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesSerializer;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * プロジェクトファイルをシリアライズするためのクラスです。
 *
 */
public class ProjectSerializer extends BinderSerializer
							implements FlowConstants {
	/**
	 * コンストラクタ
	 */
	public ProjectSerializer() {
		super("fe", "http://www.pelvonia.com/asteria/flowengine", "Project");
	}

	/**
	 * バインダーとして保持されている Project を Document でかえします。
	 *
	 * @param binder プロジェクト
	 *
	 * @return Document
	 *
	 * @see BinderSerializer#serializeBinder(Binder)
	 */
	protected Document serializeBinder(Binder binder) {
		return	serialize((Project)binder);
	}

	/**
	 * ルートエレメントの処理を行います。
	 *
	 * @param root ルートエレメント
	 * @param binder プロジェクト
	 *
	 * @see BinderSerializer#processRoot(Element, Binder)
	 */
	protected void processRoot(Element root, Binder binder) {
		super.processRoot(root, binder);

		// The builder-namespace modified attribute written by the superclass is removed, so it is
		// never saved in a project file.
		root.removeAttributeNS("http://www.pelvonia.com/asteria/flowbuilder", "modified");
	}

	/**
	 * プロジェクトをあらわす Document を返します。
	 *
	 * @param project プロジェクト
	 *
	 * @return プロジェクトをあらわす Document
	 */
	public Document serialize(Project project) {
		Document doc = getDocument();

		Element root = doc.getDocumentElement();
		processRoot(root, project);

		root.setAttribute("xmlns:mp",
			"http://www.pelvonia.com/asteria/mapper");
		root.setAttribute("version", "1.0");
		setBuilderAttribute(root, "version", "1.0");

		/* 外部変数定義の要素を追加 */
		Iterator it = project.getExternalVariables();
		if(it.hasNext()) {
			ExternalVariablesSerializer evs =
				new ExternalVariablesSerializer(doc, false);

			while(it.hasNext()) {
				ExternalVariables ev = (ExternalVariables)it.next();
				Element elExternal = evs.toElement(ev);
				// Each stored file path is the project's target path for the variables file, not
				// the raw path held by the ExternalVariables object.
				elExternal.setAttribute("filepath",
								project.getTargetPath(ev.getFilePath()));
				root.appendChild(elExternal);
			}
		}

		// Flows are appended after all External elements, in index order, so reloading keeps their
		// order.
		FlowSerializer fs = new FlowSerializer(doc);
		for(int i = 0; i < project.getFlowCount(); i++) {
			Flow flow = project.getFlow(i);
			root.appendChild(fs.serialize(flow));
		}

		return doc;
	}
}
