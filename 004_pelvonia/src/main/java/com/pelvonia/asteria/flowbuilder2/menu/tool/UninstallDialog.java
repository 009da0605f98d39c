/*
 * A modal dialog that lists the .jar file names found in lib/flowlib under the application base
 * directory. The selection enables Uninstall for one or more entries and Preview for exactly one.
 * Preview loads JarInfo for the selected file and shows it in JarPreviewDialog. Uninstall passes
 * the selected names to a JarManager built over the base directory, reports how many were given,
 * and hides the dialog. Closing only hides the window, so the caller disposes it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * JARファイルのアンインストールダイアログ
 */
class UninstallDialog extends JDialog
{
	private boolean _bOK = false;
	
	/**
	 * コンストラクタ
	 * @param frame 親フレーム
	 */
	public UninstallDialog( JFrame frame )
	{
		super( frame, UI.POPUPMENU_UNINSTALL_JAR, true );
		// Closing the window only hides it, which lets the caller read state afterwards and leaves
		// disposal to the caller.
		setDefaultCloseOperation( HIDE_ON_CLOSE );
		
		// ローカルJARのリストを作る
		JPanel pnlLocal = new JPanel( new BorderLayout() );
		// The file list is read once, at construction, and is not refreshed after an uninstall.
		JList lstLocal = new JList( getLocalJarList() );
		pnlLocal.add( new JLabel( UI.LABEL_LOCAL_JAR ), BorderLayout.NORTH );
		pnlLocal.add( new JScrollPane( lstLocal ) );
		
		// アンインストール・プレビュー・閉じるボタン
		JPanel pnlFoot = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
		final JButton btnUninstall = new JButton( UI.LABEL_UNINSTALL );
		final JButton btnPreview = new JButton( UI.LABEL_PREVIEW );
		btnUninstall.setEnabled( false );
		btnPreview.setEnabled( false );
		
		JButton btnClose = new JButton( UI.LABEL_CLOSE );
		btnClose.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				setVisible( false );
			}
		} );
		
		pnlFoot.add( btnUninstall );
		pnlFoot.add( btnPreview );
		pnlFoot.add( btnClose );
		
		// ダイアログ全体のレイアウト
		getContentPane().add( pnlLocal );
		getContentPane().add( pnlFoot, BorderLayout.SOUTH );
		
		// リストの選択時の処理
		ListSelectionListener lsl = new ListSelectionListener()
		{
			public void valueChanged( ListSelectionEvent e )
			{
				// ローカルのリストの選択個数を求め、何も選択されていなければすべてのボタンをdisabledにする
				// 一つだけ選択されていればプレビューをenabledにして、複数選択ならdisabledにする
				JList sel = (JList)e.getSource();
				int[] idxs = sel.getSelectedIndices();
				// For example, two selected entries enable Uninstall and disable Preview, while no
				// selection disables both.
				btnUninstall.setEnabled( idxs.length > 0 );
				btnPreview.setEnabled( idxs.length == 1 );
				
				// Uninstall becomes the default button whenever it is enabled; otherwise Preview
				// does, even when Preview is itself disabled.
				getRootPane().setDefaultButton( btnUninstall.isEnabled() ? btnUninstall : btnPreview );
			}
		};
		
		lstLocal.setCellRenderer( new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
			{
				Component ret = super.getListCellRendererComponent( 
						list, value, index, isSelected, cellHasFocus );
				((JLabel)ret).setIcon( IconConstants.getImageIcon( "component16.png" ) );
				return ret;
			}
		} );
		
		lstLocal.addListSelectionListener( lsl );
		// アンインストールボタンの処理
		btnUninstall.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				Object[] objs = lstLocal.getSelectedValues();
				// The early return guards against an empty selection, since the list holds only
				// file-name strings that are copied into the array below.
				if ( objs.length == 0 ) return;
				
				String[] files = new String[objs.length];
				for ( int i = 0; i < objs.length; i++ )
				{
					files[i] = (String)objs[i];
				}
				doUninstall( files );
				// The dialog hides after every uninstall, so its stale list is never shown again
				// in this instance.
				UninstallDialog.this.setVisible( false );
			}
		} );
		// プレビューボタンの処理
		btnPreview.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Preview is enabled only for a single selection, so getSelectedValue returns that
				// one file name.
				JarInfo info = getLocalJarInfo( (String)lstLocal.getSelectedValue() );
				if ( info == null )
				{
					// JAR情報の読み込みに失敗した
					MessageDialog.showError( 2283 );
					return;
				}
				doPreview( info );
			}
		} );
		
		pack();
		setLocationRelativeTo( frame );
	}
	
	/**
	 * ローカルJARリストの取得
	 * @return ローカルJARリストの文字列配列
	 */
	private String[] getLocalJarList()
	{
		Application app = Application.getInstance();
		File lib = new File( app.getBaseDir(), "lib/flowlib" );
		// The suffix match is case-sensitive, so A.JAR is not listed.
		String[] ret = lib.list( new FilenameFilter()
		{
			public boolean accept( File dir, String name )
			{
				return name.endsWith( ".jar" );
			}
		} );
		// File.list returns null when the directory is missing or cannot be read, and the dialog
		// then shows an empty list.
		if ( ret == null )
		{
			ret = new String[0];
		}
		return ret;
	}
	
	/**
	 * ローカルJARの情報を取得
	 * @param name ローカルJARファイル名
	 * @return ローカルJARの情報
	 */
	private JarInfo getLocalJarInfo( String name )
	{
		Application app = Application.getInstance();
		File lib = new File( app.getBaseDir(), "lib/flowlib" );
		
		try
		{
			// Both IOException and ProcessorException yield null, which the Preview handler
			// reports as an error.
			return new JarInfo( new File( lib, name ), Locale.getDefault(), 
					"http://www.pelvonia.com/asteria/flowengine/definition" );
		}
		catch ( IOException e )
		{
			return null;
		}
		catch ( ProcessorException e2 )
		{
			return null;
		}
	}
	
	/**
	 * プレビューを表示
	 */
	private void doPreview( JarInfo info )
	{
		Action action = null;
		// No action is passed to the preview dialog.
		JarPreviewDialog dlg = new JarPreviewDialog( this, UI.POPUPMENU_UNINSTALL_JAR, info, action );
		try
		{
			UIUtil.showWindowFitOntoScreen( dlg );
		}
		finally
		{
			dlg.dispose();
		}
	}
	
	/**
	 * アンインストールを実行します
	 * @param files ファイル名
	 */
	private void doUninstall( String[] files )
	{
		Application app = Application.getInstance();
		// The JarManager receives the flowlib, conf and docs/reference directories, all under the
		// base directory.
		JarManager jarManager = new JarManager( new File( app.getBaseDir(), "lib/flowlib" ), 
				new File( app.getBaseDir(), "conf" ), 
				new File( app.getBaseDir(), "docs/reference" ) );
		
		jarManager.uninstall( files );
		
		// The reported count is the number of names passed in, not a result returned by uninstall.
		MessageDialog.showMessage( 2291, 
				Integer.toString( files.length ), AppConstants.APPLICATION_NAME );
	}
}
