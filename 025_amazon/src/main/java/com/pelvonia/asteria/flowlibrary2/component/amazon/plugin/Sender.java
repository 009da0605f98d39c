/*
 * Turns each remote operation into a plugin request and parses the XML reply. createRequest fills
 * in the method name, the service id and either the connection name or, when none is set, the
 * access information. send passes the request to PluginUtil.pluginCall. Methods that return lists
 * convert the reply through parseContentsListDocument, and yes/no methods compare the root
 * element's text with "true".
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * サーバへの送信クラスです。
 * 
 */
public class Sender {
    private Context _context;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public Sender(Context context) {
        _context = context;
    }

    /**
     * 指定されたオーナー以下のコンテンツを削除します。
     * 
     * @param id サービスID
     * @param owner オーナー名
     * @param name コンテンツ名
     * @return 削除が正常に行われた場合<code>true</code>、正常に行われなかった場合<code>false</code>
     * @throws IOException
     */
    public boolean deleteContents(int id, String owner, String name) throws IOException {
        PluginRequest req = createRequest(id, "deleteContents");
        req.getParams().putValue("owner", value(owner));
        req.getParams().putValue("name", value(name));
        // Only a root text of exactly "true" counts as success; any other text, including
        // surrounding whitespace, gives false.
        return Boolean.TRUE.toString().equals(
                send(req).getDocument().getDocumentElement().getTextContent());
    }

    /**
     * 指定されたオーナーのコンテンツをドキュメントオブジェクトとして取得します。
     * 
     * @param id サービスID
     * @param owner オーナー名
     * @param name コンテンツ名
     * @return コンテンツのドキュメント
     * @throws IOException
     */
    public Document getContentsDocument(int id, String owner, String name) throws IOException {
        PluginRequest req = createRequest(id, "getContents");
        req.getParams().putValue("owner", value(owner));
        req.getParams().putValue("name", value(name));
        return send(req).getDocument();
    }

    /**
     * リージョンリストを取得します。
     * 
     * @return リージョンリスト
     * @throws IOException
     */
    public List<Row> getRegions() throws IOException {
        // Regions are requested without a service, so id -1 is sent.
        PluginRequest req = createRequest(-1, "getRegions");
        return parseContentsListDocument(send(req).getDocument());
    }

    /**
     * 指定されたコンテナ（オーナー）のコンテンツリストを取得します。
     * 
     * @param id サービスID
     * @param owner オーナー名
     * @return 指定したサービスに応じたコンテンツリスト
     * @throws IOException
     */
    public ContentsList<Row> getContentsList(int id, String owner) throws IOException {
        PluginRequest req = createRequest(id, "getContentsList");
        req.getParams().putValue("owner", value(owner));
        return parseContentsListDocument(send(req).getDocument());
    }

    /**
     * オーナーのリストを取得します。
     * 
     * @param id サービスID
     * @param prefix 前方一致
     * @param marker 次へのマーカー
     * @return 指定したサービスに応じたコンテンツリスト
     * @throws IOException
     */
    public ContentsList<Row> getOwnerList(int id, String prefix, String marker) throws IOException {
        PluginRequest req = createRequest(id, "getOwnerList");
        // Prefix and marker are sent only when set; with a null marker the request carries no
        // marker parameter.
        if (prefix != null)
            req.getParams().putValue("prefix", value(prefix));
        if (marker != null)
            req.getParams().putValue("marker", value(marker));
        return parseContentsListDocument(send(req).getDocument());
    }

    /**
     * オーナーを追加します。
     * 
     * @param id サービスID
     * @param name オーナー名
     * @param region リージョン
     * @return 生成された行又は行が生成できない状況で<code>null</code>（ヌル）
     * @throws IOException
     */
    public Row createOwner(int id, String name, String region) throws IOException {
        PluginRequest req = createRequest(id, "createOwner");
        req.getParams().putValue("name", value(name));
        req.getParams().putValue("region", value(region));
        ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
        // Returns the first row of the reply, or null when the reply had no rows.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * オーナーを削除します。
     * 
     * @param id サービスID
     * @param name オーナー名
     * @return 正常に削除が行われた場合<code>true</code>、正常に行われなかった場合<code>false</code>
     * @throws IOException
     */
    public boolean deleteOwner(int id, String name) throws IOException {
        PluginRequest req = createRequest(id, "deleteOwner");
        req.getParams().putValue("name", value(name));
        return Boolean.TRUE.toString().equals(
                send(req).getDocument().getDocumentElement().getTextContent());
    }

    /**
     * リクエストを生成します。
     * 
     * @param id サービスID
     * @param method メソッド名
     * @return リクエスト
     */
    protected PluginRequest createRequest(int id, String method) {
        PluginRequest request = new PluginRequest(_context.getComponentName());
        VariableList params = new VariableList();
        params.putValue("method.name", value(method));
        // A configured connection name takes precedence; the access information is sent only when
        // the name is null.
        if (_context.getConnectionName() == null)
            params.putValue("access.information", value(_context.getAccessInformationProperties()));
        else
            params.putValue("connection", value(_context.getConnectionName()));
        params.putValue("id", value(id));
        request.setParams(params);
        return request;
    }

    /**
     * Boxes the int so that it reaches the Integer overload.
     */
    private Value value(int num) {
        return value(Integer.valueOf(num));
    }

    private Value value(Integer num) {
        return new Value(num);
    }

    private Value value(String value) {
        return new Value(value);
    }

    private PluginResponse send(PluginRequest request) throws IOException {
        return PluginUtil.pluginCall(request);
    }

    /**
     * XMLレスポンスをコンテンツリストにパースします。
     * 
     * @param doc XMLドキュメント
     * @return コンテンツリスト
     */
    private ContentsList<Row> parseContentsListDocument(Document doc) {
        // The default handler creates empty Rows and ignores every child that is not a D element.
        return parseContentsListDocument(doc, new RowHandler() {
            @Override
            public Row newRow() {
                return new Row();
            }

            @Override
            public void parseElement(Node n, Row r) {
            }
        });
    }

    /**
     * XMLレスポンスをコンテンツリストにパースします。
     * 
     * @param doc XMLドキュメント
     * @param handler ハンドラ
     * @return コンテンツリスト
     */
    private ContentsList<Row> parseContentsListDocument(Document doc, RowHandler handler) {
        ContentsList<Row> list = new ContentsList<Row>();
        // A buffer reused and cleared for each Row; toArray copies it into a new array, so rows
        // never share storage.
        ArrayList<String> row = new ArrayList<String>();
        for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node
                .getNextSibling()) {
            // Only direct children of the root are examined: Tab elements hold rows, and a
            // NextMarker element gives the paging marker. Rows from several Tab elements end up in
            // one list, and a later NextMarker overwrites an earlier one.
            if ((node.getNodeType() == Node.ELEMENT_NODE)
                    && (node.getLocalName().equals("Tab"))) {
                Node table = node.getFirstChild();
                Row rowData = null;
                for (; table != null; table = table.getNextSibling()) {
                    if ((table.getNodeType() == Node.ELEMENT_NODE)
                            && (table.getLocalName().equals("Row"))) {
                        row.clear();
                        Node data = table.getFirstChild();
                        rowData = handler.newRow();
                        for (; data != null; data = data.getNextSibling()) {
                            // D elements become fields in order, while text nodes and other
                            // elements go to the handler with the current Row. E.g.
                            // <Row><D>a</D><D>b</D></Row> yields a Row of size 2 with first a and
                            // last b.
                            if ((data.getNodeType() == Node.ELEMENT_NODE)
                                    && (data.getLocalName().equals("D")))
                                row.add(data.getTextContent());
                            else
                                handler.parseElement(data, rowData);
                        }
                        // setData replaces whatever array newRow put in the Row.
                        rowData.setData(row.toArray(new String[row.size()]));
                        list.add(rowData);
                    }
                }
            } else if ((node.getNodeType() == Node.ELEMENT_NODE)
                    && (node.getLocalName().equals("NextMarker"))) {
                // Without a NextMarker element the list's marker is not set here.
                list.setNextMarker(node.getTextContent());
            }
        }
        return list;
    }

}
