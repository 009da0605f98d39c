/*
 * Builds the settings section shared by trigger panels. A titled name and description box sits on
 * top; below it are a flow area left empty for caller-supplied components and an execution row
 * with mode, execution user and session lifetime. Getters turn empty text into null, and setters
 * turn null into empty text. The execution user field cannot be typed into: it is filled by the
 * auth button, which test-logs in to the server, or by setExecuteUserName, and Delete or Backspace
 * clears it. setup and cleanup attach and detach one TriggerTablePane listener on every input so
 * that edits are reported.
 */
package com.pelvonia.asteria.tm.trigger;

import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.IntItem;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.swing.JNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class CommonSettingPanel extends JPanel {
    /**
     * Must be set through setController before the auth button is used, because the button handler
     * reads the server info from it.
     */
    private TriggerSettingController _ctrl;

    private JLabel _lblName = new JLabel(UI.LABEL_NAME);
    private JTextField _txtName = new JTextField(10);

    private JLabel _lblDescription = new JLabel(UI.LABEL_DESCRIPTION);
    private JTextArea _txtDescription = new JTextArea(2, 30);
    private JScrollPane _scrDescription;

    private JPanel _namePanel;

    private JLabel _lblExecMode;
    private JComboBox _cmbExecMode;
    private JLabel _lblExecUser;
    private JTextField _txtExecUser;
    private JLabel _lblSessionLifetime;
    private JNumberField _txtSessionLifetime;
    private JComboBox _cmbTimeUnit;
    private JPanel _execPanel;

    /**
     * Empty SpringLayout panel handed out by getProjectComponentPanel; it sits in the centre of
     * the titled flow area, above the execution row.
     */
    private JPanel _flowPanel;
    
    private JButton _btnExecUserAuth;

    public CommonSettingPanel() {
        super(new BorderLayout());

        _txtDescription.setWrapStyleWord(true);
        _scrDescription = new JScrollPane(_txtDescription);
        _scrDescription.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        _namePanel = new JPanel(new SpringLayout());
        _namePanel.setBorder(BorderFactory.createTitledBorder(UI.LABEL_NAME_SETTING));
        _namePanel.add(_lblName);
        _namePanel.add(_txtName);
        _namePanel.add(_lblDescription);
        _namePanel.add(_scrDescription);

        _lblExecMode = new JLabel(UI.LABEL_EXEC_MODE);
        _cmbExecMode = new JComboBox();
        // Each item pairs a label with the integer that getExecuteMode returns; the numbers are 1,
        // 2, 3 and 6, not list positions, so setExecuteMode matches on the number.
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_NORMAL, 1));
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_DEBUG, 2));
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_PROFILE, 3));
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_HIGH, 6));
        GuiUtil.adjustPreferredSize(_cmbExecMode);
        // Auth button handler: reuses the shared login dialog with address and port boxes locked
        // to the controller's server, prefills user and domain from the field, and after OK
        // verifies the credentials by logging in and straight out again.
        ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LoginDialog dlg = LoginDialog.getCachedInstance();
				dlg.setFixedMode(false);
				dlg.setAddressBoxEnabled(false);
				dlg.setPortBoxEnabled(false);
				dlg.setServerInfo(_ctrl.getServerInfo());
				String u = _txtExecUser.getText();
				// Splits at the last slash. "ops/admin" gives domain "ops" and user "admin", and
				// "/admin" keeps domain "/" with user "admin". Text of one character, or with no
				// slash, keeps domain "/" and the whole text as the user.
				String d = "/";
				if (u.length() > 1) {
					int idx = u.lastIndexOf("/");
					if (idx != -1) {
						// split "domain/user" into domain and user name
						idx++;
						d = u.substring(0, idx);
						if (d.length() > 1) d = d.substring(0, d.length()-1);
						u = u.substring(idx);
					}
				}
				dlg.setUserName(u);
				dlg.setDomain(d);
				// Title, address box and port box are restored once setVisible returns, because
				// the dialog comes from getCachedInstance and the same instance may serve other
				// logins.
				String titleBackup = dlg.getTitle();
				dlg.setTitle(UI.LABEL_EXEC_USER);
				dlg.setSavePasswordVisible(false);
				dlg.setVisible(true);
				dlg.setTitle(titleBackup);
				dlg.setAddressBoxEnabled(true);
				dlg.setPortBoxEnabled(true);
				if (dlg.isOK()) {
					ServerInfo info = dlg.getServerInfo();
					// Builds a REST client from the dialog's address and SSL flag, applies the
					// default proxy, then logs in with the canonical domain/user name and the
					// default lifetime and logs out; an exception from either call counts as
					// failed authentication.
					AsteriaSessionClient client = new AsteriaSessionClient(LoginUtil.getRESTBaseURLfromAddress(info.getAddress(), info.isConnectWithSsl()));
					ProxySetting.getDefaultProxySetting().applyTo(client);
					boolean logined = false;
					try {
		                client.login(LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName()),
		                             dlg.getPassword(), LoginUtil.getDefaultLifetime());
		                logined = true;
		                client.logout();
					} catch (Exception ex) {
						logined = false;
					}
					// On success the field takes the canonical name, so getExecuteUserName later
					// returns that form; on failure an error is shown and the field is emptied.
					if (logined) {
						_txtExecUser.setText(LoginUtil.getCanonicalUserName(info.getDomain(), info.getUserName()));
					}
					else {
						MessageDialog.showError(UI.FAILED_USER_AUTH);
						_txtExecUser.setText("");
					}
				}
			}
		};
        _lblExecUser = new JLabel(UI.LABEL_EXEC_USER);
        _txtExecUser = new JTextField(20);
        // Read-only so the name only arrives from the auth dialog or setExecuteUserName; the key
        // listener below still lets Delete or Backspace clear it in one stroke.
        _txtExecUser.setEditable(false);
        _txtExecUser.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				
			}
			@Override
			public void keyPressed(KeyEvent e) {
				
			}
			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE) {
					_txtExecUser.setText("");
				}
			}
		});
        _txtExecUser.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				_txtExecUser.selectAll();
			}
			@Override
			public void mousePressed(MouseEvent evt) {
				
			}
			@Override
			public void mouseReleased(MouseEvent evt) {
				
			}
			@Override
			public void mouseEntered(MouseEvent evt) {
				
			}
			@Override
			public void mouseExited(MouseEvent evt) {
				
			}
		});
        
        _btnExecUserAuth = new JButton(UI.LABEL_EXEC_USER_AUTH);
        _btnExecUserAuth.addActionListener(listener);

        _lblSessionLifetime = new JLabel(UI.LABEL_SESSION_LIFETIME);
        // Starts at 30, but the constructor then calls setSessionLifetime, which sets both the
        // value and the unit.
        _txtSessionLifetime = new JNumberField(new Long(30), 4);
        _cmbTimeUnit = new JComboBox();
        // The unit items are the UI strings themselves, and getSessionLifetime and
        // setSessionLifetime compare against these same constants.
        _cmbTimeUnit.addItem(UI.TIME_HOUR);
        _cmbTimeUnit.addItem(UI.TIME_MIN);
        _cmbTimeUnit.addItem(UI.TIME_SEC);
        GuiUtil.adjustPreferredSize(_cmbTimeUnit);
        _execPanel = new JPanel(new SpringLayout());
        _execPanel.add(_lblExecMode);
        _execPanel.add(_cmbExecMode);
        _execPanel.add(_lblExecUser);
        _execPanel.add(_txtExecUser);
        _execPanel.add(_btnExecUserAuth);
        _execPanel.add(_lblSessionLifetime);
        _execPanel.add(_txtSessionLifetime);
        _execPanel.add(_cmbTimeUnit);

        // Called with null here so the fixed labels agree; callers can call it again with extra
        // labels from their own rows.
        adjustLabelWidth(null);
        
        SpringLayout layout = (SpringLayout)_namePanel.getLayout();
        // Puts name label, name field, description label and description pane in one line; the
        // WEST constraint then moves the description label 30 pixels past the name field, and the
        // SOUTH constraint gives the panel its height from the pane.
        SpringLayoutUtil.makeLine(layout, _namePanel, _namePanel, _namePanel,
                                  new Component[] {
                                      _lblName, _txtName,
                                      _lblDescription, _scrDescription
                                  },
                                  5, 5, 5);
        layout.putConstraint(SpringLayout.WEST, _lblDescription, 30, SpringLayout.EAST, _txtName);
        layout.putConstraint(SpringLayout.SOUTH, _namePanel, 5, SpringLayout.SOUTH, _scrDescription);

        // Builds the execution row in its form with the lifetime controls shown, before any label
        // widths depend on that visibility again.
        setSessionLifetimeVisible(true);
        // 1800 seconds is shown as 30 minutes: it divides by 60 once, but 30 does not divide by 60
        // again.
        setSessionLifetime(30 * 60);

        _flowPanel = new JPanel(new SpringLayout());

        JPanel bodyPanel = new JPanel(new BorderLayout());
        bodyPanel.setBorder(BorderFactory.createTitledBorder(UI.LABEL_FLOW_SETTING));
        bodyPanel.add(_flowPanel, BorderLayout.CENTER);
        bodyPanel.add(_execPanel, BorderLayout.SOUTH);

        add(_namePanel, BorderLayout.NORTH);
        add(bodyPanel, BorderLayout.CENTER);
    }

    // Gives the fixed labels and the given extra labels one common preferred width.
    public void adjustLabelWidth(JLabel[] labels) {
        // Preferred sizes are reset to null first so each label reports its natural width;
        // otherwise a width forced by an earlier call would win the comparison.
        _lblName.setPreferredSize(null);
        _lblExecMode.setPreferredSize(null);
        _lblSessionLifetime.setPreferredSize(null);

        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                JLabel label = labels[i];
                if (label != null) {
                    label.setPreferredSize(null);
                }
            }
        }

        // The widest of the name label, the mode label, the lifetime label (only while visible)
        // and the non-null extra labels wins, height included; natural widths of 40, 70 and 55
        // give every target 70. The execution user label's own width is never compared.
        Dimension dim = _lblName.getPreferredSize();
        if (dim.width < _lblExecMode.getPreferredSize().width) {
            dim = _lblExecMode.getPreferredSize();
        }
        if (_lblSessionLifetime.isVisible() && dim.width < _lblSessionLifetime.getPreferredSize().width) {
            dim = _lblSessionLifetime.getPreferredSize();
        }
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                JLabel label = labels[i];
                if (label != null) {
                    if (dim.width < label.getPreferredSize().width) {
                        dim = label.getPreferredSize();
                    }
                }
            }
        }

        _lblName.setPreferredSize(dim);
        _lblExecMode.setPreferredSize(dim);
        // With the lifetime controls shown, the execution user label heads its own line and is
        // sized like the others; in the single-line form it follows the mode box and keeps its
        // natural size.
        if (_lblSessionLifetime.isVisible()) {
            _lblExecUser.setPreferredSize(dim);
        }
        else {
            _lblExecUser.setPreferredSize(null);
        }
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                JLabel label = labels[i];
                if (label != null) {
                    label.setPreferredSize(dim);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    public void setController(TriggerSettingController ctrl) {
        _ctrl = ctrl;
    }

    /**
     * Empty text comes back as null, so callers test for null rather than for an empty string; the
     * setter maps null back to empty text.
     */
    public String getTriggerName() {
        String s = _txtName.getText();
        if (s == null || s.length() == 0) return null;
        return s;
    }
    public void setTriggerName(String s) {
        if (s == null) s = "";
        _txtName.setText(s);
    }

    public String getDescription() {
        String s = _txtDescription.getText();
        if (s == null || s.length() == 0) return null;
        return s;
    }
    public void setDescription(String s) {
        if (s == null) s = "";
        _txtDescription.setText(s);
    }

    public int getExecuteMode() {
        // Returns the number of the selected IntItem, e.g. the high item gives 6; the first item
        // added became the default selection.
        IntItem item = (IntItem)_cmbExecMode.getSelectedItem();
        return item.num;
    }
    /**
     * A number with no matching item, such as 4, leaves the current selection unchanged.
     */
    public void setExecuteMode(int n) {
        int len = _cmbExecMode.getItemCount();
        for (int i = 0; i < len; i++) {
            IntItem item = (IntItem)_cmbExecMode.getItemAt(i);
            if (item.num == n) {
                _cmbExecMode.setSelectedItem(item);
                break;
            }
        }
    }

    public String getExecuteUserName() {
        String s = _txtExecUser.getText();
        if (s == null || s.length() == 0) return null;
        return s;
    }
    public void setExecuteUserName(String s) {
        if (s == null) s = "";
        _txtExecUser.setText(s);
    }

    /**
     * Converts the field value to seconds using the selected unit: 2 with hours gives 7200. A unit
     * string other than the three constants throws IllegalStateException.
     */
    public long getSessionLifetime() {
        long n = _txtSessionLifetime.longValue();
        String unit = (String)_cmbTimeUnit.getSelectedItem();
        if (unit.equals(UI.TIME_SEC)) {
            return n;
        }
        else if (unit.equals(UI.TIME_MIN)) {
            return n * 60;
        }
        else if (unit.equals(UI.TIME_HOUR)) {
            return n * 60 * 60;
        }
        else {
            throw new IllegalStateException();
        }
    }
    /**
     * Picks the largest unit that divides the seconds evenly: 7200 becomes 2 hours, 120 becomes 2
     * minutes, 90 stays 90 seconds, and 0 becomes 0 hours.
     */
    public void setSessionLifetime(long n) {
        String unit = UI.TIME_SEC;
        if (n % 60 == 0) {
            unit = UI.TIME_MIN;
            n /= 60;
            if (n % 60 == 0) {
                unit = UI.TIME_HOUR;
                n /= 60;
            }
        }
        _txtSessionLifetime.setText(Long.toString(n));
        _cmbTimeUnit.setSelectedItem(unit);
    }

    /**
     * Label widths are not recomputed here; since adjustLabelWidth reads the lifetime label's
     * visibility, call it again after toggling.
     */
    public void setSessionLifetimeVisible(boolean b) {
        SpringLayout layout = (SpringLayout)_execPanel.getLayout();

        if (b) {
            // Shown form: mode and lifetime controls make one line, with the lifetime label 30
            // pixels after the mode box; user label, user field and auth button make a second line
            // laid out against the mode box.
            SpringLayoutUtil.makeLine(layout, _execPanel, _execPanel, _execPanel,
                                      new Component[] {
                                          _lblExecMode, _cmbExecMode, _lblSessionLifetime, _txtSessionLifetime, _cmbTimeUnit
                                      },
                                      5, 5, 5);
            layout.putConstraint(SpringLayout.WEST, _lblSessionLifetime, 30, SpringLayout.EAST, _cmbExecMode);

            SpringLayoutUtil.makeLine(layout, _execPanel, _execPanel, _cmbExecMode,
                                      new Component[] {
                                          _lblExecUser, _txtExecUser, _btnExecUserAuth
                                      },
                                      5, 5, 5);
        }
        else {
            // Hidden form: mode and user components share one line, with the user label 30 pixels
            // after the mode box.
            SpringLayoutUtil.makeLine(layout, _execPanel, _execPanel, _execPanel,
                                      new Component[] {
                                          _lblExecMode, _cmbExecMode, _lblExecUser, _txtExecUser, _btnExecUserAuth
                                      },
                                      5, 5, 5);
            layout.putConstraint(SpringLayout.WEST, _lblExecUser, 30, SpringLayout.EAST, _cmbExecMode);
        }

        // In both forms the panel's bottom lies 5 pixels under the auth button, which is in the
        // last line.
        layout.putConstraint(SpringLayout.SOUTH, _execPanel, 5, SpringLayout.SOUTH, _btnExecUserAuth);

        // Only visibility changes; the lifetime components stay in the panel, so
        // getSessionLifetime still reads them while they are hidden.
        _lblSessionLifetime.setVisible(b);
        _txtSessionLifetime.setVisible(b);
        _cmbTimeUnit.setVisible(b);
    }

    /////////////////////////////////////////////////////////////////////////////

    public static void main(String[] args) {
        // Stand-alone launch that shows the panel in a frame with no controller set, so the auth
        // handler has no source of server info here.
        JFrame frame = new JFrame("Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new CommonSettingPanel());
        frame.pack();
        frame.setVisible(true);
    }

    /////////////////////////////////////////////////////////////////////////////

    public void setup(TriggerTablePane panel) {
        // Adds the pane's one listener to all six inputs, as a document listener for text and an
        // item listener for the combos, so any edit reaches the pane. cleanup removes it from the
        // same six inputs, and each setup needs a matching cleanup so listeners do not pile up.
        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        _txtName.getDocument().addDocumentListener(l);
        _txtDescription.getDocument().addDocumentListener(l);
        _cmbExecMode.addItemListener(l);
        _txtExecUser.getDocument().addDocumentListener(l);
        _txtSessionLifetime.getDocument().addDocumentListener(l);
        _cmbTimeUnit.addItemListener(l);
    }

    public void cleanup(TriggerTablePane panel) {
        TriggerTablePane.ItemDocumentListener l = panel.getItemDocumentListener();
        _txtName.getDocument().removeDocumentListener(l);
        _txtDescription.getDocument().removeDocumentListener(l);
        _cmbExecMode.removeItemListener(l);
        _txtExecUser.getDocument().removeDocumentListener(l);
        _txtSessionLifetime.getDocument().removeDocumentListener(l);
        _cmbTimeUnit.removeItemListener(l);
    }

    public JPanel getProjectComponentPanel() {
        // Returns the empty flow area for the caller to fill; this panel places nothing in it.
        return _flowPanel;
    }
}
