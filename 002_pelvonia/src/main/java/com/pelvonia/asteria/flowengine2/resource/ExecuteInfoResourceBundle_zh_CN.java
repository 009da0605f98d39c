/*
 * Supplies the Simplified Chinese (zh_CN) text for the flow engine's numbered execution messages
 * as a ListResourceBundle. The lookup key for each message is the decimal string of its integer
 * code, and the value is a template that holds positional markers such as %1 and %2. The standard
 * ResourceBundle machinery calls getContents to build its lookup table, then answers getString or
 * getObject calls with these keys. By the usual naming convention, ResourceBundle.getBundle picks
 * this class for the zh_CN locale, and codes missing here fall back to any parent bundle of the
 * same base name. The numbers run in bands: low codes for progress and trace entries, the 1000s
 * for warnings, the 2000s for runtime errors, the 3000s and 4000s for flow structure and output
 * problems, then MIME and licence errors.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * Only the contents table is overridden, so key lookup, key enumeration and parent fallback all
 * come from ListResourceBundle. Adding a message for this locale means adding a row to the table,
 * keyed by the same code that the other locale bundles use.
 */
public class ExecuteInfoResourceBundle_zh_CN  extends ListResourceBundle {

	/**
	 * ListResourceBundle reads this result when it builds its lookup map rather than on every
	 * lookup, so the table is effectively read once per loaded bundle. Every key and every value
	 * must be non-null, or building the map fails with a NullPointerException.
	 */
	@Override
	public Object[][] getContents() {
		// This returns the shared static array itself rather than a copy, so every caller sees the
		// same rows.
		return contents;
	}

	/**
	 * Each row is a pair of key and template. Integer.toString turns a code into its plain decimal
	 * form, so code 42 is stored under "42", and a lookup must use exactly that string, not "042".
	 * The markers are numbered by argument position, not by where they sit in the text. For
	 * example, entry 2189 shows %2 before %1, so its second argument appears first in the
	 * sentence. Callers must therefore pass arguments in the code's agreed order whatever the
	 * wording of a given language. If the same code appeared in two rows, only one entry would
	 * survive in the lookup map, so each code should appear once. Gaps between bands, such as 11
	 * to 20, leave room for related messages to be added later without renumbering existing ones.
	 */
	static final Object[][] contents = {
		{Integer.toString(1), "开始运行Flow: %1 %2"},
		{Integer.toString(2), "Flow终止运行: %1 [%2ms]"},
		{Integer.toString(3), "子Flow开始运行: %1"},
		{Integer.toString(4), "子Flow已终止运行。: %1 [%2ms]"},
		{Integer.toString(5), "错误处理Flow开始运行: %1"},
		{Integer.toString(6), "错误处理Flow终止运行: %1 [%2ms]"},
		{Integer.toString(7), "将Flow作为子Flow运行: %1"},
		{Integer.toString(8), "作为子Flow运行的Flow结束运行: %1 [%2ms]"},
		{Integer.toString(9), "内联子Flow开始运行。: %1"},
		{Integer.toString(10), "内联子Flow运行结束: %1 [%2ms]"},
		{Integer.toString(21), "初始化连接: %1.%2"},
		{Integer.toString(22), "运行连接终止处理: %1.%2"},
		{Integer.toString(23), "提交连接: %1.%2"},
		{Integer.toString(24), "回滚连接: %1.%2"},
		{Integer.toString(25), "重设连接: %1.%2"},
		{Integer.toString(41), "初始化组: %1"},
		{Integer.toString(42), "运行组件: %1(%2)"},
		{Integer.toString(43), "循环运行组件: %1(%2)"},
		{Integer.toString(44), "提交组件: %1"},
		{Integer.toString(45), "回滚组件: %1"},
		{Integer.toString(46), "运行组件的请求终止处理 : %1"},
		{Integer.toString(47), "运行组件的Flow终止处理: %1"},
		{Integer.toString(48), "运行ExceptionHandler: %1.%2"},
		{Integer.toString(49), "Commit TransactionManager : %1"},
		{Integer.toString(50), "回滚事务管理者: %1"},
		{Integer.toString(51), "信息(%1) : %2"},
		{Integer.toString(52), "调试信息(%1) : %2"},
		{Integer.toString(53), "调试(%1) : %2"},
		{Integer.toString(54), "开始事务: %1 : %2"},
		{Integer.toString(55), "准备事务: %1"},
		{Integer.toString(56), "提交事务: %1"},
		{Integer.toString(57), "回滚事务: %1"},
		{Integer.toString(61), "参数信息: [Name=%1][Value=%2]"},
		{Integer.toString(62), "忽视未定义参数: %1"},
		{Integer.toString(71), "恢复数据 : %1: %2: %3"},
		{Integer.toString(72), "恢复数据 成功: %1"},
		{Integer.toString(73), "虽然无法恢复，但是可忽视该错误 : %1"},
		{Integer.toString(74), "恢复信息 : %1"},
		{Integer.toString(81), "未设置错误处理Flow。"},
		{Integer.toString(91), "开始平行运行请求: %1 %2"},
		{Integer.toString(92), "结束平行运行请求: %1 %2"},
		{Integer.toString(93), "在平行运行中注册请求: %1"},
		{Integer.toString(94), "在平行运行中等待注册请求: %1"},
		{Integer.toString(95), "在平行运行中等待处理结束。"},
		{Integer.toString(96), "在平行运行中开始取消请求。: %1"},
		{Integer.toString(97), "在平行运行中结束取消请求: %1"},
		{Integer.toString(98), "开始取消平行运行。"},
		{Integer.toString(901), "运行时间 : %1ms"},
		{Integer.toString(1001), "设置的编码方式和XML编码声明不同 : [%1][%2]"},
		{Integer.toString(1002), "找不到设置的错误处理Flow。 : %1.%2.%3"},
		{Integer.toString(1003), "创建调试日志失败 : %1"},
		{Integer.toString(1004), "属性表达式转换结果错误 : [Component=%1][Macro=%2][Value=%3]"},
		{Integer.toString(1011), "捕捉到Exception : [%1] %2"},
		{Integer.toString(1054), "警告(%1) : %2"},
		{Integer.toString(1071), "为了在Oracle中运行XAResouce#recover方法，用户需要权限。"},
		{Integer.toString(1081), "请设置AWSConnection(组件名 : %1)"},
		
		// FlowEngine Error
		{Integer.toString(2001), "Flow已中止。: %1"},
		{Integer.toString(2002), "提交时抛出异常: %1"},
		{Integer.toString(2003), "在回滚中抛出异常: %1"},
		{Integer.toString(2004), "在终止处理时抛出异常: %1"},
		{Integer.toString(2005), "Flow的调用再次返回: %1"},
		{Integer.toString(2006), "抛出错误: %1"},
		{Integer.toString(2007), "Flow运行已被取消: %1"},
		{Integer.toString(2008), "Flow运行取消请求在结束前超时。"},
		{Integer.toString(2009), "Flow重新运行超时。"},
		{Integer.toString(2010), "Flow没有返回响应 : %1"},
		{Integer.toString(2021), "获取用户失败 : %1"},
		{Integer.toString(2022), "运行用户未设置"},
		{Integer.toString(2055), "错误(%1) : %2"},
		{Integer.toString(2056), "致命错误(%1) : %2"},

		// Stream Exception
		{Integer.toString(2061), "不支持的编码方式: %1"},
		{Integer.toString(2062), "无效XML"},
		{Integer.toString(2063), "解析XML失败: %1"},
		{Integer.toString(2064), "读取流失败: %1"},
		{Integer.toString(2065), "映射中的StreamException: %1"},
		{Integer.toString(2066), "流中无记录"},
		{Integer.toString(2067), "无效类型的流。 : [请求=%1][出现=%2]"},
		{Integer.toString(2068), "输入流数过多。"},
		{Integer.toString(2069), "输入了错误类型的流。"},
		{Integer.toString(2070), "该组件不接受流容器，: %1"},
		{Integer.toString(2071), "不支持该类型的流转换。: %1 > %2"},
		{Integer.toString(2072), "文件大小超过最大值 : [File=%1][%2byte]"},
		{Integer.toString(2073), "获取字段值失败 : [Record=%1][Field=%2][%3]"},
		{Integer.toString(2074), "发生Validation错误 : %1"},
		{Integer.toString(2075), "转换值失败 : [Type=%1][Value=%2]"},
		{Integer.toString(2076), "找不到流属性 : %1"},
		{Integer.toString(2077), "找不到映射对象字段 : %1"},
		{Integer.toString(2078), "非流格式。"},
		{Integer.toString(2079), "流的字段定义不同。"},
		{Integer.toString(2080), "无法创建大容量流日志子文件夹 : %1"},
		{Integer.toString(2081), "解析JSON失败: %1"},
		{Integer.toString(2082), "Value can't be mapped to JSON field. Field contains child elements."},
		{Integer.toString(2083), "Full stream data can't be loaded, because it is too large."},
			
		// Database Error
		{Integer.toString(2101), "参数值无效: [Name=%1][Value=%2]"},
		{Integer.toString(2102), "属性值无效 : [Property=%1][Value=%2]"},
		{Integer.toString(2121), "从数据库获取的字段数和定义的字段数不同。"},
		{Integer.toString(2122), "不受支持的数据库数据类型。 : %1"},
		{Integer.toString(2123), "字段定义的数据类型不匹配。 : %1"},
		{Integer.toString(2124), "记录长度定义无效。"},
		{Integer.toString(2125), "SQLException : %1"},
		{Integer.toString(2126), "LOB列的大小已超过最大值 : [Name=%1][Length=%2]"},

		// Restore / CheckPoint Error
		{Integer.toString(2171), "还原数据失败: %1"},
		{Integer.toString(2181), "在循环处理中无法运行CheckPoint组件。"},
		{Integer.toString(2182), "更新CheckPoint状态失败。"},
		
		// Request Error
		{Integer.toString(2183), "不存在指定请求 : %1"},
		{Integer.toString(2184), "指定请求已重新运行 : %1"},
		{Integer.toString(2185), "找不到重启组件 : %1"},
		{Integer.toString(2186), "指定请求不运行由其他服务器来进行重运行 : %1"},
		{Integer.toString(2187), "指定请求专用的队列管理员尚未初始化 : %1"},
		{Integer.toString(2188), "超过重试次数 : %1"},
		{Integer.toString(2189), "服务器未进入重运行CheckPoint的状态。 : %2　[%1]"},
		
		// Parallel run Error
		{Integer.toString(2190), "平行运行中报错。"},
		
		// Condition Expression Error
		{Integer.toString(2201), "The condition expression is not defined."},
		{Integer.toString(2202), "条件表达式无效 : %1"},
		
		// Attribute Expression Error
		{Integer.toString(2211), "属性表达式错误。 : %1"},
		{Integer.toString(2212), "该属性表达式需要谓语。 : %1"},
		{Integer.toString(2213), "该属性表达式不需要谓语 : %1"},
		{Integer.toString(2214), "无效的属性表达式关键字。 : %1"},
		
		{Integer.toString(2301), "无效的输入值。 : %1"},
		
		{Integer.toString(2302), "指定了错误的文件路径。 : [%1][%2]"},
		{Integer.toString(2303), "此处无法使用绝对路径。 : [%1][%2]"},
		
		{Integer.toString(3001), "在该位置无法开始循环。在平行分支中，只能在最后运行的的分支处开始循环。 : %1"},
		{Integer.toString(3002), "Flow从多个位置返回结果。"},
		
		{Integer.toString(3003), "无可运行组件，"},
		{Integer.toString(3004), "组件连线中断。 : %1"},
		
		{Integer.toString(3005), "分支结束组件中输入了多个流。: %1"},
		
		{Integer.toString(3006), "从错误处理Flow返回的流类型错误。 : [Flow=%1][Stream=%2]"},
		{Integer.toString(3007), "没有连接点来对应从错误处理Flow返回的State。 : [%1][%2]"},
		{Integer.toString(3008), "找不到NextFlow : %1"},
		
		{Integer.toString(4001), "输出连接点所必须的流尚未设置。"},
		{Integer.toString(4002), "对应State的输出连接点不存在。"},
		{Integer.toString(4003), "无法往容器中添加流。"},
		{Integer.toString(4004), "该操作不受支持"},
		
		{Integer.toString(4005), "executeLoop的返回值无效。"},
		{Integer.toString(4006), "找不到属性： %1"},
		{Integer.toString(4007), "属性类不同。： [%1][%2]"},
		
		// MIME Error
		{Integer.toString(8000), "MIME参数错误。"},
		{Integer.toString(8001), "MIME的参数无效。"},
		{Integer.toString(8002), "Invalid MIME character."},
		{Integer.toString(8003), "MIME数据长度无效。"},
		{Integer.toString(8004), "MIME的Content-Type错误。"},
		{Integer.toString(8005), "MIME的Content-Transfer-Encoding无效。"},
		{Integer.toString(8006), "MIME内容无效。"},
		{Integer.toString(8007), "MIME头部无效。"},
		{Integer.toString(8008), "无效的多部分MIME。"},
		{Integer.toString(8009), "无效的MIME部分。"},
		{Integer.toString(8010), "MIME的charset无效。"},
		
		// License Error
		{Integer.toString(9003), "没有FlowService企业证书。"},
		};

}
