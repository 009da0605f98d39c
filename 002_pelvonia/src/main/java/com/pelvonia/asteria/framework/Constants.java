/*
 * Holds shared constant strings that cannot be instantiated: the framework version text, the
 * namespace URIs used in framework configuration files, and the SAX parser class name. Control
 * passes that class name to JDOM and uses FRAMEWORK_NAMESPACE to find elements in its settings
 * file.
 */
package com.pelvonia.asteria.framework;

/****
 * <PRE>
 *
 * フレームワークの各クラスの定数を集めたクラスです。
 *
 * </PRE>
 *****************************************************************************/

public class Constants
{
    private Constants() { /*NOP*/ } /* instantiation protection */

    /** フレームワークのバージョンを示す文字列です。 */
    public final static String VERSION = "1610";

    /** フレームワーク用の設定ファイルなどで使用される名前空間文字列 */
    public final static String FRAMEWORK_NAMESPACE =
                        "http://www.pelvonia.com/asteria/framework";

    /** The old framework namespace */
    public final static String OLD_FRAMEWORK_NAMESPACE =
              "http://www.pelvonia.com/asteria/iframework";

    /******************************************************************************
     * Xerces SAXParser
     ******************************************************************************/
    static final String SAXPARSER = "org.apache.xerces.parsers.SAXParser";
}
