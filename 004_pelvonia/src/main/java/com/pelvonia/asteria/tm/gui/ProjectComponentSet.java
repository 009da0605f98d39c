/*
 * Holds a label, a read-only text field and a button that together let the user pick a project and
 * flow. Pressing the button opens a FlowSelectDialog backed by the project list provider, and an
 * OK result goes through setFlow, which stores both names and shows them in the field.
 * setProjectListProvider must be called before the button is used or getProjectFileName is asked
 * for a set project. layout places the three components in one row with SpringLayout.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.gui.dialog.FlowSelectDialog;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.server.ControllerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ProjectComponentSet {
	/**
	 * Offered in the dialog as an extra choice only when the set was built with bNoneEnabled true.
	 */
	private static final String NONE = "(None)";
	private JLabel _lblFlow;
	private JTextField _txtFlow;
	private JButton _btnSelectFlow;
	
	// 保持するフロー
	private String _project;
	private String _flow;
	
	private boolean _bNoneEnabled;
	
	// プロジェクトリストプロバイダ
	private ProjectListProvider _projectListProvider;

	public ProjectComponentSet() {
		this(false);
	}

	public ProjectComponentSet(boolean bNoneEnabled) {
		this(UI.LABEL_FLOW, bNoneEnabled);
	}
	public ProjectComponentSet(String prompt) {
		this(prompt, false);
	}

	public ProjectComponentSet(String prompt, boolean bNoneEnabled) {
		_lblFlow = new JLabel(prompt);
		_txtFlow = new JTextField(20);
		// The field only displays the selection, so the stored names change only through setFlow.
		_txtFlow.setEditable(false);	// Don't edit
		_btnSelectFlow = new JButton(UI.SELECT_FLOW);
		_btnSelectFlow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectFlow(e);
			}
		}
		);
		_bNoneEnabled = bNoneEnabled;
	}
	/**
	 * プロジェクトリストプロバイダーを設定する
	 * @param provider  プロジェクトリストプロバイダー
	 */
	public void setProjectListProvider(ProjectListProvider provider) {
		_projectListProvider = provider;
	}

	public JLabel getFlowLabel() {
		return _lblFlow;
	}
	public JTextField getFlowText() {
		return _txtFlow;
	}
	public JButton getSelectButton() {
		return _btnSelectFlow;
	}
	
	/**
	 * プロジェクト名を取得する
	 * @return  プロジェクト名
	 */
	public String getProjectName() {
		return _project;
	}
	/**
	 * フロー名を取得する
	 * @return  フロー名
	 */
	public String getFlowName() {
		return _flow;
	}

	/**
	 * The names are stored as given even when the field is blanked, so setFlow("p", null) keeps
	 * "p" as the project but shows empty text, while setFlow("p", "f") shows "p.f".
	 */
	public void setFlow(String project, String flow) {
		_project = project;
		_flow = flow;
		if(project == null || flow == null)
			_txtFlow.setText("");
		else {
			_txtFlow.setText(project + "." + flow);
		}
	}
	public void setTriggerObject(TriggerObject to) {
		// A missing trigger or project id clears both names and the field.
		if(to == null || to.getProjectId() == null) {	// nullの場合
			setFlow(null, null);
		} else {
			setFlow(to.getProjectId().getName(), to.getFlowName());
		}
	}
	
	public Component[] getComponents() {
		return new Component[] {
				_lblFlow, _txtFlow, _btnSelectFlow
		};
	}
	
	/**
	 * コンポーネントをレイアウトする
	 * @param layout  レイアウト
	 * @param parent  レイアウトを追加する親コンテナ
	 * @param above  上に配置するコンポーネント(parentまたは他のコンポーネント)
	 * @param initialX  x座標
	 * @param yPad  Padding
	 */
	public void layout(SpringLayout layout, Container parent, Component above, int initialX, int yPad){
		// ラベルのx座標を定義
		layout.putConstraint(SpringLayout.WEST, _lblFlow, initialX, SpringLayout.WEST, parent);
		// テキストフィールドはラベルの５ピクセル右に配置されると定義
		layout.putConstraint(SpringLayout.WEST, _txtFlow, 5, SpringLayout.EAST, _lblFlow);

		// The button sits 10 pixels right of the field, which sits 5 pixels right of the label, so
		// the row grows from initialX.
		layout.putConstraint(SpringLayout.WEST, _btnSelectFlow, 10, SpringLayout.EAST, _txtFlow);

		// 上に配置するコンポーネントオブジェクトに応じて処理を変える
		Component[] components = getComponents();
		for(int i = 0;i < components.length;i++) {
			// With the parent as anchor, each top edge is yPad below the parent's top; otherwise
			// it is yPad below the bottom of the component above.
			layout.putConstraint(SpringLayout.NORTH, components[i], yPad,
					(above == parent) ? SpringLayout.NORTH : SpringLayout.SOUTH, above);
		}
	}

	
	private void selectFlow(ActionEvent e) {
		// プロジェクト情報を更新する
		if(_projectListProvider instanceof ControllerImpl)
			((ControllerImpl)_projectListProvider).refresh();
		//  FlowSelectDialog
		Window w = SwingUtilities.getWindowAncestor(_btnSelectFlow);
		FlowSelectDialog dlg = new FlowSelectDialog(w, _projectListProvider);
		if(_bNoneEnabled)
			dlg.setAdditionalAlternative(new Object[] { NONE });
		dlg.pack();
		dlg.setLocationRelativeTo(w);
		dlg.setVisible(true);
		
		// On cancel the current selection and field text stay as they were.
		if(dlg.isOK()) {
			setFlow(dlg.getSelectedProjectName(), dlg.getSelectedFlowName());
		}
		dlg.dispose();
	}
	
	public String getProjectFileName() {
		if(_project == null)
			return null;
		// A null project returns null before the provider is touched.
		return _projectListProvider.getProjectFileName(_project);
	}

}
