/*
 * Finishes compiling a condition filter component by wiring its mode property into its condition
 * property. After the base compile, postCompile reads the selected mode and passes it to the
 * condition property. It then passes on the stream type of the preceding component, if there is
 * one. Finally it parses and checks the expression against the owning flow's named variables. The
 * mode must be applied before the stream type, because changing the mode replaces the evaluator
 * and the new one only receives stream types set afterwards. Each failure is reported through
 * onError with a numeric code rather than thrown.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.execute.CompileContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentHelper;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

/**
 * 条件フィルターコンポーネントのコンパイルを実行するクラスです。
 * 条件フィルターコンポーネントで使用される、モードプロパティと条件式プロパティを結びつけます。
 *
 */
public class ConditionCompiler extends ComponentCompiler {

    private Component _component;

    /**
     * コンストラクタです。
     * @param component このクラスが登録されるコンポーネント
     */
    public ConditionCompiler(Component component) {
        super(component);
        _component = component;
    }

    /*
     * (非 Javadoc)
     * @see com.pelvonia.asteria.flowengine2.flow.ComponentCompiler#postCompile()
     */
    protected void postCompile() {
        ConditionModeProperty modeProp = (ConditionModeProperty)_component.getProperty(ConditionComponent.PROPERTY_MODE);
        ConditionProperty.Mode mode = null;
        try {
            // If reading the mode fails, error 2034 is reported with the property name and its raw
            // text, and compilation stops without touching the condition property.
            mode = modeProp.getMode();
        }
        catch (PropertyException ex) {
            onError(2034, modeProp.getName(), modeProp.getValue().strValue());
            return;
        }

        ConditionProperty conditionProp = (ConditionProperty)_component.getProperty(ConditionComponent.PROPERTY_CONDITION);
        conditionProp.setMode(mode);
        // When no preceding stream factory exists, the condition property keeps whatever stream
        // type it already had.
        StreamFactory factory = ComponentHelper.getPreviousStreamFactory(_component);
        if (factory != null) {
            conditionProp.setStreamType(factory.getType());
        }
        // Empty expressions and expressions supplied through a macro are not parsed here.
        if (!conditionProp.isNull() && (conditionProp.getMacro() == null)) {
            try {
                // The context is built from the owning flow so that check can see the flow's named
                // variables.
                CompileContext context = new CompileContext(_component.getOwnerFlow());
                conditionProp.init(context);
                conditionProp.check(context.getNamedVariables());
            }
            catch (ConditionException ex) {
                onError(2035, conditionProp.getName(), ex.getMessage());
            }
            catch (Throwable e)
            {
                log.error(e);
                onError(2035, conditionProp.getName(), e.getMessage());
            }
        }
    }
}
