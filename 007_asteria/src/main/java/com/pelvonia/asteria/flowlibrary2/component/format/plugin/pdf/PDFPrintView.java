/*
 * A modal Swing dialog for choosing PDF print settings: printer, media size family and size,
 * copies, page range, page number, scaling, orientation and color. The constructor builds the
 * layout and reads every visible text from `_metaData` resources, while `_model` supplies the
 * printer names and the current selections. `init()` must be called after construction to copy
 * those selections into the widgets. Package-private getters hand out the same widget instances so
 * other code can attach listeners and read the choices back. The radio buttons' action commands
 * are the same strings that `init()` compares model values against, so the two must stay in step.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowlibrary2.component.format.plugin.pdf.PDFPrintModel.MediaSizeType;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PDFPrintView extends JDialog {

	private static final long serialVersionUID = -4170253688756648719L;
	
	/**
	 * Resource keys passed to `_metaData.getResource` for the title, the row labels, the radio
	 * button texts and the two button captions.
	 */
	private static final String KEY_TITLE						= "TITLE";
	private static final String KEY_PRINTER_NAME				= "PRINTER_NAME";
	private static final String KEY_MEDIA_TYPE_LABEL			= "MEDIA_TYPE_LABEL";
	private static final String KEY_MEDIA_TYPE_ISO				= "MEDIA_TYPE_ISO";
	private static final String KEY_MEDIA_TYPE_JIS				= "MEDIA_TYPE_JIS";
	private static final String KEY_MEDIA_TYPE_OTHER			= "MEDIA_TYPE_OTHER";
	private static final String KEY_COPIES						= "COPIES";
	private static final String KEY_RANGE_LABEL					= "RANGE";
	private static final String KEY_RANGE_ALL					= "RANGE_ALL";
	private static final String KEY_RANGE_ONE					= "RANGE_ONE";
	private static final String KEY_PAGE						= "PAGE";
	private static final String KEY_SCALING						= "SCALING";
	private static final String KEY_SCALING_NONE				= "SCALING_NONE";
	private static final String KEY_SCALING_FIT					= "SCALING_FIT";
	private static final String KEY_ORIENTATION					= "ORIENTATION";
	private static final String KEY_ORIENTATION_AUTO			= "ORIENTATION_AUTO";
	private static final String KEY_ORIENTATION_PORTRAIT		= "ORIENTATION_PORTRAIT";
	private static final String KEY_ORIENTATION_LANDSCAPE		= "ORIENTATION_LANDSCAPE";
	private static final String KEY_COLOR						= "COLOR";
	private static final String KEY_COLOR_ON					= "COLOR_ON";
	private static final String KEY_COLOR_GRAY					= "COLOR_GRAY";
	private static final String KEY_SAVE						= "SAVE";
	private static final String KEY_CANCEL						= "CANCEL";
	
	/**
	 * `_metaData` supplies the strings shown on screen, and `_model` supplies the printer names,
	 * the media size types and the current selections read in `init()` and
	 * `reloadMediaSizeComboBox()`.
	 */
	private BaseObjectMetaData		_metaData;
	private PDFPrintModel			_model;
	
	private JButton	_saveButton;
	private JButton	_cancelButton;
	
	/**
	 * Widgets are created when the fields are initialised, so `setup()` only configures them and
	 * every getter returns the same instance before and after `init()`.
	 */
	private JLabel			_labelPrinterName 				= new JLabel();
	private JComboBox<String>_comboPrinterName				= new JComboBox<String>();
	private JLabel			_labelMediaSize 				= new JLabel();
	private JComboBox<String>_comboMediaSize				= new JComboBox<String>();
	private JRadioButton				_radioMediaSizeTypeIso 	= new JRadioButton();
	private JRadioButton				_radioMediaSizeTypeJis 	= new JRadioButton();
	private JRadioButton				_radioMediaSizeTypeOther= new JRadioButton();
	private JLabel			_labelCopies 					= new JLabel();
	private JSpinner		_spinnerCopies 					= new JSpinner();
	private JLabel			_labelRange 					= new JLabel();
	private JRadioButton				_radioRangeAll			= new JRadioButton();
	private JRadioButton				_radioRangeOne			= new JRadioButton();
	private JLabel			_labelPage						= new JLabel();
	private JSpinner		_spinnerPage					= new JSpinner();
	private JLabel			_labelScaling					= new JLabel();
	private JRadioButton				_radioScalingNone		= new JRadioButton();
	private JRadioButton				_radioScalingFit		= new JRadioButton();
	private JLabel			_labelOrientation				= new JLabel();
	private JRadioButton				_radioOrientationAuto	= new JRadioButton();
	private JRadioButton				_radioOrientationPortrait	= new JRadioButton();
	private JRadioButton				_radioOrientationLandscape	= new JRadioButton();
	private JLabel			_labelColor						= new JLabel();
	private JRadioButton				_radioColorOn			= new JRadioButton();
	private JRadioButton				_radioColorGray			= new JRadioButton();
	
	/**
	 * The dialog is modal and owned by the application's main frame. Both fields must be assigned
	 * before `setup()`, because `createMainPanel` already reads `_model.getPrinterNames()` and
	 * `_metaData` resources. Selections are not loaded here; callers call `init()` for that.
	 */
	PDFPrintView(PDFPrintModel model, BaseObjectMetaData meta) {
		super(Application.getInstance().getMainFrame(), true);
		_metaData	= meta;
		_model		= model;
		
		setup();
	}
	
	private void setup() {
		// The Layout of the entire screen.
		Container container = getContentPane();
		// 15-pixel struts on the north, west and east give margins; the south side needs none
		// because the button panel carries its own 15-pixel top and bottom border.
		container.setLayout(new BorderLayout());
		container.add(Box.createVerticalStrut(15), BorderLayout.NORTH);
		container.add(Box.createHorizontalStrut(15), BorderLayout.WEST);
		container.add(Box.createHorizontalStrut(15), BorderLayout.EAST);
		container.add(createMainPanel(), BorderLayout.CENTER);
		container.add(createButtonPanel(), BorderLayout.SOUTH);

		// Title and size.
		setTitle(_metaData.getResource(KEY_TITLE));
		// `pack` runs after every row is added, so the dialog is sized to the preferred sizes,
		// including the fixed 80-pixel spinner widths.
		pack();
	}

	private JPanel createMainPanel() {
		JPanel panel = new JPanel();
		
		// Printer Name
		_labelPrinterName.setText(_metaData.getResource(KEY_PRINTER_NAME));
		_comboPrinterName.setModel(new DefaultComboBoxModel<String>(_model.getPrinterNames()));

		// Media Size Type
		_labelMediaSize.setText(_metaData.getResource(KEY_MEDIA_TYPE_LABEL));
		JPanel panelMediaSize = new JPanel();
		// FlowLayout with zero gaps keeps the radio buttons flush left, so they line up with the
		// other rows' fields.
		panelMediaSize.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		_radioMediaSizeTypeIso.setText(_metaData.getResource(KEY_MEDIA_TYPE_ISO));
		// Action commands are the enum constant names, so a listener can map the selected button
		// back with `MediaSizeType.valueOf`.
		_radioMediaSizeTypeIso.setActionCommand(MediaSizeType.ISO.name());
		_radioMediaSizeTypeIso.setAlignmentX(Component.LEFT_ALIGNMENT);
		_radioMediaSizeTypeJis.setText(_metaData.getResource(KEY_MEDIA_TYPE_JIS));
		_radioMediaSizeTypeJis.setActionCommand(MediaSizeType.JIS.name());
		_radioMediaSizeTypeOther.setText(_metaData.getResource(KEY_MEDIA_TYPE_OTHER));
		_radioMediaSizeTypeOther.setActionCommand(MediaSizeType.OTHER.name());
		
		// The ButtonGroup makes the three media types mutually exclusive; the other radio rows use
		// the same pattern.
		ButtonGroup radioButtonGroupMediaSizeType = new ButtonGroup();
		radioButtonGroupMediaSizeType.add(_radioMediaSizeTypeIso);
		radioButtonGroupMediaSizeType.add(_radioMediaSizeTypeJis);
		radioButtonGroupMediaSizeType.add(_radioMediaSizeTypeOther);

		panelMediaSize.add(_radioMediaSizeTypeIso);
		panelMediaSize.add(_radioMediaSizeTypeJis);
		panelMediaSize.add(_radioMediaSizeTypeOther);
		
		// The label sits in a vertical box under a 4-pixel strut so that its text lines up with
		// the radio button text beside it; the range, scaling, orientation and color labels are
		// wrapped the same way.
		JPanel panelMediaLabel = new JPanel();
		panelMediaLabel.setLayout(new BoxLayout(panelMediaLabel, BoxLayout.Y_AXIS));
		panelMediaLabel.add(Box.createVerticalStrut(4));
		panelMediaLabel.add(_labelMediaSize);
		
		// Copies
		_labelCopies.setText(_metaData.getResource(KEY_COPIES));
		JPanel panelCopies = new JPanel();
		panelCopies.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// A default SpinnerNumberModel starts at 0 with no minimum; setting the minimum to 1 stops
		// the arrows from going lower, and `init()` replaces the starting value.
		SpinnerNumberModel copiesModel = new SpinnerNumberModel();
		copiesModel.setMinimum(1);
		_spinnerCopies.setModel(copiesModel);
		// The width is fixed at 80 pixels while the default height is kept.
		_spinnerCopies.setPreferredSize(new Dimension(80, _spinnerCopies.getPreferredSize().height));
		panelCopies.add(_spinnerCopies);
		
		// Page Range
		_labelRange.setText(_metaData.getResource(KEY_RANGE_LABEL));
		JPanel panelRange = new JPanel();
		panelRange.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		_radioRangeAll.setText(_metaData.getResource(KEY_RANGE_ALL));
		// "all" and "one" match what `init()` compares with `getSelectedRange()`.
		_radioRangeAll.setActionCommand("all");
		_radioRangeAll.setAlignmentX(Component.LEFT_ALIGNMENT);
		_radioRangeOne.setText(_metaData.getResource(KEY_RANGE_ONE));
		_radioRangeOne.setActionCommand("one");
		
		ButtonGroup radioButtonGroupRange = new ButtonGroup();
		radioButtonGroupRange.add(_radioRangeAll);
		radioButtonGroupRange.add(_radioRangeOne);
		
		panelRange.add(_radioRangeAll);
		panelRange.add(_radioRangeOne);

		JPanel panelRangeLabel = new JPanel();
		panelRangeLabel.setLayout(new BoxLayout(panelRangeLabel, BoxLayout.Y_AXIS));
		panelRangeLabel.add(Box.createVerticalStrut(4));
		panelRangeLabel.add(_labelRange);
		
		// Page Number
		_labelPage.setText(_metaData.getResource(KEY_PAGE));
		JPanel panelPage = new JPanel();
		panelPage.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		SpinnerNumberModel pageModel = new SpinnerNumberModel();
		pageModel.setMinimum(1);
		_spinnerPage.setModel(pageModel);
		_spinnerPage.setPreferredSize(new Dimension(80, _spinnerPage.getPreferredSize().height));
		panelPage.add(_spinnerPage);
		
		// Scaling
		_labelScaling.setText(_metaData.getResource(KEY_SCALING));
		JPanel panelScaling = new JPanel();
		panelScaling.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		_radioScalingNone.setText(_metaData.getResource(KEY_SCALING_NONE));
		// "None" and "Scale": `init()` selects None only for "None" and selects Fit for any other
		// value.
		_radioScalingNone.setActionCommand("None");
		_radioScalingNone.setAlignmentX(Component.LEFT_ALIGNMENT);
		_radioScalingFit.setText(_metaData.getResource(KEY_SCALING_FIT));
		_radioScalingFit.setActionCommand("Scale");
		
		ButtonGroup radioButtonGroupScaling = new ButtonGroup();
		// Fit is added before None, so it shows first in the row, while `getScalingRadioButtons`
		// returns None first.
		radioButtonGroupScaling.add(_radioScalingFit);
		radioButtonGroupScaling.add(_radioScalingNone);
		
		panelScaling.add(_radioScalingFit);
		panelScaling.add(_radioScalingNone);

		JPanel panelScalingLabel = new JPanel();
		panelScalingLabel.setLayout(new BoxLayout(panelScalingLabel, BoxLayout.Y_AXIS));
		panelScalingLabel.add(Box.createVerticalStrut(4));
		panelScalingLabel.add(_labelScaling);
		
		// Orientation
		_labelOrientation.setText(_metaData.getResource(KEY_ORIENTATION));
		JPanel panelOrientation = new JPanel();
		panelOrientation.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		_radioOrientationAuto.setText(_metaData.getResource(KEY_ORIENTATION_AUTO));
		// `init()` selects Automatic or Portrait on an exact match and falls through to Landscape
		// for any other value.
		_radioOrientationAuto.setActionCommand("Automatic");
		_radioOrientationAuto.setAlignmentX(Component.LEFT_ALIGNMENT);
		_radioOrientationPortrait.setText(_metaData.getResource(KEY_ORIENTATION_PORTRAIT));
		_radioOrientationPortrait.setActionCommand("Portrait");
		_radioOrientationLandscape.setText(_metaData.getResource(KEY_ORIENTATION_LANDSCAPE));
		_radioOrientationLandscape.setActionCommand("Landscape");
		
		ButtonGroup radioButtonGroupOrientation = new ButtonGroup();
		radioButtonGroupOrientation.add(_radioOrientationAuto);
		radioButtonGroupOrientation.add(_radioOrientationPortrait);
		radioButtonGroupOrientation.add(_radioOrientationLandscape);
		
		panelOrientation.add(_radioOrientationAuto);
		panelOrientation.add(_radioOrientationPortrait);
		panelOrientation.add(_radioOrientationLandscape);

		JPanel panelOrientationLabel = new JPanel();
		panelOrientationLabel.setLayout(new BoxLayout(panelOrientationLabel, BoxLayout.Y_AXIS));
		panelOrientationLabel.add(Box.createVerticalStrut(4));
		panelOrientationLabel.add(_labelOrientation);
		
		// Color
		_labelColor.setText(_metaData.getResource(KEY_COLOR));
		JPanel panelColor = new JPanel();
		panelColor.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		_radioColorOn.setText(_metaData.getResource(KEY_COLOR_ON));
		// `init()` selects Color only for "Color"; any other value selects Grayscale.
		_radioColorOn.setActionCommand("Color");
		_radioColorOn.setAlignmentX(Component.LEFT_ALIGNMENT);
		_radioColorGray.setText(_metaData.getResource(KEY_COLOR_GRAY));
		_radioColorGray.setActionCommand("Grayscale");
		
		ButtonGroup radioButtonGroupColor = new ButtonGroup();
		radioButtonGroupColor.add(_radioColorOn);
		radioButtonGroupColor.add(_radioColorGray);
		
		panelColor.add(_radioColorOn);
		panelColor.add(_radioColorGray);

		JPanel panelColorLabel = new JPanel();
		panelColorLabel.setLayout(new BoxLayout(panelColorLabel, BoxLayout.Y_AXIS));
		panelColorLabel.add(Box.createVerticalStrut(4));
		panelColorLabel.add(_labelColor);
		
		// The anonymous subclass turns on automatic gaps between components and around the panel
		// edges before the layout is applied.
		GroupLayoutUtil util = new GroupLayoutUtil(){
			@Override
			protected void initGroupLayout(GroupLayout layout) {
				layout.setAutoCreateGaps(true);
				layout.setAutoCreateContainerGaps(true);
			}
		};
		// Each inner array is one row, with the label column first and the field column second.
		// The null leaves the label cell empty, so the media size combo sits directly under the
		// media type radios.
		Component[][] comps = new Component[][] {
				{_labelPrinterName, _comboPrinterName},
				{panelMediaLabel, panelMediaSize},
				{null, _comboMediaSize},
				{_labelCopies, panelCopies},
				{panelRangeLabel, panelRange},
				{_labelPage, panelPage},
				{panelScalingLabel, panelScaling},
				{panelOrientationLabel, panelOrientation},
				{panelColorLabel, panelColor}
		};
		util.setComponents(comps);
		util.setGroupLayoutTo(panel);
		
		return panel;
	}
	
	/**
	 * Pushes the model's stored selections into the widgets, with a fallback for each value. The
	 * model's selected media size type, range, scaling, orientation and color must not be null,
	 * since methods are called on them.
	 */
	public void init() {
		// An empty printer name selects the first entry. Otherwise a name that is not in the
		// non-editable combo's list leaves the previous selection in place.
		if (StringUtil.isEmpty(_model.getSelectedPrinterName())) {
			_comboPrinterName.setSelectedIndex(0);
		}
		else {
			_comboPrinterName.setSelectedItem(_model.getSelectedPrinterName());
		}
		
		MediaSizeType type = _model.getSelectedMediaSizeType();
		// Any type other than ISO or JIS selects Other; `type` is also used below to fill the size
		// list.
		if (type == MediaSizeType.ISO)
			_radioMediaSizeTypeIso.setSelected(true);
		else if (type == MediaSizeType.JIS)
			_radioMediaSizeTypeJis.setSelected(true);
		else
			_radioMediaSizeTypeOther.setSelected(true);
		// The size list is rebuilt for the chosen family before the stored size is selected, so
		// the size is looked up among that family's names.
		_comboMediaSize.setModel(new DefaultComboBoxModel<String>(type.getMediaSizeNames()));
		
		_comboMediaSize.setSelectedItem(_model.getSelectedMediaSize());
		
		// Copies are stored as a string: "3" gives 3, while null or "abc" falls back to 1.
		int copies = 1;
		if (_model.getSelectedCopies() != null) {
			try {
				copies = Integer.parseInt(_model.getSelectedCopies());
			}
			catch (NumberFormatException ex) {}
		}
		_spinnerCopies.getModel().setValue(copies);
		
		if (_model.getSelectedRange().equals("all")) {
			_radioRangeAll.setSelected(true);
		}
		else {
			_radioRangeOne.setSelected(true);
		}
		
		// The page number is parsed the same way as copies: null or a non-number gives 1.
		int page = 1;
		if (_model.getSelectedPage() != null) {
			try {
				page = Integer.parseInt(_model.getSelectedPage());
			}
			catch (NumberFormatException ex) {}
		}
		_spinnerPage.getModel().setValue(page);
		
		if (_model.getSelectedScaling().equals("None")) {
			_radioScalingNone.setSelected(true);
		}
		else {
			_radioScalingFit.setSelected(true);
		}
		
		if (_model.getSelectedOrientation().equals("Automatic")) {
			_radioOrientationAuto.setSelected(true);
		}
		else if (_model.getSelectedOrientation().equals("Portrait")) {
			_radioOrientationPortrait.setSelected(true);
		}
		else {
			_radioOrientationLandscape.setSelected(true);
		}
		
		if (_model.getSelectedColor().equals("Color")) {
			_radioColorOn.setSelected(true);
		}
		else {
			_radioColorGray.setSelected(true);
		}
	}

	/**
	 * Save and Cancel sit side by side with a 5-pixel gap and 15 pixels above and below. The row
	 * is wrapped in a plain JPanel, whose default FlowLayout centres it in the SOUTH region
	 * instead of stretching it.
	 */
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(getSaveButton());
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(getCancelButton());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 15, 0));

		JPanel basePanel = new JPanel();
		buttonPanel.setAlignmentX(0.5f);
		basePanel.add(buttonPanel);
		return basePanel;
	}

	/**
	 * Builds a horizontal box with `c1`, then, if `c2` is non-null, a 10-pixel gap and `c2`.
	 * Trailing glue, when requested, takes up the extra width and pushes the contents to the left.
	 */
	public Box createBox(Component c1, Component c2, boolean glue) {
		Box box = Box.createHorizontalBox();
		box.add(c1);
		if (c2 != null) {
			box.add(Box.createRigidArea(new Dimension(10, 0)));
			box.add(c2);
		}
		if (glue) {
			box.add(Box.createHorizontalGlue());
		}
		return box;
	}

	/**
	 * Created on first call; `createButtonPanel` makes that call during `setup()`, so later
	 * callers get the same button to attach a listener to.
	 */
	JButton getSaveButton() {
		if (_saveButton == null) {
			_saveButton = new JButton(_metaData.getResource(KEY_SAVE), null);
		}
		return _saveButton;
	}

	JButton getCancelButton() {
		if (_cancelButton == null) {
			_cancelButton = new JButton(_metaData.getResource(KEY_CANCEL), null);
		}
		return _cancelButton;
	}
	
	JComboBox<String> getPrinterNameComboBox() {
		return _comboPrinterName;
	}
	
	JComboBox<String> getMediaSizeComboBox() {
		return _comboMediaSize;
	}
	
	/**
	 * Returns a new array on each call, ordered ISO, JIS, Other, holding the same button
	 * instances.
	 */
	JRadioButton[] getMediaSizeRadioButtons() {
		JRadioButton[] buttons = new JRadioButton[3];
		buttons[0] = _radioMediaSizeTypeIso;
		buttons[1] = _radioMediaSizeTypeJis;
		buttons[2] = _radioMediaSizeTypeOther;
		return buttons;
	}
	
	JSpinner getCopiesSpinner() {
		return _spinnerCopies;
	}
	
	/**
	 * Ordered All, then One.
	 */
	JRadioButton[] getRangeRadioButtons() {
		JRadioButton[] buttons = new JRadioButton[2];
		buttons[0] =  _radioRangeAll;
		buttons[1] =  _radioRangeOne;
		return buttons;
	}
	
	/**
	 * Exposed together with the page spinner so both can be changed as one.
	 */
	JLabel getPageLabel() {
		return _labelPage;
	}
	
	JSpinner getPageSpinner() {
		return _spinnerPage;
	}
	
	/**
	 * Reads the model's selected media size type, so the model must hold the new type before this
	 * is called. Unlike `init()`, it selects no stored size and leaves the combo's default
	 * selection. It returns the same combo instance.
	 */
	JComboBox<String> reloadMediaSizeComboBox() {
		_comboMediaSize.removeAllItems();
		_comboMediaSize.setModel(new DefaultComboBoxModel<String>(_model.getSelectedMediaSizeType().getMediaSizeNames()));
		return _comboMediaSize;
	}
	
	/**
	 * Ordered None, then Fit, which is the reverse of the on-screen order.
	 */
	JRadioButton[] getScalingRadioButtons() {
		JRadioButton[] buttons = new JRadioButton[2];
		buttons[0] = _radioScalingNone;
		buttons[1] = _radioScalingFit;
		return buttons;
	}
	
	/**
	 * Ordered Automatic, Portrait, Landscape, matching the on-screen order.
	 */
	JRadioButton[] getOrientationRadioButtons() {
		JRadioButton[] buttons = new JRadioButton[3];
		buttons[0] = _radioOrientationAuto;
		buttons[1] = _radioOrientationPortrait;
		buttons[2] = _radioOrientationLandscape;
		return buttons;
	}
	
	/**
	 * Ordered Color, then Grayscale.
	 */
	JRadioButton[] getColorRadioButtons() {
		JRadioButton[] buttons = new JRadioButton[2];
		buttons[0] = _radioColorOn;
		buttons[1] = _radioColorGray;
		return buttons;
	}
}
