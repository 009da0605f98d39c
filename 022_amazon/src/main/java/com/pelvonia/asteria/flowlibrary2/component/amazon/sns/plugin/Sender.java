/*
 * Client side of the SNS plugin. Each public method builds a plugin request whose method name
 * equals a Receiver method, sets that method's parameters, sends it, and parses the reply into a
 * ContentsList of rows. The converters turn rows into Topic or Application objects by reading
 * columns by position, so they depend on the column order Receiver writes. Create and delete
 * return the object for the first row, or null when the reply has no rows.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContentsList;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.Row;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.SenderBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SNS 上部コンポーネントデータ送信プラグイン.
 */
public class Sender extends SenderBase implements SNSPlugin {

    /**
     * コンストラクトします.
     * 
     * @param context Context context.
     */
    public Sender(Context context) {
        super(context);
    }

    /**
     * トピックを取得します.
     * 
     * @throws IOException 通信エラー
     */
    public List<Topic> getTopics() throws IOException {
        // METHOD_GET_TOPICS holds the name of Receiver.getTopics, which builds the reply. No
        // parameters are needed.
        PluginRequest req = createRequest(METHOD_GET_TOPICS);
        return convert(parseContentsListDocument(send(req).getDocument()));
    }

    /**
     * Topic 変換
     * 
     * @param list ContentsList
     * @return Topic List
     */
    private List<Topic> convert(ContentsList<Row> list) {
        List<Topic> ret = new ArrayList<>();

        // Each row is display name, then ARN. Column 1 becomes the Topic ARN and the first column
        // its name, so a row (orders, <arn>) gives Topic(<arn>, orders).
        for (Row r : list) {
            ret.add(new Topic(r.get(1), r.first()));
        }

        return ret;
    }

    /**
     * アプリケーションを取得します.
     * 
     * @throws IOException 通信エラー
     */
    public List<Application> getApplications() throws IOException {
        PluginRequest req = createRequest(METHOD_GET_APPLICATIONS);
        return convertToApplications(parseContentsListDocument(send(req).getDocument()));
    }

    /**
     * 変換
     * 
     * @param list ContentsList
     * @return Application List
     */
    private List<Application> convertToApplications(ContentsList<Row> list) {
        List<Application> ret = new ArrayList<>();
        for (Row r : list) {
            // Receiver writes name, type, ARN, so the constructor receives column 2, the first
            // column and column 1, in that order.
            ret.add(new Application(r.get(2), r.first(), r.get(1)));
        }

        return ret;
    }

    /**
     * アプリケーションを作成します.
     * 
     * @return Application 作成されたアプリケーション
     * @throws IOException 通信エラー
     */
    public Application createApplication(String name, String token, String type) throws IOException {
        PluginRequest req = createRequest(METHOD_CREATE_APPLICATION);
        // These are the three parameter names that Receiver.createApplication reads.
        req.setParamString(PARAM_NAME, name);
        req.setParamString(PARAM_TOKEN, token);
        req.setParamString(PARAM_TYPE, type);

        ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
        // Only the first row is used; an empty reply yields null rather than an exception.
        return list.isEmpty() ? null : convertToApplication(list.get(0));
    }

    /**
     * 指定したアプリケーションを削除します.
     * 
     * @param name プラットフォームにより一意に定義されるアプリ識別子
     * @return Application 削除されたアプリケーション
     * @throws IOException 通信エラー
     */
    public Application deleteApplication(String name) throws IOException {
        PluginRequest req = createRequest(METHOD_DELETE_APPLICATION);
        // Receiver passes this value to SNS as the platform application ARN.
        req.setParamString(PARAM_NAME, name);

        ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
        return list.isEmpty() ? null : convertToApplication(list.get(0));
    }

    /**
     * Application 変換
     * 
     * @param r コンテンツ行
     * @return Application
     */
    private Application convertToApplication(Row r) {
        // A null row yields null instead of failing.
        if(r == null) {
            return null;
        }
        return new Application(r.get(2), r.first(), r.get(1));
    }

    /**
     * トピックを作成します.
     * 
     * @return Topic 作成されたトピック
     * @throws IOException 通信エラー
     */
    public Topic createTopic(String name) throws IOException {
        PluginRequest req = createRequest(METHOD_CREATE_TOPIC);
        // A plain topic name. Receiver replies with that name and the ARN SNS assigned.
        req.setParamString(PARAM_NAME, name);

        ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
        return list.isEmpty() ? null : convert(list.get(0));
    }

    /**
     * 指定したトピックを削除します.
     * 
     * @param name トピック識別子
     * @return Topic 削除されたトピック
     * @throws IOException 通信エラー
     */
    public Topic deleteTopic(String name) throws IOException {
        PluginRequest req = createRequest(METHOD_DELETE_TOPIC);
        // Receiver passes this value to SNS as the topic ARN.
        req.setParamString(PARAM_NAME, name);

        ContentsList<Row> list = parseContentsListDocument(send(req).getDocument());
        return list.isEmpty() ? null : convert(list.get(0));
    }

    /**
     * Topic 変換
     * 
     * @param r コンテンツ行
     * @return topic 取得したトピック
     */
    private Topic convert(Row r) {
        // Applies the same column mapping as the list converter to a single row; a null row yields
        // null.
        if(r == null) {
            return null;
        }
        return new Topic(r.get(1), r.first());
    }
}
