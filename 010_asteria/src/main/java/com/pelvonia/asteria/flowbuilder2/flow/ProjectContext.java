/*
 * Wraps a Project as its editing context and answers project list queries for it. The project
 * counts as modified if either its external variable flag or the inherited flag is set, and as
 * compiled only when it is unmodified and no flow has compile status 0. As a ProjectListProvider
 * it knows only this one project: queries naming another project get an empty array or null.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

/**
 * プロジェクトのコンテキストを表します.
 * プロジェクトとして現時点で開いている作業途中のデータを保持します.
 */
public class ProjectContext extends BinderContext implements ProjectListProvider {
    public ProjectContext(RootContext root,Project project) {
        super(root,project);
    }
    
    public Project getProject() {
        return (Project)getBinder();
    }
    
    //----------------------------------------------------------------------
    // フックメソッド
    //----------------------------------------------------------------------
    public boolean isModified() {
        // The external variable flag is checked first, so it counts as a change even when the
        // inherited flag is clear.
        Project project = getProject();
        
        // 外部定義関数の変更あり?
        if (project.isExvarModified()) {
            return true;
        }
        else {
            // 変更フラグ(親フラグ)で変更を判定する
            return super.isModified();
        }
    }
    
    public void resetModified() {
        // 外部定義関数更新フラグをclear
        Project project = getProject();
        // Both flags are cleared, matching the two sources that isModified reads.
        project.setExvarModified(false);
        
        // モデルフラグをclear
        super.resetModified();
    }

    public boolean isCompiled() {
        // プロジェクト全体の変更チェック
        if (isModified()) {
            return false;
        }
        Project project = getProject();
        for (int i = 0; i < project.getFlowCount(); ++i) {
            // フロー単体のコンパイル状態チェック
            FlowContext fc = project.getFlow(i).getFlowContext();
            // A status of 0 in any flow makes the project not compiled; the loop stops at the
            // first such flow.
            if (fc.getCompileStatus() == 0) {
                return false;
            }
        }
        // コンパイル済み
        return true;
    }
    
    
    //----------------------------------------------------------------------------
    // プロジェクトリスト参照プロバイダインタフェース
    //----------------------------------------------------------------------------
    public String[] getProjectNames() {
        // Only the project of this context is reported.
        String[] ret = {getProject().getName()};
        return ret;
    }
    
    public String[] getFlowNames(String project) {
        if (!project.equals(getProject().getName())) {
            // A different project name gives an empty array rather than null.
            return new String[0];
        }
        String[] ret = new String[getProject().getFlowCount()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = getProject().getFlow(i).getName();
        }
        return ret;
    }
    
    public String getProjectFileName(String project) {
        return (project.equals(getProject().getName()))
                    ?getProject().getFilePath()
                    :null;
    }
    
    public VariableList getFlowArguments(String project, String flowName) {
        if (!project.equals(getProject().getName())) {
            return null;
        }
        Flow flow = getProject().getFlow(flowName);
        if (flow == null) {
            return null;
        }
        VariableDefinition vd = flow.getFlowVariables();
        VariableList ret = new VariableList();
        for (int i = 0; i < vd.size(); ++i) {
            Variable v = (Variable)vd.getField(i);
            // Only variables whose access specifier is 1 are returned as flow arguments.
            if (v.getAccessSpecifier() == 1) {
                Value def = v.getDefaultValue();
                if (def == null) {
                    // Without a default, an empty value of the variable's type is used; otherwise
                    // a new Value is built from the default, so the stored default object itself
                    // is not put into the list.
                    def = new Value(v.getType().toValueType());
                } else {
                    def = new Value(def);
                }
                ret.putValue(v.getName(),def);
            }
        }
        return ret;
    }
}
