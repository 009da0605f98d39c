/*
 * Server side of the SNS plugin. Each public method answers one request by calling SNS through the
 * AWS SDK SnsClient and returns the outcome as a contents document of Row elements. Every method
 * wraps its work in an anonymous Communicate passed to response. Its process() makes the SDK calls
 * and fills the table element, which is the first child of the document root. List methods page
 * through SNS with nextToken before building any rows, and create and delete methods take their
 * argument from the request's name parameter. Sender reads each row's columns by position, so the
 * column order here must match Sender's converters.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ReceiverBase;
import com.pelvonia.asteria.flowlibrary2.component.amazon.sns.Util;
import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.CreatePlatformApplicationRequest;
import software.amazon.awssdk.services.sns.model.CreatePlatformApplicationResponse;
import software.amazon.awssdk.services.sns.model.CreateTopicRequest;
import software.amazon.awssdk.services.sns.model.CreateTopicResponse;
import software.amazon.awssdk.services.sns.model.DeletePlatformApplicationRequest;
import software.amazon.awssdk.services.sns.model.DeleteTopicRequest;
import software.amazon.awssdk.services.sns.model.GetTopicAttributesRequest;
import software.amazon.awssdk.services.sns.model.ListPlatformApplicationsRequest;
import software.amazon.awssdk.services.sns.model.ListPlatformApplicationsResponse;
import software.amazon.awssdk.services.sns.model.ListTopicsRequest;
import software.amazon.awssdk.services.sns.model.ListTopicsResponse;
import software.amazon.awssdk.services.sns.model.PlatformApplication;

/**
 * SNS 上部コンポーネントデータ受信プラグイン.
 */
public class Receiver extends ReceiverBase implements SNSPlugin {
    /**
     * コンストラクトします.
     * 
     * @param ctx Context.
     * @param info AccessInformation.
     */
    public Receiver(TestContext ctx, AccessInformation info) {
        super(ctx, info);
    }

    /**
     * トピックを取得します.
     *
     * @param req プラグインリクエスト
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    public PluginResponse getTopics(PluginRequest req) throws FlowException {
        return response(new Communicate(_information) {

            @Override
            public PluginResponse process()
                    throws IOException, ConnectionException, SdkException, AwsServiceException {
                List<software.amazon.awssdk.services.sns.model.Topic> list =
                    new ArrayList<software.amazon.awssdk.services.sns.model.Topic>();
                // Collects every page before building the document. If SNS fails during paging,
                // the exception leaves process() before any rows exist.
                addTopics(null, list);
                Document doc = getContentsDocument(true);
                // Rows are appended under the table element, taken as the first child of the root
                // of the document that getContentsDocument(true) returns.
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                SnsClient sns = getSnsClient();
                for (software.amazon.awssdk.services.sns.model.Topic t : list) {
                    Element row = doc.createElement("Row");
                    tab.appendChild(row);
                    // One GetTopicAttributes call per topic, so listing N topics costs N requests
                    // on top of the paged list calls.
                    Map<String, String> attributes = sns.getTopicAttributes(
                        GetTopicAttributesRequest.builder().topicArn(t.topicArn()).build()).attributes();
                    // Uses the topic's DisplayName attribute when it is present and not empty.
                    // Otherwise Util.getTopicNameFromArn derives the name from the ARN.
                    String dispName = StringUtil.isEmpty(attributes.get(SNS_ATTRIBUTE_DISPLAY_NAME))
                        ? Util.getTopicNameFromArn(t.topicArn())
                        : attributes.get(SNS_ATTRIBUTE_DISPLAY_NAME);
                    // Columns are display name, then ARN. Sender.convert reads column 1 as the ARN
                    // and the first column as the name.
                    row.appendChild(createDataElement(doc, dispName));
                    row.appendChild(createDataElement(doc, t.topicArn()));
                }
                return new PluginResponse(doc);
            }

            // Recursive paging: each call fetches one page, appends its topics and recurses with
            // the returned token until SNS returns none. Three pages therefore mean three nested
            // calls, and the list keeps the order in which the pages arrived.
            private void addTopics(String nextToken, List<software.amazon.awssdk.services.sns.model.Topic> list)
                    throws ConnectionException {
                SnsClient sns = getSnsClient();
                ListTopicsRequest.Builder req = ListTopicsRequest.builder();
                // The first call passes null, so no token is set and listing starts from the
                // beginning.
                if (!StringUtil.isEmpty(nextToken)) {
                    req.nextToken(nextToken);
                }
                ListTopicsResponse res = sns.listTopics(req.build());

                list.addAll(res.topics());
                if (!StringUtil.isEmpty(res.nextToken())) {
                    addTopics(res.nextToken(), list);
                }
            }
        });
    }

    /**
     * トピックを作成します.
     *
     * @param req プラグインリクエスト
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    public PluginResponse createTopic(PluginRequest req) throws FlowException {
        // The name parameter carries the plain topic name used for CreateTopic, not an ARN.
        return doCreateTopic(req.getParamString(PARAM_NAME));
    }

    /**
     * トピックを作成します.<br>
     * 名前のみ指定可能です.表示名はサポートされていません.
     *
     * @param name トピック名
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    private PluginResponse doCreateTopic(String name) throws FlowException {
        return response(new Communicate(_information) {

            @Override
            public PluginResponse process()
                    throws IOException, ConnectionException, SdkException, AwsServiceException {

                SnsClient sns = getSnsClient();
                // The reply row echoes the requested name rather than a display name, followed by
                // the ARN SNS returned. This matches the two-column layout of getTopics.
                CreateTopicResponse res = sns.createTopic(CreateTopicRequest.builder().name(name).build());
                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                Element row = doc.createElement("Row");
                tab.appendChild(row);
                row.appendChild(createDataElement(doc, name));
                row.appendChild(createDataElement(doc, res.topicArn()));
                return new PluginResponse(doc);
            }

        });
    }

    /**
     * トピックを削除します.
     *
     * @param req プラグインリクエスト
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    public PluginResponse deleteTopic(PluginRequest req) throws FlowException {
        // For deletion, the name parameter must hold the topic ARN, since it is passed straight to
        // topicArn.
        return doDeleteTopic(req.getParamString(PARAM_NAME));
    }

    /**
     * トピックを削除します. <br>
     * 
     * @param name トピック名(ARN)
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    private PluginResponse doDeleteTopic(String name) throws FlowException {
        return response(new Communicate(_information) {

            @Override
            public PluginResponse process()
                    throws IOException, ConnectionException, SdkException, AwsServiceException {

                SnsClient sns = getSnsClient();
                sns.deleteTopic(DeleteTopicRequest.builder().topicArn(name).build());
                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                Element row = doc.createElement("Row");
                tab.appendChild(row);
                // The reply has a single column that echoes the ARN that was deleted.
                row.appendChild(createDataElement(doc, name));
                return new PluginResponse(doc);
            }

        });
    }

    /**
     * 通知アプリケーションの一覧を取得します.
     *
     * @param req プラグインリクエスト
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    public PluginResponse getApplications(PluginRequest req) throws FlowException {
        return response(new Communicate(_information) {

            @Override
            public PluginResponse process()
                    throws IOException, ConnectionException, SdkException, AwsServiceException {
                List<PlatformApplication> list = new ArrayList<>();
                // As with topics, all pages are gathered before any row is built.
                addPlatformApplication(null, list);
                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                for (PlatformApplication app : list) {
                    Element row = doc.createElement("Row");
                    tab.appendChild(row);
                    // Util parses both the name and the platform type out of the application ARN
                    // rather than reading attributes. No request is made per application.
                    String dispName = Util.getNameFromApplicationArn(app.platformApplicationArn());
                    row.appendChild(createDataElement(doc, dispName));
                    row.appendChild(createDataElement(doc, Util.getTypeFromApplicationArn(app.platformApplicationArn())));
                    // Columns are name, type, ARN; Sender.convertToApplications maps them by
                    // position.
                    row.appendChild(createDataElement(doc, app.platformApplicationArn()));
                }
                return new PluginResponse(doc);
            }

            // Same recursive nextToken paging as addTopics, one nesting level per page of platform
            // applications.
            private void addPlatformApplication(String nextToken, List<PlatformApplication> list) throws ConnectionException {
                SnsClient sns = getSnsClient();
                ListPlatformApplicationsRequest.Builder req = ListPlatformApplicationsRequest.builder();
                if (!StringUtil.isEmpty(nextToken)) {
                    req.nextToken(nextToken);
                }
                ListPlatformApplicationsResponse res = sns.listPlatformApplications(req.build());

                list.addAll(res.platformApplications());
                if (!StringUtil.isEmpty(res.nextToken())) {
                    addPlatformApplication(res.nextToken(), list);
                }
            }
        });
    }

    /**
     * 通知アプリケーションを作成します.
     *
     * @param req プラグインリクエスト
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    public PluginResponse createApplication(PluginRequest req) throws FlowException {
        // Reads the name, token and type parameters, the three that Sender.createApplication sets.
        return doCreateApplication(req.getParamString(PARAM_NAME),
                req.getParamString(PARAM_TOKEN), req.getParamString(PARAM_TYPE));
    }

    /**
     * アプリ名とトークンを指定して通知先アプリケーションを作成します.<br>
     * 
     * @param name アプリ名
     * @param key アクセストークン
     * @param type プラットフォーム種別
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    private PluginResponse doCreateApplication(String name, String key, String type) throws FlowException {
        return response(new Communicate(_information) {

            @Override
            public PluginResponse process()
                    throws IOException, ConnectionException, SdkException, AwsServiceException {

                SnsClient sns = getSnsClient();
                CreatePlatformApplicationRequest.Builder req =
                    CreatePlatformApplicationRequest.builder().name(name).platform(type);
                // The key goes into the PlatformCredential attribute, which SNS takes as the
                // credential for the new platform application. The double-brace map is an
                // anonymous HashMap subclass filled in its instance initializer.
                req.attributes(new HashMap<String, String>() {{
                    put("PlatformCredential", key);
                }});
                CreatePlatformApplicationResponse res = sns.createPlatformApplication(req.build());
                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                Element row = doc.createElement("Row");
                tab.appendChild(row);
                // The reply uses the same name, type, ARN column order as getApplications, so
                // Sender parses both with one mapping.
                row.appendChild(createDataElement(doc, name));
                row.appendChild(createDataElement(doc, type));
                row.appendChild(createDataElement(doc, res.platformApplicationArn()));
                return new PluginResponse(doc);
            }

        });
    }

    /**
     * 指定した ARN のアプリケーションを削除します.
     *
     * @param req プラグインリクエスト
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    public PluginResponse deleteApplication(PluginRequest req) throws FlowException {
        // The name parameter must hold the platform application ARN, which is passed straight to
        // the delete call.
        return doDeleteApplication(req.getParamString(PARAM_NAME));
    }

    /**
     * 指定した ARN の通知アプリケーションを削除します.<br>
     * 
     * @param name 通知アプリケーション ARN
     * @return レスポンス
     * @throws FlowException 処理エラー
     */
    private PluginResponse doDeleteApplication(String name) throws FlowException {
        return response(new Communicate(_information) {

            @Override
            public PluginResponse process()
                    throws IOException, ConnectionException, SdkException, AwsServiceException {

                SnsClient sns = getSnsClient();
                // The reply document is built only if this call returns without throwing. Nothing
                // from the delete result is read.
                sns.deletePlatformApplication(
                    DeletePlatformApplicationRequest.builder().platformApplicationArn(name).build());
                Document doc = getContentsDocument(true);
                Element tab = (Element) doc.getDocumentElement().getFirstChild();
                Element row = doc.createElement("Row");
                tab.appendChild(row);
                // One column echoing the deleted application ARN.
                row.appendChild(createDataElement(doc, name));
                return new PluginResponse(doc);
            }

        });
    }

}
