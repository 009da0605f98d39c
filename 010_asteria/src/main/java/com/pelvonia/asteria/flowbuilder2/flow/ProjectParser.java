/*
 * Turns a project XML file into a Project. parse resolves the canonical path, builds a DOM,
 * validates the root name and id, and lets BinderParser walk the root, which calls back
 * processOtherElement for External and Flow elements. Subflow references are then linked by name,
 * external-variable resolution errors are reported, and variable-reference replacement and aspect
 * resolution are queued on the Swing event thread. A ProjectLoadHelper gathers state during
 * loading and is detached from the project before it is returned. The static initialize loads
 * stream, component and function metadata into their singletons once.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientatedSynchronizer;
import com.pelvonia.asteria.flowbuilder2.base.MetaDataParser;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.function.FunctionPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.search.SearchUtil;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * プロジェクトファイルを読み込むためのパーサークラスです。
 *
 */
public class ProjectParser extends BinderParser
						   implements FlowConstants {
	/**
	 * プロジェクトロードヘルパーオブジェクト
	 *
	 */
	private ProjectLoadHelper _helper;

	/**
	 * FlowBuilder アプリケーションの初期化を行います。
	 *
	 * @param confDir コンポーネント情報ディレクトリ
	 */
	public static void initialize(final File confDir) {
		/* ストリームコンポーネントの設定情報を読み込む */
		if(StreamMetaData.getInstanceMap() == null) {
			// Runs only while no stream map has been set. Parse or IO failures are only printed
			// and leave the map unset, so a later call tries again.
			ConfigurationParser configParser
											= new ConfigurationParser(confDir);
			try {
				configParser.parse(new File(confDir,
										AppConstants.APPCONF_FILENAME));
				StreamMetaData.setInstanceMap(
										configParser.getStreamMap());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		/* コンポーネントリスト、ファンクションリストをローディング */
		ComponentManager cm = ComponentManager.getInstance();
		FunctionManager fm = FunctionManager.getInstance();
		// Each manager is built only if its singleton is absent; one MetaDataParser serves both,
		// with a handler registered per element type.
		if(cm == null || fm == null) {
			MetaDataParser parser = new MetaDataParser();
			if(cm == null) {
				cm = new ComponentManager();
				ComponentMetaDataParser componentParser =
						new ComponentMetaDataParser(new ComponentPropertyFactory());
				parser.addParser("Component", cm, componentParser);
	
				// Component definitions are the .xsc files directly in confDir. listFiles returns
				// null when the directory cannot be read, and then no file is parsed.
				File[] confFiles =
					confDir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return	(name.endsWith(".xsc"));
						}
					});
				if(confFiles != null) {
					for(int i = 0; i < confFiles.length; ++i) {
						File f = confFiles[i];
						parser.parse(f);
					}
				}
				// The manager is installed even when no definition file was found.
				ComponentManager.setInstance(cm);
			}
	
			if(fm == null) {
				fm = new FunctionManager();
				FunctionMetaDataParser functionParser =
					new FunctionMetaDataParser(new FunctionPropertyFactory());
				parser.addParser("Function", fm, functionParser);
	
				// Function definitions are read from the .xmf files the same way.
				File[] confFiles =
					confDir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return	(name.endsWith(".xmf"));
						}
					});
				if(confFiles != null) {
					for(int i = 0; i < confFiles.length; ++i) {
						File f = confFiles[i];
						parser.parse(f);
					}
				}
				FunctionManager.setInstance(fm);
			}
		}
	}

	/**
	 * コンストラクタ
	 */
	public ProjectParser() {
		this(new ProjectLoadHelper());
	}

	/**
	 * コンストラクタ
	 *
	 * @param l ParserListener
	 */
	public ProjectParser(ParserListener l) {
		// The listener is added after construction, so it receives every error raised during later
		// parsing.
		this(new ProjectLoadHelper());
		addParserListener(l);
	}

	/**
	 * コンストラクタ
	 *
	 * @param helper ProjectLoadHelper
	 */
	public ProjectParser(ProjectLoadHelper helper) {
		// Every element is matched against the flow-engine namespace given to the superclass.
		super("http://www.pelvonia.com/asteria/flowengine");
		_helper = helper;
	}

	/**
	 * 指定されたファイルから Project を構築します。
	 *
	 * @param f 読み込むプロジェクトファイル
	 *
	 * @return Project
	 *
	 * @see BinderParser#parse(File)
	 */
	public Project parse(File f) throws IOException, ParseException {
		try {
			// Backslashes are normalised, so dir\proj.xml becomes dir/proj.xml, giving one stored
			// form on every platform.
			String filepath = f.getCanonicalPath();
			filepath = filepath.replace('\\', '/');
			final Project ret =  parse(DOMUtil.newInstance().parse(f), filepath);
			return ret;
		}
		catch(ProcessorException e) {
			// XML processing failures are rethrown as ParseException so callers handle a single
			// exception type.
			throw new ParseException(e);
		}
	}

	/**
	 * Document から Project を構築します。
	 *
	 * @param doc プロジェクトをあらわすドキュメント
	 * @param filename ファイル名
	 *
	 * @return Project
	 *
	 * @see BinderParser#parse(Document, String)
	 */
	public Project parse(Document doc, String filename)
										throws ParseException {
		/* 各種プロパティ収集 */
		Element root = doc.getDocumentElement();
		// DOM getAttribute returns an empty string, not null, when the attribute is missing.
		String name = root.getAttribute("name");

		/* プロジェクト名チェック */
		if(!Project.isValidProjectName(name)) {
			// An invalid name is reported but loading continues; only an empty name aborts by
			// throwing the same exception.
			ParseException e = processError(2000,
											UI.LABEL_PROJECT, name);
			/* プロジェクト名が空白なら 例外を発行 */
			if(name.length() == 0) {
				throw e;
			}
		}
		String id = root.getAttribute("id");
		// A file without an id gets a freshly generated UUID, so the id differs on every load
		// until the project is saved.
		if(id.length() == 0) {	id = new UUID().toString();		}
		
		/* Project 作成 */
		final Project ret = new Project(name, filename, id);
		ret.setOriginalName(name);
		ret.setLoadHelper(_helper);
		// processRoot triggers processOtherElement for each child element, filling the project's
		// external variables and flows.
		processRoot(root, ret);

		// A project without flows is reported but still returned.
		if(ret.getFlowCount() == 0) {
			/* 少なくとも 1つ はフローが必要です。 */
			processError(2087);
		}

		/* サブフロー名を Flow にリンクします */
		List list = ret.getLoadHelper().getInternalSubFlowPropertyList();
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				SubFlowProperty prop =
								(SubFlowProperty)list.get(i);
				// Each subflow property stores a flow name; it is linked to the matching Flow of
				// this project. Unknown names are reported and left unlinked.
				String flowname = prop.getValueAsString();
				Flow flow = ret.getFlow(flowname);
				if(flow == null) {
					/* サブフロー "{0}" が見つかりません。 */
					processError(2257, flowname);
					continue;
				}
				prop.setRelatedFlow(flow);
			}
		}

		/* 外部変数定義の解決エラーを通知 */
		list = ret.getLoadHelper().getResolveExvarList();
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				ParseException e = 
							(ParseException)list.get(i);
				processError(e);
			}
			// Any resolution error list, even an empty one, marks the project's external variables
			// as modified.
			ret.setExvarModified(true);
		}

		/* 外部変数定義で変更されている場合に、変数参照を変更 */
		final Map evMap = ret.getLoadHelper().getChangedExvarMap();
		if(evMap != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SearchUtil.replaceExvar(ret, evMap);
				}
			});
			// The reference replacement is deferred to the event thread, while the modified flag
			// is set immediately.
			ret.setExvarModified(true);
		}

		/* AOP 参照更新 */
		SwingUtilities.invokeLater(new Runnable() {
			// Uses the _helper field rather than ret.getLoadHelper(), which is cleared just below
			// before this runs.
			public void run() {
				AspectOrientatedSynchronizer.getSynchronizer()
					.resolveAspectOrientate(_helper.getHomeNode(), ret);
			}
		});

		ret.setLoadHelper(null);

		return	ret;
	}

	/**
	 * Element を処理します。
	 *
	 * @param el 処理される Elementd
	 * @param binder ノード上のプロジェクトオブジェクト
	 *
	 * @see BinderParser#processOtherElement(Element, Binder)
	 */
	protected void processOtherElement(Element el, Binder binder) {
		// External and Flow elements are handled here; anything else is left to BinderParser.
		Project ret = (Project)binder;
		if(isTarget(el, "External")) {
			processExternal(el, ret);
		}
		else if(isTarget(el, "Flow")) {
			processFlow(el, ret);
		}
		else {
			super.processOtherElement(el, ret);
		}
	}

	/**
	 * External 要素を取得してプロジェクト情報に登録します。
	 *
	 * @param el 外部変数定義をあらわす要素
	 * @param project 現在処理中のプロジェクト
	 */
	private void processExternal(Element el, Project project) {
		// The helper is asked first with true; if that yields nothing, it is asked again with
		// false and the result is flagged as having a missing file.
		try {
			ExternalVariables ev =
				_helper.getExternalVariables(el, true);
			if(ev == null) {
				ev = _helper.getExternalVariables(el, false);
				ev.setFileMissing(true);
			}

			if(ev != null) {
				project.addExternalVariables(ev);
			}
		}
		catch(IOException e) {
			// An IOException is reported by its message and a ParseException as a whole; either
			// way loading of the project goes on.
			processError(e.getMessage());
		}
		catch(ParseException e) {
			processError(e);
		}
	}

	/**
	 * Flow 要素を呼び出して プロジェクトにフロー情報を登録します。
	 *
	 * @param el フローをあらわすエレメント
	 * @param project 現在処理中のプロジェクト
	 */
	private void processFlow(Element el, Project project) {
		// The first flow with a given name wins; any later duplicate is reported and skipped.
		String name = el.getAttribute("name");

		/* 同一フローチェック */
		if(project.existsFlow(name)) {
			processError(2005, name);
			return;
		}

		try {
			/* フロー構築 */
			FlowParser fp = new FlowParser(project);
			copyParserListeners(fp);
			Flow flow = (Flow)fp.parse(el);
			project.addFlow(flow);
		}
		catch(ParseException e) {
			/* {0} "{1}"のロードに失敗しました。 */
			processError(2007,
							UI.LABEL_FLOW, name);
		}
	}
}
