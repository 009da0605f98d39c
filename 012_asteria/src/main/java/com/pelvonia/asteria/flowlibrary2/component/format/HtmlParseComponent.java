/*
 * Parses the HTML text of the single input stream with jsoup and selects elements with a base
 * selector. Each match becomes one record, and its fields are read either from the element itself
 * or from an element reached by a relative selector. execute builds every record through getValues
 * and getValue. It then emits them all in one record stream or, in loop mode with two or more
 * records, keeps them in _values and hands out one per call: the first from execute and the rest
 * from executeLoop. The page title is kept in _title and attached as a variable to every output
 * stream.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

/**
 * _title and _values carry state from execute into later executeLoop calls, so executeLoop relies
 * on execute having run first in loop mode.
 */
public class HtmlParseComponent extends SimpleComponent {

    /** セレクタ・ベースURLの区切り文字 */
    private static final String SEPARATOR = "/";
    /** 親要素指定文字 */
    private static final String PARENT = "..";

    /** 名称 */
    public static final String COMPONENT_NAME = "HtmlParse";

    /** バリューエラーコード(要素が見つからない場合) */
    protected static final String ELEMENT_NOT_FOUND = "1";
    /** バリューエラーコード(ベースセレクタが指定されていない場合) */
    protected static final String BASE_SELECTOR_NOT_SPECIFIED = "2";
    /** バリューエラーコード(セレクタに誤りがある場合) */
    protected static final String SELECTOR_PARSE_ERROR = "3";
    /** バリューエラーコード(値の変換ができない場合) */
    protected static final String FAILED_TO_CONVERT_ERROR = "4";

    /** 要素未検出時の動作 列挙値:要素未検出時 */
    private static final int STATE_ELEMENT_NOT_FOUND = 1;

    /** 属性値名(ベースセレクタ) */
    private static final String PROPERTY_NAME_BASE_SELECTOR = "BaseSelector";
    /** 属性値名(ベースURL) */
    private static final String PROPERTY_NAME_BASE_URI = "BaseUri";
    /** 属性値名(ループ処理):trueの場合、抽出された要素毎に別のストリームとして出力する。*/
    private static final String PROPERTY_NAME_LOOP_PROCESS = "LoopProcess";
    /** 属性値名(要素未検出時) */
    private static final String PROPERTY_NAME_ELEMENT_NOT_FOUND_EXCEPTION = "ElementNotFoundException";
    /** 属性値名(取得値) */
    private static final String PROPERTY_NAME_VALUES = "Values";

    /** 属性値名(フィールド名) */
    private static final String PROPERTY_NAME_NAME = "Name";
    /** 属性値名(セレクタ):取得対象のセレクタ。親要素は".."と"/"で指定する */
    private static final String PROPERTY_NAME_SELECTOR = "Selector";
    /** 属性値名(解析対象):セレクタによって取得した要素から取得したい値を指定する。 */
    private static final String PROPERTY_NAME_TARGET = "Target";
    /** 属性値名(フィールドデータ型) */
    private static final String PROPERTY_NAME_TYPE = "Type";

    /** ターゲット:本文 */
    private static final String TARGET_TEXT = "#text";
    /** ターゲット:タグ名 */
    private static final String TARGET_TAG_NAME = "#tagName";
    /** ターゲット:ID */
    private static final String TARGET_ID = "#id";
    /** ターゲット:HTML */
    private static final String TARGET_HTML = "#html";
    /** ターゲット:OuterHTML */
    private static final String TARGET_OUTER_HTML = "#outerHtml";
    /** ターゲット:クラス名 */
    private static final String TARGET_CLASS_NAME = "#className";

    /** システム変数名称(Title) */
    private static final String VARIABLE_NAME_TITLE = "Title";

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /** ベースセレクタ */
    private StringProperty _baseSelectorProp = new StringProperty(PROPERTY_NAME_BASE_SELECTOR, true, true);
    /** ベースURL */
    private StringProperty _baseUriProp = new StringProperty(PROPERTY_NAME_BASE_URI, false, true);
    /** ループ処理 */
    private BooleanProperty _loopProp = new BooleanProperty(PROPERTY_NAME_LOOP_PROCESS, false, false, false);
    /** 要素未検出時の動作 */
    private ExceptionProperty _elementNotFoundProp = new ExceptionProperty(PROPERTY_NAME_ELEMENT_NOT_FOUND_EXCEPTION, STATE_ELEMENT_NOT_FOUND);
    /** 取得値 */
    private ExtendedCategoryProperty _valuesProps = new ExtendedCategoryProperty(PROPERTY_NAME_VALUES);

    /** タイトル */
    private Value _title = null;
    /** 未処理の値 */
    private LinkedList<Value[]> _values = null;

    /**
     * Registers the base selector, base URI, loop flag, field definitions and not-found behaviour
     * as properties, and restricts the input connector to one link that is not a container.
     */
    public HtmlParseComponent() {
        // 属性登録
        registerProperty(_baseSelectorProp);
        registerProperty(_baseUriProp);
        registerProperty(_loopProp);
        registerProperty(_valuesProps);
        registerProperty(_elementNotFoundProp);
        // 入力定義
        // 1本の入力
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptType(6);
        // コンテナ:不可
        getInputConnector().setAcceptContainer(false);
        // 出力定義
        getOutputConnector().setAcceptType(16);
    }

    /**
     * Drops any records left over from loop mode when the component terminates.
     */
    @Override
    public void term(ExecuteContext context) {
        _values = null;
    }

    /**
     * ループ処理が発生しうるコンポーネントであることを示す。 コンポーネント内でループ処理を行う場合はtrueを返す。
     *
     * @return ループ処理が発生しうるコンポーネントの場合はtrue
     */
    @Override
    public boolean loopPossibility() {
        // Loop mode needs LoopProcess to be true; even then execute falls back to a single output
        // when fewer than two records are found.
        return _loopProp.booleanValue();
    }

    @Override
    public boolean execute(ExecuteContext context) throws FlowException {
        // An empty base selector is rejected before any parsing, since every record is built from
        // the elements it matches.
        if (_baseSelectorProp.strValue().length() == 0) {
            throw new ComponentExceptionByMessageCode(this, BASE_SELECTOR_NOT_SPECIFIED);
        }

        // ベースURL
        String baseUri = _baseUriProp.strValue();
        // A base URI without a trailing slash gets one, so 'base/dir' becomes 'base/dir/' and
        // relative references resolve inside that directory rather than beside it; an empty base
        // URI is passed on unchanged.
        if (!StringUtil.isEmpty(baseUri) && !baseUri.endsWith(SEPARATOR)) {
            baseUri = baseUri + SEPARATOR;
        }

        StreamDataObject is = getInputConnector().getStream();
        // The whole input is read as one string and parsed with the adjusted base URI.
        Document document = Jsoup.parse(new String(is.strValue()), baseUri);

        // タイトル
        _title = new Value(document.title());

        // The outer try turns a jsoup selector parse error raised anywhere in the block, including
        // from the relative selectors used in getValues, into the same SELECTOR_PARSE_ERROR code
        // as the IllegalArgumentException caught just below.
        try {
            Elements elements = null;
            try {
                elements = document.select(_baseSelectorProp.strValue());
            } catch (IllegalArgumentException e) {
                // セレクタの記述に誤りが見つかった場合はエラー
                ComponentExceptionByMessageCode excep = new ComponentExceptionByMessageCode(this, SELECTOR_PARSE_ERROR, _baseSelectorProp.strValue(), e.getLocalizedMessage());
                excep.setOriginalException(e);
                throw excep;
            }
            // No match for the base selector is an error here, reported with the selector text and
            // the not-found state value.
            if (elements == null || elements.size() == 0) {
                // 要素が取得出来なかった場合
                throw new ComponentExceptionByMessageCode(this, ELEMENT_NOT_FOUND, _baseSelectorProp.strValue(), STATE_ELEMENT_NOT_FOUND);
            }

            List<Value[]> list = getValues(context, elements);
            // Loop output needs both LoopProcess and at least two records; a single record takes
            // the else branch even when LoopProcess is on.
            if (_loopProp.booleanValue() && list.size() > 1) {
                // ループ処理
                _values = new LinkedList<Value[]>(list);
                // The first record is emitted now and removed from _values, so with three records
                // executeLoop later finds two left.
                StreamDataObject os = getNextStream();
                setStreamVariables(os);
                setOutputStream(os);
                return false;
            } else {
                // ループ処理なし
                StreamFactoryRecord factory = (StreamFactoryRecord) getOutputConnector().getStreamFactory();
                StreamDataObject os = factory.create(list);
                setStreamVariables(os);
                setOutputStream(os);
                return true;
            }
        } catch (Selector.SelectorParseException e) {
            // セレクタの記述に誤りが見つかった場合はエラー
            ComponentExceptionByMessageCode excep = new ComponentExceptionByMessageCode(this, SELECTOR_PARSE_ERROR, _baseSelectorProp.strValue(), e.getLocalizedMessage());
            excep.setOriginalException(e);
            throw excep;
        }
    }

    /**
     * Each call emits the next pending record with the same Title variable. It returns 1 while
     * records remain after it and 0 after the last one: with two left it returns 1, then 0.
     */
    @Override
    public int executeLoop(ExecuteContext context) throws FlowException {
        StreamDataObject os = getNextStream();
        setStreamVariables(os);
        setOutputStream(os);
        // 残りが無ければ0、まだあれば1
        return _values.size() == 0 ? 0 : 1;
    }

    /**
     * Every output stream, whether from execute or executeLoop, carries the parsed page's title as
     * the Title variable.
     */
    private void setStreamVariables(StreamDataObject os) {
        // システム変数設定
        os.putStreamVariable(VARIABLE_NAME_TITLE, _title);
    }

    /**
     * Takes the head of _values and wraps it as a one-record stream; LinkedList.removeFirst throws
     * on an empty list, so this is only called while records remain.
     */
    private StreamDataObject getNextStream() throws StreamException {
        Value[] values = _values.removeFirst();
        List<Value[]> list = new ArrayList<Value[]>();
        list.add(values);
        return ((StreamFactoryRecord) getOutputConnector().getStreamFactory()).create(list);
    }

    /**
     * 取得した要素から各々のフィールド値を取得する。
     *
     * @param elements ベースセレクタで取得した要素リスト。要素毎に別レコードになる。
     * @return レコード毎のフィールド値のリスト
     * @throws FlowException セレクタの誤りや値の変換に失敗した場合
     */
    private List<Value[]> getValues(ExecuteContext context, Elements elements) throws FlowException {
        // One Value[] per matched element; inside each array the field order follows the key order
        // of the Values property.
        List<Value[]> list = new ArrayList<Value[]>(elements.size());

        for (Element element : elements) {
            // Notifies the context once per matched element.
            context.notifyRunning();
            // フィールド値を取得
            List<Value> values = new ArrayList<Value>();

            for (String name : _valuesProps.keySet()) {
                Map<String, String> map = _valuesProps.getAttributeMap(name);
                String fieldName = map.get(PROPERTY_NAME_NAME);
                String selector = map.get(PROPERTY_NAME_SELECTOR);
                // A field with no selector reads from the base element itself.
                Element work = element;
                // A selector may start with '..' steps joined by '/': '../../a.x' climbs two
                // parents and then selects 'a.x' there, while '..' alone stops at the parent and
                // reads it directly.
                if (!StringUtil.isEmpty(selector)) {
                    // セレクタからの親要素の扱い
                    while (selector.startsWith(PARENT)) {
                        work = work.parent();
                        // Climbing above the top yields null; the loop stops, the remaining
                        // selector is skipped and the field is read from a null element.
                        if (work == null) {
                            break;
                        }
                        // After removing '..', a following '/' is stripped and the loop looks for
                        // another '..'; anything else, such as '..x', is a syntax error, and an
                        // empty remainder ends the climb.
                        selector = selector.substring(PARENT.length());
                        if (selector.startsWith(SEPARATOR)) {
                            selector = selector.substring(SEPARATOR.length());
                        } else if (!StringUtil.isEmpty(selector)) {
                            // ../以外の記述があった場合文法エラー
                            throw new ComponentExceptionByMessageCode(this, SELECTOR_PARSE_ERROR, selector, "invalid syntax");
                        } else {
                            break;
                        }
                    }
                    // The rest of the selector is applied under the reached element and only its
                    // first match is used; when nothing matches, first() returns null and the
                    // field is built from null.
                    if (work != null && !StringUtil.isEmpty(selector)) {
                        try {
                            work = work.select(selector).first();
                        } catch (IllegalArgumentException e) {
                            // セレクタの記述に誤りが見つかった場合はエラー
                            ComponentExceptionByMessageCode excep = new ComponentExceptionByMessageCode(this, SELECTOR_PARSE_ERROR, selector, e.getLocalizedMessage());
                            excep.setOriginalException(e);
                            throw excep;
                        }
                    }
                }
                // The Type attribute is turned into a value type here, and getValue converts the
                // extracted string to it.
                Value value = getValue(work, fieldName, map.get(PROPERTY_NAME_TARGET), Value.strToType(map.get(PROPERTY_NAME_TYPE)));
                values.add(value);
            }
            list.add(values.toArray(new Value[values.size()]));
        }
        return list;
    }

    /**
     * ターゲットに指定されている値を指定されたデータ型で取得する。
     *
     * @param value 対象要素
     * @param name フィールド名
     * @param target ターゲット
     * @param type データ型
     * @return 取得した値
     * @throws ComponentExceptionByMessageCode 値の変換に失敗した場合
     */
    private Value getValue(Element value, String name, String target, Value.Type type) throws ComponentExceptionByMessageCode {
        // str stays null when no element was reached, so a missing field is still passed to the
        // Value constructor as null instead of being skipped.
        String str = null;
        if (value != null) {
            // The '#'-prefixed targets read element properties; any other target is taken as an
            // attribute name, so 'href' reads that attribute and an absent attribute gives an
            // empty string.
            switch (target) {
                case TARGET_CLASS_NAME:
                    str = value.className();
                    break;
                case TARGET_TAG_NAME:
                    str = value.tagName();
                    break;
                case TARGET_ID:
                    str = value.id();
                    break;
                case TARGET_HTML:
                    // #html gives the inner markup only, while #outerHtml also includes the
                    // element's own tag.
                    str = value.html();
                    break;
                case TARGET_OUTER_HTML:
                    str = value.outerHtml();
                    break;
                case TARGET_TEXT:
                    // #text is the combined text of the element and all its descendants.
                    str = value.text();
                    break;
                default:
                    str = value.attr(target);
                    break;
            }
        }

        // A conversion failure is reported with the field name and the raw string, with the cause
        // attached.
        try {
            return new Value(type, str);
        } catch (ValueConvertException e) {
            // 値へ変換できなかった場合はエラー
            ComponentExceptionByMessageCode excep = new ComponentExceptionByMessageCode(this, FAILED_TO_CONVERT_ERROR, name, str);
            excep.setOriginalException(e);
            throw excep;
        }
    }
}
