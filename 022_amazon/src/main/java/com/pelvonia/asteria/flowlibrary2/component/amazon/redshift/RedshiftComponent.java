/*
 * Base for Redshift components built on the shared AWS component. The credential getters prefer
 * the assumed-role values, and pluginCall routes test-time plugin requests. Each key getter checks
 * its own assumed-role value and falls back to the plain key only when that value is null. The
 * session token is never replaced by a plain value.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin.Receiver;

/**
 * Redshiftを取り扱うコンポーネントの基底クラス<br>
 *
 */
public abstract class RedshiftComponent extends AmazonWebServiceComponent {

  @Override
  protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
    //変換対象のエラーコードはないので常にnullを返却する
    return null;
  }

  /**
   * 使用するアクセスキーIDを取得する<br>
   * @return 使用するアクセスキーID
   */
  protected String getUsedAccessKey() {
    // An access key "A" with no assumed-role key gives "A". Once an assumed-role key is set, it
    // wins even though the plain key is also present.
    return _accessInformation.getAssumeRoleAccessKey() == null ? _accessInformation.getAccessKey() : _accessInformation.getAssumeRoleAccessKey();
  }
  
  /**
   * 使用するシークレットキーを取得する<br>
   * @return 使用するシークレットキー
   */
  protected String getUsedSecretKey() {
    return _accessInformation.getAssumeRoleSecretKey() == null ? _accessInformation.getSecretKey() : _accessInformation.getAssumeRoleSecretKey();
  }
  
  /**
   * 使用するセキュリティトークンを取得する<br>
   * @return 使用するセキュリティトークン
   */
  protected String getAssumeRoleToken() {
    return _accessInformation.getAssumeRoleToken();
  }
  
  public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
    AccessInformation information = getAccessInformationForPluginCall(context, request);
    // Access information is resolved from the test context and request first, and an S3 Receiver
    // built with it handles the request.
    return new Receiver(context, information).receive(request, Receiver.class);
  }
}
