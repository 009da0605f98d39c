/*
 * Shows a modal dialog with a task label, a percentage bar and a Cancel button. It serves as a
 * ProgressListener for long work. Each progress event updates the label and the bar, and endTask
 * hides the dialog. Cancel only sets a flag and disposes the dialog; the next progress event is
 * then marked canceled, so the worker must check the event to stop.
 */
package com.pelvonia.gui.progress;

import com.jidesoft.swing.JideBoxLayout;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

public class ProgressDialog extends JDialog implements ProgressListener {
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");
	
	private boolean _bCancel = false;
	
	private JLabel _lblName;
	private JProgressBar _bar;
	
	public ProgressDialog(Frame frame, String title) {
		super(frame, title, true);
		init();
	}
	
	public ProgressDialog(Dialog dialog, String title) {
		super(dialog, title, true);
		init();
	}
	
	private void init() {
		// The window close box does nothing, so the only way to cancel is the button, which sets
		// the flag.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setResizable(false);
		this.getContentPane().setLayout(new JideBoxLayout(this.getContentPane(), JideBoxLayout.Y_AXIS));
		
		_lblName = new JLabel(" ");
		
		_bar = new JProgressBar(0, 100);
		_bar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		_bar.setStringPainted(true);
		
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnCancel = new JButton(RESOURCE.getString("Common.CANCEL"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_bCancel = true;
				dispose();
			}
		});
		pnlFoot.add(btnCancel);
		
		this.getContentPane().add(_lblName, JideBoxLayout.FIX);
		this.getContentPane().add(_bar, JideBoxLayout.VARY);
		this.getContentPane().add(pnlFoot, JideBoxLayout.FIX);
		
		this.setSize(400, 120);
		this.setResizable(false);
		// A null argument centers the dialog on the screen.
		this.setLocationRelativeTo(null);
	}
	
	public static void main(String[] args) {
		ProgressDialog dlg = new ProgressDialog((Frame)null, "test");
		dlg.setVisible(true);
	}
	
	public void startTask(ProgressEvent e) {
	}
	
	public void progress(ProgressEvent e) {
		// After Cancel the event is flagged and the display is left unchanged.
		if (_bCancel) {
			e.cancel();
			return;
		}
		
		if (e.getTaskName() != null) {
			_lblName.setText(e.getTaskName());
		}
		
		int taskCnt = e.getTaskCount();
		int curTask = e.getCurrentTask();
		int subCnt = e.getSubTaskCount();
		int curSub = e.getCurrentSubTask();

		// Each task takes an equal share of 100. With 4 tasks, task 1 and subtask 4 of 10: 25 +
		// 25*5/10 = 37.5, shown as 37%. Without subtasks a finished task counts in full: 25 + 25 =
		// 50%.
		double nTask = 100.0 / taskCnt;
		double value = curTask * nTask;
		if (subCnt > 0 && curSub != -1) {
			double d = nTask * (curSub + 1) / subCnt;
			value += d;
		} else {
			value += nTask;
		}
		
		// The cast truncates, so 37.5 shows as 37.
		int nValue = (int)value;
		_bar.setValue(nValue);
		_bar.setString(nValue + "%");
	}

	public void endTask(ProgressEvent e) {
		setVisible(false);
	}
}
