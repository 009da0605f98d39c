/*
 * Swing panel that gathers a flow's run inputs: argument values in an ArgumentEditor table on the
 * left, and on the right an optional input stream that comes either from a format-specific
 * StreamBuilder editor or from a file. setFlow first saves the old flow's state into a static
 * cache keyed by flow. It then rebuilds the widgets from the new flow's input stream definition in
 * doFlowChanged and restores the cached argument values, stream, filename and radio choice.
 * createRequest reads getArgument and getInputStream into a FlowRequest and caches again. The
 * _bEnabled flag gates the editable controls and makes both getters return null when off.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.builder.StreamBuilder;
import com.pelvonia.asteria.flowbuilder2.stream.builder.StreamBuilderFactory;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.util.XmlUtility;
import com.pelvonia.asteria.util.cache.LRUCache;
import com.pelvonia.asteria.util.cache.LRUCacheEntry;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.value.VariableList;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

public class StartPanel extends JPanel {
	/**
	 * Per-flow state shared by all panels, so showing a flow again restores what was entered for
	 * it last; closeProject drops a project's flows from it.
	 */
	private static LRUCache CACHE = new LRUCache(10);
	/**
	 * Divider position saved whenever a panel is hidden and reused when one is shown; -1 means
	 * nothing saved yet, which gives a 40% split.
	 */
	private static int SPLIT = -1;

	/**
	 * Holds at most the current builder's editor component; clearBuilder removes child 0 on the
	 * assumption that it is that component.
	 */
	private JPanel _pnlInputBase;
	private JButton _btnClearArgs;
	private JButton _btnReference;
	private JComboBox _cmbFormat;
	private ArgumentEditor _tblArgs;
	private JTextField _txtFilename;
	private JRadioButton _rbNone;
	private JRadioButton _rbDirect;
	private JRadioButton _rbByFile;
	/**
	 * Editor for the selected format; null when the factory offers none, or after clearBuilder.
	 */
	private StreamBuilder _builder = null;
	private Flow _flow;
	/**
	 * Master switch read by calcEnabled, doFormatChanged, doFlowChanged and the getters;
	 * setEnabled is the only method that changes it.
	 */
	private boolean _bEnabled = true;

	public StartPanel() {
		super(new BorderLayout());

		JPanel pnlArgs = new JPanel(new BorderLayout());
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));

		_btnClearArgs = new JButton(UI.LABEL_CLEAR);
		_btnClearArgs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_tblArgs.clear();
			}
		});

		pnlFoot.add(_btnClearArgs);
		_tblArgs = new ArgumentEditor();
		pnlArgs.add(new JScrollPane(_tblArgs));
		pnlArgs.add(pnlFoot, BorderLayout.SOUTH);
		pnlArgs.setBorder(new TitledBorder(UI.LABEL_ARGUMENT));

		JPanel pnlInput = new JPanel();
		pnlInput.setLayout(new BorderLayout());
		pnlInput.setBorder(new TitledBorder(UI.LABEL_INPUT_STREAM));

		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);

		_rbNone = new JRadioButton(UI.LABEL_NONE, true);
		_rbDirect = new JRadioButton(UI.LABEL_SET_DIRECT, false);
		_rbByFile = new JRadioButton(UI.LABEL_SET_BY_FILE + " ", false);

		// Each radio click recomputes which of the filename field, browse button, format combo and
		// builder are editable.
		ActionListener acRadios = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calcEnabled((JRadioButton) e.getSource());
			}
		};

		_rbNone.addActionListener(acRadios);
		_rbDirect.addActionListener(acRadios);
		_rbByFile.addActionListener(acRadios);

		JLabel lblFilename = new JLabel(UI.FILENAME + " ");
		_txtFilename = new JTextField(20);
		_btnReference = new JButton(UI.LABEL_REFERENCE);
		_btnReference.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = FileChooserUtil.getInstance();

				if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					_txtFilename.setText(chooser.getSelectedFile()
							.getAbsolutePath());
				}

				// The chooser's directory is stored even when the dialog is cancelled.
				FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
			}
		});

		_cmbFormat = new JComboBox();
		_cmbFormat.setEditable(false);
		_cmbFormat.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Reacts only to the SELECTED half of the deselect/select event pair, so the
				// builder is rebuilt once per change.
				if (isVisible() && (e.getStateChange() == ItemEvent.SELECTED)) {
					doFormatChanged();
				}
			}
		});

		pnlHead.add(_rbNone);
		pnlHead.add(_rbDirect);
		pnlHead.add(_rbByFile);
		pnlHead.add(_cmbFormat);
		pnlHead.add(lblFilename);
		pnlHead.add(_txtFilename);
		pnlHead.add(_btnReference);

		// The radios sit in one row at the top left, and the combo floats to their right with a
		// stretchable gap. The filename row lies below the combo, with the browse button
		// right-aligned to it.
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead,
				new Component[] { _rbNone, _rbDirect, _rbByFile }, 10, 10, 5);
		layout.putConstraint(SpringLayout.NORTH, _cmbFormat, 5,
				SpringLayout.NORTH, pnlHead);
		layout.putConstraint(SpringLayout.WEST, _cmbFormat, Spring.constant(10,
				10, Short.MAX_VALUE), SpringLayout.EAST, _rbByFile);
		layout.putConstraint(SpringLayout.EAST, pnlHead, 10,
				SpringLayout.EAST, _cmbFormat);
		SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, _cmbFormat,
				new Component[] { lblFilename, _txtFilename }, 10, 10, 10);
		layout.putConstraint(SpringLayout.EAST, _btnReference, 0,
				SpringLayout.EAST, _cmbFormat);
		layout.putConstraint(SpringLayout.NORTH, _btnReference, 0,
				SpringLayout.NORTH, _txtFilename);
		layout.putConstraint(SpringLayout.EAST, _txtFilename, -10,
				SpringLayout.WEST, _btnReference);
		layout.putConstraint(SpringLayout.WEST, _txtFilename, 10,
				SpringLayout.EAST, lblFilename);
		layout.putConstraint(SpringLayout.SOUTH, pnlHead, 10,
				SpringLayout.SOUTH, _btnReference);

		// The group makes the three radios mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(_rbByFile);
		bg.add(_rbDirect);
		bg.add(_rbNone);

		_pnlInputBase = new JPanel(new BorderLayout());

		pnlInput.add(pnlHead, BorderLayout.NORTH);
		pnlInput.add(_pnlInputBase);

		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				pnlArgs, pnlInput);

		add(split);
		// Filling the combo selects its first entry; calcEnabled with None then disables the
		// filename field, browse button and combo.
		initFormatItems();
		calcEnabled(_rbNone);

		// The divider can only be positioned once the split has a size, so it is restored on show
		// and remembered on hide.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if (StartPanel.SPLIT == -1) {
					split.setDividerLocation(0.4);
				} else {
					split.setDividerLocation(StartPanel.SPLIT);
				}
			}

			public void componentHidden(ComponentEvent e) {
				StartPanel.SPLIT = split.getDividerLocation();
			}
		});
	}

	/**
	 * Rebuilds the input editor for the newly chosen format. If the factory has no builder for the
	 * code but the flow defines an input stream, a builder is made from that definition instead; a
	 * code of -1 skips this fallback.
	 */
	private void doFormatChanged() {
		int type = getSelectedFormat();

		clearBuilder();
		_builder = StreamBuilderFactory.getStreamBuilder(type);

		if (_builder == null && type != -1) {
			StreamDefinition sd = _flow == null ? null : _flow
					.getInputStreamDefinition();

			if (sd != null) {
				_builder = StreamBuilderFactory.getStreamBuilder(sd);
			}
		}

		if (_builder != null) {
			_builder.setEditable(_bEnabled);
			_pnlInputBase.add(_builder.getEditorComponent());
		}

		// type 1 cannot be entered directly, only loaded from a file
		if (type == 1) {
			_rbDirect.setEnabled(false);
			_rbByFile.setEnabled(_bEnabled);

			// If the selected radio has just become disabled (Direct), selection moves to None
			// when it is available, otherwise to By file; setSelected fires no action event, so
			// calcEnabled does not run here.
			if (_bEnabled && !getSelectedButton().isEnabled()) {
				JRadioButton rb = _rbNone.isEnabled() ? _rbNone : _rbByFile;

				rb.setSelected(true);
			}
		} else {
			_rbDirect.setEnabled(_bEnabled);
			_rbByFile.setEnabled(_bEnabled);
		}

		// validate is needed after adding a child to a shown container so the new editor is laid
		// out.
		_pnlInputBase.validate();
		repaint();
	}

	/**
	 * Lists the selectable formats for a flow without an input stream definition, with index 0 as
	 * the default. Codes 8 and 16 are absent here and only appear when a flow's definition
	 * supplies them.
	 */
	private void initFormatItems() {
		_cmbFormat.removeAllItems();
		_cmbFormat.addItem(StreamType.toString(2));
		_cmbFormat.addItem(StreamType.toString(32));
		_cmbFormat.addItem(StreamType.toString(64));
		_cmbFormat.addItem(StreamType.toString(256));
		_cmbFormat.addItem(StreamType.toString(4));
		_cmbFormat.addItem(StreamType.toString(128));
		_cmbFormat.addItem(StreamType.toString(1));
		_cmbFormat.setSelectedIndex(0);
	}

	/**
	 * Discards any in-progress cell edit, so only committed values remain in the table.
	 */
	public void cancelEditing() {
		TableCellEditor editor = _tblArgs.getCellEditor();

		if (editor != null) {
			editor.cancelCellEditing();
		}
	}

	/**
	 * Commits the in-progress cell edit instead of discarding it.
	 */
	public void stopEditing() {
		TableCellEditor editor = _tblArgs.getCellEditor();

		if (editor != null) {
			editor.stopCellEditing();
		}
	}

	/**
	 * Applies the radio choice. By file enables the filename field and browse button, any choice
	 * but None enables the format combo, and only Direct makes the builder editable; all stay off
	 * while the panel is disabled.
	 */
	private void calcEnabled(JRadioButton rb) {
		_txtFilename.setEditable(_bEnabled && (rb == _rbByFile));
		_btnReference.setEnabled(_bEnabled && (rb == _rbByFile));
		_cmbFormat.setEnabled(_bEnabled && (rb != _rbNone));

		if (_builder != null) {
			_builder.setEditable(_bEnabled && (rb == _rbDirect));
		}
	}

	/**
	 * Maps the combo's display text back to a format code through StreamType; an empty combo
	 * yields 0.
	 */
	private int getSelectedFormat() {
		Object item = _cmbFormat.getSelectedItem();

		if (item == null) {
			return 0;
		}

		return StreamType.strToType(item.toString());
	}

	/**
	 * By file is the fallback when neither None nor Direct is selected.
	 */
	private JRadioButton getSelectedButton() {
		return _rbNone.isSelected() ? _rbNone
				: (_rbDirect.isSelected() ? _rbDirect : _rbByFile);
	}

	/**
	 * Saves the current flow's inputs into CACHE, updating an existing entry in place.
	 */
	private void updateCache() {
		CacheInfo ci = (CacheInfo) CACHE.get(_flow);

		if (ci == null) {
			ci = new CacheInfo();
		}

		ci.argument = _tblArgs.getVariableDefinition();

		StreamDataObject stream = null;

		if (_builder != null) {
			try {
				stream = _builder.getStreamData();
			} catch (StreamException e) {
				// The failure is only printed, and the stream cached by an earlier save stays in
				// place.
				e.printStackTrace();
			}
		}

		// A null stream keeps the previously cached stream rather than erasing it.
		if (stream != null) {
			ci.stream = stream;
		}

		ci.filename = _txtFilename.getText();
		ci.rb = getSelectedButton();
		CACHE.put(_flow, ci);
	}

	public void setFlow(Flow flow) {
		if (_flow != null) {
			// Caching must happen before _flow is replaced, because updateCache keys on the
			// current flow.
			updateCache();
		}

		_flow = flow;
		// clear resets the radio and filename and drops the builder before doFlowChanged rebuilds
		// them.
		clear();

		if (_flow == null) {
			return;
		}

		doFlowChanged();

		// Saved values are restored only after doFlowChanged has set up a fresh argument table and
		// combo for the flow.
		CacheInfo info = (CacheInfo) CACHE.get(_flow);

		if (info != null) {
			StreamDefinition sd = _flow.getInputStreamDefinition();
			int type = (sd == null) ? -1 : sd.getStreamType();
			int selectedType = getSelectedFormat();

			VariableDefinition vd1 = info.argument;
			VariableDefinition vd2 = _tblArgs.getVariableDefinition();

			// Cached values are copied by variable name onto the fresh definition. Arguments
			// renamed or removed since caching are skipped, and new ones keep their defaults.
			if ((vd1 != null) && (vd2 != null)) {
				for (int i = 0; i < vd1.size(); i++) {
					Variable v1 = (Variable) vd1.getField(i);
					Variable v2 = (Variable) vd2.getField(v1.getName());

					if (v2 != null) {
						v2.setDefaultValue(v1.getDefaultValue());
					}
				}
			}

			StreamDataObject stream = info.stream;

			if (stream != null) {
				// The combo is switched to the cached stream's format only when the flow has no
				// fixed input type (-1); the switch fires doFormatChanged, which replaces
				// _builder.
				if ((selectedType != stream.getType()) && (type == -1)) {
					_cmbFormat.setSelectedItem(StreamType.toString(stream
							.getType()));
				}

				// Data reaches the builder only when the types match; for example, a cached stream
				// of code 32 is ignored when the builder is for code 2.
				if ((_builder != null)
						&& (_builder.getType() == stream.getType())) {
					_builder.setStreamData(stream);
				}
			}

			if ((info.filename != null) && (info.filename.length() > 0)) {
				_txtFilename.setText(info.filename);
			}

			// A cached radio that is now disabled, such as None for a flow with a fixed input
			// type, is not restored.
			if ((info.rb != null) && info.rb.isEnabled()) {
				info.rb.setSelected(true);
				calcEnabled(info.rb);
			}
		}
	}

	/**
	 * Configures the format combo and radios from the flow's input stream definition. With no type
	 * (-1), every listed format is offered and None is chosen. With a fixed type, only that type
	 * is listed, None is disabled, and Direct is preferred unless the type is 1, in which case By
	 * file is selected.
	 */
	private void doFlowChanged() {
		StreamDefinition sd = _flow.getInputStreamDefinition();
		int type = (sd == null) ? -1 : sd.getStreamType();

		if (type == -1) {
			initFormatItems();
			_rbNone.setEnabled(_bEnabled);
			_rbByFile.setEnabled(_bEnabled);
			_rbDirect.setEnabled(_bEnabled);
			_rbNone.setSelected(true);
		} else {
			_cmbFormat.removeAllItems();
			_cmbFormat.addItem(StreamType.toString(type));
			_cmbFormat.setSelectedIndex(0);
			_rbNone.setEnabled(false);
			_rbDirect.setEnabled(_bEnabled && (type != 1));
			_rbByFile.setEnabled(_bEnabled);

			JRadioButton sel = _rbDirect.isEnabled() ? _rbDirect
					: (_rbByFile.isEnabled() ? _rbByFile : _rbNone);

			sel.setSelected(true);
		}

		// Read after the combo is refilled, because refilling changes the selection.
		int selectedType = getSelectedFormat();

		clearBuilder();
		// A fixed type builds from the definition object itself; otherwise the builder comes from
		// the chosen code alone.
		_builder = (type == -1) ? StreamBuilderFactory
				.getStreamBuilder(selectedType)
				: StreamBuilderFactory.getStreamBuilder(sd);

		if (_builder != null) {
			_builder.setEditable(_bEnabled);
			_pnlInputBase.add(_builder.getEditorComponent());
		}

		_tblArgs.setVariableDefinition(_flow.getArgument());
		_tblArgs.setEditable(_bEnabled);
		// Clear is offered only when the flow has at least one argument row.
		_btnClearArgs.setEnabled(_bEnabled && hasArgument());
	}

	public boolean hasArgument() {
		return (_tblArgs.getRowCount() > 0);
	}

	/**
	 * True only when a flow is set and its definition names a type other than -1.
	 */
	public boolean hasInputStreamDef() {
		if (_flow == null) {
			return false;
		}

		StreamDefinition sd = _flow.getInputStreamDefinition();

		return ((sd != null) && (sd.getStreamType() != -1));
	}

	/**
	 * Collects argument values into a VariableList. Pending edits are cancelled, not committed, so
	 * text still being typed is dropped. Variables whose default is null are left out, and null is
	 * returned when the panel is disabled or no definition is set.
	 */
	public VariableList getArgument() {
		if (!_bEnabled) {
			return null;
		}

		cancelEditing();

		VariableDefinition vd = _tblArgs.getVariableDefinition();

		if (vd == null) {
			return null;
		}

		VariableList list = new VariableList();

		for (int i = 0; i < vd.size(); i++) {
			Variable v = (Variable) vd.getField(i);

			if (v.getDefaultValue() != null) {
				list.putValue(v.getName(), v.getDefaultValue());
			}
		}

		return list;
	}

	/**
	 * Reads a named property of the flow's input stream definition as a string; returns null when
	 * there is no flow, no definition or no such property.
	 */
	private String getStreamProperty(String name) {
		if (_flow == null) {
			return null;
		}

		StreamDefinition sd = _flow.getInputStreamDefinition();
		Property prop;

		if (sd == null) {
			return null;
		}

		prop = sd.getProperty(name);

		return (prop != null) ? prop.getValueAsString() : null;
	}

	/**
	 * Builds the stream for the request from the selected radio. None gives null, Direct asks the
	 * builder, and By file reads the whole file and wraps its bytes in a class chosen by the
	 * format code.
	 */
	public StreamDataObject getInputStream() throws StreamException, IOException {
		if (!_bEnabled) {
			return null;
		}

		if (_rbNone.isSelected()) {
			return null;
		} else if (_rbDirect.isSelected()) {
			return (_builder == null) ? null : _builder.getStreamData();
		} else {
			String filename = _txtFilename.getText();
			Object stream = null;

			// An empty filename means no stream rather than an error.
			if ((filename == null) || (filename.length() == 0)) {
				return null;
			}

			// The file is read for every code, including 8 and 16, which parse XML again from the
			// path.
			byte[] data = FileUtil.readFile(new File(filename));

			switch (getSelectedFormat()) {
			case 1:
				stream = new StreamDataBinary(data);
				break;
			case 32:
				// Encoding comes from the flow's definition and is null when the flow has none.
				stream = new StreamDataCSV(data, getStreamProperty("Encoding"));
				break;
			case 64:
				stream = new StreamDataFixedString(data);
				break;
			case 4:
				stream = new StreamDataHTML(data, getStreamProperty("Encoding"));
				break;
			case 128:
				stream = new StreamDataMIME(data);
				break;
			case 8:
				stream = new StreamDataParameterList(XmlUtility
						.readXmlByFile(filename));
				break;
			case 16:
				stream = new StreamDataRecordByList(StreamDataRecord
						.getListFromXML(XmlUtility.readXmlByFile(filename)));
				break;
			case 2:
				stream = new StreamDataText(data, getStreamProperty("Encoding"));
				break;
			case 256:
				stream = new StreamDataXML(data);
				break;
			}

			// A code that matches no case leaves stream null, so null is returned.
			return (StreamDataObject) stream;
		}
	}

	/**
	 * Selects None without firing an action event, so the enabled state of the other controls is
	 * not recomputed here.
	 */
	public void clear() {
		_rbNone.setSelected(true);
		_txtFilename.setText("");
		clearBuilder();
	}

	/**
	 * Acts only when a builder exists, treating child 0 as that builder's editor component, which
	 * doFormatChanged or doFlowChanged added.
	 */
	private void clearBuilder() {
		if (_builder != null) {
			if (_pnlInputBase.getComponentCount() > 0) {
				_pnlInputBase.remove(0);
			}

			_builder = null;
		}
	}

	/**
	 * Snapshot of one flow's inputs stored in CACHE; rb is one of the radio button objects of the
	 * panel that saved it.
	 */
	private static class CacheInfo implements LRUCacheEntry {
		public VariableDefinition argument;
		public StreamDataObject stream;
		public String filename;
		public JRadioButton rb;

		public boolean unload() {
			return true;
		}
	}

	/**
	 * Drops the cache entries for each flow of the project, so later lookups for those flows find
	 * nothing.
	 */
	public static void closeProject(Project project) {
		for (int i = 0; i < project.getFlowCount(); i++) {
			CACHE.remove(project.getFlow(i));
		}
	}

	/**
	 * Builds a FlowRequest for the current flow; returns null when no flow is set or the flow's
	 * context has no home node. If reading the stream throws, the method exits before updateCache.
	 */
	public FlowRequest createRequest() throws IOException, StreamException {
		if (_flow == null) return null;
		HomeNode hn = ContextUtil.getHomeNode(_flow.getContext());

		if (hn == null) {
			return null;
		}

		FlowRequest request = new FlowRequest();

		request.setUserName(hn.getUserName());
		request.setProjectName(_flow.getOwnerProject().getName());
		request.setFlowName(_flow.getName());
		request.setParams(getArgument());
		request.setStream(getInputStream());
		request.setLoginUserAsExecuteUser(false);
		// Caching after a successful build keeps these inputs for the next time this flow is
		// shown.
		updateCache();

		return request;
	}

	/**
	 * Reports _bEnabled instead of the component's own enabled flag.
	 */
	public boolean isEnabled() {
		return _bEnabled;
	}

	/**
	 * Acts only on a real change. Enabling switches every control on at once without consulting
	 * the radio choice or format; the finer rules come back with the next calcEnabled,
	 * doFormatChanged or doFlowChanged.
	 */
	public void setEnabled(boolean b) {
		if (_bEnabled != b) {
			_bEnabled = b;
			_btnClearArgs.setEnabled(b);
			_tblArgs.setEditable(b);
			_btnReference.setEnabled(b);
			_cmbFormat.setEnabled(b);
			_txtFilename.setEnabled(b);
			_rbNone.setEnabled(b);
			_rbDirect.setEnabled(b);
			_rbByFile.setEnabled(b);
			if (_builder != null) {
				_builder.setEditable(b);
			}
		}
	}
}
