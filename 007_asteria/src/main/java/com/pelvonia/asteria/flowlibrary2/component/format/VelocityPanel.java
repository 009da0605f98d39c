/*
 * Provides the Swing editing panel for a component's Velocity template. The user chooses inline
 * text or a template file, edits the template and a cloned copy of the local variables, and, when
 * the component has linked input streams with field definitions, also edits cloned stream
 * definitions and per-stream test data. The constructor reads the component properties once, and
 * callers read the results back through the public getters. The text area always holds LF line
 * endings, and the line-feed combo box records which style to restore on output. The buttons load
 * a saved template set, save the current one under the resource directory, or render a preview in
 * a browser.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.flowbuilder2.property.RemoteFileProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryPropertyMenu;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.specs.ExternalVariablesWrapper;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamEditor;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Exporter;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Importer;
import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextDialog;
import com.pelvonia.gui.util.TextHandler;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The constructor builds all widgets and fills them from the component; every handler after it
 * works on these fields rather than on the component's properties.
 */
class VelocityPanel extends JPanel {
	private static final long serialVersionUID = -3077570833101677761L;
	private static final ResourceBundle RESOURCE =
		ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");

	/**
	 * Holds the template with its original line endings, as loaded when the panel opened or when a
	 * file was picked in doFileRef; isTemplateChanged compares against it.
	 */
	private String _orgTemplate;
	/**
	 * Records the mode at open time, so isTemplateChanged can detect a switch from Inline to File.
	 */
	private boolean _orgModeIsInline;
	private Flow _flow;
	private Component _component;
	/**
	 * Starts as whether the TemplateHome property is "Relative"; doFileRef updates it only when
	 * the resolver is Relative and a base directory exists.
	 */
	private boolean _bRelative;

	private JRadioButton _rbInline;
	private JRadioButton _rbFile;
	private JTextField _txtFilePath;
	private JButton _btnFileRef;
	private JLabel _lineFeedLabel;
	private JComboBox<String> _lineFeedBox;
	private JTextArea _txtTemplate;

	/**
	 * Holds a clone of the component's LocalVariables property, so edits stay here until a caller
	 * reads them through getLocalVariables.
	 */
	private CategoryProperty _localVar;
	private java.awt.Component _localVarEditor;
	private JSplitPane _split;

	/**
	 * Both tab panes are null when there is no usable input stream; otherwise tab i of each
	 * belongs to the same stream.
	 */
	private JideTabbedPane _tabTestData;
	private JideTabbedPane _tabStream;

	/**
	 * These point at the first stream's field definition and test-data area, which are the only
	 * targets of doLoadTemplate and of the stored TestData property.
	 */
	private FieldDefinition _loadTargetFieldDef;
	private JTextArea _loadTargetTestData;

	public VelocityPanel(Flow flow , Component component) {
		super(new BorderLayout());
		_flow = flow;
		_component = component;

		// Runs before the radio buttons exist because it reads the Mode property directly rather
		// than the widgets.
		_orgTemplate = loadTemplate();

		ComponentMetaData meta = (ComponentMetaData) _component.getMetaData();

		// Each button is pre-selected only if its raw name equals the Mode value, so
		// _orgModeIsInline is captured from the property state.
		_rbInline = createRadioButton("Inline");
		_rbFile = createRadioButton("File");
		_orgModeIsInline = _rbInline.isSelected();
		ButtonGroup bg = new ButtonGroup();
		bg.add(_rbInline);
		bg.add(_rbFile);

		_txtFilePath = new JTextField();
		_btnFileRef = new JButton(UI.LABEL_REFERENCE);
		_btnFileRef.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFileRef();
				}
			});

		// Passes true only in File mode; the path field follows the mode, while the reference
		// button also needs a HomeNode root context.
		doModeChanged(_rbFile.isSelected());

		ActionListener rbListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any source other than the File button means Inline was chosen.
				boolean b = e.getSource() == _rbFile;
				doModeChanged(b);
			}
		};
		_rbInline.addActionListener(rbListener);
		_rbFile.addActionListener(rbListener);

		_lineFeedLabel = new JLabel(
			RESOURCE.getString("TextDialog.Linefeed") + ":");
		// Defaults to CR+LF; setTemplateText later overrides the choice when a line-feed style is
		// detected in the loaded text.
		String[] items = { "CR+LF" , "LF" , "CR" };
		_lineFeedBox = new JComboBox<String>(items);
		_lineFeedBox.setMaximumSize(new Dimension(200 , 20));
		_lineFeedBox.setEditable(false);
		_lineFeedBox.setSelectedItem(items[0]);

		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		pnlHead.add(_rbInline);
		pnlHead.add(_rbFile);
		pnlHead.add(_txtFilePath);
		pnlHead.add(_btnFileRef);
		pnlHead.add(_lineFeedLabel);
		pnlHead.add(_lineFeedBox);

		// Places the six header widgets in one row with 7-pixel gaps; the two constraints below
		// tie the panel's east and south edges to the combo box so its preferred size wraps the
		// row.
		SpringLayoutUtil.makeLine(
			layout ,
			pnlHead ,
			pnlHead ,
			pnlHead ,
			new java.awt.Component[] { _rbInline , _rbFile , _txtFilePath ,
				_btnFileRef , _lineFeedLabel , _lineFeedBox } ,
			7 ,
			7 ,
			7);
		layout.putConstraint(
			SpringLayout.EAST ,
			pnlHead ,
			10 ,
			SpringLayout.EAST ,
			_lineFeedBox);
		layout.putConstraint(
			SpringLayout.SOUTH ,
			pnlHead ,
			5 ,
			SpringLayout.SOUTH ,
			_lineFeedBox);

		_txtTemplate = new JTextArea();
		_txtTemplate.setWrapStyleWord(true);
		_txtTemplate.setTabSize(4);
		JScrollPane scTemplate = new JScrollPane(_txtTemplate);
		scTemplate.setBorder(
			new TitledBorder(meta.getResource("3")));

		JButton btnLoadTemplate = new JButton(
			meta.getResource("4"));
		btnLoadTemplate.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doLoadTemplate();
				}
			});

		JButton btnPreview = new JButton(
			meta.getResource("2"));
		btnPreview.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doPreview();
				}
			});

		final JButton btnSaveTemplate = new JButton(
			meta.getResource("11"));
		// Stays disabled until the text area holds non-empty text; the document listener below
		// keeps it in sync, including when setTemplateText fills the area.
		btnSaveTemplate.setEnabled(false);
		btnSaveTemplate.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSaveTemplate();
				}
			});

		JPanel pnlBottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlBottom.add(btnLoadTemplate);
		pnlBottom.add(btnSaveTemplate);
		pnlBottom.add(btnPreview);

		JPanel pnlTemplate = new JPanel(new BorderLayout());
		pnlTemplate.add(scTemplate);
		pnlTemplate.add(pnlBottom , BorderLayout.SOUTH);

		_txtTemplate.getDocument().addDocumentListener(new TextHandler() {
			public void textChanged(String text) {
				btnSaveTemplate.setEnabled(text != null && text.length() > 0);
			}
		});

		CategoryProperty varProp = (CategoryProperty) _component.getAdditionalProperty("LocalVariables");
		// Edits go to the clone, so discarding the dialog leaves the component's own property
		// untouched.
		_localVar = (CategoryProperty) varProp.clone();
		_localVarEditor = _localVar.createEditorComponent();

		JTabbedPane tab = new JTabbedPane();
		tab.add(_localVar.getDisplayName() , _localVarEditor);

		// Returns null when nothing is linked, or an empty array when no linked stream has a field
		// definition; either case skips the stream and test-data tabs.
		StreamDefinition[] streams = getInputStreams(_component);
		if (streams != null && streams.length > 0) {
			_tabTestData = new JideTabbedPane();
			_tabTestData.setHideOneTab(true);
			_tabStream = new JideTabbedPane();
			_tabStream.setHideOneTab(true);

			for (int i = 0; i < streams.length; ++i) {
				Component streamOwner =
					(Component) streams[i].getOwnerConnector().getOwnerObject();

				// Cloning keeps edits in the StreamEditor from reaching the upstream component's
				// stream definition.
				StreamDefinition sd = streams[i].clone(null);
				_tabStream.add(streamOwner.getName() ,
						new StreamEditor(sd));

				JTextArea text = new JTextArea();
				text.setWrapStyleWord(true);
				_tabTestData.add(streamOwner.getName() ,
						new JScrollPane(text));

				if (i == 0) {
					_loadTargetFieldDef = sd.getFieldDefinition();
					_loadTargetTestData = text;
				}
			}

			tab.add(meta.getResource("9") ,
					_tabStream);
			tab.add(meta.getResource("10") ,
					_tabTestData);
		}

		_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT , pnlTemplate , tab);
		// A resize weight of 1.0 gives all extra width to the template side of the split.
		_split.setResizeWeight(1.0);

		add(pnlHead , BorderLayout.NORTH);
		add(_split);

		// The text area gets the LF-normalized text while _orgTemplate keeps the original endings,
		// so an unedited template compares equal through getTemplateWithLineFeed.
		setTemplateText(_orgTemplate);
		_txtFilePath.setText(
			_component.getProperty("TemplateFilename").getValueAsString());
		_bRelative = "Relative".equals(
			_component.getProperty("TemplateHome").getValueAsString());

		// Only the first stream's test-data area receives the stored TestData property.
		if (_loadTargetTestData != null) {
			_loadTargetTestData.setText(
				_component.getProperty("TestData").getValueAsString());
		}
	}

	/**
	 * Converts a detected non-LF line ending to "\n" and selects that style in the combo box; for
	 * example, CR+LF text "a", CR+LF, "b" becomes "a\nb" with CR+LF selected. Empty text leaves
	 * the area and the box unchanged, and undetected endings leave the text as given.
	 */
	private String setTemplateText(String text) {
		String tmp = text;
		if (!StringUtil.isEmpty(tmp)) {
			String lineFeed = TextDialog.detectLinefeed(tmp);
			if (lineFeed != null) {
				if (!lineFeed.equals("LF")) {
					tmp = tmp.replaceAll(TextDialog.strToLinefeed(lineFeed) , "\n");
				}
				_lineFeedBox.setSelectedItem(lineFeed);
			}
			_txtTemplate.setText(tmp);
		}
		return tmp;
	}

	public void setDividerLocation(double location) {
		_split.setDividerLocation(location);
	}

	/**
	 * The argument is true for File mode; it controls the path field and the reference button.
	 */
	private void doModeChanged(boolean enabled) {
		RootContext rc = Application.getInstance().getCurrentRootContext();
		_txtFilePath.setEnabled(enabled);
		_btnFileRef.setEnabled(enabled && (rc instanceof HomeNode));
	}

	public void release() {
		_localVar.releaseEditorComponent(_localVarEditor);
	}

	/**
	 * Compares the untranslated mode name with the Mode property, then shows the provider's
	 * display name as the label when one exists.
	 */
	private JRadioButton createRadioButton(String name) {
		Property prop = _component.getProperty("Mode");
		boolean selected = name.equals(prop.getValueAsString());

		ChoiceItemProvider cip = (ChoiceItemProvider)
			prop.getAdapter(ChoiceItemProvider.class);
		DisplayNameProvider dnp = cip.getChoiceItemDisplayNameProvider();
		if (dnp != null) {
			name = dnp.getDisplayName(name);
		}

		return new JRadioButton(name , selected);
	}

	/**
	 * In File mode it returns "" outside a HomeNode context; with a Relative home it prefixes the
	 * binder's base directory, so base "/proj" and file "t/a.vm" give "/proj/t/a.vm". Otherwise it
	 * returns the inline Template property.
	 */
	private String loadTemplate() {
		String mode = _component.getProperty("Mode").getValueAsString();

		if ("File".equals(mode)) {
			RootContext rc = Application.getInstance().getCurrentRootContext();
			if (!(rc instanceof HomeNode)) return "";

			String filepath =
				_component.getProperty("TemplateFilename").getValueAsString();
			String filehome =
				_component.getProperty("TemplateHome").getValueAsString();

			if ("Relative".equals(filehome)) {
				String baseDir = AppUtil.getCurrentBinder().getBaseDirectory();

				if (baseDir != null) {
					filepath = baseDir + "/" + filepath;
				}
			}

			return loadTemplate(filepath);
		}
		else {
			return _component.getProperty("Template").getValueAsString();
		}
	}

	/**
	 * It reads the whole stream in 8 KB chunks before decoding, so multibyte characters split
	 * across chunks still decode correctly. "(AutoDetect)" maps to Java's JISAutoDetect charset.
	 * An empty or missing path gives "" silently, and I/O or unsupported-encoding errors show a
	 * dialog and also give "".
	 */
	private String loadTemplate(String filepath) {
		RootContext rc = Application.getInstance().getCurrentRootContext();
		if (!(rc instanceof HomeNode)) return "";

		String enc = _component.getProperty("TemplateEncoding").getValueAsString();
		if ("(AutoDetect)".equals(enc)) enc = "JISAutoDetect";

		HomeNode hn = (HomeNode) rc;
		FileManager fm = hn.getFileManager();

		try {
			if (filepath == null || filepath.length() == 0 ||
					!fm.exists(filepath)) {
				return "";
			}

			InputStream is = fm.load(filepath);
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				while (true) {
					int len = is.read(buffer);
					if (len == -1) break;

					os.write(buffer , 0 , len);
				}

				return new String(os.toByteArray() , enc);
			}
			finally {
				is.close();
			}
		}
		catch (IOException e) {
			MessageDialog.showError(e);
			return "";
		}

	}

	/**
	 * The check is one-way: a switch from File back to Inline is judged only by comparing the
	 * text.
	 */
	public boolean isTemplateChanged() {
		// Inline モードから File モードへの変更があった場合は無条件に
		// テンプレートの変更と判断する
		if (_orgModeIsInline && _rbFile.isSelected()) {
			return true;
		}

		return !_orgTemplate.equals(getTemplateWithLineFeed());
	}

	public String getTemplate() {
		return _txtTemplate.getText();
	}

	/**
	 * Replaces every "\n" with the sequence TextDialog.strToLinefeed gives for the selected style.
	 * Text is left alone when LF is chosen, which reverses setTemplateText.
	 */
	public String getTemplateWithLineFeed() {
		String s = _txtTemplate.getText();
		String linefeed = (String) _lineFeedBox.getSelectedItem();

		if (s != null && !linefeed.equals("LF")) {
			s = s.replaceAll("\n" , TextDialog.strToLinefeed(linefeed));
		}

		return s;
	}

	public String getFilePath() {
		return _txtFilePath.getText();
	}

	public boolean isInline() {
		return _rbInline.isSelected();
	}

	public CategoryProperty getLocalVariables() {
		return _localVar;
	}

	public boolean isRelativePath() {
		return _bRelative;
	}

	/**
	 * Returns the first stream's test data, or null when there are no stream tabs.
	 */
	public String getTestData() {
		return getTestData(0);
	}

	/**
	 * The chooser starts in the parent folder of the current path, falling back to the context's
	 * directory, and offers the filters of the TemplateFilename property with the first as
	 * default. With a Relative home the base-directory prefix is stripped, so base "/p" and file
	 * "/p/t/a.vm" become "t/a.vm" with _bRelative true; a file outside the base keeps its full
	 * path and sets _bRelative false.
	 */
	private void doFileRef() {
		Application app = Application.getInstance();
		Context context = app.getCurrentContext();
		RootContext rc = app.getCurrentRootContext();
		if (!(rc instanceof HomeNode)) return;

		FileManager fm = ((HomeNode) rc).getFileManager();
		if (fm == null)  return;

		String dir = _txtFilePath.getText();
		if (dir != null && dir.length() > 0) {
			dir = new File(dir).getParent();
		}
		if (dir == null || dir.length() == 0) {
			dir = ContextUtil.getDirectory(context);
		}

		JFileChooser chooser = fm.getFileChooser(dir);

		RemoteFileProperty prop = (RemoteFileProperty)
			PropertyUtil.getNakedProperty(
				_component.getProperty("TemplateFilename"));
		List<FileFilter> list = prop.getFilterList();
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				chooser.addChoosableFileFilter(list.get(i));
			}
			chooser.setFileFilter(list.get(0));
		}

		if (chooser.showOpenDialog(app.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if (f != null) {
				String filename = fm.normalizeFilePath(f);
				String baseDir;

				PathResolverProperty resolver = (PathResolverProperty)
					PropertyUtil.getNakedProperty(
						_component.getProperty("TemplateHome"));

				baseDir = ContextUtil.getDirectory(context);
				if (resolver != null &&
						"Relative".equals(resolver.getValueAsString()) &&
						(baseDir != null && baseDir.length() > 0)) {
					baseDir += "/";
					if (filename.startsWith(baseDir)) {
						filename = filename.substring(baseDir.length());
						_bRelative = true;
					}
					else {
						_bRelative = false;
					}
				}

				_txtFilePath.setText(filename);

				// Loads through the full normalized path, not the possibly relative text, and
				// makes that content the new baseline for isTemplateChanged.
				if (f.exists()) {
					_orgTemplate = loadTemplate(fm.normalizeFilePath(f));
					setTemplateText(_orgTemplate);
				}
			}
		}
	}

	/**
	 * The panel must sit inside a JDialog, because the window ancestor is cast to one. The third
	 * argument tells the dialog whether stream tabs exist. Each optional import reports its own
	 * error and does not stop the others, and the dialog is always disposed.
	 */
	private void doLoadTemplate() {
		JDialog owner = (JDialog) SwingUtilities.getWindowAncestor(this);
		LoadTemplateDialog dlg = new LoadTemplateDialog(owner ,
				_component , _tabStream != null);
		try {
			dlg.setVisible(true);
			if (!dlg.isOK()) return;

			setTemplateText(dlg.getTemplate());

			if (dlg.isLoadLocalVar()) {
				try {
					CategoryPropertyMenu.importCategoryProperty(
						_localVar , dlg.getLocalVarFile());
				}
				catch (IOException ex) {
					MessageDialog.showError(ex.getMessage());
				}
				catch (ProcessorException ex) {
					MessageDialog.showError(ex.getMessage());
				}
				catch (ParseException ex) {
					MessageDialog.showError(ex.getMessage());
				}
			}

			if (dlg.isLoadFieldDef()) {
				FieldDefinition fd = _loadTargetFieldDef;
				try {
					Importer.Result result = new Importer(
							IOType.FFT ,
							fd.getType() ,
							fd.getAcceptTypes()).
						importFrom(dlg.getFieldDefFile() , null);
					FieldDefinition fd2 = result.getFieldDefinition();

					// A field definition is imported only when its type matches the first
					// stream's; otherwise resource message "103" is shown.
					if (fd2.getType().equals(fd.getType())) {
						fd.importFieldDefinition(fd2);
					}
					else {
						String msg = _component.getMetaData().
							getResource("103");
						MessageDialog.showError(msg);
					}
				}
				catch (IOException ex) {
					MessageDialog.showError(ex.getMessage());
				}
				catch (ImportException ex) {
					MessageDialog.showError(ex.getMessage());
				}
			}

			if (dlg.isLoadTestData()) {
				_loadTargetTestData.setText(dlg.getTestData());
			}
		}
		finally {
			dlg.dispose();
		}
	}

	/**
	 * An empty template returns before any dialog opens. The dialog offers test data, local
	 * variables and field definitions only when they are non-empty or exist. All chosen parts are
	 * written under the resource directory's Velocity folder with one generated base name and
	 * different extensions, using UTF-8.
	 */
	private void doSaveTemplate() {
		String template = getTemplateWithLineFeed();
		String testdata = getTestData(0);

		if (template.length() == 0) return;

		boolean bTestData = (testdata != null) && testdata.length() > 0;
		boolean bLocalVar = _localVar.getRowCount() > 0;
		boolean bFieldDef = _tabStream != null;

		JDialog owner = (JDialog) SwingUtilities.getWindowAncestor(this);
		SaveTemplateDialog dlg = new SaveTemplateDialog(
			owner , _component ,
			bTestData , bLocalVar , bFieldDef);
		try {
			dlg.setVisible(true);
			if (!dlg.isOK()) return;

			File dir = new File(ClientPathManager.getResDir(), "Velocity");

			String templateName = dlg.getTemplateName();
			String filename = generateTemplateFileName(dir);

			// テンプレート
			FileUtil.writeFile(
				new File(dir , filename + ".template") ,
				template.getBytes("utf-8"));
			// テンプレート補足説明
			FileUtil.writeFile(
				new File(dir , filename + ".description") ,
				dlg.getDescription().getBytes("utf-8"));

			// テストデータ
			if (dlg.isSaveTestData()) {
				FileUtil.writeFile(
					new File(dir , filename + ".testdata") ,
					testdata.getBytes("utf-8"));
			}

			// ローカル変数
			if (dlg.isSaveLocalVar()) {
				Document doc = DOMUtil.newInstance().createDocument();
				Element root = doc.createElementNS(null , "Table");
				doc.appendChild(root);
				_localVar.assignTo(root);

				DOMUtil.saveToFile(
					doc , new File(dir , filename + ".localvar") , true);
			}

			// フィールド定義
			if (dlg.isSaveFieldDef()) {
				// Exports the edited clone of the first stream, not the upstream definition.
				FieldDefinition fd = getStreamDefinitions()[0].getFieldDefinition();
				new Exporter(IOType.FFT).exportTo(
					fd , new File(dir , filename + ".fft") , null);
			}

			// Opened in append mode, so each save adds one index line such as "userTemplate3=My
			// Template" after the earlier entries.
			FileOutputStream os = new FileOutputStream(
				new File(dir , "templates.txt") , true);
			try {
				String line = filename + '=' + templateName + '\n';
				os.write(line.getBytes("utf-8"));
			}
			finally {
				os.close();
			}
		}
		catch (IOException e) {
			MessageDialog.showError(e);
		}
		finally {
			dlg.dispose();
		}
	}

	/**
	 * Picks the lowest n from 1 whose "userTemplate<n>.template" file is missing; with 1 and 2
	 * present it returns "userTemplate3". Only the .template extension is checked.
	 */
	private String generateTemplateFileName(File dir) {
		int idx = 1;
		String name = "userTemplate" + Integer.toString(idx++);

		for (File f = new File(dir , name + ".template"); f.exists();
				f = new File(dir , name + ".template")) {
			name = "userTemplate" + Integer.toString(idx++);
		}

		return name;
	}


	/**
	 * Keeps link order and skips links whose start connector has no stream definition or field
	 * definition; doPreview relies on the same filter to align tab indices.
	 */
	public static StreamDefinition[] getInputStreams(Component c) {
		ComponentInputConnector icon = (ComponentInputConnector)
			c.getDefaultInputConnector();
		if (icon.getLinkCount() == 0) return null;

		List<StreamDefinition> list = new ArrayList<StreamDefinition>();

		for (int i = 0; i < icon.getLinkCount(); ++i) {
			ComponentOutputConnector ocon = (ComponentOutputConnector)
				icon.getLink(i).getStartConnector();
			StreamDefinition sd = ocon.getStreamDefinition();

			if (sd != null && sd.getFieldDefinition() != null) {
				list.add(sd);
			}
		}

		StreamDefinition[] ret = new StreamDefinition[list.size()];
		return list.toArray(ret);
	}

	/**
	 * Returns the edited clones in tab order, or null when there are no stream tabs.
	 */
	public StreamDefinition[] getStreamDefinitions() {
		if (_tabStream == null) return null;

		StreamDefinition[] ret = new StreamDefinition[_tabStream.getTabCount()];
		for (int i = 0; i < _tabStream.getTabCount(); ++i) {
			StreamEditor editor = (StreamEditor) _tabStream.getComponentAt(i);
			ret[i] = editor.getStreamDefinition();
		}
		return ret;
	}

	/**
	 * Reads the text area wrapped in the scroll pane of tab idx, or returns null when there are no
	 * test-data tabs.
	 */
	private String getTestData(int idx) {
		if (_tabTestData == null) return null;

		JScrollPane sc = (JScrollPane) _tabTestData.getComponentAt(idx);
		JTextArea text = (JTextArea) sc.getViewport().getView();
		return text.getText();
	}

	/**
	 * It binds "in", "flow", "encoding", "sys", "local" and "exvar" in the Velocity context,
	 * merges the template into a work-directory file, and opens that file in a browser. The
	 * encoding comes from the output stream's Encoding property, defaulting to UTF-8. Any
	 * exception goes to an error dialog.
	 */
	private void doPreview() {
		ComponentOutputConnector ocon = (ComponentOutputConnector)
			_component.getDefaultOutputConnector();
		String encoding = "utf-8";
		Property encodingProperty = ocon.getStreamDefinition().getProperty("Encoding");
		if(  encodingProperty != null )
			encoding = encodingProperty.getValueAsString();
		try {
			// Velocityテンプレート
			Template template = InlineVelocity.getTemplate(
				getTemplateWithLineFeed());
			VelocityContext vcontext = new VelocityContext();

			// 入力データ
			HTMLOutputComponent.VelocityStreamArray sbase =
				new HTMLOutputComponent.VelocityStreamArray();

			ComponentInputConnector icon = (ComponentInputConnector)
				_component.getDefaultInputConnector();

			StreamDefinition[] streams = getStreamDefinitions();
			int idx = 0;

			// idx advances only for links that pass the same filter as getInputStreams, so it
			// stays aligned with the stream and test-data tabs built in the constructor.
			for (int i = 0; i < icon.getLinkCount(); ++i) {
				ComponentOutputConnector ocon2 = (ComponentOutputConnector)
					icon.getLink(i).getStartConnector();
				StreamDefinition sd = ocon2.getStreamDefinition();

				if (sd != null && sd.getFieldDefinition() != null) {
					String cname = ocon2.getOwnerObject().getName();
					String lname = icon.getLink(i).getName();
					// テストデータのタブは有効なストリームごとに作られている
					sbase.add(cname, lname,
							ComponentUtil.createTestData(streams[idx],
									getTestData(idx)));
					idx++;
				}
			}
			vcontext.put("in", sbase);

			// フローの変数を追加する。
			vcontext.put("flow",
					new HTMLOutputComponent.VelocityVariables(
						_flow.getFlowVariables().toVariableList()));
			vcontext.put("encoding", encoding);
			vcontext.put("sys",
					new HTMLOutputComponent.SystemService(encoding) );
			// ローカル変数を追加する。
			vcontext.put("local",
					new HTMLOutputComponent.VelocityVariables(
						_localVar.toVariableList()));

			// 外部変数の読み込み
			Map<String, ExternalVariablesWrapper> evMap = new HashMap<String, ExternalVariablesWrapper>();
			List<ExternalVariables> evList = _flow.getExternalVariables();
			if(evList != null) {
				for(int i=0; i<evList.size(); i++) {
					ExternalVariables ev = evList.get(i);
					evMap.put(ev.getName(), new ExternalVariablesWrapper(_flow.getContext().getRootContext(), ev));
				}
			}
			vcontext.put("exvar", evMap);		

			// テンプレートにアウトプットする。
			int streamType = ocon.getStreamDefinition().getStreamType();
			String ext = ".txt";
			if (streamType == 4)
				ext = ".html";
			else if (streamType == 256)
				ext = ".xml";
			else if (streamType == 512)
				ext = ".json";

			File f = new File(
				ClientPathManager.getWorkDir(),
				"VelocityPreview" + ext);
			FileOutputStream os = new FileOutputStream(f);
			try {
				OutputStreamWriter writer =
					new OutputStreamWriter(os , encoding);
				try {
					template.merge(vcontext , writer);
				}
				finally {
					writer.close();
				}
			}
			finally {
				os.close();
			}

			Browser.getInstance().run(f);
		}
		catch (Exception e) {
			MessageDialog.showError(e);
		}
	}
}
