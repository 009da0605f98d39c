/*
 * Keeps a project's external-variables references in step with the components placed in its flows.
 * added registers a component's variables unless the flow is loading, and removed drops the
 * reference by file path. During a load, loading installs a one-shot listener that may rewrite a
 * stored path to the project's target path. loaded then attaches the project's ExternalVariables
 * to the component and registers the reference. The popup menu and double-click both open the
 * variables editor.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.menu.edit.EditExternalVariablesAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import javax.swing.Action;

/**
 * 외부 변수 컴포넌트에 대한 Controller
 *
 */
public class ExternalVariablesController extends BaseObjectAdapter {
    
    public ExternalVariablesController() {
    }
    
    public void added(BaseObjectEvent e) {
        Component c = (Component) e.getBaseObject();    
        Flow flow = (Flow) e.getBaseHolder();
        // While the flow is loading, references are registered by loaded instead, so they are not
        // added twice.
        if (flow.isLoading()) {
            return;
        }
        Project project = flow.getOwnerProject();
        ExternalVariablesProperty prop = ExternalVariablesUtil.getVariablesProperty(c);
        ExternalVariables ev = prop.getVariables();
        
        if (ev != null) {
            // The property is reset to whatever the project returns, so the component holds the
            // instance the project keeps.
            ev = project.addExternalVariablesRef(ev, flow);
            prop.setVariables(ev);
        }
    }
    
    public void removed(BaseObjectEvent e) {
        Component c = (Component) e.getBaseObject();    
        Flow flow = (Flow) e.getBaseHolder();
        Project project = flow.getOwnerProject();

        String filepath = ExternalVariablesUtil.getFilePath(c);
        
        project.removeExternalVariablesRef(filepath, flow);
    }
    
    /**
     * Adds a listener for the first change of the component's file-path property only, since it
     * removes itself before doing anything else.
     */
    public void loading(BaseObjectEvent e) {
        Component c = (Component) e.getBaseObject();
        Flow flow = (Flow) e.getBaseHolder();
        final Project project = flow.getOwnerProject();

        final Property filepathProp = ExternalVariablesUtil.getFilePathProperty(c);
        
        PropertyChangeListener l = new PropertyChangeAdapter() {
            public void propertyChanged(PropertyChangeEvent pce) {
                filepathProp.removePropertyChangeListener(this);
                String path = (String) pce.getNewValue();
                
                // A path the project already knows is kept as is; otherwise the project's target
                // path is tried and written back only if it resolves to known variables.
                ExternalVariables ev = project.getExternalVariables(path);
                if (ev != null) {
                    return;
                }
                
                path = project.getTargetPath(path);
                ev = project.getExternalVariables(path);
                
                if (ev != null) {
                    try {
                        pce.getProperty().setValue(path, false);
                    } catch (PropertyException e) {
                        // A rejected value is printed and the original path stays.
                        e.printStackTrace();
                    }
                }
            }
        };
        filepathProp.addPropertyChangeListener(l);
    }
    
    public void loaded(BaseObjectEvent e) {
        Component c = (Component) e.getBaseObject();
        Flow flow = (Flow) e.getBaseHolder();
        Project project = flow.getOwnerProject();

        // Components whose path the project has no variables for are left without variables and
        // without a reference.
        String filepath = ExternalVariablesUtil.getFilePath(c);
        ExternalVariables ev = project.getExternalVariables(filepath);
        if (ev != null) {
            ExternalVariablesUtil.getVariablesProperty(c).setVariables(ev);
            project.addExternalVariablesRef(ev, flow, false);
        }
    }    

    public void menuPopup(BaseObjectMenuEvent e) {
        Action a = getDoubleClickAction(e, UI.EDIT_EXVAR_DIALOG);
        // The action stays visible but is disabled when the flow cannot be edited.
        a.setEnabled(e.isBaseHolderEditable());
        e.addAction(a);
    }
    
    public void onDoubleClick(BaseObjectUndoableEvent e) {
        Component c = (Component) e.getBaseObject();        
        Flow flow = (Flow) e.getBaseHolder();
        ExternalVariablesProperty prop = ExternalVariablesUtil.getVariablesProperty(c);
        ExternalVariables ev = prop.getVariables();
        // With no variables, or with a missing backing file, error 2296 is shown with the path and
        // the editor is not opened.
        if (ev == null || ev.isFileMissing()) {
            MessageDialog.showError(2296, 
                    ExternalVariablesUtil.getFilePath(c));
            return;
        }
        new EditExternalVariablesAction(ev).actionPerformed(null);
    }
}
