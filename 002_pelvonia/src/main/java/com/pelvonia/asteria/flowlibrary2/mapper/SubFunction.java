/*
 * Calls a composite function loaded from another flow, picked by the FilePath and FunctionName
 * properties, and returns several outputs. Once both names are set, setProperty loads a clone so
 * the sub-function's input counts and properties can be queried. init() loads a fresh clone, gives
 * it the number of linked inputs, copies this function's property values onto the sub-function's
 * matching defaults and initializes it. execute runs the clone, writes its first output to the
 * main output and each further output to a sub value named by position. clone() drops the loaded
 * function, so each copy loads its own.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.funclib.FunctionLibManager;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.Iterator;
import java.util.Map;

/**
 * サブフローのコール。<br>
 * 加えて、出力は複数の値を設定できる。<br>
 * 出力は配列になっている。<br>
 * ・index:0<br>
 *    　関数の戻り値<br>
 * ・index:1以降<br>
 * 　　サブフローで内部処理結果で出力された値。順番は出力ポートの順序に依る。
 *
 */
 public class SubFunction extends MultiOutputFunction {

    public static final String FUNCTION_NAME = "SubFunction";

    @Override
	public String getFunctionName(){
        return FUNCTION_NAME;
    }

    // フロー名
    private static final String PROPERTY_FILEPATH     = "FilePath";
    // 関数名
    private static final String PROPERTY_FUNCTION_NAME = "FunctionName";
    // Dummy property
    public static final String PROPERTY_NULL = "***NULL***";

    /**
     * FlowEngineからロードされた関数。
     * このインスタンスは参照のみ。
     */
    private CompositeFunction _function = null;

    /**
     * コンストラクタ
     */
    public SubFunction() {
        super(true);
        try{
        // Calls the parent's setProperty so the override below does not try to load a
        // sub-function; a CompileException is only printed.
        super.setProperty(PROPERTY_NULL, null);
        }
        catch (CompileException e){
        	e.printStackTrace();
        }
    }

    /**
     * 初期化処理
     * <br>プロパティ定義を設定します
     */
    @Override
	protected void internalInit() {
        // These literals match PROPERTY_FILEPATH and PROPERTY_FUNCTION_NAME, which setProperty and
        // init read back.
        registProperty("FilePath",     Value.TYPE_STRING, true);
        registProperty("FunctionName", Value.TYPE_STRING, true);
        registProperty("FunctionName", Value.TYPE_STRING, true);
        registProperty(PROPERTY_NULL, Value.TYPE_STRING, false);
    }

    /**
     * 入力ノードの最小値<br>
     * 関数のものをそのまま利用するか、
     * 関数がロードされていない場合は１を戻す。
     */
    @Override
	public int getMinInputCount() {
        // Until a sub-function is loaded, both the minimum here and the maximum below are 1.
        return (_function == null) ? 1 : _function.getMinInputCount();
    }

    /**
     * 入力ノードの最大値<br>
     * 関数のものをそのまま利用するか、
     * 関数がロードされていない場合は１を戻す。
     */
    @Override
	public int getMaxInputCount() {
        return (_function == null) ? 1 : _function.getMaxInputCount();
    }

    /**
     * プロパティの取得
     */
    @Override
	protected PropertyInfo getPropertyInfo(String name) {
        // Properties registered on this function win over same-named ones of the sub-function.
        PropertyInfo ret = super.getPropertyInfo(name);
        if (ret != null) return ret;
        if (_function != null) {
        	return _function.getPropertyInfo(name);
        }
        return null;
    }

    /**
     * プロパティを設定します
     * @param name プロパティ名
     * @param value プロパティ値
     */
    @Override
	public void setProperty(String name, String value) throws CompileException {
        // Names the loaded sub-function defines go to its defaults; every other name, and every
        // name while nothing is loaded, is stored on this function.
        PropertyInfo info = (_function != null)
	        				? _function.getPropertyInfo(name)
	        				: null;
        if (info == null) {
            // フロー指定用のプロパティを設定
            super.setProperty(name, value);
            // Loads only the first time, so once a function is loaded, changing FilePath or
            // FunctionName here does not reload it, though init() does.
            if (_function == null) {
                String filepath = getPropertyString(PROPERTY_FILEPATH);
                String funcname = getPropertyString(PROPERTY_FUNCTION_NAME);
                setupFunction(filepath,funcname);
            }
        }
        else {
            // サブルーチンのプロパティを設定する
            Value v = info.getDefault();
            try {
                // The string is converted to the default's type and stored in this function's map,
                // so init() can copy it onto a fresh clone. It is also stored in the loaded
                // clone's default, and a failed conversion becomes a CompileException.
                getPropertyMap().put(name,
                                     new Value(v.getType(),value));
                v.setValue(v.getType(), value);
            }
            catch (ValueConvertException e) {
                throw new CompileException(2035,name,value);
            }
        }
    }

    /**
     * 入力ポートのうち、実際に設定されているポートの数を取得します
     * @return 入力ポート数
     */
    private int getLinkCount() {
        // Counts the input items that do not have type 105; e.g. three inputs, one of them type
        // 105, give 2. init() passes this count to the sub-function.
        int ret = 0;
        for (int i = 0; i < getInputList().size(); i++) {
            MappingItem item = getInputList().get(i);
            if (item.getType() != 105) ++ret;
        }
        return ret;
    }

    /**
     * サブフロー関数の読み込みを行う
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     * @throws MapperException サブフローが見つからない場合
     */
    @Override
	public void init(MapperComponent mapper, ExecuteContext context)
    throws MapperException {
        String filepath = getPropertyString(PROPERTY_FILEPATH);
        String funcname = getPropertyString(PROPERTY_FUNCTION_NAME);

        FunctionLibManager flm = FlowEngine.getFunctionLibManager();
        CompositeFunction f = flm.getFunction(getOwner(),getBaseDirectory(),filepath,funcname);
        if (f==null) {
	        throw new MapperException(new CompileException(
	            2207, "[" + filepath + "]" + funcname));
	    }
	    // Replaces any clone loaded by setProperty with a clone of the function just looked up.
	    _function = (CompositeFunction)f.clone();
        _function.setLinkCount(getLinkCount());

        // サブフローの設定値に自分自身の設定値を上書きする
        Iterator<Map.Entry<String,Value>> it = getPropertyMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Value> entry = it.next();
            String name = entry.getKey();
            Value v = entry.getValue();
            PropertyInfo info = _function.getPropertyInfo(name);
            if (info != null) {
                // サブフローで利用されているプロパティと同じものがある場合、
                // サブフローにその値を設定する
                info.getDefault().setValue(v);
            }
        }
        // The sub-function is initialized only after its link count and property values are in
        // place.
        _function.init(mapper,context);
    }

    @Override
	public void term(MapperComponent mapper, ExecuteContext context){
        // Guarded because init() may not have loaded a function.
        if (_function != null) _function.term(mapper,context);
    }

    @Override
	public void beginMapping() throws MapperException {
        // Requires init() to have loaded the function first; the same holds for endMapping and
        // execute.
        _function.beginMapping();
    }

    @Override
	public void endMapping() throws MapperException {
        _function.endMapping();
    }

    /**
     * サブフローの実行
     */
    @Override
	public void execute(ExecuteContext context, Value[] in, Value out)
    throws MapperException {
        _function.execute(context, in);
        // Results are read back from the sub-function, with index 0 being its return value.
        Value[] values = _function.getOutputValues();
        // With no outputs, out and all sub values are left unchanged.
        if (values==null || values.length==0) return;
        if (values[0] == null || values[0].isNull()) {
        	out.setNull();
        }
        else {
        	out.setValue(values[0].getValue());
        }
    	// サブポートの値を設定を行う
        for (int i=1; i<values.length; i++) {
	        // Sub value names are the output index plus one: values[1] goes to "2" and values[2]
	        // to "3". A name with no registered sub value is skipped.
	        Value v = getSubValue(Integer.toString(i+1));
	        if (v != null){
	        	if (values[i] == null || values[i].isNull()) {
	        		v.setNull();
	        	} else {
	        		v.setValue(values[i].getValue());
	        	}
	        }
        }
    }

    /**
     * サブフロー関数のセットアップを行う
     * <p>
     * 関数が存在しない場合、例外
     *
     * @param filepath フロー名
     * @param funcname 関数名
     * @throws CompileException サブフローが見つからない場合
     */
    private void setupFunction(String filepath, String funcname)
    throws CompileException {
        // Returns without loading while either name is null or empty, so the two properties can be
        // set in any order.
        if (filepath==null || funcname==null || filepath.length()==0 || funcname.length()==0) return;
        FunctionLibManager flm = FlowEngine.getFunctionLibManager();
        _function = flm.getFunction(
        	getOwner(),getBaseDirectory(),filepath,funcname);
        if (_function==null) {
            throw new CompileException(2207, "[" + filepath + "]" + funcname);
        }
        _function = (CompositeFunction)_function.clone();
    }

    /**
     * オブジェクトの複製
     */
    @Override
	public Object clone() {
        SubFunction ret = (SubFunction)super.clone();
        // 関数をここでは適用しないので、ここでは
        // ロードされているサブルーチンを複製しない。
        // 必要な時に、都度取得する。
        ret._function = null;
        return ret;
    }

	@Override
	public String getLicenseStr() {
		return "plan-standard";
	}
}
