/*
 * Modal dialog that shows one hint's message with an icon for its message type, a "skip" check
 * box, an optional help button and an OK button. setHint must be called before the dialog is
 * shown, because it fills the message area and the help button reads the stored hint. After the
 * modal display returns, isSkip reports the check box state the user left.
 */
package com.pelvonia.gui.hint;

import com.pelvonia.gui.resource.Resource;
import com.pelvonia.gui.util.Browser;
import com.jidesoft.wizard.IconMultilinePanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * ヒントダイアログ
 */
public class HintDialog extends JDialog {
	private JPanel _pnlMain;
	private JCheckBox _chkSkipMessage;
	private JButton _btnHelp;
	private Hint _hint;

	/**
	 * コンストラクタ
	 * 
	 * @param parent 親フレーム
	 * @param title タイトル
	 */
	public HintDialog( Frame parent, String title ) {
		// The true flag makes the dialog modal, so setVisible(true) blocks the caller until OK
		// hides it.
		super( parent, title, true );
		init();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param parent 親ダイアログ
	 * @param title タイトル
	 */
	public HintDialog( Dialog parent, String title ) {
		super( parent, title, true );
		init();
	}

	/**
	 * 初期化
	 */
	private void init(){
		JPanel pnlFoot = new JPanel( new BorderLayout() );
		
		JPanel pnlWest = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		_chkSkipMessage = new JCheckBox( Resource.getString( "HintDialog.SKIP_MESSAGE" ) );
		pnlWest.add( _chkSkipMessage );
		
		JPanel pnlEast = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

		_btnHelp = new JButton( Resource.getString( "HintDialog.HELP" ) );
		_btnHelp.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				// Guards against a hint without a help file; setHint also hides the button in that
				// case.
				if( _hint.getHelpFile() == null )
					return;
				
				Browser.getInstance().run( _hint.getHelpFile() );
			}
		} );
		JButton btnOK = new JButton( Resource.getString( "Common.OK" ) );
		btnOK.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				// Hiding, not disposing, ends the modal wait in the caller, so isSkip can still be
				// read afterwards.
				setVisible(false);
			}
		} );
		
		pnlEast.add( _btnHelp );
		pnlEast.add( btnOK );
		
		pnlFoot.add( pnlWest, BorderLayout.WEST );
		pnlFoot.add( pnlEast );
		
		_pnlMain = new JPanel( new BorderLayout() );
		_pnlMain.setBorder( new EmptyBorder(20,20,20,20) );
		
		getContentPane().add( _pnlMain );
		getContentPane().add( pnlFoot, BorderLayout.SOUTH );
		setSize( 400, 200 );
	}

	public static void main( String[] args ){
		Frame f = new JFrame();
		HintDialog dlg = new HintDialog( f, "test" );
		dlg.setVisible( true );
	}
	
	/**
	 * ヒントを設定する
	 *
	 * @param hint
	 */
	public void setHint( Hint hint ){
		_hint = hint;
		Icon icon = null;
		// Error, information and warning types get the matching look-and-feel icon. Plain and any
		// other type leave the icon null.
		switch( hint.getMessageType() ){
			case Hint.ERROR_MESSAGE:
				icon = UIManager.getIcon("OptionPane.errorIcon");
				break;
			case Hint.INFORMATION_MESSAGE:
				icon = UIManager.getIcon("OptionPane.informationIcon");
				break;
			case Hint.WARNING_MESSAGE:
				icon = UIManager.getIcon("OptionPane.warningIcon");
				break;
		}
		_pnlMain.add( new IconMultilinePanel( icon, hint.getMessage() ) );
		// The check box starts from the hint's current skip flag.
		_chkSkipMessage.setSelected( hint.isSkip() );
		
		// The help button is shown only when the hint names a help file.
		_btnHelp.setVisible( hint.getHelpFile() != null );
	}
	
	/**
	 * @return ユーザによってこのメッセージをスキップ
	 * する設定となったかどうか
	 */
	public boolean isSkip(){
		// Reads the check box at call time, which in showHint is after the user has closed the
		// dialog.
		return _chkSkipMessage.isSelected();
	}
}
