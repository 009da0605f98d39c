/*
 * Supplies Simplified Chinese text for command messages as a ListResourceBundle. getContents hands
 * back a static table that pairs each message number, written as a decimal string, with a message
 * template. Lookups go through the standard ResourceBundle machinery, which reads the table the
 * first time a key is requested and answers later getString or getObject calls from it. Templates
 * mark argument positions with numbered placeholders such as %1 and %2, which are left untouched
 * here for the caller's formatter to fill in.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * The _zh_CN suffix on the class name lets ResourceBundle.getBundle pick this class for the zh_CN
 * locale when it is asked for the same base name without the suffix.
 */
public class CommandInfoResourceBundle_zh_CN extends ListResourceBundle {
	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself rather than a copy. ListResourceBundle builds its
		// key lookup from these pairs on first access.
		return contents;
	}

	/**
	 * Each row is a {key, value} pair. Keys are made with Integer.toString, so a caller must look
	 * a message up by the same plain decimal form: message 5 is found under "5", never "05". Keys
	 * fall into ranges 1 to 69, 1001 to 1008 and 2001 to 2061, with gaps such as 41 to 43. A key
	 * with no row here makes getString throw MissingResourceException unless a parent bundle
	 * supplies it.
	 */
	static final Object[][] contents = { { Integer.toString(1), "显示当前用户" },
			{ Integer.toString(2), "上传文件到用户主目录" },
			{ Integer.toString(3), "注册项目、运行设置" },
			{ Integer.toString(4), "注册项目" },
			{ Integer.toString(5), "注册%1运行设置" },
			{ Integer.toString(6), "注册间隔运行时间" },
			{ Integer.toString(7), "注册一次的进度表" },
			{ Integer.toString(8), "注册每日进度表" },
			{ Integer.toString(9), "注册每周进度表" },
			{ Integer.toString(10), "注册每月进度表" },
			{ Integer.toString(11), "取消项目、运行设置的注册" },
			{ Integer.toString(12), "取消项目注册" },
			{ Integer.toString(13), "取消%1运行设置的注册" },
			{ Integer.toString(14), "取消进度注册" },
			{ Integer.toString(15), "连接到Flow服务" },
			{ Integer.toString(16), "显示项目列表" },
			{ Integer.toString(17), "显示%1运行设置列表" },
			{ Integer.toString(18), "运行Flow" },
			{ Integer.toString(19), "显示指定项的内容" },
			{ Integer.toString(20), "清楚指定项" },
			{ Integer.toString(21), "清除AAC缓存" },
			{ Integer.toString(22), "清除连接池" },
			{ Integer.toString(23), "清除项目池" },
			{ Integer.toString(24), "显示用户信息" },
			{ Integer.toString(25), "显示会话信息" },
			{ Integer.toString(26), "显示会话列表" },
			{ Integer.toString(27), "显示项目池列表" },
			{ Integer.toString(28), "发布Flow运行" },
			{ Integer.toString(29), "显示Flow的Worker列表" },
			{ Integer.toString(30), "显示Worker状态" },
			{ Integer.toString(31), "显示请求状态" },
			{ Integer.toString(32), "中止Flow运行" },
			{ Integer.toString(33), "按步骤运行暂停中的Flow" },
			{ Integer.toString(34), "运行暂停中的Flow" },
			{ Integer.toString(35), "显示项目信息" },
			{ Integer.toString(36), "显示Mutex列表。" },
			{ Integer.toString(37), "解锁Mutex。" },
			{ Integer.toString(38), "显示正在运行或等待的请求列表。" },
			{ Integer.toString(39), "暂停Flow" },
			{ Integer.toString(40), "导入运行设置" },
			{ Integer.toString(44), "导出运行设置" },
			{ Integer.toString(45), "对XAResource运行%1方法" },
			{ Integer.toString(46), "显示正在运行、等待重试或报错的事务列表" },
			{ Integer.toString(47), "显示事务状态" },
			{ Integer.toString(48), "对subversion执行命令" },
			{ Integer.toString(49), "显示与指定文件相关的日志消息" },
			{ Integer.toString(50), "显示工作拷贝的文件或目录状态" },
			{ Integer.toString(51), "将资源库的更改添加到工作拷贝中" },
			{ Integer.toString(52), "激活运行设置" },
			{ Integer.toString(53), "禁用运行设置" },
			{ Integer.toString(54), "还原事务" },
			{ Integer.toString(55), "显示函数集池列表" },
			{ Integer.toString(56), "显示连接池列表" },
			{ Integer.toString(57), "从Check Point开始运行Flow" },
			{ Integer.toString(58), "显示CheckPoint Flow的请求信息" },
			{ Integer.toString(59), "显示CheckPoint Flow的请求列表" },
			{ Integer.toString(60), "チェックポイントフローのリクエストの情報を削除します" },
			{ Integer.toString(61), "Server列表" },
			{ Integer.toString(62), "チェックポイントフローのステータスをリトライ待ちへ変更します" },
			{ Integer.toString(63), "对git执行命令" },
			{ Integer.toString(64), "显示与指定文件相关的日志消息" },
			{ Integer.toString(65), "显示工作拷贝的文件或目录状态" },
			{ Integer.toString(66), "将资源库的更改添加到工作拷贝中" },
			{ Integer.toString(67), "启用所有触发器的执行设置" },
			{ Integer.toString(68), "禁用所有触发器的执行设置" },
			{ Integer.toString(69), "Show and delete git stashes." },
			{ Integer.toString(1001), "导出运行设置 : %1" },
			{ Integer.toString(1002), "有修改的路径: " },
			{ Integer.toString(1003), "作为状态背景的版本: %1" },
			{ Integer.toString(1004), "更新到版本 %1" },
			{ Integer.toString(1005), "激活运行设置: %1" },
			{ Integer.toString(1006), "禁用运行设置: %1" },
			{ Integer.toString(1007), "启用所有触发器的执行设置" },
			{ Integer.toString(1008), "禁用所有触发器的执行设置" },
			{ Integer.toString(2001), "未登录" },
			{ Integer.toString(2011), "找不到文件 : %1" },
			{ Integer.toString(2012), "找不到参数 : %1" },
			{ Integer.toString(2013), "间隔时间格式错误 : %1" },
			{ Integer.toString(2014), "日期时间格式错误 : %1" },
			{ Integer.toString(2015), "时间格式错误 : %1" },
			{ Integer.toString(2016), "日期格式错误 : %1" },
			{ Integer.toString(2017), "节假日的处理格式错误 : %1" },
			{ Integer.toString(2018), "星期的格式错误 : %1" },
			{ Integer.toString(2019), "未知流类型 : %1" },
			{ Integer.toString(2020), "参数指定错误 : %1" },
			{ Integer.toString(2021), "参数错误 : %1" },
			{ Integer.toString(2022), "Flow名错误 : %1" },
			{ Integer.toString(2023), "无法删除运行设置 : %1" },
			{ Integer.toString(2024), "找不到类型的存储库: %1" },
			{ Integer.toString(2025), "更新因上述冲突而停止。" },
			{ Integer.toString(2026), "更新停止。 无法删除上述文件。" },
			{ Integer.toString(2027), "更新失败。 撤消或隐藏以上更改，然后重试。" },
			{ Integer.toString(2028), "更新成功。 提交更改以完成更新过程。" },
			{ Integer.toString(2051), "找不到XAResource: %1.%2" },
			{ Integer.toString(2052), "未知标志 : %1" },
			{ Integer.toString(2053), "还原对象的事务未残留" },
			{ Integer.toString(2054), "由于XA方法的运行而抛出异常: %1" },
			{ Integer.toString(2055), "不存在指定事务: %1" },
			{ Integer.toString(2061), "指定多个版本" } };
}
