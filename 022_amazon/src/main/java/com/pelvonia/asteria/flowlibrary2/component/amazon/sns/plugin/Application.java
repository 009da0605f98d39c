package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

/**
 * プラットフォームアプリケーション.
 */
public class Application {
    /** ARN */
    private String _arn;
    /** 名称 */
    private String _name;
    /** プラットフォーム種別 (GCM など) */
    private String _type;

    /**
     * コンストラクタ.
     * 
     * @param arn ARN
     * @param name アプリケーション名
     * @param type プラットフォーム種別
     */
    public Application(String arn, String name, String type) {
        _arn = arn;
        _name = name;
        _type = type;
    }

    public String getArn() {
        return _arn;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }
}
