/*
 * Edits URL triggers in a Swing panel made of a path field, http and https checkboxes, and
 * read-only fields that preview the full addresses built from the controller's server name, ports
 * and context path. Every path edit or checkbox click goes through MyListener into setURL, which
 * rebuilds both previews and the browser-button states. setController must run before previews can
 * fill, because a null context path blanks them and disables the path field. setup and cleanup
 * attach and detach the same components and listeners on a TriggerTablePane, and createTrigger
 * turns the fields into a URLTrigger. Static profile settings, shared by all instances, drive the
 * automatic path suggestion.
 */
package com.pelvonia.asteria.tm.trigger.url;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerException;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.gui.ProjectComponentSet;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.AbstractTriggerPanel;
import com.pelvonia.asteria.tm.trigger.CommonSettingPanel;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerTablePane;
import com.pelvonia.gui.util.Browser;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * URL Trigger Panel
 */
public class URLPanel extends AbstractTriggerPanel {
	
	/**
	 * Static, so every URLPanel shares these; setupProfile loads them and collectProfile writes
	 * them back.
	 */
	private static boolean _deployUrlAutoGenerate;
	private static boolean _deployUrlWithProject;
	/**
	 * Held as an int but appended as a char by getDefaultURL.
	 */
	private static int _deployUrlDelimBy;
	
	/**
	 * Defaults are true, true and '/'; until this runs the fields stay false, false and 0, which
	 * turns auto-generation off.
	 */
	public static void setupProfile(UserProfile profile) {
		_deployUrlAutoGenerate = profile.getBoolean("TriggerURL.AutoGenerate", true);
		_deployUrlWithProject = profile.getBoolean("TriggerURL.WithProject", true);
		_deployUrlDelimBy = profile.getInt("TriggerURL.DelimBy", '/');
	}
	
	/**
	 * Writes a setting only when it differs from its default, so defaults never reach the profile;
	 * a delimiter of '-' is stored, '/' is not.
	 */
	public static void collectProfile(UserProfile profile) {
		if (!_deployUrlAutoGenerate)
			profile.set("TriggerURL.AutoGenerate", _deployUrlAutoGenerate);
		if (!_deployUrlWithProject)
			profile.set("TriggerURL.WithProject", _deployUrlWithProject);
		if (_deployUrlDelimBy != '/')
			profile.set("TriggerURL.DelimBy", _deployUrlDelimBy);
	}
	
	private JLabel _lblPath;
	private JTextField _txtPath;
	private JLabel _lblProtocol;
	private JCheckBox _chkHttp;
	private JTextField _txtHttp;
	private JButton _btnHttp;
	private JCheckBox _chkHttps;
	private JTextField _txtHttps;
	private JButton _btnHttps;
	private ProjectComponentSet _projectSet;

	/**
	 * One instance serves both the path document and the two checkboxes, so any text change or
	 * click recomputes the previews.
	 */
	private class MyListener extends TextHandler implements ActionListener {
		public void textChanged(String str) {
			setURL();
		}

		public void actionPerformed(ActionEvent e) {
			setURL();
		}
	}
	
	/**
	 * Copied from the controller in setController; null disables the path field, blanks both
	 * previews, fails canSetup and makes setup and cleanup do nothing.
	 */
	private String _contextPath;
	
	public ProjectComponentSet getMainFlowField() {
		return _projectSet;
	}

	//setting to the projectset by it is related to urlfield
	private TextHandler _projectSetListener = new TextHandler() {
		public void textChanged(String str) {
			if (!_deployUrlAutoGenerate)
				return;
			String path = _txtPath.getText();
			if (path == null || path.length() == 0) {
				path = getDefaultURL(_projectSet.getProjectName(),_projectSet.getFlowName());  
				if (path != null && path.length() != 0) {  
					_txtPath.setText(path);
				}
			}
		}
	};
	/**
	 * Creates a URLPanel.
	 */
	public URLPanel() {
		super(new SpringLayout());
		setBorder(BorderFactory.createTitledBorder(UI.LABEL_URL_SETTING));
		SpringLayout layout = (SpringLayout)getLayout();
		
		MyListener l = new MyListener();
		_lblPath = new JLabel(UI.LABEL_PATH);
		_lblProtocol = new JLabel(UI.LABEL_PROTOCOL);
		
		_txtPath = new JTextField(20);
		_txtPath.getDocument().addDocumentListener(l);
		_chkHttp = new JCheckBox(UI.LABEL_HTTP, true);
		_chkHttps = new JCheckBox(UI.LABEL_HTTPS, true);
		// Gives both checkboxes the same width so the http and https rows line up.
		_chkHttp.setPreferredSize(_chkHttps.getPreferredSize());
		_chkHttp.addActionListener(l);
		_chkHttps.addActionListener(l);
		
		_txtHttp = new JTextField(40);
		_txtHttp.setEditable(false);
		_txtHttps = new JTextField(40);
		_txtHttps.setEditable(false);
		
		_projectSet = new ProjectComponentSet();
		
		_btnHttp = new JButton(UI.LABEL_RUN_BROWSER);
		_btnHttp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Browser.getInstance().run(_txtHttp.getText());
				} catch (MalformedURLException e1) {
				}
			}
		});
		_btnHttps = new JButton(UI.LABEL_RUN_BROWSER);
		_btnHttps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Browser.getInstance().run(_txtHttps.getText());
				} catch (MalformedURLException e1) {
				}
			}
		});
		
		add(_lblPath);
		add(_txtPath);
		add(_lblProtocol);
		add(_chkHttp);
		add(_txtHttp);
		add(_btnHttp);
		add(_chkHttps);
		add(_txtHttps);
		add(_btnHttps);
		
		// Each row is placed below the component named before the array; the two protocol rows are
		// indented by 20.
		SpringLayoutUtil.makeLine(layout, this, this, this, new Component[] { _lblPath, _txtPath }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, this, this, _txtPath, new Component[] { _lblProtocol }, 5, 5, 5);
		SpringLayoutUtil.makeLine(layout, this, this, _lblProtocol, new Component[] { _chkHttp, _txtHttp, _btnHttp }, 20, 5, 5);
		SpringLayoutUtil.makeLine(layout, this, this, _btnHttp, new Component[] { _chkHttps, _txtHttps, _btnHttps }, 20, 5, 5);
	}
	
	public boolean canSetup() {
		if (_contextPath == null) {
			MessageDialog.showError(UI.NO_CONTEXT_PATH);
			return false;
		}
		return true;
	}
	
	private void setURL() {
		String path = _txtPath.getText();
		if (path == null)
			path = "";
		else if (path.length() > 0 && path.charAt(0) != '/')
			path = "/" + path;
		
		String http = "";
		String https = "";
		if (_contextPath != null && _chkHttp.isSelected() && path.length() > 0) {
			StringBuffer buf = new StringBuffer(256);
			buf.append("http://")
				.append(getController().getServerName()).append(":")
				.append(getController().getServerPortHttp())
				.append(getController().getContextPath())
				.append(path);
			http = buf.toString();
			if (getController().isHttpSupported())
				_btnHttp.setEnabled(getMode() == 1);
		} else
			_btnHttp.setEnabled(false);
		
		if (_contextPath != null && _chkHttps.isSelected() && path.length() > 0) {
			StringBuffer buf = new StringBuffer(256);
			buf.append("https://")
				.append(getController().getServerName()).append(":")
				.append(getController().getServerPortHttps())
				.append(getController().getContextPath())
				.append(path);
			https = buf.toString();
			if (getController().isHttpsSupported())
				_btnHttps.setEnabled(getMode() == 1);
		} else
			_btnHttps.setEnabled(false);
		
		_txtHttp.setText(http);
		_txtHttps.setText(https);
	}
	
	public void setController(TriggerSettingController ctrl) {
		if (getController() != ctrl) {
			super.setController(ctrl);
			_projectSet.setProjectListProvider(ctrl);
			_contextPath = getController().getContextPath();
			_txtPath.setEnabled(_contextPath != null);

			// Initial button states; the setURL call below may refine them against the path and
			// mode.
			boolean b = ctrl != null && ctrl.isHttpSupported() && _contextPath != null;
			_btnHttp.setEnabled(b);
			
			b = ctrl != null && ctrl.isHttpsSupported() && _contextPath != null;
			_btnHttps.setEnabled(b);
			setURL();
		}
	}
	
	/**
	 * A button is enabled only in mode 1, with its protocol supported and its preview non-empty,
	 * so an empty preview never leaves a live button.
	 */
	public void setMode(int n) {
		super.setMode(n);
		TriggerSettingController ctrl = getController();
		boolean bHttp = ctrl != null && ctrl.isHttpSupported() && n == 1 && _txtHttp.getText().length() > 0;
			
		boolean bHttps = ctrl != null && ctrl.isHttpsSupported() && n == 1 && _txtHttps.getText().length() > 0;
		_btnHttp.setEnabled(bHttp);
		_btnHttps.setEnabled(bHttps);
	}
	
	/**
	 * Null resets to an empty path with both protocols on; any other trigger is cast to
	 * URLTrigger. The final setURL is needed because setSelected fires no ActionEvent, so
	 * MyListener would miss the checkbox changes.
	 */
	public void setTrigger(Trigger t) {
		if (t == null) {
			_txtPath.setText("");
			_chkHttp.setSelected(true);
			_chkHttps.setSelected(true);
			_projectSet.setTriggerObject(null);
		}
		else {
			URLTrigger ut = (URLTrigger)t;
			_txtPath.setText(ut.getURL());
			_chkHttp.setSelected(ut.isHttp());
			_chkHttps.setSelected(ut.isHttps());
			_projectSet.setTriggerObject((TriggerObject)ut.getRelatedObject());
		}
		setURL();
	}

	/**
	 * Invalid input shows an error and returns null instead of throwing: both boxes clear, or an
	 * empty path. The path gets the same leading slash as the preview, and the project id pairs
	 * the controller's user name with the selected project.
	 */
	public Trigger createTrigger() throws TriggerException {
		if (!_chkHttp.isSelected() && !_chkHttps.isSelected()) {
			MessageDialog.showError(UI.INVALID_PROTOCOL);
			return null;
		}

		String url = _txtPath.getText();
		if(url == null || url.length() == 0) {
			MessageDialog.showError(UI.NO_URL);
			return null;
		}
		
		if(url.charAt(0) != '/') {
			url = "/" + url;
		}
		
		TriggerObject to = new TriggerObject(new ProjectId(_ctrl.getUserName(),_projectSet.getProjectName()),_projectSet.getFlowName());
		URLTrigger ret = new URLTrigger(url,to);
		ret.setHttp(_chkHttp.isSelected());
		ret.setHttps(_chkHttps.isSelected());
		return ret;
	}
	
	/**
	 * Puts the common panel in as "fix" and this panel as "vary", moves the project components
	 * into the common panel's project area, then attaches the pane's change listener. The south
	 * constraint ties the flow panel's bottom to the last component, which must exist.
	 */
	public void setup(TriggerTablePane panel) {
		if (this._contextPath == null)
			return;
		CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
		pnlCommon.setSessionLifetimeVisible(true);
		pnlCommon.adjustLabelWidth(new JLabel[] { _lblPath, _lblProtocol,
				_projectSet.getFlowLabel() });
	
		panel.add(pnlCommon, "fix");
		panel.add(this, "vary");

		JPanel flowPanel = pnlCommon.getProjectComponentPanel();
		Component[] components = _projectSet.getComponents();
		for (int i = 0; i < components.length; i++) {
			flowPanel.add(components[i]);
		}
		SpringLayout layout = (SpringLayout) flowPanel.getLayout();
		SpringLayoutUtil.makeLine(layout, flowPanel, flowPanel, flowPanel, components, 5, 5, 5);
		layout.putConstraint("South", flowPanel, 0, "South", components[components.length - 1]);

		TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
		_txtPath.getDocument().addDocumentListener(l);
		_chkHttp.addItemListener(l);
		_chkHttps.addItemListener(l);
		_projectSet.getFlowText().getDocument().addDocumentListener(l);
		_projectSet.getFlowText().getDocument().addDocumentListener(_projectSetListener);
	}
	
	/**
	 * Reverses setup; it must receive the same pane, or the listener it removes will not match the
	 * one added.
	 */
	public void cleanup(TriggerTablePane panel) {
		if (_contextPath == null)
			return;
		CommonSettingPanel pnlCommon = panel.getCommonSettingPanel();
		panel.remove(pnlCommon);
		panel.remove(this);
		JPanel flowPanel = pnlCommon.getProjectComponentPanel();
		Component[] components = _projectSet.getComponents();
		for (int i = 0; i < components.length; i++) {
			flowPanel.remove(components[i]);
		}

		TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
		_txtPath.getDocument().removeDocumentListener(l);
		_chkHttp.removeItemListener(l);
		_chkHttps.removeItemListener(l);
		_projectSet.getFlowText().getDocument().removeDocumentListener(l);
		_projectSet.getFlowText().getDocument().removeDocumentListener(_projectSetListener);
	}

	/**
	 * An empty or null flow name yields "". With project "sales", flow "import" and delimiter '/',
	 * the result is "sales/import"; with the project option off, or a null project, it is just
	 * "import".
	 */
	private String getDefaultURL(String projname, String flowname) {
		if(flowname == null || flowname.length() == 0) {
			return "";
		} 
		StringBuffer sb = new StringBuffer();

		if(_deployUrlWithProject && projname != null) {
			sb.append(projname);
			sb.append((char)_deployUrlDelimBy);
		}
		
		sb.append(flowname);

		return sb.toString();
	}
	/**
	 * An empty string passes. "a~b" passes strict mode but fails non-strict, since '~' is only in
	 * the strict set.
	 */
	private static boolean isValidURLToken(String str, boolean strict) {
		
		//strict mode:  only 0-9(48 ~57),A-Z(65~90),a-z(97~122), './_()-~' allowed
		//non-strict :  only 0-9(48 ~57),A-Z(65~90),a-z(97~122), '!$&'()*+,-./:;=@_' allowed
		
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
					|| (strict ? "./_()-~".indexOf(c) != -1 : "!$&'()*+,-./:;=@_".indexOf(c) != -1)) 
				continue;
			
			return false;
		}
		return true;
	}
}
