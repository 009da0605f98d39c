package com.pelvonia.asteria.mc2.servlet;

import com.pelvonia.asteria.util.resource.MessageUtil;

/**
 * Stateless singleton that forwards to MessageUtil.format.
 */
public class TemplateUtil {

    private static final TemplateUtil _instance = new TemplateUtil();

    private TemplateUtil() {
    }

    public static TemplateUtil getInstance() {
        return _instance;
    }


    /**
     * @see MessageUtil#format(String, String, String, String)
     */
    public String getFormatMessage(String message, String arg1) {
        // Placeholders without an argument get null passed for them.
        return MessageUtil.format(message, arg1, null, null);
    }


    /**
     * @see MessageUtil#format(String, String, String, String)
     */
    public String getFormatMessage(String message, String arg1, String arg2) {
        // Only {0} and {1} receive values; the third argument is null.
        return MessageUtil.format(message, arg1, arg2, null);
    }


    /**
     * @param message {0}...{1}...{2}...のような文字列
     * @param arg1 {0}を置換
     * @param arg2 {1}を置換
     * @param arg3 {2}を置換
     * @return {@code MessageUtil.format()}の戻り値
     * @see MessageUtil#format(String, String, String, String)
     */
    public String getFormatMessage(String message, String arg1, String arg2, String arg3) {
    	return MessageUtil.format(message, arg1, arg2, arg3);
    }
}
