/*
 * Supplies the Simplified Chinese message texts for one resource-bundle family, keyed by message
 * number. The class extends java.util.ListResourceBundle, so ResourceBundle.getBundle finds it by
 * its _zh_CN suffix for that locale. It hands the static contents table back through getContents,
 * and ListResourceBundle turns it into a key-to-text lookup the first time a message is asked for.
 * Callers then fetch a template by the decimal string of its number and fill its numbered %n
 * markers themselves.
 */
package com.pelvonia.asteria.flowbuilder2.resource;

import java.util.ListResourceBundle;

/**
 * Under the standard ResourceBundle lookup, this class is the most specific bundle for the zh_CN
 * locale. Any key missing from its table is looked up in the parent bundles, the _zh one and then
 * the base one, if they exist. If no bundle in that chain holds the key, getString throws
 * MissingResourceException. Adding a message number to the base bundle without adding it here
 * therefore makes zh_CN users see the parent's text for that number, not an error.
 */
public class BuilderInfoResourceBundle_zh_CN extends ListResourceBundle {
    /**
     * ListResourceBundle calls this when it first needs its contents and loads each {key, value}
     * pair into a map. Returning the shared static array means no table is built per call. Each
     * row must hold exactly a key and a value. ListResourceBundle throws NullPointerException if
     * either is null. If a key is repeated, the row placed later overwrites the earlier one in
     * that map.
     */
    @Override public Object[][] getContents() {
        return contents;
    }

    /**
     * Each key is built with Integer.toString, so message 1001 is stored under the string "1001".
     * A lookup must use that same form: "01001" or the Integer 1001 would not match. The order of
     * rows has no effect on lookup, which is why 3007 can sit before 3006. Blank lines only split
     * the table into blocks of nearby numbers. Values are templates with markers %1, %2 and so on,
     * not java.text.MessageFormat braces, so MessageFormat.format would leave them as they are. A
     * marker can appear more than once, as %2 does in 1003, and markers can appear out of order,
     * as in 2253, where %2 comes before %1. Filling must therefore go by marker number, not by
     * position. For example, 1015 given "timeout", "10" and "20" reads "已更新设置值: timeout: 10 ->
     * 20". Line breaks are joined in as "\n" strings, so a dialog that shows 1001 prints two
     * lines. Some entries have no markers at all, such as 1019 and 2087, and are used as they
     * stand.
     */
    static final Object[][] contents = {
        {Integer.toString(100), "・模板Flow信息将被初始化" + "\n" +"・调色板信息将被初始化"},
        {Integer.toString(1001), "文件「%1」已存在。" + "\n" + "要覆盖吗?"},
        {Integer.toString(1002), "导入的字段定义流格式%1" + "\n"
                    + "与现在的流格式%2不同。" + "\n"
                    + "作为%2进行读取。" 
        },
        {Integer.toString(1003), "要导入的字段定义的流格式%1" + "\n" 
                + "与现在的流格式%2不同。" + "\n" 
                + "要变更吗?"},
        {Integer.toString(1004), "通过外部编辑器进行修改中。" + "\n" + "要反映吗？"}, 
        {Integer.toString(1005), "删除%1「%2」。确定吗？"}, 
        {Integer.toString(1008), "文件「%1」已被打开。要重新打开吗？"},
        {Integer.toString(1009), "%1「%2」已被修改。要保存吗？"},
        {Integer.toString(1010), "从列表中删除连接「%1」。确定吗？"},
        {Integer.toString(1011), "从调色板中删除图标「%1」。确定吗？"},
        {Integer.toString(1012), "无法关闭文件「%1」。"},
        {Integer.toString(1013), "关闭%1"},
        {Integer.toString(1014), "修改%1"},
        {Integer.toString(1015), "已更新设置值: %1: %2 -> %3"},
        {Integer.toString(1016), "找不到%1 : %2"},
        {Integer.toString(1017), "已更新%1「%2」。要重新打开吗？"},
        {Integer.toString(1018), "模板「%1.%2」已存在。" + "\n" + "要覆盖吗?"},
        {Integer.toString(1019), "您想初始化吗？"},
        {Integer.toString(1020), "如果您已更改，请在搜索前保存。" + "\n" + "您要搜索吗？"},
        {Integer.toString(1101), "Mapper中有字段定义。复制到组件「%1」吗？"},
        {Integer.toString(1201), "正在编辑运行设置。要注册吗？"},
        {Integer.toString(1221), "正常结束时"},
        {Integer.toString(1222), "ReturnValue为「%1」时"},
        {Integer.toString(1223), "不删除"},
        {Integer.toString(1224), "工作文件地图的尺寸超过了上限值。删除超过该上限值的工作文件地图。"},
        {Integer.toString(1225), "更新工作文件「%1」。" + "\n" + "要覆盖%2上的文件「%3」吗？"},
        {Integer.toString(1226), "已往调色板中添加项目"},
        {Integer.toString(1227), "由于调色板中无项目，删除下面的标签。"},
        {Integer.toString(1228), "%1的属性「%2」已被修改。"}, 
        {Integer.toString(1229), "要删除空标签「%1」吗？"},
        {Integer.toString(1231), "编辑%1"},
        {Integer.toString(1232), "外部变量名已被修改 : %1 > %2"},
        {Integer.toString(1233), "无参阅该外部变量集的项目 : %1 "},

        {Integer.toString(1241), "无%1对象文件"},
        {Integer.toString(1242), "已添加%1文件"},
        {Integer.toString(1243), "已将%1文件复原"},
        {Integer.toString(1244), "已提交%1文件。" + "\n" + "修订版： %2"},
        {Integer.toString(1245), "已运行清理： %1"},
        {Integer.toString(1246), "更改已被隐藏。"},
        {Integer.toString(1247), "忽略列表已提交。"},
        {Integer.toString(1300), "Ignore undo/redo of editing Stream Definition Set. : %1"},

        {Integer.toString(1900), "Please reboot flowservice"},
        {Integer.toString(1901), "Please input administrator(%1) password."},
        {Integer.toString(1902), "Authentication failed."},
        {Integer.toString(1903), "Please reboot Flow Designer"},

        {Integer.toString(2000), "%1名无效 : %2"},
        {Integer.toString(2001), "%1无效 : %2"},
        {Integer.toString(2002), "对象定义文件无效 : %1"},
        {Integer.toString(2003), "对象名重复 : %1.%2"},
        {Integer.toString(2004), "PropertyFactory无效 : %1[%2]"},
        {Integer.toString(2005), "名称重复 : %1"},
        {Integer.toString(2006), "找不到连接器 : %1"},
        {Integer.toString(2007), "解析%1失败 : %2"},
        {Integer.toString(2010), "未知属性 : %1"}, 
        {Integer.toString(2011), "未知组件 : %1"}, 
        {Integer.toString(2012), "找不到流定义 : [%1][%2]"}, 
        {Integer.toString(2013), "无效的流格式 : [%1][%2]"}, 
        {Integer.toString(2014), "找不到属性 : [%1][%2]"}, 
        {Integer.toString(2015), "无效的属性定义 : %1"}, 
        {Integer.toString(2016), "未知的映射函数 : %1"}, 
        {Integer.toString(2017), "未知的映射定义 : %1"}, 
        {Integer.toString(2018), "找不到流的同步对象 : %1"}, 
        {Integer.toString(2019), "无法在此组件中同步流 : %1"}, 
        {Integer.toString(2020), "Unknown components/functions cannot be pasted : %1"},

        {Integer.toString(2021), "属性的类型无效 : %1[%2]"},
        {Integer.toString(2022), "属性的类无效 : %1[%2]"},
        {Integer.toString(2023), "属性的定义无效 : %1"},
        {Integer.toString(2024), "属性编辑器的类型无效 : %1[%2]"},
        {Integer.toString(2025), "属性编辑器的类无效 : %1[%2]"},
        {Integer.toString(2026), "属性的mapping属性无效 : %1[%2]"},
        {Integer.toString(2027), "属性的save属性无效 : %1[%2]"},
        {Integer.toString(2028), "未定义ChoiceItem : %1"},
        {Integer.toString(2029), "参阅了未存在的ChoiceItem : %1[%2]"},
        {Integer.toString(2030), "属性描绘器的类无效 : %1[%2]"},
        {Integer.toString(2031), "只读列被修改 : %1"},
        {Integer.toString(2032), "当有只读列时，不进行行的添加、删除。"},

        {Integer.toString(2041), "元素的出现位置无效 : %1"}, 
        {Integer.toString(2042), "未知元素 : %1"}, 
        {Integer.toString(2044), "将不存在的对象定义到调色板 : %1.%2"},

        {Integer.toString(2061), "流格式无效 : %1"},
        {Integer.toString(2062), "可连接输入链接数无效 : %1"},
        {Integer.toString(2063), "连接器的Location无效 : %1"},
        {Integer.toString(2064), "Input元素重复"},        
        {Integer.toString(2066), "连接器名重复 : %1"},
        {Integer.toString(2067), "输出状态重复 : %1"},
        {Integer.toString(2068), "streamPassThrough的指定无效时 : %1"},
        {Integer.toString(2069), "无输入连接器定义 : %1"},
        {Integer.toString(2070), "无输出连接器定义 : %1"},
        {Integer.toString(2071), "无可参阅的连接器 : %1"},
        {Integer.toString(2072), "流定义无效 : %1"},
        {Integer.toString(2073), "输出连接器数无效 : %1"},

        {Integer.toString(2083), "项目名重复 : %1"},        
        {Integer.toString(2084), "文件名重复 : %1"},        
        {Integer.toString(2085), "Flow名重复 : %1"},        
        {Integer.toString(2087), "项目中无Flow"},        

        {Integer.toString(2090), "解析位置信息失败 : %1[%2, %3]"},        
        {Integer.toString(2091), "无法保存项目。 " + "\n" + "存在未知组件 : %1"},  
        
        {Integer.toString(2202), "%1重复 : %2"}, 
        {Integer.toString(2204), "命名空间前缀无效 : %1"},
        {Integer.toString(2205), "命名空间前缀重复 : %1"},
        {Integer.toString(2206), "数据类型无效 : [%1][%2]"},
        {Integer.toString(2207), "文档元素的定义无效 : %1"},
        {Integer.toString(2208), "未定义命名空间 : %1"},
        {Integer.toString(2209), "XML结构无效 : %1"},
        {Integer.toString(2210), "解析HTML失败"},
        {Integer.toString(2211), "HTML文件中无有效的Form标签"},
        {Integer.toString(2212), "JSON结构无效 : %1"},
        {Integer.toString(2213), "Multidimensional arrays not supported. Field : %1"},

        {Integer.toString(2241), "创建目录失败: %1"},
        {Integer.toString(2242), "文件上传失败 : %1"},
        {Integer.toString(2243), "已上传文件 : %1"},
        {Integer.toString(2244), "无法删除目录 : %1"},
        {Integer.toString(2245), "已删除目录 : %1"},
        {Integer.toString(2246), "无法删除文件 : %1"},
        {Integer.toString(2247), "已删除文件 : %1"},
        {Integer.toString(2248), "无法删除此文件 : %1"},
        {Integer.toString(2249), "ファイルをコピーできませんでした : %1"},
        {Integer.toString(2250), "已复制文件 : %1"},
        {Integer.toString(2251), "无法移动文件 : %1"},
        {Integer.toString(2252), "已移动文件 : %1"},
        {Integer.toString(2253), "文件名中不能使用「%2」 : %1"},

        {Integer.toString(2254), "将组件「%1」中定义的流定义转换成%2。" + "\n" + "确定吗？"},      
        {Integer.toString(2255), "修改组件「%1」中定义的字段定义。" + "\n" + "确定吗？"},      

        {Integer.toString(2256), "找不到类 : %1 - %2"},        
        {Integer.toString(2257), "找不到Flow : %1"},        
        {Integer.toString(2258), "参阅的Flow已被删除 : %1.%2"},        
        {Integer.toString(2259), "不允许%1的递归调用 : %2"},        
        {Integer.toString(2260), "无法删除服务器的不同%1"},        

        {Integer.toString(2262), "外部变量「%1」已被参阅"},
        {Integer.toString(2263), "外部变量不存在 : %1"},
        {Integer.toString(2264), "未连接到服务器"},
        {Integer.toString(2265), "检索结果 (%1件)"},
        {Integer.toString(2266), "映射无效 : %1"},
        {Integer.toString(2267), "组件的类无效 : %1[%2]"},
        {Integer.toString(2269), "函数库中无函数"},
        {Integer.toString(2270), "函数库名重复 : %1"},
        {Integer.toString(2272), "找不到函数 : %1"},
        {Integer.toString(2273), "Flow中发生了例外。" + "\n"+ "组件: %1" + "\n"+ "消息: %2" + "\n"+ "例外Flow: %3"},
        {Integer.toString(2274), "%1正在运行中..."},
        {Integer.toString(2275), "文件模式无效 : %1"},
        {Integer.toString(2276), "删除被连接的链接。" + "\n" + "确定吗？"},
        {Integer.toString(2277), "编译失败 : %1.%2"},
        {Integer.toString(2278), "FlowCreator的类无效 : %1"},
        {Integer.toString(2279), "「%2」作为%1的文件名无效"},
        {Integer.toString(2280), "无法锁定文件: %1"},
        {Integer.toString(2281), "未设置必须属性 : %1"},
        {Integer.toString(2282), "更新字段定义吗？"},
        {Integer.toString(2283), "从Jar文件中无法取得定义信息"},
        {Integer.toString(2284), "已下载%1个jar文件。重启%2后，" + "\n"
                    + "就能使用下载的组件・函数。"},
        {Integer.toString(2285), "删除所有的备份文件。确定吗？"},
        {Integer.toString(2286), "要从被选择的文件导入字段定义吗？"},
        
        {Integer.toString(2287), "未指定输出目录"},
        {Integer.toString(2288), "输出目录无效: %1"},

        {Integer.toString(2289), "当%1组件已被连接时，无法修改%2"},
        {Integer.toString(2290), "与数据库的连接失败: %1"},
        {Integer.toString(2291), "已卸载%1个jar文件。重启%2后，" + "\n"
                    + "被卸载的组件・函数会从调色板消失。"},

        {Integer.toString(2292), "由于有正被打开的文件，无法移动目录"},
        {Integer.toString(2293), "在被打开的状态下，无法移动文件"},
        {Integer.toString(2294), "无法修改%1"},
        {Integer.toString(2295), "找不到需要的库: %1"},
        {Integer.toString(2296), "找不到外部变量 : %1"},
        {Integer.toString(2297), "未设置连接名"},
        {Integer.toString(2298), "%1中需要一个以上的%2"},
        {Integer.toString(2299), "在其他的客户端创建相同文件名的%1。" + "\n" +"请以不同的文件名创建。"},
        {Integer.toString(2300), "未选择需求说明书输出的对象。"},
        
        {Integer.toString(2301), "找不到表。: %1"},
        {Integer.toString(2302), "已修改多个字段的连结方法: %1"},  
        
        {Integer.toString(2303), "已更新%1个文件"},
        {Integer.toString(2304), "已替换%1件"},
        {Integer.toString(2305), "对%1「%2」的" + "\n" + "「%3」进行替换吗？"},      
        {Integer.toString(2306), "找不到替换对象。" + "\n" + "%1"},      
        {Integer.toString(2307), "对%1「%2」的"  + "\n" + "「%3」跳过替换"},      
        {Integer.toString(2308), "对%1「%2」的"  + "\n" + "「%3」进行了替换"},      
        {Integer.toString(2309), "对%1「%2」的"  + "\n" + "「%3」无法进行替换"},      
        {Integer.toString(2310), "对%1「%2」的"  + "\n" + "「%3」无法进行替换"},      
        {Integer.toString(2311), "替换所有选项吗？" + "\n"
                + "替换前: %1" + "\n"  +"替换后: %2 "},         
        {Integer.toString(2312), "修改前: %1" + "\n"  +"修改后: %2"},
        {Integer.toString(2313), "The flow of the copy origin is closed."},
        
        {Integer.toString(2314), "プロジェクトファイルを更新します : %1"},
        {Integer.toString(2315), "The template was imported."},
        
        
        {Integer.toString(3001), "选择了过多的文件"},
        {Integer.toString(3002), "选择的文件种类不同"},
        {Integer.toString(3003), "选择的文件种类无效"},
        {Integer.toString(3004), "找不到差别"},
        {Integer.toString(3005), "对扩展名「%1」的Diff命令未注册"},
        {Integer.toString(3007), "对扩展名「%1」的Merge命令未注册"},
        {Integer.toString(3006), "选择了相同文件。: %1"},
                        
        {Integer.toString(4000), "域不正确"},
        {Integer.toString(4001), "Please select delete item."},
        {Integer.toString(4002), "Please select deregistered delete item."},
        {Integer.toString(4003), "请输入表名。"},
    };
}
