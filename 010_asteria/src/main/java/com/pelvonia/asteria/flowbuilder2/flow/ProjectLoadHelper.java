/*
 * Collects cross-references while a project is loaded and resolves external variable names that
 * changed since the project was saved. During loading, check records sub-flow properties that name
 * a flow, and getExternalVariables(Element, boolean) looks up each external variable file and
 * records an old-to-new variable id whenever the file or one of its fields was renamed.
 * resolveUnknown then turns an unresolved id of the form EV/file/field into its new id using those
 * records, keeping a ParseException or ParseWarning for each attempt. The collected list, map and
 * set are read back after loading; each stays null until something is recorded.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.constants.FlowConstants;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesParser;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.parser.ParseWarning;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * プロジェクトのロード時に、構成要素の参照情報を管理します.
 * <p>
 *   管理する情報は次の通りです:
 *   <ul>
 *     <li>内部フローを参照するサブフロー</li>
 *     <li>外部定義関数</li>
 *   </ul>
 * </p>
 */
public class ProjectLoadHelper implements FlowConstants {
    /** 外部定義関数等のRootContextです. */
    private HomeNode _home = null;
    
    /** 内部フローへのサブフローを保持します. */
    private List _subflowList = null;
    /** 名称が変更された外部定義関数変数のマップです(キー:旧->値:新). */
    private Map  _evMap = null;
    /** プロジェクトのベースディレクトリです. */
    private String _baseDir = null;
    /** 未解決・名称変更された外部定義関数変数の情報セットです. */
    private Set    _resolveSet = null;
    
    ////////////////////////////////////////////////////////////////////////////////
    // コンストラクタ
    ////////////////////////////////////////////////////////////////////////////////
    public ProjectLoadHelper() {
        // With no root context and no base directory, external variables are always parsed from
        // the project XML.
        this(null,null);
    }
    
    /**
     * コンストラクタです.
     * 
     * @param rc ROOTコンテキスト(<code>HomeNode</code>)
     * @param dir ベースディレクトリ
     */
    public ProjectLoadHelper(RootContext rc,String dir) {
        // HomeNode以外のRootContextは保持しないようにする
        if (rc instanceof HomeNode) {
            // Any other RootContext leaves _home null, which makes getExternalVariables parse the
            // element instead of looking up the file.
            _home = (HomeNode)rc;
        }
        _baseDir = dir;
    }
    
    /** ロードで使用されたROOTコンテキストを取得します. */
    protected HomeNode getHomeNode() {
        return _home;
    }
    
    //--------------------------------------------------------------------------------
    // プロジェクトロード時チェック
    //--------------------------------------------------------------------------------
    /**
     * 構成要素をチェックします.
     * 
     * @param c 構成要素
     */
    public void check(Component c) {
        checkSubFlow(c);
    }
    
    /**
     * 共通関数をチェックします.
     * 
     * @param f 共通関数
     */
    public void check(Function f) {
        checkSubFlow(f);
    }
    
    private void checkSubFlow(BaseObject obj) {
        // タブ文字を含まないサブフロー名を内部フローへの参照として登録する
        for (Iterator it = obj.getProperties(); it.hasNext(); ) {
            Property prop = (Property) it.next();
            // Properties are unwrapped first, so a SubFlowProperty behind a wrapper is still
            // found.
            prop = PropertyUtil.getNakedProperty(prop);
            if ((prop instanceof SubFlowProperty)) {
                SubFlowProperty sp = (SubFlowProperty)prop;
                String flowname = sp.getValueAsString();
                // Null values and values containing a tab character are skipped; only the rest are
                // recorded through addInternalSubFlowProperty.
                if (flowname != null && (flowname.indexOf('\t') == -1)) {
                    addInternalSubFlowProperty(sp);
                }
            }
        }
    }
    
    //--------------------------------------------------------------------------------
    // サブフロー内部フロー名リスト
    //--------------------------------------------------------------------------------
    public void addInternalSubFlowProperty(SubFlowProperty prop) {
        if (_subflowList == null) {
            _subflowList = new ArrayList();
        }
        // The list is created on first use, so getInternalSubFlowPropertyList returns null if no
        // sub-flow was recorded.
        _subflowList.add(prop);
    }
    
    /**
     * プロジェクト内のサブフローの情報セットを取得します.
     * 
     * @return サブフローのセット (<code>SubFlowProperty</code>のリスト)
     */
    public List getInternalSubFlowPropertyList() {
        return _subflowList;
    }

    /**
     * ロード時の外部定義関数変数の解決情報を取得します.
     * 
     * @return 解決情報のリスト (<code>ParseException</code>・<code>ParseWarning</code>のリスト)
     */
    public List getResolveExvarList() {
        // Returns a new list copied from the set; null means resolveUnknown was never called with
        // an EV/ key.
        return (_resolveSet == null) ?null :new ArrayList(_resolveSet);
    }
    
    /**
     * ロード時の変更された外部定義関数を取得します.
     * 
     * @return 変更された外部定義関数のセット (キー:旧->値:新のマップ)
     */
    public Map getChangedExvarMap() {
        if (_evMap == null) {
            return null;
        }
        
        // Every stored key and value starts with EV/, so cutting its length leaves file/field:
        // EV/Old/a mapped to EV/New/b becomes Old/a mapped to New/b.
        String prefix = "EV/";
        int spos = prefix.length();
        
        Map map = new HashMap();
        for (Iterator it = _evMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String key   = (String)entry.getKey();
            String value = (String)entry.getValue();
            
            map.put(key.substring(spos),value.substring(spos));
        }
        return map;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // 外部定義関数
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * 指定した<code>Element</code>から外部定義関数をパースして
     * <code>ExternalVariables</code>インスタンスを生成します.
     * 
     * @param el 外部定義関数のDOMエレメント
     * @param bLoad 実体の外部定義関数をロードする場合は <code>true</code>
     * @return <code>ExternalVariables</code>
     * @exception IOException 入出力例外の場合
     * @exception ParseException パース例外の場合
     */
    public ExternalVariables getExternalVariables(Element el,boolean bLoad)
        throws IOException,ParseException
    {
        // Without bLoad, or without a HomeNode, the instance comes only from the XML element and
        // no rename records are made.
        if (!bLoad || (_home == null)) {
            // xmlファイル解析による生成
            ExternalVariablesParser parser = new ExternalVariablesParser();
            return parser.parse(el);
        } else {
            String filepath1 = el.getAttribute("filepath");
            String filepath2 = null;
            // Boolean.valueOf takes only a case-insensitive true as true, so a missing or other
            // absolute attribute means the path is relative. With base directory /p and filepath
            // ev/x, /p/ev/x is tried first and ev/x second.
            if ((_baseDir != null) && !Boolean.valueOf(
                el.getAttribute("absolute")).booleanValue()
            ) {
                // ベースディレクトリからの相対パスを優先し、
                // 見つからない場合は元のパスを使用する
                filepath2 = filepath1;
                filepath1 = _baseDir + '/' + filepath1;
            }
            ExternalVariables ret = _home.getExternalVariables(filepath1);
            if ((ret == null) && (filepath2 != null)) {
                ret = _home.getExternalVariables(filepath2);
            }
            if (ret == null) {
                // A file the HomeNode cannot find yields null, and no rename records are made for
                // it.
                return null;
            }

            // ID->Name関係をチェックし、変更されている場合には一時情報として保持する
            String vName = el.getAttribute("name");
            // bName marks a rename of the whole file; when it is set, every matched field is
            // recorded even if the field kept its name.
            boolean bName = !vName.equals(ret.getName());
            
            NodeList fieldList = el.getElementsByTagNameNS(
                el.getNamespaceURI(), "Field");
            if (fieldList != null && fieldList.getLength() > 0) {
                HashMap map = new HashMap();
                VariableDefinition vd = ret.getVariables();
                for (int i = 0; i < vd.size(); ++i) {
                    // ID値をキーとするテーブルになっているので注意
                    Variable v = (Variable)vd.getField(i);
                    // Fields are matched by id, not by name, so a renamed field is still found.
                    map.put(v.getId(),v);
                }
                for (int i = 0; i < fieldList.getLength(); ++i) {
                    Element elField = (Element)fieldList.item(i);
                    String fName    = elField.getAttribute("name");
                    String id = elField.getAttribute("id");
                    Variable v = (Variable)map.get(id);
                    // Saved fields whose id is not in the loaded file are skipped and get no
                    // record.
                    if (v != null) {
                        // 変更ありチェックはここで行う。
                        if (bName || !v.getName().equals(fName)) {
                            if (_evMap == null) {
                                _evMap = new HashMap();
                            }
                            // 旧/新の順にキー登録する
                            StringBuffer buf1 = new StringBuffer();
                            StringBuffer buf2 = new StringBuffer();
                            final String root = "EV"; // 未解決変数のvarRootを"EV"にする
                            buf1.append(root).append('/');
                            buf2.append(root).append('/');
                            buf1.append(vName).append('/');
                            buf2.append(ret.getName()).append('/');
                            buf1.append(fName);
                            buf2.append(v.getName());
                            // Example: the element names file Old with field a, and the loaded
                            // file is New with field b under the same id; the entry EV/Old/a maps
                            // to EV/New/b.
                            _evMap.put(buf1.toString(),buf2.toString());
                        }
                    }
                }
            }
            return ret;
        }
    }
    
    /**
     * 指定した未解決の外部定義関数変数を、名称変更情報を用いて解決します.
     * 解決の成否は解決情報として記録されます.
     * 
     * @param  key キー(Varid)
     * @return 外部定義関数内部で定義されている変数のVarid
     *         ("EV/外部定義関数名/新しい変数名"の形式)。
     *         解決できない場合は<code>null</code>
     */
    public String resolveUnknown(String key) {
        // 外部定義関数で未解決なキーかを判定する
        String prefix = "EV/";
        // Ids outside the EV/ namespace are not handled here and are not recorded.
        if (!key.startsWith(prefix)) {
            return null;
        }
        String ret = null;
        if (_evMap != null) {
            ret = (String)_evMap.get(key);
        }
        if (_resolveSet == null) {
            _resolveSet = new HashSet();
        }
        // Every EV/ key is recorded: a ParseException with the id minus EV/ when no rename is
        // known, otherwise a ParseWarning with old and new ids minus EV/. For EV/Old/a mapped to
        // EV/New/b, the warning gets Old/a and New/b, and EV/New/b is returned.
        if (ret == null) {
            // 未解決の外部定義関数変数
            _resolveSet.add(new ParseException(2296,
                key.substring(prefix.length())
            ));
        } else {
            // 解決済みの外部定義関数 - 名称変更あり
            String s1 = key.substring(prefix.length());
            String s2 = ret.substring(prefix.length());
            _resolveSet.add(new ParseWarning(1232,s1,s2));
        }
        return ret;
    }
}
