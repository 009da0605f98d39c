/*
 * Supplies Simplified Chinese message texts keyed by numeric code strings, as a ListResourceBundle
 * whose getContents hands the whole key/value table to the standard bundle machinery. The _zh_CN
 * suffix makes ResourceBundle.getBundle choose this class for the zh_CN locale when the base name
 * ASDefaultResourceData is requested.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import java.util.ListResourceBundle;

public class ASDefaultResourceData_zh_CN extends ListResourceBundle
{
    /**
     * The array's runtime type is String[][], so storing a non-String value into a row would throw
     * ArrayStoreException even though the declared type is Object[][]. Texts such as 2303 and 2304
     * follow MessageFormat syntax, where {0} to {2} take arguments and a doubled '' prints one
     * quote; read through plain getString, the doubled quotes stay as they are.
     */
    final Object[][] contents = new String[][] {
        {"1010", "发生了致命的错误。"},

        {"1020", "发生了错误。"},

        {"1030", "无查看权限。"},


        {"2001", "创建证书过程中发生了错误。"},

        {"2002", "导出证书处理中发生了错误。"},

        {"2003", "输入了的密码不正确。"},

        {"2004", "创建CSR下载用文件时发生了错误。"},

        {"2005", "证书的删除处理中发生了错误。"},

        {"2006", "证书的导入处理中发生了错误。"},

        {"2007", "取得证书信息时发生了错误。"},

        {"2008", "CA证书的导入处理中发生了错误。"},

        {"2009", "取得CA证书信息时发生了错误。"},

        {"2010", "CA证书的删除处理中发生了错误。"},

        {"2011", "证书的更新处理中发生了错误。"},

        {"2101", "存在子域。请先删除子域。"},

        {"2102", "登录用户无法删除自身。"},

        {"2103", "asu为系统使用的用户。无法删除。"},

        {"2104", "asanon为系统使用的用户。无法删除。"},

        {"2105", "域的创建失败。同名的域或者工作组已存在。"},

        {"2201", "在工作组中无法注册asu用户。"},

        {"2202", "工作组的创建失败。同名的域或者工作组已存在。"},

        {"2301", "由于FlowService未启动，无法进行上下文的docBase设置。"},

        {"2302", "上下文的docBase设置失败。"},

        {"2303", "试图将上下文路径 ''{1}'' 作为用户 ''{0}'' 的上下文路径进行设置，但由于其已作为用户 ''{2}'' 的上下文路径被设置而无法进行上下文设置。<br/>当用户 ''{0}'' 的上下文设置为必须时，请在检查上下文路径后再次进行设置。"},

        {"2304", "无法创建工作组。<br/>试图将上下文路径 ''{1}'' 作为工作组的上下文路径进行设置，但由于其已作为用户 ''{2}'' 的上下文路径被设置而无法进行上下文设置。<br/>请修改工作组名，或者修改用户 ''{2}'' 的上下文路径。"},

        {"2308", "由于新的主目录为旧的主目录的子目录，所以无法将文件复制到新的主目录中。<br/>无法删除旧的主目录。"},

        {"2401", "未找到JDBC驱动程序。请确认JDBC驱动程序。{0}"},

        {"2402", "未找到JDBC驱动程序要使用的本地库。请确认库路径。{0}"},

        {"2810", "无法还原。试图要还原的服务未停止。"},

        {"2820", "无法还原。请停止必须服务 (AccessControl 与 ManagementConsole) 之外的服务。"},

        {"2850", "还原失败。一部分数据可能已丢失。"},

        {"4440", "由于Scheduler服务未启动无法显示・修改节假日设置。"},

        {"4441", "试图保存节假日设置文件，但同名的文件已被保存。"},

        {"4442", "试图删除节假日设置文件，但该文件名的文件不存在。"},

        {"4443", "试图复制节假日设置文件，但该文件名的文件不存在。"},

        {"4510", "FTP 服务配置文件(ftpservice.ifx)未被保存。"},

        {"4520", "FTP 服务配置文件(ftpservice.ifx)的读取失败。"},

        {"4530", "FTP 服务配置文件(ftpconfig.xconf)未被保存。"},

        {"4540", "FTP 服务配置文件(ftpconfig.xconf)的读取失败。"},

        {"5510", "创建备份 zip 文件失败。"},

        {"5515", "备份失败。无要备份的文件。"},

        {"5564", "无法删除被选文件。"},

        {"5592", "被选上传文件名未被定义。上传结束。"},

        {"5594", "无法删除[ASTERIA_HOME]/webapps/mc/download\u3000下面的下载文件。"},

        {"8001", "设置通知失败。"},

        {"8002", "保存通知设置失败。"},

        {"9001", "无证书。"},

        {"9002", "取得证书信息失败。"},

    };

    @Override
    public Object[][] getContents()
    {
        // Returns the field itself, not a copy; ListResourceBundle reads it once to build its
        // lookup map, so any later changes to the array do not appear in lookups.
        return contents;
    }
}
