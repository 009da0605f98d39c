/*
 * Builds a Settings document for exporting triggers. It first sorts the triggers, in place in the
 * caller's array. Depending on option it then adds a ProjectMap of the user's projects, and always
 * adds a TriggerMap of the serialized triggers when there are any.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TriggerExporter
{
	/** ユーザ。 */
	private User _user;
	
	/*----- constructions -----*/
	
	/**
	 * コンストラクタ。
	 * @param user エクスポートを行うユーザ
	 */
	public TriggerExporter(User user)
	{
		_user = user;
	}
	
	/** 
	 * 設定情報ファイルに必要な情報をドキュメントにエクスポートします。
	 * @param option
	 *     0 .. プロジェクトを含めない。
	 *     1 .. トリガーの発火対象となっているプロジェクトのみ含める。
	 *     2 .. 全プロジェクトを含める。
	 */
	public Document exportTriggers(Trigger[] triggers, int option)
	{
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS(null, "Settings");
		doc.appendChild(root);
		
		TriggerManager tm = FlowEngine.getTriggerManager();
		// A null array means all triggers belonging to the user's canonical name.
		if (triggers == null)
		{
			triggers = tm.getUserTriggers(_user.getCanonicalName());
		}
		
		// ソート
		Arrays.sort(triggers, new TriggerComparator());
		
		// プロジェクトのエクスポート
		if (option != 0)
		{
			ProjectManager pm = FlowEngine.getProjectManager();
			ProjectId[] projects = pm.getProjectList(_user);
			// ProjectMap is added whenever the user has projects, even if option 1 filters every
			// project out and leaves it empty.
			if (projects != null && projects.length > 0)
			{
				Element projectRoot = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "ProjectMap");
				// The default namespace is also declared as an explicit xmlns attribute on the
				// element in the output.
				projectRoot.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowengine/projectmap");
				for (int i=0; i<projects.length; i++)
				{
					ProjectId id = projects[i];
					if (isExportTarget(id, triggers, option))
					{
						Element elProject = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "Project");
						elProject.setAttribute("name", id.getName());
						elProject.setAttribute("filename", id.getFileName());

						projectRoot.appendChild(elProject);
					}
				}
				root.appendChild(projectRoot);
			}
		}
		
		// Trigger
		if (triggers.length > 0)
		{
			Element triggerRoot = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/triggers", "TriggerMap");
			triggerRoot.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowengine/triggers");
			for (int i=0; i<triggers.length; i++)
			{
				Element elTrigger = tm.serializeTrigger(doc, triggers[i]);
				// Triggers the manager cannot serialize are skipped; TriggerMap is still appended
				// even if every one is skipped.
				if (elTrigger != null)
				{
					triggerRoot.appendChild(elTrigger);
				}
			}
			root.appendChild(triggerRoot);
		}
		
		return doc;
	}
	
	/*----- private -----*/

	private boolean isExportTarget(ProjectId id, Trigger[] triggers, int option)
	{
		// Option 2 takes every project. Any other nonzero option requires at least one trigger
		// related to the project; with an empty trigger array this returns false.
		if (option == 2)
		{
			return true;
		}
		
		for (int i=0; i<triggers.length; i++)
		{
			if (triggers[i].isRelated(id))
			{
				return true;
			}
		}
		return false;
	}
}
