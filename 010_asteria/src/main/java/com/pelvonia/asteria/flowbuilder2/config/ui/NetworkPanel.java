/*
 * Shows a configuration page for the login port, a second port and HTTP/HTTPS proxy settings,
 * loading them from and writing them back to a UserProfile. Two item listeners keep the enabled
 * state of the proxy fields in step with the "use proxy" and "same proxy" check boxes, and both
 * recompute from the current state of both boxes. setupProfile selects "use proxy" before "same
 * proxy", so by the time the second listener runs, the first box already has its loaded value.
 * collectProfile stores false check boxes, zero ports and empty text as null.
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
import java.awt.FlowLayout;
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

public class NetworkPanel extends ConfigPanel {

	private JNumberField _txtDefaultPort;
	private JNumberField _txtFSMCPort;	
	private JCheckBox _chkUseProxy;
	private ProxySettingPanel _pnlHttp;
	private ProxySettingPanel _pnlHttps;
	private JCheckBox _chkUseSameProxy;
	private JCheckBox _chkUseProxyWithFlowService;	

	public NetworkPanel(){
		super(UI.LABEL_NETWORK);

		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		JPanel pnlServer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlServer.setBorder(new TitledBorder(UI.LABEL_SERVER_SETTING));

		JLabel lblDefaultPort = new JLabel(UI.LABEL_PORT + " ");
		// The port field starts from LoginUtil's default, and the second field starts at 28080;
		// neither port is read back in setupProfile.
		_txtDefaultPort = new JNumberField(Integer.valueOf(LoginUtil.getDefaultPort()), 5);
		pnlServer.add(lblDefaultPort);
		pnlServer.add(_txtDefaultPort);

		JLabel lblFSMCPort = new JLabel(UI.LABEL_FSMC_PORT + " ");
		_txtFSMCPort = new JNumberField(Integer.valueOf(28080), 5);
		pnlServer.add(lblFSMCPort);
		pnlServer.add(_txtFSMCPort);

		JPanel pnlProxy = new JPanel();
		pnlProxy.setLayout(new JideBoxLayout(pnlProxy, JideBoxLayout.Y_AXIS));
		pnlProxy.setBorder(new TitledBorder(UI.LABEL_PROXY_SETTING));

		_chkUseProxy = new JCheckBox(UI.LABEL_USE_PROXY);
		pnlProxy.add(_chkUseProxy);

		_pnlHttp = new ProxySettingPanel("Http");
		// Both proxy panels start disabled because "use proxy" starts unselected; the listeners
		// below enable them only after that box is ticked.
		_pnlHttp.setEnabled(false);
		_pnlHttps = new ProxySettingPanel("Https");
		_pnlHttps.setEnabled(false);
		pnlProxy.add(_pnlHttp);
		pnlProxy.add(_pnlHttps);

		_chkUseSameProxy = new JCheckBox(UI.LABEL_USE_SAME_PROXY);
		_chkUseSameProxy.setEnabled(false);
		_chkUseProxyWithFlowService = new JCheckBox(UI.LABEL_USE_PROXY_WITH_FLOWSERVICE);
		_chkUseProxyWithFlowService.setEnabled(false);

		_chkUseProxy.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean bHttp = _chkUseProxy.isSelected();
				// HTTPS gets its own settings only when a proxy is used and the HTTP proxy is not
				// shared, e.g. use=true, same=true gives http enabled, https disabled.
				boolean bHttps = bHttp && (_chkUseSameProxy.isSelected() == false);

				_pnlHttp.setEnabled(bHttp);
				_pnlHttps.setEnabled(bHttps);
				_chkUseSameProxy.setEnabled(bHttp);
				_chkUseProxyWithFlowService.setEnabled(bHttp);
			}
		});
		
		_chkUseSameProxy.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Recomputes from both boxes rather than just negating this box, so unticking
				// "same proxy" while "use proxy" is off keeps HTTPS disabled.
				boolean b = _chkUseProxy.isSelected() && (_chkUseSameProxy.isSelected() == false);
				_pnlHttps.setEnabled(b);
			}
		});

		pnlProxy.add(_chkUseSameProxy);
		pnlProxy.add(_chkUseProxyWithFlowService);

		add(pnlServer, JideBoxLayout.FIX);
		add(pnlProxy, JideBoxLayout.FIX);
	}


	@Override
	public void setupProfile(UserProfile profile) {
		// Selecting the check boxes fires the item listeners above when the state changes, which
		// is what brings the field enabling in line with the loaded profile.
		_chkUseProxy.setSelected(profile.getBoolean("Proxy.use"));
		_chkUseSameProxy.setSelected(profile.getBoolean("Proxy.sameserver"));
		_chkUseProxyWithFlowService.setSelected(profile.getBoolean("Proxy.flowservice"));
		_pnlHttp.set(
				profile.getString("Proxy.http.host"),
				profile.getInt("Proxy.http.port"),
				profile.getString("Proxy.http.realm"),
				profile.getString("Proxy.http.username"),
				ProxySetting.decrypt(profile.getString("Proxy.http.password")));
		
		// With a shared proxy the HTTPS fields are not loaded and keep whatever text they already
		// hold.
		if(!_chkUseSameProxy.isSelected())	{
			_pnlHttps.set(
					profile.getString("Proxy.https.host"),
					profile.getInt("Proxy.https.port"),
					profile.getString("Proxy.https.realm"),
					profile.getString("Proxy.https.username"),
					ProxySetting.decrypt(profile.getString("Proxy.https.password")));
		}

	}

	@Override
	public void collectProfile(UserProfile profile) {
		profile.set("LoginDialog.defaultPort", (int)_txtDefaultPort.longValue());
		profile.set("FlowService.FSMC.port", (int)_txtFSMCPort.longValue());
		// Unticked boxes are stored as null rather than FALSE.
		profile.set("Proxy.use", _chkUseProxy.isSelected() ? Boolean.TRUE : null);
		profile.set("Proxy.sameserver", _chkUseSameProxy.isSelected() ? Boolean.TRUE : null);
		profile.set("Proxy.flowservice", _chkUseProxyWithFlowService.isSelected() ? Boolean.TRUE : null);
		profile.set("Proxy.http.host", _pnlHttp.getHost());
		// A port of 0, which is what an empty or unset field yields here, is stored as null.
		profile.set("Proxy.http.port", _pnlHttp.getPort() != 0 ? new Integer(_pnlHttp.getPort()) : null);
		profile.set("Proxy.http.realm", _pnlHttp.getRealm());
		profile.set("Proxy.http.username", _pnlHttp.getUsername());
		// Only the encrypted form goes into the profile; setupProfile passes it through
		// ProxySetting.decrypt to fill the field.
		profile.set("Proxy.http.password", ProxySetting.encrypt(_pnlHttp.getPassword()));
		
		// HTTPS values are written even when disabled or shared, so earlier HTTPS entries remain
		// in the profile.
		profile.set("Proxy.https.host", _pnlHttps.getHost());
		profile.set("Proxy.https.port", _pnlHttps.getPort() != 0 ? new Integer(_pnlHttps.getPort()) : null);
		profile.set("Proxy.https.realm", _pnlHttps.getRealm());
		profile.set("Proxy.https.username", _pnlHttps.getUsername());
		profile.set("Proxy.https.password", ProxySetting.encrypt(_pnlHttps.getPassword()));
	}


	/**
	 * A two-row group of host, port, realm, username and password fields for one proxy scheme,
	 * laid out with SpringLayout.
	 */
	private static class ProxySettingPanel extends JPanel {

		private JTextField _txtHost;
		private JNumberField _txtPort;
		private JTextField _txtRealm;
		private JTextField _txtUsername;
		private JPasswordField _txtPassword;

		private ProxySettingPanel(String name) {
			SpringLayout layout = new SpringLayout();
			setLayout(layout);

			JLabel lblName = new JLabel(name);
			Dimension d = lblName.getPreferredSize();
			// A fixed 50-pixel width keeps the Http and Https name labels the same size so both
			// panels line up.
			d.width = 50;
			lblName.setPreferredSize(d);

			JLabel lblHost = new JLabel(UI.LABEL_HOST);
			_txtHost = new JTextField(12);
			JLabel lblPort = new JLabel(UI.LABEL_PORT);
			_txtPort = new JNumberField();
			_txtPort.setColumns(6);
			_txtPort.setAllowNegative(false);
			_txtPort.setAllowDouble(false);

			// An empty spacer in the second row, sized together with the name label by
			// adjustWidth.
			Box box = Box.createHorizontalBox();

			JLabel lblRealm = new JLabel(UI.LABEL_REALM);
			_txtRealm = new JTextField(12);
			JLabel lblUsername = new JLabel(UI.LABEL_USERNAME);
			_txtUsername = new JTextField(12);
			JLabel lblPassword = new JLabel(UI.LABEL_PASSWORD);
			_txtPassword = new JPasswordField(12);

			GuiUtil.adjustWidth(new JComponent[]{lblName, box});
			GuiUtil.adjustWidth(new JComponent[]{lblHost, lblRealm});
			GuiUtil.adjustWidth(new JComponent[]{lblPort, lblUsername});

			add(lblName);
			add(lblHost);
			add(_txtHost);
			add(lblPort);
			add(_txtPort);
			add(box);
			add(lblRealm);
			add(_txtRealm);
			add(lblUsername);
			add(_txtUsername);
			add(lblPassword);
			add(_txtPassword);

			SpringLayoutUtil.makeLine(layout, this, this, this, new Component[]{lblName, lblHost, _txtHost, lblPort, _txtPort}, 10, 10, 10);
			// The second row is placed relative to _txtHost so that it sits below the first row.
			SpringLayoutUtil.makeLine(layout, this, this, _txtHost, new Component[]{box, lblRealm, _txtRealm, lblUsername, _txtUsername, lblPassword, _txtPassword}, 10, 10, 10);

			// Pinning the panel's bottom 10 pixels below the password field gives the SpringLayout
			// container its preferred height.
			layout.putConstraint(SpringLayout.SOUTH, this, 10, SpringLayout.SOUTH, _txtPassword);
		}

		public String getHost() {
			String s = _txtHost.getText();
			// Empty text becomes null, so collectProfile stores no value for a blank field.
			if(s != null && s.length() == 0) s = null;
			return s;
		}

		public int getPort() {
			// The field rejects negatives and decimals; the long value is narrowed to int.
			return (int)_txtPort.longValue();
		}

		public String getRealm() {
			String s = _txtRealm.getText();
			if(s != null && s.length() == 0) s = null;
			return s;
		}

		public String getUsername() {
			String s = _txtUsername.getText();
			if(s != null && s.length() == 0) s = null;
			return s;
		}

		public String getPassword() {
			String s = new String(_txtPassword.getPassword());
			if(s != null && s.length() == 0) s = null;
			return s;
		}

		/**
		 * Null strings and a zero port leave the matching field unchanged instead of clearing it.
		 */
		public void set(String host, int port, String realm, String username, String password) {
			if(host != null) _txtHost.setText(host);
			if(port != 0)_txtPort.setText(Integer.toString(port));
			if(realm != null) _txtRealm.setText(realm);
			if(username != null) _txtUsername.setText(username);
			if(password != null) _txtPassword.setText(password);
		}
		
		@Override
		public void setEnabled(boolean b) {
			_txtHost.setEnabled(b);
			_txtPort.setEnabled(b);
			_txtRealm.setEnabled(b);
			_txtUsername.setEnabled(b);
			_txtPassword.setEnabled(b);
		}
	}

}
