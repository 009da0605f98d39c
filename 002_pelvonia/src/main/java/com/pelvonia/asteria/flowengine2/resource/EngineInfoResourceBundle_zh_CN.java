/*
 * Supplies the Simplified Chinese (zh_CN) texts for the flow engine's numbered log and error
 * messages, as a ListResourceBundle that ResourceBundle.getBundle picks for that locale. Each row
 * pairs a decimal message id, turned into a String key, with a template whose numbered %1, %2, %3
 * tokens stand for values supplied at the point of logging. The ids are grouped into ranges by
 * subsystem: engine start and stop, repository, components, map functions, projects, execute
 * settings, sessions, config, debug, FlowClient, requests, watchdog repair, CheckPoint, version
 * table and control, then errors from 1001 upward. The only behaviour is getContents, which hands
 * the static table to the standard bundle lookup, so all access goes through key strings.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * Standard bundle resolution finds this class by appending the _zh_CN suffix to the base name, so
 * the class name and package must stay as they are for the Chinese locale to resolve. Ids with no
 * row here, such as 302 or 506, are looked up in a parent bundle when one exists. If no bundle has
 * the key, getString throws MissingResourceException.
 */
public class EngineInfoResourceBundle_zh_CN extends ListResourceBundle {

	/**
	 * Keys must be Strings for ListResourceBundle, hence Integer.toString, which gives unpadded
	 * decimals: id 2154 becomes "2154", so a lookup with "02154" finds nothing. Gaps in the
	 * numbering are allowed, but each key may appear only once, because when rows repeat a key the
	 * later row replaces the earlier one in the lookup map. Tokens are numbered from 1 and do not
	 * use MessageFormat or Formatter syntax. For example, filling 406 with a name, 30 and 2 yields
	 * "注册重新修复 : name: 30秒后: 还有2次". The ids 801 and 802 hold charset names rather than sentences
	 * and carry no tokens. Entries 2154 and 2157 embed <br>, which breaks lines only where the
	 * text is rendered as HTML, while 181 and 2160 use a plain newline.
	 */
	static final Object[][] contents = { 
		// Log id:1-10 : Engine
		{ Integer.toString(1), "************ 启动Flow引擎 ************" },
		{ Integer.toString(2), "Flow引擎可运行。 " },
		{ Integer.toString(3), "************ Flow引擎已停止. ************" },

		// Log id:21-30 : Repository
		{ Integer.toString(21), "更改库 : %1" },
		{ Integer.toString(22), "EncodingManager : [%1][%2][%3]" },

		// Log id:61-80 : Component
		{ Integer.toString(61), "已注册组件 : %1(%2)" },
		{ Integer.toString(62), "已注册%1个组件 : %2" },
		{ Integer.toString(63), "没有证书组件 : %1" },

		// Log id:81-100 : Map-Function
		{ Integer.toString(81), "已注册映射函数 : %1(%2)" },
		{ Integer.toString(82), "注册%1个映射函数 : %2" },
		{ Integer.toString(83), "没有映射函数证书 : %1" },

		// Log id:101-120 : Project
		{ Integer.toString(101), "已注册项目 : %1" },
		{ Integer.toString(102), "已注册%1个项目。" },
		{ Integer.toString(103), "已解除项目注册: %1" },
		{ Integer.toString(104), "已保存项目注册文件: %1" },
		{ Integer.toString(105), "已读取项目注册文件: %1" },
		{ Integer.toString(106), "已缓存项目 : %1" },
		{ Integer.toString(107), "已缓存%1个项目。" },
		{ Integer.toString(108), "已从缓存删除项目 : %1" },
		{ Integer.toString(109), "已清除项目缓存" },
		{ Integer.toString(110), "已导入项目 : %1" },
		{ Integer.toString(111), "已缓存函数 : [%1][%2][%3]" },
		{ Integer.toString(112), "已从缓存删除无效函数 : [%1][%2][%3]" },
		{ Integer.toString(113), "文件已被缓存 : [%1][%2][%3]" },
		{ Integer.toString(114), "已超出项目缓存的容量 : [%1][%2]" },

		// Log id:121-140 : Execute Setting
		{ Integer.toString(121), "已注册运行设置 : %1" },
		{ Integer.toString(122), "已删除运行设置 : %1" },
		{ Integer.toString(123), "已读取运行设置注册文件: %1" },
		{ Integer.toString(124), "已注册%1个运行设置" },
		{ Integer.toString(125), "已更新运行设置 : %1" },
		{ Integer.toString(126), "已导入运行设置 : %1" },
		{ Integer.toString(127), "定期检查运行设置。" },
		{ Integer.toString(128), "実行設定登録ファイルを復元しました: %1" },

		// Log id:141-160 : Session
		{ Integer.toString(144), "会话不存在 : %1" },

		// Log id:161-180 : Config
		{ Integer.toString(161), "已更新配置文件 : [%1][%2]" },
		{ Integer.toString(162), "已刷新HttpContext设置 : %1" },

		// Log id:181-200 : Debug
		{ Integer.toString(181), "SOAPEnvelope(%1) :\n%2" },

		// Log id:201-300 : FlowClient
		{ Integer.toString(201), "FlowClient已登录 : [%1][%2]" },
		{ Integer.toString(202), "FlowClient已退出 : [%1][%2]" },
		{ Integer.toString(203), "FlowClient已调用方法 : %1" },
		{ Integer.toString(204), "已删除文件 : %1" },
		{ Integer.toString(205), "已删除用户信息缓存" },
		{ Integer.toString(206), "无法删除文件 : %1" },
		{ Integer.toString(207), "大容量流日志文件已被删除。" },
		{ Integer.toString(208), "大容量流日志文件无法删除 : %1" },

		// Log id:301-400 : Request
		{ Integer.toString(301), "HTTP Request : %1" },
		{ Integer.toString(303), "Schedule Request : %1" },
		{ Integer.toString(304), "Polling Request : %1" },
		{ Integer.toString(305), "Skip polling : %1" },
		{ Integer.toString(306), "FTP Request : [%1.%2][%3]" },

		// Log id:401-500 : Watchdog
		{ Integer.toString(401), "开始修复 : %1" },
		{ Integer.toString(402), "成功修复 : %1" },
		{ Integer.toString(403), "修复失败 : %1" },
		{ Integer.toString(404), "找到修复文件 : %1" },
		{ Integer.toString(405), "不运行修复 : %1" },
		{ Integer.toString(406), "注册重新修复 : %1: %2秒后: 还有%3次" },
		{ Integer.toString(407), "发送修复的通知邮件 : %1: %2" },
		{ Integer.toString(408), "事务错误" },
		{ Integer.toString(409), "修复成功" },
		{ Integer.toString(410), "修复失败" },
		{ Integer.toString(411), "启动时修复" },

        //Log id:501-650 : CheckPoint
        { Integer.toString(501), "CheckPoint专用RDB连接名 : %1" },
        { Integer.toString(502), "Check Point输出路径 : %1" },
        { Integer.toString(503), "以创建CheckPoint输出目录。 : %1" },
        { Integer.toString(504), "已初始化Check Point。" },
        { Integer.toString(505), "已创建CheckPoint : %1" },
        { Integer.toString(507), "已输出Check Point : %1" },
        { Integer.toString(508), "已更新CheckPoint : %1" },
        { Integer.toString(509), "已删除Check Point : %1" },
        { Integer.toString(510), "开始维护Check Point。" },
        { Integer.toString(511), "已从维护删除CheckPoint保存专用表格 : %1" },
        { Integer.toString(512), "已从维护删除Check Point保存专用目录 : %1" },
        { Integer.toString(513), "结束CheckPoint维护" },
        { Integer.toString(514), "已修改%2个请求的CheckPoint状态 : %1" },
        { Integer.toString(515), "负责运行CheckPoint的服务器已更新 : %1" },
        { Integer.toString(516), "发现多个同名CheckPoint保存专用表：%1" },
        { Integer.toString(517), "维护CheckPoint保存表时出错: %1" },
        { Integer.toString(520), "已将服务器状态更改为“停止”" },
        { Integer.toString(521), "已删除服务器 : %1" },
        { Integer.toString(522), "CheckPoint服务无法正常结束" },
        { Integer.toString(523), "CheckPoint服务被强制终止。" },
        { Integer.toString(524), "CheckPoint服务已终止。" },
        { Integer.toString(525), "CheckPoint服务在终止处理中出错。 : %1" },
        { Integer.toString(526), "CheckPoint请求在重试时出错。 : %1" },
        { Integer.toString(527), "已删除服务器 : %1" },
        { Integer.toString(531), "重试服务[%1]间隔2秒后开始。" },
        { Integer.toString(532), "重试服务[%1]已结束" },
        { Integer.toString(533), "运行重试：%1" },
        { Integer.toString(534), "等待重试请求的队列有空。 : %1" },
        { Integer.toString(535), "等待重试请求队列有空 × %1 : %2" },
        { Integer.toString(536), "运行请求重试：%1/%2" },
        { Integer.toString(541), "以运行间隔1秒开始心跳服务。" },
        { Integer.toString(542), "心跳服务已结束" },
        { Integer.toString(543), "运行心跳" },
        { Integer.toString(544), "发现多张服务器表：%1" },
        { Integer.toString(545), "通知%1台其他服务器进行版本升级" },
        { Integer.toString(551), "服务器修复服务以运行间隔1秒开始运行。" },
        { Integer.toString(552), "服务器修复服务已结束" },
        { Integer.toString(553), "运行服务器修复" },
        { Integer.toString(554), "%1 用表格修复请求：%2" },
        { Integer.toString(555), "已修复服务器 : %1" },
        { Integer.toString(561), "以运行间隔1秒开始请求修复服务。" },
        { Integer.toString(562), "结束请求修复服务。" },
        { Integer.toString(563), "运行请求修复。" },
        { Integer.toString(564), "已修复请求 : %1" },
        { Integer.toString(565), "已修改请求下次的重试时间 : %1" },
        { Integer.toString(566), "已成为请求的所有者: %1" },
        { Integer.toString(601), "发现多张版本表：%1" },

        //Log id:701-750 : Version table
        { Integer.toString(701), "已创建版本表." },
        { Integer.toString(702), "CheckPoint保存专用表已更新：%1" },
        { Integer.toString(703), "保存全部CheckPoint的表格已更新。" },
        { Integer.toString(704), "已注册到版本表：%1" },

        //Log id:801-850 Encoding関連
        { Integer.toString(801), "utf-8" },
        { Integer.toString(802), "iso-2022-jp" },

		//Log id:901- Control
		{ Integer.toString(901), "Object Finalize : %1(%2)" },
		{ Integer.toString(902), "空余内存 : %1bytes" },
		{ Integer.toString(903), "运行时间 : %1ms" },
		{ Integer.toString(904), "最新版本号 : %1" },

		// Log id:1001-2000 : Unclassified Error
		{ Integer.toString(1001), "ISD设置文件的参数错误 : [%1][%2]" },
		{ Integer.toString(1002), "项目注册文件错误 : [%1][%2]" },
		{ Integer.toString(1003), "HTTP中的Flow运行请求在Flow结束前超时了 : %1" },
		{ Integer.toString(1301), "错误Cookie : %1" },
		{ Integer.toString(1401), "Heartbeat服务初始化时服务器信息更新失败" },
		{ Integer.toString(1402), "Heartbeat服务在初始化时出错: %1" },
		{ Integer.toString(1501), "CheckPoint表格列表更新失败。: %1" },
		{ Integer.toString(1502), "CheckPoint配置文件不存在。: %1" },
		{ Integer.toString(1503), "CheckPoint服务在处理时出错: %1 %2" },

		// Log id:2000-2500 : Execute error
		{ Integer.toString(2001), "文件格式错误 : %1" },
		{ Integer.toString(2002), "超级用户没有运行权限 : [su=%1][%2]" },
		{ Integer.toString(2003), "报错: %1" },
		{ Integer.toString(2004), "找不到文件 : %1" },

		{ Integer.toString(2011), "找不到需要的库 : %1" },

		{ Integer.toString(2041), "用户没有连接使用权 : [%1][%2]" },
		{ Integer.toString(2061), "读取组件定义文件失败 : %1" },
		{ Integer.toString(2062), "注册组件失败 : %1(%2)" },
		{ Integer.toString(2063), "创建组件失败 : %1(%2)" },
		{ Integer.toString(2064), "找不到组件 : %1" },
		{ Integer.toString(2081), "读取映射函数定义文件失败 : %1" },
		{ Integer.toString(2082), "注册映射函数失败 : %1(%2)" },
		{ Integer.toString(2083), "创建映射函数失败 : %1(%2)" },
		{ Integer.toString(2084), "找不到映射函数 : %1" },

		{ Integer.toString(2101), "读取项目注册文件失败 : %1" },
		{ Integer.toString(2102), "保存项目注册文件失败 : %1" },
		{ Integer.toString(2103), "注册项目失败 : %1(%2)" },
		{ Integer.toString(2104), "读取项目失败: %1(%2)" },
		{ Integer.toString(2105), "保存项目文件失败 : %1" },
		{ Integer.toString(2106), "项目名重复 : %1" },
		{ Integer.toString(2107), "运行设置无效 : %1" },
		{ Integer.toString(2108), "由于外部变量发生变化，导致项目中出现异常 : %1" },

		{ Integer.toString(2121), "找不到创建运行设置的必要属性 : %1" },
		{ Integer.toString(2122), "运行设置重复 : %1" },
		{ Integer.toString(2123), "找不到运行设置 : %1" },
		{ Integer.toString(2124), "找不到运行设置（进度） : %1" },

		{ Integer.toString(2126), "找不到项目 : %1" },
		{ Integer.toString(2127), "找不到Flow : %1" },
		{ Integer.toString(2128), "未指定Flow名" },

		{ Integer.toString(2129), "找不到用户: %1" },
		{ Integer.toString(2130), "获取用户失败: %1" },

		{ Integer.toString(2131), "运行设置的URL无效 : %1" },
		{ Integer.toString(2132), "读取运行设置注册文件失败 : %1" },
		{ Integer.toString(2133), "保存运行设置注册文件失败 : %1" },

		{ Integer.toString(2134), "无法将类型注册到TriggerManager : %1" },
		{ Integer.toString(2135), "找不到运行设置(%1) : %2" },
		{ Integer.toString(2136), "无法指定运行设置(%1) : %2" },

		{ Integer.toString(2137), "Can not get Connection Manager : %1" },
		{ Integer.toString(2138), "执行设置的名称重复 : %1" },
		{ Integer.toString(2141), "已放弃Flow运行请求 : [%1][%2]" },
		{ Integer.toString(2142), "[%1] Flow运行时报错 : %2" },
		{ Integer.toString(2143), "[%1] Flow运行前后报错: %2" },
		{ Integer.toString(2144), "访问进度管理器时报错: %1" },
		{ Integer.toString(2145), "SOAP的Flow运行请求已在Flow终止前超时 : [%1][%2]" },
		{ Integer.toString(2149), "RESTRequest无效 : [%1][%2]" },
		{ Integer.toString(2152), "Flow运行在结束前超时 : %1" },

		{ Integer.toString(2153), "系统不运行该Flow使用HTTP直接运行 : %1.%2" },
		{ Integer.toString(2154), "Flow运行花时间。<br>虽然现在Flow正在运行，但是结果会被放弃。" },
		{ Integer.toString(2155), "运行设置无效。" },
		{ Integer.toString(2156), "不允许Flow的直接运行。" },
		{ Integer.toString(2157), "未对指定URL进行运行设置<br>或者进行了运行设置的Flow编译失败。" },
		{ Integer.toString(2158), "该运行设置无法在%1中运行。" },
		{ Integer.toString(2159), "不运行登录用户运行Flow： [LoginUser=%1][Flow=%2]" },
		{ Integer.toString(2160), "Flow在运行结束前就已超时: %1\n(Flow在后台继续运行)" },
		{ Integer.toString(2161), "读取配置文件失败 : %1" },
		{ Integer.toString(2162), "更新配置文件失败 : [%1][%2]" },
		{ Integer.toString(2163), "无法删除该上下文 : %1" },

		{ Integer.toString(2201), "从FlowClient登陆失败 : [%1][%2]" },
		{ Integer.toString(2202), "FlowClient尚未登陆 : %1" },
		{ Integer.toString(2203), "找不到目录 : %1" },
		{ Integer.toString(2204), "未登录" },
		{ Integer.toString(2205), "客户端已登录 : %1" },
		{ Integer.toString(2206), "错误命令 : %1" },
		{ Integer.toString(2207), "无命令使用权 : %1" },

		{ Integer.toString(2301), "请求没有在运行 : %1" },
		{ Integer.toString(2302), "请求不会中断 : %1" },
		{ Integer.toString(2401), "解析邮件失败 : %1" },
		{ Integer.toString(2402), "解析邮件附件失败 : %1" },
		{ Integer.toString(2403), "连接Mailbox失败 : [%1][%2]" },

		{ Integer.toString(2601), "连接JMSQueue系统失败 : [%1][%2]" },
		{ Integer.toString(2602), "从JMSQueue系统接受信息失败 : [%1][%2]" },
		{ Integer.toString(2603), "JMSQueue系统接受信息失败 : [%1][%2]" },
		{ Integer.toString(2604), "无法用消息创建流 : [%1][%2]" },

		{ Integer.toString(2701), "指定的Flow无法使用能够监控和运行邮件服务器的触发器。 : [%1]" },
        { Integer.toString(2702), "Check Point专用RDB连接不存在 : %1" },
        { Integer.toString(2703), "用Check Point创建输出路径失败 : %1" },
        { Integer.toString(2704), "不存在请求数据文件 : %1" },
        { Integer.toString(2705), "初始化Check Point失败 : %1" },
        { Integer.toString(2706), "获取Check Point数据失败 : %1" },
        { Integer.toString(2707), "删除Check Point数据失败 : %1" },
        { Integer.toString(2708), "更新Check Point失败 : %1" },
        { Integer.toString(2709), "创建WorkInfo失败 : %1" },
        { Integer.toString(2710), "负责运行CheckPoint的服务器更新失败。 : %1" },
        { Integer.toString(2711), "更改服务器状态失败。" },
        { Integer.toString(2712), "删除服务器失败 : %1" },
        { Integer.toString(2713), "已变为运行准备状态。 : %1" },
        { Integer.toString(2714), "状态无法变成运行准备。 : %1" },
        { Integer.toString(2715), "CheckPoint无法终止运行。: %1" },
        { Integer.toString(2716), "CheckPoint读取配置文件失败。: %1" },
        { Integer.toString(2717), "找不到CheckPoint的数据文件。" },
        { Integer.toString(2718), "CheckPoint服务初始化时出错: %1 %2" },
        { Integer.toString(2719), "CheckPoint服务在终止处理时出错。: %1 %2" },
        { Integer.toString(2720), "CheckPoint服务在强制终止Flow时出错。: %1" },
        { Integer.toString(2721), "リトライ待ちステータスへ変更しました : %1" },
        { Integer.toString(2722), "リトライ待ちステータスへの変更に失敗しました : %1" },
        { Integer.toString(2723), "删除服务器失败 : %1" },

        { Integer.toString(2801), "创建版本表失败。" },
        { Integer.toString(2802), "添加字段到CheckPoint专用表失败。：%1" },

		{ Integer.toString(9001), "启动Flow引擎失败 : %1" },
		{ Integer.toString(9002), "没有FlowService证书。" },
		{ Integer.toString(9003), "没有FlowService企业证书。" },
		{ Integer.toString(9100), "其他服务器通知需要版本升级。" },
		{ Integer.toString(9101), "由其他服务器进行修复。" },
		{ Integer.toString(9102), "您的服务器发现有新版本的服务器存在。" } };

	/**
	 * ListResourceBundle calls this the first time any key is requested, turns the rows into a
	 * key-to-value map and caches that map. After that first call the rows are not read again. A
	 * null key or null value in any row makes that first lookup fail with an exception.
	 */
	@Override
	public Object[][] getContents() {
		// Returns the shared static array itself, not a copy, so every instance of this bundle
		// builds its map from the same rows.
		return contents;
	}
}
