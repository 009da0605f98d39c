/*
 * Provides a horizontal panel that pairs a path text field with a reference button. Pressing the
 * button opens a file chooser from the current home node's file manager. The chooser starts in the
 * parent directory of the typed path, or in a directory derived from the current context. The
 * chosen path is normalized and written back into the field. getText and setText work on that same
 * field, so callers read whatever was typed or last chosen.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ファイル入力ペインです。
 *
 */
class FilePane extends JPanel {

    /** ファイルパス入力欄 */
    private JTextField _txtFilePath = new JTextField(20);
    /** ファイル参照ボタン */
    private JButton _btnFileRef = new JButton(UI.LABEL_REFERENCE);

    /**
     * ファイルパス入力ペインを作成します。
     * 
     * @param fileSelectionMode ファイルの選択対象
     */
    public FilePane(final int fileSelectionMode) {
        // ファイル参照ボタンを押した時のイベント
        _btnFileRef.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selection mode captured by the constructor is passed on every press, so
                // every dialog opened from this pane uses the same mode.
                doFileRef(fileSelectionMode);
            }
        });

        // 各コンポーネントの配置
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(_txtFilePath);
        add(_btnFileRef);

        setBackground(Color.white);
    }

    /**
     * 選択されたファイルパスを取得します。
     * 
     * @return 選択されたファイルパス
     */
    public String getText() {
        return _txtFilePath.getText();
    }

    /**
     * ディレクトリを設定します。
     * 
     * @param text ディレクトリのパス
     */
    public void setText(String text) {
        _txtFilePath.setText(text);
    }

    /**
     * [参照]ボタン押下時の処理です。
     * 
     * @param fileSelectionMode ファイルの選択対象
     */
    private void doFileRef(int fileSelectionMode) {
        Application app = Application.getInstance();

        Context context = app.getCurrentContext();
        RootContext rc = app.getCurrentRootContext();
        // Returns without opening any dialog when the current root context is not a HomeNode,
        // because only a HomeNode supplies the file manager that builds the chooser and normalizes
        // the path.
        if (!(rc instanceof HomeNode)) {
            return;
        }

        FileManager fm = ((HomeNode) rc).getFileManager();
        if (fm == null) {
            return;
        }

        String dir = _txtFilePath.getText();
        if (dir != null && dir.length() > 0) {
            // Starts from the typed path's parent: /data/in/a.csv gives /data/in, while a bare
            // name like a.csv has no parent and yields null, which falls through to the context
            // directory below.
            dir = new File(dir).getParent();
        }

        if (dir == null || dir.length() == 0) {
            // 選択されたディレクトリがない場合
            // フローコンテキストに合わせてディレクトリを決定
            dir = ContextUtil.getDirectory(context);
        }

        // ファイル選択ダイアログの設定
        JFileChooser chooser = fm.getFileChooser(dir);
        chooser.setFileSelectionMode(fileSelectionMode);
        if (chooser.showOpenDialog(app.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            if (f != null) {
                // The file manager normalizes the chosen path before it is shown; a cancelled
                // dialog or a null selection leaves the field unchanged.
                String filename = fm.normalizeFilePath(f);
                _txtFilePath.setText(filename);
            }
        }
    }
}
