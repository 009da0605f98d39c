package com.pelvonia.asteria.flowbuilder2.menu.help;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.version.ProductInfo;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * 「アプリケーションについて」ダイアログを表示するアクション
 */
public class ShowAboutAction
	extends AbstractAction
{

	public void actionPerformed(ActionEvent e)
	{
		// Requests a garbage collection right before the dialog reads free and total memory.
		System.gc();
		Application app = Application.getInstance();
		AboutDialog dlg = new AboutDialog(app.getMainFrame(), AppConstants.APPLICATION_NAME);
		// The dialog is modal, so this call blocks until it is closed.
		dlg.setVisible(true);
	}

	private static class AboutDialog
		extends JDialog
	{
		public AboutDialog(JFrame parent, String title)
		{
			// The window title is UI.VERSION_INFO; the title argument appears only in the banner
			// text, together with the version.
			super(parent, UI.VERSION_INFO, true);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setResizable(false);
			// Integer division truncates, so 1023 bytes count as 0 KB.
			long freeMem = Runtime.getRuntime().freeMemory() / 1024;
			long totalMem = Runtime.getRuntime().totalMemory() / 1024;
			// Figures are in kilobytes. A total of 262144 and free of 100000 give used 162144,
			// which the grouping pattern shows as "162,144 / 262,144 (KBytes)".
			long usedMem = totalMem - freeMem;
			DecimalFormat df = new DecimalFormat("#,###,###"); //$NON-NLS-1$
			StringBuffer buf = new StringBuffer();
			buf.append(ProductInfo.getCopyright()).append("\n") //$NON-NLS-1$
			   .append("Memory Usage: ") //$NON-NLS-1$
			   .append(df.format(usedMem)).append(" / ") //$NON-NLS-1$
			   .append(df.format(totalMem)).append(" (KBytes)"); //$NON-NLS-1$
			BannerPanel pnl = new BannerPanel(
				title + " " + ProductInfo.getVersion(), //$NON-NLS-1$
				buf.toString(),
				IconConstants.getImageIcon("Designer48.png")); //$NON-NLS-1$
			pnl.setFont(new Font("Tahoma", Font.PLAIN, 11)); //$NON-NLS-1$
			pnl.setBorder(new EmptyBorder(5, 5, 0, 5));
			getContentPane().add(pnl);
			JPanel pnlFoot = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
			JideButton btnOK = new JideButton("OK"); //$NON-NLS-1$
			btnOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Closing with OK disposes the dialog, the same as the window close button.
					dispose();
				}
			});
			pnlFoot.add(btnOK);
			getContentPane().add(pnlFoot, BorderLayout.SOUTH);
			setSize(380, 144);
			setLocationRelativeTo(parent);
		}
	}

}
