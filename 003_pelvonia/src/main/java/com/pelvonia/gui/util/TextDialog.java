/*
 * A Swing dialog for editing a block of text, with OK and Cancel buttons, a choice of character
 * encoding and line-break style, and a button that hands the text to an outside program. Inside
 * the text area every line break is a bare "\n": setText and loadFrom convert incoming breaks to
 * "\n", and getText and saveTo turn them back into the style picked in the line-break combo. The
 * outside-program round trip saves to a temp file and records its timestamp, and each later window
 * activation reloads the file if it has changed since. Callers read isOk after the dialog closes,
 * and an optional OkCancelAdapter can veto either button.
 */
package com.pelvonia.gui.util;

import com.pelvonia.asteria.util.file.FileUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextDialog extends JDialog {
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");

    /**
     * Entries for the encoding combo; the first one is preselected.
     */
    private static final String[] DEFAULT_SUPPORT_ENCODINGS = new String[] { "utf-8", "shift_jis", "euc-jp", "iso-2022-jp", "utf-16", "Windows-31J" };

    public static final String LINEFEED_CRLF = "CR+LF";
    public static final String LINEFEED_LF = "LF";
    public static final String LINEFEED_CR = "CR";

    /**
     * Line-break style that setText selects when the incoming text has no line break at all; it is
     * a mutable static, so it is shared by every dialog.
     */
    public static String LINEFEED_DEFAULT = LINEFEED_CRLF;

    /**
     * Maps a combo label to the actual break characters, e.g. "CR+LF" gives "\r\n"; any other
     * label throws IllegalStateException.
     */
    public static String strToLinefeed(String str) {
        if (str.equals(LINEFEED_CRLF)) {
            return "\r\n";
        }
        else if (str.equals(LINEFEED_LF)) {
            return "\n";
        }
        else if (str.equals(LINEFEED_CR)) {
            return "\r";
        }
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * Classifies the text by its first line break only, so later breaks are not checked: "a\r\nb"
     * gives CR+LF, "a\rb" gives CR, a trailing "a\r" gives CR, and "a\nb\r\n" gives LF. Returns
     * null when the text has no CR or LF.
     */
    public static String detectLinefeed(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            int c = str.charAt(i);
            if (c == '\n') {
                return LINEFEED_LF;
            }
            else if (c == '\r') {
                // Looks one character ahead, guarded by the length check, to tell CR+LF from a
                // lone CR.
                if (i + 1 < len && str.charAt(i + 1) == '\n') {
                    return LINEFEED_CRLF;
                }
                else {
                    return LINEFEED_CR;
                }
            }
        }

        return null;
    }

    public static String ENCODING_DEFAULT = "utf-8";

    private JButton _btnOk = new JButton(RESOURCE.getString("Common.OK"));
    private JButton _btnCancel = new JButton(RESOURCE.getString("Common.CANCEL"));
    private JTextArea _text = new JTextArea();
    /**
     * True only after OK was accepted; it is reset to false each time the dialog is shown.
     */
    private boolean _bOk = false;

    private OkCancelAdapter _adapter = null;

    private JButton _btnEditor = new JButton(RESOURCE.getString("TextDialog.ExtraEditor"));
    private EncodingPanel _pnlEncoding = new EncodingPanel();
    private LinefeedPanel _pnlLinefeed = new LinefeedPanel();
    private JPanel _pnlOption = new JPanel(new FlowLayout(FlowLayout.LEFT));

    private JPanel _pnlFoot = new JPanel(new FlowLayout());

    /**
     * Temp file used for the outside program; it is created on the first click and reused for
     * later clicks.
     */
    private File _extraFile = null;
    /**
     * lastModified of the temp file as this dialog last wrote or read it; 0 means nothing has been
     * written yet, which checkExtraFile treats as nothing to check.
     */
    private long _extraFileTimestamp = 0L;
    /**
     * Set by any edit to the text area and cleared after each save to or load from the temp file;
     * it decides whether an outside change needs confirmation before it replaces the text.
     */
    private boolean _bModified = false;

    private boolean _bEditable = true;

    private File _workDir = null;

    private String[] _supportEncodings = null;

    public TextDialog() {
        this(null);
    }

    public TextDialog(OkCancelAdapter adapter) {
        this(null, "Text editor", true, adapter);
    }

    public TextDialog(Frame owner, String title, boolean modal, OkCancelAdapter adapter) {
        super(owner, title, modal);

        _adapter = adapter;

        init();
    }

    private void init() {
        _btnEditor.setMnemonic('E');
        
        _text.setTabSize(2);
        _text.setWrapStyleWord(true); // 単語間で改行
        _text.setLineWrap(true); // 行を折り返す

        // Any change marks the text as modified, including changes made by setText and loadFrom.
        _text.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                _bModified = true;
            }

            public void removeUpdate(DocumentEvent e) {
                _bModified = true;
            }

            public void changedUpdate(DocumentEvent e) {
                _bModified = true;
            }
        });

        // OK and Cancel share this listener, and the event source tells which one was pressed. If
        // the adapter refuses, the dialog stays open and _bOk keeps its value.
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean bOk = e.getSource() == _btnOk;
                if (_adapter != null) {
                    boolean b = true;
                    if (bOk) {
                        b = _adapter.canOk(TextDialog.this);
                    }
                    else {
                        b = _adapter.canCancel(TextDialog.this);
                    }
                    if (!b) {
                        return;
                    }
                }
                _bOk = bOk;

                setVisible(false);
            }
        };

        _btnOk.addActionListener(l);
        _btnCancel.addActionListener(l);

        _pnlFoot.add(_btnOk);
        _pnlFoot.add(_btnCancel);
        getContentPane().add(_pnlFoot, BorderLayout.SOUTH);

        _btnEditor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no work directory set, the temp file goes in the user's home directory, and
                // that choice is kept for later clicks.
                if (_workDir == null) {
                    _workDir = new File(System.getProperty("user.home"));
                }
                
                try {
                    if (_extraFile == null) {
                        _extraFile = File.createTempFile("tmp", ".txt", _workDir);
                    }

                    _extraFile.deleteOnExit();

                    // Writes with the current encoding and line-break style, then records the
                    // timestamp and clears the modified flag, so checkExtraFile can tell later
                    // outside edits apart from this write.
                    saveTo(_extraFile);
                    _extraFileTimestamp = _extraFile.lastModified();
                    _bModified = false;

                    // Changes made in the outside program are picked up by checkExtraFile the next
                    // time this window is activated.
                    Browser.getInstance().run(_extraFile);
                }
                catch (IOException ex) {
                    showError(ex.getMessage());
                }
            }
        });

        _pnlOption.add(_btnEditor);

        _pnlOption.add(_pnlEncoding);
        _pnlOption.add(_pnlLinefeed);
        getContentPane().add(_pnlOption, BorderLayout.NORTH);

        JScrollPane sp = new JScrollPane(_text);
        sp.setPreferredSize(new Dimension(400, 300));
        getContentPane().add(sp);

        // Packs around the 400x300 text area, then centres on the owner, or on the screen when
        // there is no owner.
        pack();
        setLocationRelativeTo(getOwner());

        // Any hide disposes the dialog, whether it comes from OK, Cancel or Escape.
        this.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                dispose();
            }
        });

        // Every activation checks the temp file for outside changes before focusing the text,
        // including the return from the outside program.
        this.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                checkExtraFile();
                
                _text.requestFocus();
            }
        });

        _btnOk.setMnemonic('O');

        // Escape closes the dialog as a cancel without asking the adapter's canCancel. It is
        // attached to the text area, the editor button and both combos, but not to OK or Cancel.
        KeyListener kl = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    _bOk = false;
                    setVisible(false);
                }
            }
        };
        _text.addKeyListener(kl);
        _btnEditor.addKeyListener(kl);
        _pnlEncoding.getComboBox().addKeyListener(kl);
        _pnlLinefeed.getComboBox().addKeyListener(kl);
    }

    public boolean isEditable() {
        return _bEditable;
    }

    /**
     * Read-only mode disables OK, editing, the outside-program button and both combos; Cancel
     * stays enabled, so the dialog can still be closed.
     */
    public void setEditable(boolean b) {
        _bEditable = b;

        _btnOk.setEnabled(b);

        _text.setEditable(b);

        _btnEditor.setEnabled(b);

        _pnlEncoding.getComboBox().setEnabled(b);

        _pnlLinefeed.getComboBox().setEnabled(b);
    }

    public void setEditorVisible(boolean b) {
        setOptionVisible(_btnEditor, b);
    }

    public void setEncodingVisible(boolean b) {
        setOptionVisible(_pnlEncoding, b);
    }

    public String getEncoding() {
        return _pnlEncoding.getEncoding();
    }

    public void setEncoding(String enc) {
        _pnlEncoding.setEncoding(enc);
    }

    public void setLinefeedVisible(boolean b) {
        setOptionVisible(_pnlLinefeed, b);
    }

    public String getLinefeed() {
        return _pnlLinefeed.getLinefeed();
    }

    public void setLinefeed(String lf) {
        _pnlLinefeed.setLinefeed(lf);
    }

    public File getWorkDir() {
        return _workDir;
    }

    public void setWorkDir(File f) {
        _workDir = f;
    }

    /**
     * While the option panel holds only its three built-in components, the panel is hidden once
     * all three are hidden; after addOption has added anything, it always stays visible.
     */
    private void setOptionVisible(Component c, boolean b) {
        c.setVisible(b);
        if (_pnlOption.getComponentCount() == 3) {
            _pnlOption.setVisible(_btnEditor.isVisible() || _pnlEncoding.isVisible() || _pnlLinefeed.isVisible());
        }
        else {
            _pnlOption.setVisible(true);
        }
    }

    public void addOption(Component c) {
        _pnlOption.add(c);
        
        _pnlOption.setVisible(true);
    }
    
    public String[] getSupportEncodings() {
        return _supportEncodings;
    }
    
    public void setSupportEncodings(String[] v) {
        _supportEncodings = v;
    }
    
    /**
     * Showing the dialog clears _bOk, so isOk reports only the outcome of the current showing.
     */
    public void setVisible(boolean b) {
        if (b) {
            _bOk = false;
        }

        super.setVisible(b);
    }

    public boolean isOk() {
        return _bOk;
    }

    /**
     * Converts incoming breaks to "\n" and selects the detected style in the combo, so getText can
     * restore it. For example, "a\r\nb" is stored as "a\nb" with CR+LF selected, and text with no
     * break keeps its content and selects LINEFEED_DEFAULT.
     */
    public void setText(String value) {
        String lf = detectLinefeed(value);
        if(lf == null){
            lf = LINEFEED_DEFAULT;
        }
        else if(!lf.equals(LINEFEED_LF)){
            // replaceAll takes a regex, but the CR and LF characters have no special meaning in
            // one, so they match literally.
            value = value.replaceAll(strToLinefeed(lf), "\n");
        }

        _pnlLinefeed.setLinefeed(lf);
        _text.setText(value);
    }

    /**
     * Reverses setText: each "\n" becomes the break chosen in the combo, so "a\nb" with CR
     * selected gives "a\rb".
     */
    public String getText() {
        String s = _text.getText();
        String lf = _pnlLinefeed.getLinefeed();
        if (s != null && !lf.equals(LINEFEED_LF)) {
            s = s.replaceAll("\n", strToLinefeed(lf));
        }

        return s;
    }

    public JTextArea getTextArea() {
        return _text;
    }

    protected JPanel getFootPanel() {
        return _pnlFoot;
    }

    protected JButton getOkButton() {
        return _btnOk;
    }

    protected JButton getCancelButton() {
        return _btnCancel;
    }

    /**
     * When the encoding panel is hidden its encoding is null and the platform default charset is
     * used; an unknown encoding name surfaces as an IOException from getBytes.
     */
    public void saveTo(File f) throws IOException {
        String s = getText();
        String enc = _pnlEncoding.getEncoding();
        byte[] b = null;
        if (s == null) {
            b = new byte[0];
        }
        else if (enc == null) {
            b = s.getBytes();
        }
        else {
            b = s.getBytes(enc);
        }
        FileUtil.writeFile(f, b);
    }

    /**
     * Decodes with the same encoding rule as saveTo and converts the breaks to "\n", but unlike
     * setText it leaves the line-break combo unchanged.
     */
    public void loadFrom(File f) throws IOException {
        byte[] data = FileUtil.readFile(f);
        String enc = _pnlEncoding.getEncoding();
        String s = (enc == null) ? new String(data) : new String(data, enc);

        String lf = detectLinefeed(s);
        if (lf != null && !lf.equals(LINEFEED_LF)) {
            s = s.replaceAll(strToLinefeed(lf), "\n");
        }

        _text.setText(s);
    }

    private class EncodingPanel extends JPanel {
        private JComboBox _cmbEncoding = new JComboBox();

        public EncodingPanel() {
            add(new JLabel(RESOURCE.getString("TextDialog.Encoding") + ":"));
            JComboBox combo = null;
            
            String[] items = _supportEncodings;
            if(items == null){
                items = TextDialog.DEFAULT_SUPPORT_ENCODINGS;
            }
            combo = new JComboBox(items);
            GuiUtil.adjustPreferredSize(combo);
            combo.setEditable(false);
            combo.setSelectedItem(items[0]);
            add(combo);
            _cmbEncoding = combo;
        }

        public void setEncoding(String v) {
            _cmbEncoding.setSelectedItem(v);
        }

        /**
         * A hidden panel reports null, which makes saveTo and loadFrom fall back to the platform
         * default charset.
         */
        public String getEncoding() {
            return isVisible() ? (String) _cmbEncoding.getSelectedItem() : null;
        }

        public JComboBox getComboBox() {
            return _cmbEncoding;
        }
    }

    private class LinefeedPanel extends JPanel {
        private JComboBox _cmbLinefeed = new JComboBox();

        public LinefeedPanel() {
            add(new JLabel(RESOURCE.getString("TextDialog.Linefeed") + ":"));
            JComboBox combo = null;
            String[] items = new String[]{LINEFEED_CRLF,LINEFEED_LF,LINEFEED_CR};
            
            combo = new JComboBox(items);

            GuiUtil.adjustPreferredSize(combo);
            combo.setEditable(false);
            combo.setSelectedItem(items[0]);
            add(combo);
            _cmbLinefeed = combo;
        }

        public void setLinefeed(String v) {
            _cmbLinefeed.setSelectedItem(v);
        }

        public String getLinefeed() {
            return (String) _cmbLinefeed.getSelectedItem();
        }

        public JComboBox getComboBox() {
            return _cmbLinefeed;
        }
    }

    /**
     * Reloads the temp file when its modification time is newer than the recorded one. If the text
     * was edited in the dialog since the last save, the user is asked first, and declining keeps
     * the dialog's text.
     */
    private void checkExtraFile() {
        // Nothing is checked before the first outside-program save, or once the temp file has been
        // deleted.
        if (_extraFile == null || !_extraFile.exists() || _extraFileTimestamp == 0) {
            return;
        }

        if (_extraFile.lastModified() > _extraFileTimestamp) {
            if (_bModified) {
                String msg = RESOURCE.getString("TextDialog.ConfirmLoadExtraFile");
                int n = JOptionPane.showConfirmDialog(this, msg, getTitle(), JOptionPane.YES_NO_OPTION);
                if (n != JOptionPane.YES_OPTION) {
                    // The timestamp is moved up to the file's, so the question comes back only
                    // after a newer change.
                    _extraFileTimestamp = _extraFile.lastModified();
                    return;
                }
            }

            try {
                loadFrom(_extraFile);
                
                // The reload fires document events that set _bModified, so the flag must be
                // cleared after it.
                _bModified = false;
                _extraFileTimestamp = _extraFile.lastModified();
            }
            catch (IOException e) {
                // The timestamp is moved forward even on failure, so the same error is not shown
                // again on every activation.
                _extraFileTimestamp = _extraFile.lastModified();
                showError(e.getMessage());
            }
        }
    }
    
    private void showError(String msg) {
        // The error title is the localized prefix followed by the dialog's own title.
        String title = RESOURCE.getString("TextDialog.ErrorTitle") + getTitle();
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
    }
}
