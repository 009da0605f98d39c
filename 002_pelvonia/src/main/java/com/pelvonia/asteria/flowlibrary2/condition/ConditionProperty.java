/*
 * String property holding a condition expression and delegating its evaluation to a replaceable
 * ConditionEvaluator chosen by mode. The "Artemis" mode uses R2ConditionEvaluator. "Any one" and
 * "All" use DefaultConditionEvaluator with an OR or AND record relation. Before each evaluate,
 * getEvaluator or check, the current string value is pushed into the evaluator so that it always
 * works on the latest expression.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.condition.old.R2ConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * 条件式のプロパティを表すクラスです。
 * 条件判定部分へのインターフェースを提供します。
 * 
 *
 */
public class ConditionProperty extends StringProperty
{
    /**
     * Modes are compared by identity throughout, so only the three constants below should be used.
     */
    public static class Mode
    {
        String _name;
        private Mode(String name) {_name = name;}
        public String toString() {return _name;}
    }

    public static final Mode MODE_OLDSPEC = new Mode("Artemis");
    public static final Mode MODE_NEWSPEC_ANY = new Mode("Any one");
    public static final Mode MODE_NEWSPEC_ALL = new Mode("All");

    /**
     * Matching is exact and case-sensitive; an unknown name returns null, and a null name throws
     * NullPointerException.
     */
    public static Mode strToMode(String name) {
        if (name.equals(MODE_OLDSPEC.toString())) {
            return MODE_OLDSPEC;
        }
        else if (name.equals(MODE_NEWSPEC_ANY.toString())) {
            return MODE_NEWSPEC_ANY;
        }
        else if (name.equals(MODE_NEWSPEC_ALL.toString())) {
            return MODE_NEWSPEC_ALL;
        }
        return null;
    }
    
    private ConditionEvaluator _evaluator = new DefaultConditionEvaluator();
    /**
     * Because the mode starts as All, a later setMode(MODE_NEWSPEC_ALL) returns early and this
     * initial evaluator is kept rather than rebuilt with RELATION_AND.
     */
    private Mode _mode = MODE_NEWSPEC_ALL;
    /**
     * Stays 0 until setStreamType is called, for example by the compiler from the preceding stream
     * factory.
     */
    private int _streamType = 0;

    /**
     * 条件式を設定するコンストラクタです。
     * @param name プロパティの名前
     */
    public ConditionProperty(String name) {
        super(name, false, true, null);
    }

    /**
     * 条件式を設定するコンストラクタです。
     * @param name プロパティの名前
     * @param required 必須項目フラグ
     */
    public ConditionProperty(String name, boolean required) {
        super(name, required, true, null);
    }

    /**
     * 条件式を設定するコンストラクタです。
     * @param name プロパティの名前
     * @param required 必須項目フラグ
     * @param mapable true ならば値に Mapable を利用できる
     */
    public ConditionProperty(String name, boolean required, boolean mapable) {
        super(name, required, mapable, null);
    }

    /**
     * 条件式を設定するコンストラクタです。
     * @param name プロパティの名前
     * @param required 必須項目フラグ
     * @param mapable true ならば値に Mapable を利用できる
     * @param value プロパティ値
     */
    public ConditionProperty(String name, boolean required, boolean mapable, String value) {
        super(name, required, mapable, value);
    }

    /**
     * 条件式で使用する変数を保持するオブジェクトを受け取り、保持します。
     * @param ctx 条件式で使用する、変数を保持したオブジェクトのコンテキスト
     */
    public void initVariables(ExecuteContext ctx) {
        _evaluator.init(ctx);
    }

    /**
     * 条件式を評価します。
     * @param stream 条件式の評価対象ストリーム
     * @return 評価の結果
     * @throws ConditionException 評価できなかった際に発生
     */
    public boolean evaluate(StreamDataObject stream) throws ConditionException {
        _evaluator.setConditionExpr(strValue());
        return _evaluator.evaluate(stream);
    }

    /**
     * 条件式を実際に評価する、抽象的なインターフェースを返します。
     * @return 条件式を実際に評価するインターフェース
     */
    public ConditionEvaluator getEvaluator() throws ConditionException {
        _evaluator.setConditionExpr(strValue());
        return _evaluator;
    }

    /**
     * モードを取得します。
     * @return モード
     */
    public Mode getMode() {
        return _mode;
    }

    /**
     * 条件式の評価モードを設定します。
     * @param mode 条件式の評価モード
     */
    public void setMode(Mode mode) {
        if (mode == null) {
            throw new IllegalStateException();
        }
        // An unchanged mode keeps the existing evaluator, together with any context and stream
        // type already given to it.
        if (mode == _mode) {
            // 同じなら何もしない
            return;
        }
        // A real mode change creates a new evaluator, so any earlier initVariables or
        // setStreamType call must be repeated after setMode.
        if (mode == MODE_OLDSPEC) {
            _evaluator = new R2ConditionEvaluator();
        }
        else {
            DefaultConditionEvaluator dce = new DefaultConditionEvaluator();
            if (mode == MODE_NEWSPEC_ALL) {
                dce.setRecordRelation(DefaultConditionEvaluator.RELATION_AND);
            }
            else {
                dce.setRecordRelation(DefaultConditionEvaluator.RELATION_OR);
            }
            _evaluator = dce;
        }
        _mode = mode;
    }

    public int getStreamType() {
        return _streamType;
    }
    
    public void setStreamType(int type) {
        _streamType = type;
        // The type is always stored on the property, but only a DefaultConditionEvaluator receives
        // it; the R2 evaluator ignores it.
        if (_evaluator instanceof DefaultConditionEvaluator) {
            ((DefaultConditionEvaluator)_evaluator).setStreamType(type);
        }
    }
    
    /**
     * Compile-time check: the default evaluator is bound to the variables, parses the expression,
     * and is unbound in finally even when parsing throws.
     */
    void check(NamedVariables variables) throws ConditionException {
        String s = strValue();
        _evaluator.setConditionExpr(s);
        if (_evaluator instanceof DefaultConditionEvaluator) {
            DefaultConditionEvaluator ev = (DefaultConditionEvaluator)_evaluator;
            try {
                ev.init(variables);
                ev.parse();
            }
            finally {
                ev.init((NamedVariables)null);
            }
        }
    }
    
    public void assign(Property prop) {
        super.assign(prop);
        ConditionProperty cp = (ConditionProperty)prop;
        // Clearing _mode first stops setMode from returning early, so a new evaluator for the
        // copied mode is always built, and the copied stream type then reaches it.
        _mode = null;
        setMode(cp._mode);
        setStreamType(cp._streamType);
    }
}
