package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

/**
 * トピック.
 */
public class Topic {
    /** ARN */
    private String _arn;
    /** 名称 */
    private String _name;

    /**
     * コンストラクタ.
     * 
     * @param arn ARN
     * @param name トピック名
     */
    public Topic(String arn, String name) {
        // Both fields are set only here, so a Topic never changes after it is created.
        _arn = arn;
        _name = name;
    }

    public String getArn() {
        return _arn;
    }

    public String getName() {
        return _name;
    }
}
