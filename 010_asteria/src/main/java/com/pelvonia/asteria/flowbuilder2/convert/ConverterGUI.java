/*
 * Provides a window for choosing a source folder and a destination folder and running a Converter
 * over the flow definitions found in the source folder. Pressing the run button starts doExecute
 * on a new thread. It converts the top-level .xfp files first. It then takes each workgroup
 * project under _xpj, expands it into one Document with XFPHandler, and converts that. Last, it
 * calls replaceSubflowComponent. Log text and error dialogs are handed to the event dispatch
 * thread with invokeLater, since the conversion itself runs off that thread.
 */
package com.pelvonia.asteria.flowbuilder2.convert;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.swing.FolderChooser;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.utils.Lm;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Flow Builder の新旧コンバーターのユーザインタフェース
 */
public class ConverterGUI extends JFrame
{
	/**
	 * When true, Converter debug messages are written to the log along with info messages; main
	 * sets it from the first command-line argument.
	 */
	private boolean _bDebug;
	/**
	 * Last folder taken from either folder chooser. Both directory panels share it, so the next
	 * chooser opened from either panel starts there.
	 */
	private File _selectedDir = null;
	private JTextField _txtSrc = new JTextField(40);
	private JTextField _txtDest = new JTextField(40);
	/**
	 * Appended to only inside invokeLater runnables, because the conversion writes its messages
	 * from a worker thread.
	 */
	private JTextArea _txtLog = new JTextArea(40, 60);

	public ConverterGUI(boolean bDebug)
	{
		super(UI.CONVERTER_TITLE);
		_bDebug = bDebug;

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Stacks the panels vertically. The three control panels are added with FIX and keep their
		// height, while the log scroll pane is added with VARY and takes any extra space.
		getContentPane().setLayout(new JideBoxLayout(getContentPane(), JideBoxLayout.Y_AXIS));

		//--- 変換元ディレクトリのリファレンス
		JPanel pnlSrc = createDirPanel(UI.CONVERT_TARGET_DIRECTORY, _txtSrc);

		//--- 変換先ディレクトリのリファレンス
		JPanel pnlDest = createDirPanel(UI.CONVERT_DESTINATION_DIRECTORY, _txtDest);

		//--- 実行ボタンを配置
		JPanel pnlExec = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnExec = new JButton(UI.LABEL_EXEC);
		btnExec.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Conversion runs on a new thread so the window keeps repainting and the log can
				// show progress while files are processed.
				Thread t = new Thread() {
					public void run()
					{
						doExecute();
					}
				};
				t.start();
			}
		});
		pnlExec.add(btnExec);

		//--- 情報表示エリア
		_txtLog.setWrapStyleWord(true);
		_txtLog.setBorder(new BevelBorder(BevelBorder.LOWERED));

		//--- 画面を構成する
		getContentPane().add(pnlSrc, JideBoxLayout.FIX);
		getContentPane().add(pnlDest, JideBoxLayout.FIX);
		getContentPane().add(pnlExec, JideBoxLayout.FIX);
		getContentPane().add(new JScrollPane(_txtLog), JideBoxLayout.VARY);

		pack();
		// A null argument centres the window on the screen.
		setLocationRelativeTo(null);
	}

	/**
	 * ユーザーによる入力要素を持つパネルを作成する。
	 */
	private JPanel createDirPanel(String label, final JTextField text)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(new JLabel(label));
		panel.add(text);
		JButton btnRef = new JButton(UI.LABEL_REFERENCE);
		btnRef.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				FolderChooser chooser = new FolderChooser();
				if (_selectedDir != null)
				{
					chooser.setCurrentDirectory(_selectedDir);
				}
				int result = chooser.showOpenDialog(ConverterGUI.this);
				if (result == FolderChooser.APPROVE_OPTION)
				{
					// Only an approved choice updates the field, which holds the absolute path
					// that doExecute reads later.
					text.setText(chooser.getSelectedFile().getAbsolutePath());
				}
				_selectedDir = chooser.getSelectedFile();
			}
		});
		panel.add(btnRef);
		return panel;
	}

	//----------------------------------------------------------------------
	// 変換処理
	//----------------------------------------------------------------------

	private void doExecute()
	{
		try
		{
			final Converter conv;
			File dest = new File(_txtDest.getText());

			// The destination is created along with any missing parents. If the path still is not
			// a directory, for example because it names an existing file, an IOException is thrown
			// and reported by the catch below.
			if (!dest.exists())
			{
				dest.mkdirs();
			}
			if (!dest.isDirectory())
			{
				throw new IOException(BuilderInfo.getInstance().getFormatString(
					2288,
					dest));
			}

			// Converter's logging hooks are overridden to feed the log area. debug forwards to
			// info only in debug mode, and info queues the append on the event dispatch thread.
			conv = new Converter(dest)
			{
				public void debug(String s)
				{
					if (_bDebug)
					{
						info(s);
					}
				}

				public void info(final String s)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							_txtLog.append(s+"\r\n");
						}
					});
				}
			};

			File srcDir = new File(_txtSrc.getText());
			File[] files;

			// トップのフロー定義ファイル
			files = srcDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].getName().endsWith(".xfp"))
				{
					conv.process(files[i]);
				}
			}

			// ワークグループプロジェクトのフロー定義ファイル
			File xpj = new File(srcDir, "_xpj");
			if (xpj.exists() && xpj.isDirectory())
			{
				files = xpj.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					// Each subfolder X of _xpj is treated as a workgroup project whose root
					// definition is X/X.xfp. Its FlowRef references are expanded into one
					// Document, which is converted under the name X.xfp.
					if (files[i].isDirectory())
					{
						String xfpname = files[i].getName() + ".xfp";
						Document doc = loadWorkgroupProject(new File(files[i], xfpname));
						conv.process(doc, xfpname);
					}
				}
			}

			// 未処理サブフローの変換
			conv.replaceSubflowComponent();

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					_txtLog.append(UI.CONVERT_FINISHED+"\r\n");
				}
			});
		}
		catch (Exception e)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					MessageDialog.showError(e);
				}
			});
		}
	}

	/**
	 * ワークグループプロジェクトを展開して一つの定義文章にする。
	 */
	private Document loadWorkgroupProject(File file) throws IOException, SAXException
	{
		// The handler builds the DOM as SAX events arrive, including the content of referenced
		// files. The stream is closed in finally even when parsing fails.
		XMLReader reader = SAXUtil.newInstance().newXMLReader();
		XFPHandler handler = new XFPHandler(file);
		reader.setContentHandler(handler);

		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try
		{
			reader.parse(new InputSource(is));
		}
		finally
		{
			is.close();
		}
		return handler.getDocument();
	}

	//----------------------------------------------------------------------

	public static void main(String[] args) throws Exception
	{
		Lm.verifyLicense("YOUR_COMPANY_NAME", "YOUR_PRODUCT_NAME", "YOUR_LICENSE_KEY");

		try
		{
			// Windows の look & feel の設定
			String lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			// If this throws, the stack trace is printed and the window opens with the current
			// default look and feel.
			UIManager.setLookAndFeel(lookAndFeel);
			LookAndFeelFactory.installJideExtension();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Debug mode is on only when the first argument is debug in any letter case, e.g. DEBUG;
		// with no arguments it stays off.
		boolean bDebug = (args.length > 0 && "debug".equalsIgnoreCase(args[0]));

		ConverterGUI frame = new ConverterGUI(bDebug);
		frame.setVisible(true);
	}
}
