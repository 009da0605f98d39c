/*
 * Shows a server-side library management dialog, guarded by an administrator password check, and
 * afterwards can open FSMC in a browser. actionPerformed runs the steps in order: it rechecks that
 * the action is enabled, calls authenticateAdministrator, builds a FlowAdminClient over the node's
 * client for ExtLibDialog, and then asks about a reboot. The password check uses its own separate
 * client. That client logs in and then logs straight out, so the verification leaves no session
 * behind. FSMC is opened only when the dialog reports that a reboot is needed and the user leaves
 * the checkbox ticked.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.gui.login.LoginAddress;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.util.JOptionPaneUtil;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.gui.util.Browser;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * 外部JAR紐づけ管理のアクション定義
 */
public class ExtJarGetPutAction extends AbstractHomeNodeAction
{
	/**
	 * インスタンスを構築します。
	 */
	public ExtJarGetPutAction()
	{
		putValue( NAME, UI.POPUPMENU_EXT_JAR_GETPUT );
	}
	
	/**
	 * 有効状態を取得します。
	 * @param rc  RootContext のオブジェクト。
	 * @return 有効状態。true=有効、false=無効。
	 */
	public boolean isEnabled( RootContext rc )
	{
		// The action is enabled only for a ServerHomeNode, and actionPerformed relies on that when
		// it casts the root context.
		return super.isEnabled( rc ) && ( rc instanceof ServerHomeNode );
	}

	/**
	 * アクションを実行します。
	 * @param e  ActionEvent のオブジェクト。
	 */
	public void actionPerformed( ActionEvent e )
	{
		if ( !isEnabled() )
		{
			return;
		}
		
		Application app = Application.getInstance();
		ServerHomeNode shn = (ServerHomeNode) getRootContext();
		
		// Cancelling the password prompt or failing every attempt ends the action before any admin
		// client is created.
		if ( !authenticateAdministrator( app, shn ) )
		{
			return;
		}
		
		// This client wraps the node's existing connection and is handed to the dialog; it is
		// separate from the one used for authentication.
		FlowAdminClient client = new FlowAdminClient( shn.getClient() );
		
		try
		{
			ExtLibDialog dlg = new ExtLibDialog(app, client);
			try
			{
				UIUtil.showWindowFitOntoScreen( dlg );
				
				// checkReboot is read once the dialog returns, and the reboot prompt appears only
				// when it reports true.
				if (dlg.checkReboot() &&
					showRebootMessageDialog(app.getMainFrame())) {
					openFSMC( (LoginAddress) shn.getServerInfo() );
				}
			}
			finally
			{
				// Disposing in finally releases the dialog even when a client exception escapes.
				dlg.dispose();
			}
		}
		catch (AsteriaClientException ae)
		{
			MessageDialog.showError(ae);
		}
	}
	
	/**
	 * 管理者認証を行います。
	 * @param app    Application のオブジェクト。
	 * @param node   ServerHomeNode のオブジェクト。
	 * @return 認証結果。true=認証結果 OK、false=認証結果 NG。
	 */
	protected boolean authenticateAdministrator( Application app, ServerHomeNode node )
	{
		Component parentComponent = app.getMainFrame();
		// A fresh client is built from the node's SOAP URL and given the application proxy
		// settings, so the password check does not touch the node's own session.
		FlowAdminClient client = new FlowAdminClient( ((LoginAddress) node.getServerInfo()).getSOAPURLString() );
		
		app.getProxySetting().applyTo( client );
		
		String message = BuilderInfo.getInstance().getFormatString( 1901, "/asu" );
		boolean authFailed = false;
		// The user gets at most three attempts.
		int retryCount = 3;
		
		while ( retryCount > 0 )
		{
			String value = JOptionPaneUtil.showInputPasswordDialog( parentComponent, message, UI.AUTHENTICATION, JOptionPane.QUESTION_MESSAGE );
			
			// A null value means the prompt was cancelled, which returns false at once with no
			// error message.
			if ( value == null )
			{
				return false;
			}
			
			try
			{
				Password pass = new Password( value.toCharArray() );
				// A non-null session means success. A null session just re-prompts without setting
				// authFailed, so three null sessions return false silently, while any exception
				// leads to the error dialog after the loop.
				String sessionId = client.login( "/asu", pass, LoginUtil.getDefaultLifetime() );
				
				// セッションが得られなければ再入力させる
				if ( sessionId != null )
				{
					return true;
				}
			}
			catch ( Exception e )
			{
				authFailed = true;
			}
			finally
			{
				// The client logs out on every path, including success, and errors from logout are
				// ignored.
				if ( client.isLogined() )
				{
					try
					{
						client.logout();
					}
					catch ( Exception ex )
					{
					}
				}
			}
			
			retryCount --;
		}
		
		if ( authFailed )
		{
			MessageDialog.showError( 1902 );
		}
		
		return false;
	}
	
	/**
	 * 再起動確認のメッセージダイアログを表示します。
	 * @param parentComponent  親コンポーネント。
	 * @return FSMCを起動するか否か。true=FSMCを起動する、false=FSMCを起動しない。
	 */
	protected boolean showRebootMessageDialog(Component parentComponent)
	{
		String message = BuilderInfo.getInstance().getMessage(
								  1900);
		JCheckBox chk = new JCheckBox(UI.POPUPMENU_OPEN_FSMC,	true);
		Object[] opts = {message, chk};
		
		// The dialog's return value is ignored and only the checkbox decides the result. Because
		// the checkbox starts ticked, closing the dialog still returns true.
		JOptionPane.showConfirmDialog( parentComponent,
									   opts,
									   null,
									   JOptionPane.DEFAULT_OPTION );
		
		return chk.isSelected();
	}
	
	/**
	 * FSMCをブラウザで開きます。
	 * @param address アドレス情報
	 */
	protected void openFSMC(LoginAddress address)
	{
		Browser.getInstance().run( LoginUtil.getFSMCURL(address) );
	}
}
