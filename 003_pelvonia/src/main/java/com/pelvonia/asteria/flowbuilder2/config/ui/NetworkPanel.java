/*
 * A Swing settings panel that edits server ports and proxy options kept in a UserProfile. The
 * constructor builds two titled groups: an http and an https port row, and a proxy section with a
 * master checkbox, one proxy panel per scheme and two dependent checkboxes whose enabled state is
 * driven by item listeners. setupProfile copies the proxy keys from the profile into the widgets,
 * and collectProfile writes ports and proxy values back, storing empty text, zero ports and
 * unchecked boxes as null. Port fields are not loaded from the profile; they start from the
 * LoginUtil defaults. Stored passwords pass through ProxySetting.decrypt on load and
 * ProxySetting.encrypt on save.
 */
package com.pelvonia.asteria.flowbuilder2.config.ui;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JNumberField;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class NetworkPanel
	extends ConfigPanel {
	
	/**
	 * These strings serve as the row captions of both the port rows and the proxy panels.
	 */
	private static final String LABEL_HTTP  = "http";
	private static final String LABEL_HTTPS = "https";
	
	/**
	 * Initial values come from LoginUtil, with false for the http row and true for the https row.
	 */
	private PortSettingPanel _pnlPortHttp;
	private PortSettingPanel _pnlPortHttps;
	
	/**
	 * Master switch: the proxy panels and the other two checkboxes start disabled and are only
	 * enabled through its item listener.
	 */
	private JCheckBox        _chkUseProxy;
	private ProxySettingPanel _pnlHttp;
	private ProxySettingPanel _pnlHttps;
	private JCheckBox        _chkUseSameProxy;
	private JCheckBox        _chkUseProxyWithFlowService;
	
	public NetworkPanel() {
		super(UI.LABEL_NETWORK);
		
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
		
		JPanel pnlServer = new JPanel();
		pnlServer.setLayout(new JideBoxLayout(pnlServer, JideBoxLayout.Y_AXIS));
		pnlServer.setBorder(new TitledBorder(UI.LABEL_SERVER_SETTING));
		
		_pnlPortHttp  = new PortSettingPanel(LABEL_HTTP,  LoginUtil.getDefaultPort(false),  LoginUtil.getFSMCPort(false));
		_pnlPortHttps = new PortSettingPanel(LABEL_HTTPS, LoginUtil.getDefaultPort(true),   LoginUtil.getFSMCPort(true));
		
		pnlServer.add(_pnlPortHttp);
		pnlServer.add(_pnlPortHttps);
		
		JPanel pnlProxy = new JPanel();
		pnlProxy.setLayout(new JideBoxLayout(pnlProxy, JideBoxLayout.Y_AXIS));
		pnlProxy.setBorder(new TitledBorder(UI.LABEL_PROXY_SETTING));
		
		_chkUseProxy = new JCheckBox(UI.LABEL_USE_PROXY);
		pnlProxy.add(_chkUseProxy);
		
		_pnlHttp = new ProxySettingPanel(LABEL_HTTP);
		_pnlHttp.setEnabled(false);
		
		_pnlHttps = new ProxySettingPanel(LABEL_HTTPS);
		_pnlHttps.setEnabled(false);
		
		pnlProxy.add(_pnlHttp);
		pnlProxy.add(_pnlHttps);
		
		_chkUseSameProxy = new JCheckBox(UI.LABEL_USE_SAME_PROXY);
		_chkUseSameProxy.setEnabled(false);
		
		_chkUseProxyWithFlowService = new JCheckBox(UI.LABEL_USE_PROXY_WITH_FLOWSERVICE);
		_chkUseProxyWithFlowService.setEnabled(false);
		
		// The https panel is enabled only when a proxy is used and the same-proxy box is clear;
		// for example use=true and same=true leaves http enabled and https disabled.
		_chkUseProxy.addItemListener(
			new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					boolean bHttp  = _chkUseProxy.isSelected();
					boolean bHttps = bHttp && !_chkUseSameProxy.isSelected();
					
					_pnlHttp.setEnabled(bHttp);
					_pnlHttps.setEnabled(bHttps);
					
					_chkUseSameProxy.setEnabled(bHttp);
					_chkUseProxyWithFlowService.setEnabled(bHttp);
				}
			}
		);
		
		// Only the https panel depends on this box; the http panel follows the master switch
		// alone.
		_chkUseSameProxy.addItemListener(
			new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					boolean b = _chkUseProxy.isSelected() && !_chkUseSameProxy.isSelected();
					_pnlHttps.setEnabled(b);
				}
			}
		);
		
		pnlProxy.add(_chkUseSameProxy);
		pnlProxy.add(_chkUseProxyWithFlowService);
		
		// "fix" asks JideBoxLayout to keep each group at its preferred size along the vertical
		// axis.
		add(pnlServer, "fix");
		add(pnlProxy,  "fix");
	}
	
	/**
	 * Selecting a box here fires its item listener when the state changes, so the enabled states
	 * end up consistent whichever box is set first. A box loaded as false causes no change and no
	 * event, so its dependents stay disabled.
	 */
	public void setupProfile(UserProfile profile) {
		_chkUseProxy.setSelected(profile.getBoolean("Proxy.use"));
		_chkUseSameProxy.setSelected(profile.getBoolean("Proxy.sameserver"));
		_chkUseProxyWithFlowService.setSelected(profile.getBoolean("Proxy.flowservice"));
		
		_pnlHttp.set(
			profile.getString("Proxy.http.host"),
			profile.getInt("Proxy.http.port"),
			profile.getString("Proxy.http.realm"),
			profile.getString("Proxy.http.username"),
			ProxySetting.decrypt(profile.getString("Proxy.http.password"))
		);
		
		// When one proxy serves both schemes the https fields are not loaded and keep whatever
		// text they already hold.
		if(!_chkUseSameProxy.isSelected()) {
			_pnlHttps.set(
				profile.getString("Proxy.https.host"),
				profile.getInt("Proxy.https.port"),
				profile.getString("Proxy.https.realm"),
				profile.getString("Proxy.https.username"),
				ProxySetting.decrypt(profile.getString("Proxy.https.password"))
			);
		}
	}
	
	/**
	 * Ports are always written. Checkboxes are stored as Boolean.TRUE or null, so an unchecked box
	 * is saved as null rather than false. The https values are written even when the same-proxy
	 * box is checked.
	 */
	public void collectProfile(UserProfile profile) {
		profile.set("LoginDialog.defaultPort",          _pnlPortHttp.getServerPort());
		profile.set("FlowService.FSMC.port",            _pnlPortHttp.getFsmcPort());
		profile.set("LoginDialog.defaultPort.ssl",      _pnlPortHttps.getServerPort());
		profile.set("FlowService.FSMC.port.ssl",        _pnlPortHttps.getFsmcPort());
		profile.set("Proxy.use",                        (_chkUseProxy.isSelected()  ? Boolean.TRUE : null));
		profile.set("Proxy.sameserver",                 (_chkUseSameProxy.isSelected() ? Boolean.TRUE : null));
		profile.set("Proxy.flowservice",                (_chkUseProxyWithFlowService.isSelected() ? Boolean.TRUE : null));
		profile.set("Proxy.http.host",                  _pnlHttp.getHost());
		// A port of 0 is saved as null, which matches set() ignoring 0 when the profile is read
		// back.
		profile.set("Proxy.http.port",                  (_pnlHttp.getPort() != 0  ? new Integer(_pnlHttp.getPort()) : null));
		profile.set("Proxy.http.realm",                 _pnlHttp.getRealm());
		profile.set("Proxy.http.username",              _pnlHttp.getUsername());
		profile.set("Proxy.http.password",              ProxySetting.encrypt(_pnlHttp.getPassword()));
		profile.set("Proxy.https.host",                 _pnlHttps.getHost());
		profile.set("Proxy.https.port",                 (_pnlHttps.getPort() != 0  ? new Integer(_pnlHttps.getPort()) : null));
		profile.set("Proxy.https.realm",                _pnlHttps.getRealm());
		profile.set("Proxy.https.username",             _pnlHttps.getUsername());
		profile.set("Proxy.https.password",             ProxySetting.encrypt(_pnlHttps.getPassword()));
	}
	
	private static class PortSettingPanel
		extends JPanel {
		
		private JNumberField _txtServerPort;
		private JNumberField _txtFsmcPort;
		
		/**
		 * The name label is forced to 50 pixels wide so the http and https rows line up.
		 */
		private PortSettingPanel(String name, final int serverPort, final int fsmcPort) {
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			
			JLabel lblName = new JLabel(name);
			Dimension d = lblName.getPreferredSize();
			d.width = 50;
			lblName.setPreferredSize(d);
			
			JLabel lblServerPort = new JLabel(UI.LABEL_PORT);
			_txtServerPort       = createPortField(serverPort);
			JLabel lblFsmcPort   = new JLabel(UI.LABEL_FSMC_PORT);
			_txtFsmcPort         = createPortField(fsmcPort);
			
			add(lblName);
			add(lblServerPort);
			add(_txtServerPort);
			add(lblFsmcPort);
			add(_txtFsmcPort);
			
			SpringLayoutUtil.makeLine(layout, this, this, this, new Component[] { lblName, lblServerPort, _txtServerPort, lblFsmcPort, _txtFsmcPort }, 10, 10, 10);
			
			// The panel's bottom edge is placed 10 pixels below the FSMC field, which gives the
			// panel its height under SpringLayout.
			layout.putConstraint("South", this, 10, "South", _txtFsmcPort);
		}
		
		/**
		 * The field's long value is narrowed to int by a cast, so a value outside int range wraps.
		 */
		public int getServerPort() {
			return (int)_txtServerPort.longValue();
		}
		
		public int getFsmcPort() {
			return (int)_txtFsmcPort.longValue();
		}
		
		/**
		 * The field rejects negative and fractional input and is sized to 5 columns.
		 */
		private JNumberField createPortField(int defaultPort) {
			JNumberField txt = new JNumberField(Integer.valueOf(defaultPort), 5);
			txt.setAllowNegative(false);
			txt.setAllowDouble(false);
			return txt;
		}
	}
	
	private static class ProxySettingPanel
		extends JPanel {
		
		private JTextField     _txtHost;
		private JNumberField   _txtPort;
		private JTextField     _txtRealm;
		private JTextField     _txtUsername;
		private JPasswordField _txtPassword;
		
		/**
		 * Builds two rows: the name, host and port, then a spacer, realm, username and password.
		 * The second row is placed relative to the host field.
		 */
		private ProxySettingPanel(String name) {
			SpringLayout layout = new SpringLayout();
			setLayout(layout);
			
			JLabel lblName = new JLabel(name);
			Dimension d = lblName.getPreferredSize();
			d.width = 50;
			lblName.setPreferredSize(d);
			
			JLabel lblHost = new JLabel(UI.LABEL_HOST);
			_txtHost = new JTextField(12);
			JLabel lblPort = new JLabel(UI.LABEL_PORT);
			_txtPort = new JNumberField();
			_txtPort.setColumns(6);
			_txtPort.setAllowNegative(false);
			_txtPort.setAllowDouble(false);
			// empty spacer under the name label so the second row lines up
			Box box = Box.createHorizontalBox();
			JLabel lblRealm = new JLabel(UI.LABEL_REALM);
			_txtRealm = new JTextField(12);
			JLabel lblUsername = new JLabel(UI.LABEL_USERNAME);
			_txtUsername = new JTextField(12);
			JLabel lblPassword = new JLabel(UI.LABEL_PASSWORD);
			_txtPassword = new JPasswordField(12);
			
			// Widths are matched in pairs so the columns of the two rows align: name with spacer,
			// host with realm, port with username.
			GuiUtil.adjustWidth(new JComponent[] { lblName, box });
			GuiUtil.adjustWidth(new JComponent[] { lblHost, lblRealm });
			GuiUtil.adjustWidth(new JComponent[] { lblPort, lblUsername });
			
			add(lblName);
			add(lblHost); add(_txtHost);
			add(lblPort); add(_txtPort);
			add(box);
			add(lblRealm); add(_txtRealm);
			add(lblUsername); add(_txtUsername);
			add(lblPassword); add(_txtPassword);
			
			SpringLayoutUtil.makeLine(layout, this, this, this, new Component[] { lblName, lblHost, _txtHost, lblPort, _txtPort }, 10, 10, 10);
			SpringLayoutUtil.makeLine(layout, this, this, _txtHost, new Component[] { box, lblRealm, _txtRealm, lblUsername, _txtUsername, lblPassword, _txtPassword }, 10, 10, 10);
			
			layout.putConstraint("South", this, 10, "South", _txtPassword);
		}
		
		/**
		 * Empty text becomes null so collectProfile stores null instead of an empty string.
		 */
		public String getHost() {
			String s = _txtHost.getText();
			
			if(s != null && s.length() == 0)
				s = null;
			
			return s;
		}
		
		public int getPort() {
			return (int)_txtPort.longValue();
		}
		
		public String getRealm() {
			String s = _txtRealm.getText();
			
			if(s != null && s.length() == 0)
				s = null;
			
			return s;
		}
		
		public String getUsername() {
			String s = _txtUsername.getText();
			
			if(s != null && s.length() == 0)
				s = null;
			
			return s;
		}
		
		/**
		 * The text is built from the field's character array; an empty password becomes null, and
		 * ProxySetting.encrypt then receives null.
		 */
		public String getPassword() {
			String s = new String(_txtPassword.getPassword());
			
			if(s != null && s.length() == 0)
				s = null;
			
			return s;
		}
		
		/**
		 * A null string or a port of 0 leaves the matching field unchanged, so this method can
		 * fill fields but never clear them.
		 */
		public void set(String host, int port, String realm, String username, String password) {
			if(host != null)
				_txtHost.setText(host);
			
			if(port != 0)
				_txtPort.setText(Integer.toString(port));
			
			if(realm != null)
				_txtRealm.setText(realm);
			
			if(username != null)
				_txtUsername.setText(username);
			
			if(password != null)
				_txtPassword.setText(password);
		}
		
		/**
		 * This override does not call the superclass method. Only the five input fields change
		 * state, and the labels are left as they are.
		 */
		public void setEnabled(boolean b) {
			_txtHost.setEnabled(b);
			_txtPort.setEnabled(b);
			_txtRealm.setEnabled(b);
			_txtUsername.setEnabled(b);
			_txtPassword.setEnabled(b);
		}
	}
}
