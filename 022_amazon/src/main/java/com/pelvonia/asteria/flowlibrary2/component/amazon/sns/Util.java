/*
 * Splits SNS ARNs at their last separator. The topic name is the text after the last colon and the
 * application name is the text after the last slash. The type is the segment before that, so
 * "x/GCM/MyApp" gives the name MyApp and the type GCM.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns;

public class Util {

    private static final String SLASH = "/";

    public static String getTopicNameFromArn(String topicArn) {
        return topicArn.substring(topicArn.lastIndexOf(":") + 1);
    }

    public static String getNameFromApplicationArn(String appArn) {
        return appArn.substring(appArn.lastIndexOf(SLASH) + 1);
    }

    public static String getTypeFromApplicationArn(String appArn) {
        String removeNameArn = appArn.substring(0, appArn.lastIndexOf(SLASH));
        return removeNameArn.substring(removeNameArn.lastIndexOf(SLASH) + 1);
    }
}
