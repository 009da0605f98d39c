/*
 * Opens VelocityDialog for a component in the flow builder. On OK it writes the edited values back
 * to the component's properties and adds each change to the event as an undoable edit. Inline mode
 * stores the template text on the component; file mode stores the filename and home, and after
 * confirmation may save a changed template to that file. It also replaces LocalVariables when its
 * rows differ and imports edited stream definitions into upstream output connectors. The numeric
 * string constants are resource keys resolved through the component metadata.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.command.CategoryPropertyImportCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.file.FileHelper;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.gui.property.PropertyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public class VelocityEditor extends ComponentEditor {

	public static final String EDITTIME_LINEFEED = "\n";
	public static final String DEFAULT_ENCODING = "utf-8";
	
	public static final String VELOCITY_EDITOR = "1";
	public static final String PREVIEW = "2";
	public static final String TEMPLATE = "3";
	public static final String LOAD_TEMPLATE = "4";
	public static final String TEMPLATE_LIST = "5";
	public static final String LOAD_TESTDATA = "6";
	public static final String LOAD_LOCALVAR = "7";
	public static final String LOAD_FIELDDEF = "8";
	public static final String INPUT_STREAM = "9";
	public static final String TEST_DATA = "10";
	public static final String SAVE_TEMPLATE = "11";
	public static final String SAVE_TESTDATA = "12";
	public static final String SAVE_LOCALVAR = "13";
	public static final String SAVE_FIELDDEF = "14";
	
	public static final String CONFIRM_UPDATE_TEMPLATE_FILE = "101";
	public static final String FILENAME_NOT_SET = "102";
	public static final String FAIL_LOAD_FIELDDEF = "103";
	
	public static final String PROP_TESTDATA = "TestData";
	
	public static final String TEMPLATE_LIST_FILENAME = "templates.txt";

	/**
	 * bEditable sets whether OK is enabled; the dialog is disposed in the finally block whether
	 * the user cancels, completes the edit, or hits an error.
	 */
	protected void doAction(BaseObjectUndoableEvent e, boolean bEditable) {
		Application app = Application.getInstance();
		Flow flow = (Flow) e.getBaseHolder();
		Component c = (Component)e.getBaseObject();

		VelocityDialog dlg = new VelocityDialog(
				app.getMainFrame(), flow, c);
		try {
			dlg.setEditable(bEditable);
			dlg.setVisible(true);
			
			// キャンセル選択してたら処理中止
			if (!dlg.isOK())
				return;
			
			// 編集後の情報を取得
			VelocityPanel panel = dlg.getPanel();
			String template = panel.getTemplateWithLineFeed();
	    	String mode = panel.isInline() ? "Inline" : "File";
			String filepath = panel.getFilePath();
	    	String filehome = panel.isRelativePath() ? "Relative" : "ProjectOwner";
			String testdata = panel.getTestData();
			CategoryProperty localVar = (CategoryProperty)
				c.getAdditionalProperty("LocalVariables");
	
			CategoryProperty localVarPanel = panel.getLocalVariables();
	    	
			// Each setValue returns an edit that is registered on the event, so the whole dialog
			// result can be undone.
			e.addUndo(c.getProperty("Mode").setValue(mode));
	    	// LocalVariables is replaced only when the panel's rows differ, so an unchanged table
	    	// adds no undo step.
	    	if (!compareCategoryProperty(localVar, localVarPanel)) {
	    		e.addUndo(updateCategoryProperty(localVar, localVarPanel));
	    	}

	    	if (panel.isInline()) {
	    		e.addUndo(c.getProperty("Template").setValue(template));
	    	} else {
	    		e.addUndo(c.getProperty("TemplateFilename").setValue(filepath));
	    		e.addUndo(c.getProperty("TemplateHome").setValue(filehome));
	
	    		// テンプレートに変更があった場合は確認の上ファイルに保存する
	    		if (panel.isTemplateChanged()) {
	    	    	RootContext rc = app.getCurrentRootContext();
	    			String msg = c.getMetaData().getResource(CONFIRM_UPDATE_TEMPLATE_FILE);
	    			// Saving happens only when the current root context is a HomeNode and the
	    			// confirmation returns 0, the first option.
	    			if (rc instanceof HomeNode && 
	    					MessageDialog.showConfirm(msg, 0) == 0) {

	    				HomeNode hn = (HomeNode)rc;
	    				String enc = c.getProperty("TemplateEncoding").getValueAsString();
	    				// "(AutoDetect)" is passed as a null encoding to saveTextFile.
	    				if ("(AutoDetect)".equals(enc)) {
	    					enc = null;
	    				}
	    				// For example, a base directory of "/proj" and a filename of "tmpl/a.vm"
	    				// save to "/proj/tmpl/a.vm"; with a null base directory the relative path
	    				// is used as is.
	    				if ("Relative".equals(filehome)) {
	    					// 相対パスの場合はベースディレクトリを付ける
	    					String baseDir = AppUtil.getCurrentBinder().getBaseDirectory();
	    					if (baseDir != null) {
	    						filepath = baseDir + "/" + filepath;
	    					}
	    				}
	    				new FileHelper(hn.getFileManager()).saveTextFile(template, filepath, enc);
	    			}
	    		}
	    	}
	    	
	    	e.addUndo(c.getProperty("TestData").setValue(testdata));
	    	
	    	// フィールド定義更新する
			StreamDefinition[] streams = panel.getStreamDefinitions();
			// The panel's definitions are matched by position to the input links whose upstream
			// definition has a field definition; links without one do not use up an index.
			if (streams != null && streams.length > 0) {
				ComponentInputConnector icon = (ComponentInputConnector)c.getDefaultInputConnector();
				int idx = 0;
				for (int i = 0; i < icon.getLinkCount(); i++) {
					ComponentOutputConnector ocon = (ComponentOutputConnector) icon.getLink(i).getStartConnector();
					StreamDefinition sd = ocon.getStreamDefinition();
					if (sd != null && sd.getFieldDefinition() != null) {
						StreamDefinition newSd = streams[idx++];
						// A comparison result of 1 skips the import, so no undo step is added for
						// that link.
						if (ComponentUtil.compareStreamDefinition(sd, newSd) == 1) {
							continue;
						}
						e.addUndo(sd.importStreamDefinition(newSd));
					}
				}
			}
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		} catch (PropertyException pe) {
		} finally {
			dlg.dispose();
		}
	}

	/**
	 * Equal only when both tables have the same row count and each row pair matches under
	 * equalsIgnoreOwner, so reordered rows count as different.
	 */
	private static boolean compareCategoryProperty(CategoryProperty prop1, CategoryProperty prop2) {
		if (prop1.getRowCount() != prop2.getRowCount()) {
			return false;
		}
		int len = prop1.getRowCount();
		for (int i = 0; i < len; i++) {
			CategoryItem item1 = prop1.getItem(i);
			CategoryItem item2 = prop2.getItem(i);
			if (!item1.equalsIgnoreOwner(item2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clones each source row with dest as its owner, installs the new list on dest, and returns a
	 * command that holds the old and new lists for undo and redo.
	 */
	private static UndoableEdit updateCategoryProperty(CategoryProperty dest, CategoryProperty src) {
		List<CategoryItem> oldList = dest.getItemList();
		List<CategoryItem> newList = new ArrayList<>();
		for (int i = 0; i < src.getRowCount(); i++) {
			newList.add((CategoryItem) src.getItem(i).clone(dest));
		}
		dest.setItemList(newList);
		return new CategoryPropertyImportCommand(dest, oldList, newList);
	}
}
