/*
 * Walks a flow definition document through SAX callbacks and records where referenced stream
 * definitions occur. Each startElement pushes a PathItem onto pathList and endElement pops it, so
 * the list mirrors the chain of open elements from the root down. Project, Flow, Component,
 * Function and External items are tagged with their name or filepath attribute. A Stream element
 * whose definitionid is a key of the supplied reference map is tagged with that id. When the
 * superclass reports a finished stream definition, the enclosing project, flow and component names
 * go into a TargetResult, whose status says whether the parsed factory still equals the referenced
 * one. Call setFilePath before parsing each file; results build up across files.
 */
package com.pelvonia.asteria.flowengine2.search;

import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.compile.sax.StreamHandler;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamUtil;
import com.pelvonia.xgrep.IdInfo;
import com.pelvonia.xgrep.XGrep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <code>AspectOrientatedHandler</code>は特定のaspectに在るフローを検索するクラスです。
 */
public class AspectOrientatedHandler extends StreamHandler {
    /**
     * アトリビュートマップ。
     */
    protected Map<String, IdInfo> idMap = new HashMap<String, IdInfo>();
    /**
     * パスリスト。
     */
    protected LinkedList<PathItem> pathList = new LinkedList<PathItem>();
    /**
     * ターゲットリスト。
     */
    protected List<AspectOrientatedHandler.TargetResult> results = new ArrayList<AspectOrientatedHandler.TargetResult>(
            20);
    /**
     * ファイルパス。
     */
    private String filePath;
    /**
     * refid。
     */
    private Map<String, StreamFactory> refIdMap;

    /**
     * <code>AspectOrientatedHandler</code>のコンストラクタ。
     * 
     * @param refids
     *            参照のリスト
     */
    public AspectOrientatedHandler(Map<String, StreamFactory> refids) {
        // The map is kept by reference; doStartElement checks its keys and endStreamDefinition
        // reads its values.
        this.refIdMap = refids;
        // Registers the elements whose identifying attribute startElement copies into their
        // PathItem: name for Project, Flow, Component and Function, and filepath for External.
        // Lookup uses the element's namespace and local name, so these entries only match elements
        // in this namespace.
        addIdMapForAttr("http://www.pelvonia.com/asteria/flowengine", "Project", "name");
        addIdMapForAttr("http://www.pelvonia.com/asteria/flowengine", "Flow", "name");
        addIdMapForAttr("http://www.pelvonia.com/asteria/flowengine", "Component", "name");
        addIdMapForAttr("http://www.pelvonia.com/asteria/flowengine", "Function", "name");
        addIdMapForAttr("http://www.pelvonia.com/asteria/flowengine", "External", "filepath");
    }

    /**
     * ファイルパスを設定。
     * 
     * @param filepath
     *            ファイルパス
     */
    public void setFilePath(String filepath) {
        this.filePath = filepath;
        // Clears the element stack so a new document starts with no open elements, even if an
        // earlier parse stopped midway; results are kept, and each one holds the file path that
        // was set when it was recorded.
        pathList.clear();
    }

    /**
     * <code>getFilePath</code>を取得。
     * 
     * @return ファイルパス
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 引数からIdMapを生成。
     * 
     * @param namespaceuri
     *            namespaceuri
     * @param qname
     *            qname
     * @param attrname
     *            attrname
     */
    public void addIdMapForAttr(String namespaceuri, String qname,
            String attrname) {
        // Wraps the attribute name in an IdInfo of TYPE_ATTRIBUTE with a null first argument;
        // startElement reads the attribute under the empty namespace whenever the IdInfo reports a
        // null namespace.
        addIdMap(namespaceuri, qname, new IdInfo(null, attrname,
                IdInfo.TYPE_ATTRIBUTE));
    }

    /**
     * アトリビュートIDマップへアイテムを追加します。
     * 
     * @param namespaceuri
     *            対象要素のNamespaceURI
     * @param qname
     *            対象要素のQname
     * @param info
     *            識別要因の情報<code>IdInfo</code>。
     */
    public void addIdMap(String namespaceuri, String qname, IdInfo info) {
        // A second call for the same namespace and element name replaces the earlier entry, so
        // each element type has at most one identifying attribute.
        idMap.put(XGrep.getCanonicalName(namespaceuri, qname), info);
    }

    /**
     * <b>結果を取得。</b>
     * <p>
     * この関数は検索結果のリストを返します。
     * </p>
     * 
     * @return 検索結果<code>TargetResult</code>のリスト
     */
    public List<AspectOrientatedHandler.TargetResult> getResult() {
        // Returns the live list, so callers also see results added by later parses.
        return results;
    }

    /**
     * <b>パスを追加。</b>
     * <p>
     * この関数はパスをリストの最後へ追加します。
     * </p>
     * 
     * @param path
     *            パス
     */
    protected void addPath(PathItem path) {
        pathList.add(path);
    }

    /**
     * <b>最後のパスを取得。</b>
     * <p>
     * この関数は最後のパスアイテムを取得します。
     * </p>
     * 
     * @return 最後のパス
     */
    protected PathItem getLastPath() {
        // Returns null instead of throwing when no element is open.
        return pathList.size() == 0 ? null : pathList.getLast();
    }

    /**
     * <b>パスを取得。</b>
     * <p>
     * この関数は指定のインデックスにあるパスを取得します。
     * </p>
     * 
     * @param index
     *            位置
     * @return パス
     */
    protected PathItem getPath(int index) {
        // Index 0 is the outermost open element; an index outside the stack throws
        // IndexOutOfBoundsException.
        return pathList.get(index);
    }

    /**
     * <b>最後のパスを取り除く。</b>
     * <p>
     * この関数は最後のパスアイテムを取り除き、そのパスを返します。
     * </p>
     * 
     * @return 取り除きパス
     */
    protected PathItem removeLastPath() {
        // Throws NoSuchElementException on an empty stack, so each call must pair with an earlier
        // addPath.
        return pathList.removeLast();
    }

    /**
     * <b>結果に追加。</b>
     * <p>
     * この関数は結果をリストへ追加します。
     * </p>
     * 
     * @param ret
     *            結果<code>TargetResult</code>である。
     */
    protected void addResult(TargetResult ret) {
        results.add(ret);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        PathItem item = new PathItem(namespaceURI, localName, qName);
        // Looked up by local name rather than qName, so the prefixes used in the document do not
        // affect matching.
        IdInfo idinfo = idMap.get(XGrep.getCanonicalName(namespaceURI,
                localName));
        // Elements without a registered attribute, or with that attribute absent, keep a null id
        // value.
        if (idinfo != null && idinfo.getType() == IdInfo.TYPE_ATTRIBUTE) {
            String nsuri = idinfo.getNamespaceURI() == null ? ""
                    : idinfo.getNamespaceURI();
            item.setIdValue(atts.getValue(nsuri, idinfo.getLocalName()));
        }
        // Pushed before the hook runs, so doStartElement receives the item already on top of the
        // stack.
        addPath(item);
        doStartElement(namespaceURI, localName, qName, atts, item);
    }

    /**
     * 参照対象のStream定義であれば、定義IDと定義名をパスに記録します。
     */
    protected void doStartElement(String namespaceURI, String localName,
            String qName, Attributes atts, PathItem path) {
        // Example: a Stream with definitionid D1 and definitionname Orders, where D1 is a key of
        // refIdMap, gets id value D1 and definition name Orders. Without definitionname the name
        // becomes an empty string. An unknown or missing definitionid leaves the item untouched.
        if ("Stream".equals(localName)) {
            String did = atts.getValue("definitionid");
            if (did != null) {
                String defNm = atts.getValue("definitionname") == null ? ""
                        : atts.getValue("definitionname");
                if (refIdMap.containsKey(did)) {
                    path.setIdValue(did);
                    path.setDefinitionName(defNm);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        // The closing element is popped only after the superclass has handled it, so a callback
        // made during that handling still finds it as the last path item.
        removeLastPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endStreamDefinition(StreamFactory factory) {
        PathItem last = getLastPath();
        // A null id value means the innermost open element carried no recorded id, such as a
        // Stream whose definitionid is not in refIdMap, and then nothing is recorded.
        if (last.getIdValue() == null) {
            return;
        }
        // A name stays UnKnown only when no enclosing element of that kind is open; an enclosing
        // element without a name attribute yields null instead.
        String pnm = "UnKnown", fnm = "UnKnown", cnm = "UnKnown";
        // The walk runs from root to innermost, so when elements of one kind nest, the innermost
        // name wins; matching here uses the local name only and ignores the namespace.
        Iterator<PathItem> itr = pathList.iterator();
        while (itr.hasNext()) {
            PathItem p = itr.next();
            String name = p.getLocalName();
            if (name.equals("Component")) {
                cnm = p.getIdValue();
            } else if (name.equals("Flow")) {
                fnm = p.getIdValue();
            } else if (name.equals("Project")) {
                pnm = p.getIdValue();
            }
        }
        // Example: a matched Stream inside Project P1, Flow F1 and Component C1 yields P1/F1/C1
        // with the Stream's definition name, then gets the current file path and its definition
        // id.
        TargetResult ret = new TargetResult(pnm, fnm, cnm, last
                .getDefinitionName());
        ret.setFilePath(getFilePath());
        ret.setDefinitionId(last.getIdValue());
        // The reference factory registered under this id is compared with the factory just parsed:
        // equal gives Latest, anything else Old.
        StreamFactory outofdate = refIdMap.get(last.getIdValue());
        ret.setStatus(StreamUtil.equalsStreamFactory(outofdate, factory) ? AspectModel.Status.Latest
                : AspectModel.Status.Old);
        addResult(ret);
    }

    /**
     * <code>PathItem</code>パスアイテムを処理する引き。
     */
    class PathItem {
        /**
         * Namespace Uri。
         */
        private String uri;
        /**
         * localName
         */
        private String local;
        /**
         * qName
         */
        private String qname;
        /**
         * idValue
         */
        private String id = null;
        /**
         * 定義名
         */
        private String defName = null;

        /**
         * <code>PathItem</code>のコンストラクタ。
         * 
         * @param uri
         *            uri
         * @param local
         *            local
         * @param qname
         *            qname
         */
        public PathItem(String uri, String local, String qname) {
            // Id value and definition name start null and are filled in later by startElement or
            // doStartElement.
            this.uri = uri;
            this.local = local;
            this.qname = qname;
        }

        /**
         * <b>NamespaceURIを取得。</b>
         * 
         * @return NamespaceURI
         */
        public String getNamespaceURI() {
            return this.uri;
        }

        /**
         * <b>localNameを取得します。</b>
         * 
         * @return localName
         */
        public String getLocalName() {
            return this.local;
        }

        /**
         * <b>Qnameを取得します。</b>
         * 
         * @return qName
         */
        public String getQName() {
            return this.qname;
        }

        /**
         * <b>IDValueを取得します。</b>
         * 
         * @return idValue
         */
        public String getIdValue() {
            return this.id;
        }

        /**
         * <code>id</code>。
         * 
         * @param id
         *            id
         */
        public void setIdValue(String id) {
            // Holds either the registered attribute value or, for a matched Stream, its definition
            // id, which overwrites any earlier value.
            this.id = id;
        }

        /**
         * <b>定義名を取得します。</b>
         * 
         * @return 定義名
         */
        public String getDefinitionName() {
            return this.defName;
        }

        /**
         * 定義名を設定。
         * 
         * @param definitionName
         *            定義名
         */
        public void setDefinitionName(String definitionName) {
            this.defName = definitionName;
        }
    }

    /**
     * <code>TargetResult</code>ターゲット結果クラス。
     */
    public static class TargetResult implements Serializable {
        static final long serialVersionUID = 1802319495447491908L;
        /**
         * ステータス。
         */
        private AspectModel.Status status = AspectModel.Status.UnKnown;
        /**
         * プロジェクト名。
         */
        private String projectName = null;
        /**
         * フロー名。
         */
        private String flowName = null;
        /**
         * コンポーネント名。
         */
        private String componentName = null;
        /**
         * 定義名。
         */
        private String definitionName = null;
        /**
         * 定義ID。
         */
        private String definitionId = null;

        /**
         * ファイルパス。
         */
        private String filePath = null;

        /**
         * <code>TargetResult</code>のコンストラクタ。
         * 
         * @param pnm
         *            pnm
         * @param fnm
         *            fnm
         * @param cnm
         *            cnm
         * @param defName
         *            defName
         */
        public TargetResult(String pnm, String fnm, String cnm, String defName) {
            // Status stays UnKnown, and definition id and file path stay null, until their setters
            // run; endStreamDefinition sets all three.
            this.projectName = pnm;
            this.flowName = fnm;
            this.componentName = cnm;
            this.definitionName = defName;
        }

        /**
         * ステータスを設定。
         * 
         * @param sts
         *            ステータス<code>AspectModel.Status</code>
         */
        public void setStatus(AspectModel.Status sts) {
            this.status = sts;
        }

        /**
         * ステータスを返す。
         * 
         * @return ステータス<code>AspectModel.Status</code>
         */
        public AspectModel.Status getStatus() {
            return this.status;
        }

        /**
         * プロジェクト名を返す。
         * 
         * @return プロジェクト名
         */
        public String getProjectName() {
            return this.projectName;
        }

        /**
         * フロー名を返す。
         * 
         * @return フロー名
         */
        public String getFlowName() {
            return this.flowName;
        }

        /**
         * コンポーネント名を返す。
         * 
         * @return コンポーネント名
         */
        public String getComponentName() {
            return this.componentName;
        }

        /**
         * 定義名を返す。
         * 
         * @return 定義名
         */
        public String getDefinitionName() {
            return this.definitionName;
        }

        /**
         * 定義IDを設定。
         * 
         * @param defId
         *            定義IDを設定
         */
        public void setDefinitionId(String defId) {
            definitionId = defId;
        }

        /**
         * 定義IDを返す。
         * 
         * @return 定義ID
         */
        public String getDefinitionId() {
            return definitionId;
        }

        /**
         * 情報形式。
         * 
         * @return 情報
         */
        public String getFormatId() {
            // Example: definition name Orders and id D1 give Orders, a tab, then D1.
            StringBuilder buf = new StringBuilder(getDefinitionName());
            buf.append("\t").append(getDefinitionId());
            return buf.toString();
        }

        /**
         * ファイルパスを設定。
         * 
         * @param filepath
         *            filepath
         */
        public void setFilePath(String filepath) {
            this.filePath = filepath;
        }

        /**
         * ファイルパスを返す。
         * 
         * @return ファイルパス
         */
        public String getFilePath() {
            return this.filePath;
        }

        /**
         * 文字列を返す。
         */
        @Override
        public String toString() {
            // Builds three newline-separated lines, Target[project/flow/component],
            // Definition[name/id::status] and FilePath[path]; null fields print as null.
            StringBuilder buf = new StringBuilder();
            buf.append("Target[").append(projectName).append('/').append(
                    flowName).append('/').append(componentName).append("]\n");
            buf.append("Definition[").append(getDefinitionName()).append('/')
                    .append(getDefinitionId()).append("::").append(status)
                    .append("]\n");
            buf.append("FilePath[").append(filePath).append("]");
            return buf.toString();
        }
    }
}
