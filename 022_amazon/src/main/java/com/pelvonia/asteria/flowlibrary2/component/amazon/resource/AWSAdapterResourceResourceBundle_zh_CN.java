/*
 * Gives the Simplified Chinese texts when the default locale is zh_CN. A zh_TW locale does not
 * match this class and gets the base English bundle.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.resource;

import java.util.ListResourceBundle;

/**********************************************************************************
 * AWS Adapter Resource (Chinese Simplified)
 *********************************************************************************/

public class AWSAdapterResourceResourceBundle_zh_CN extends ListResourceBundle {
	/** Resource elements */
	public Object[][] getContents() { return contents; }
	/**
	 * Keys mirror the base bundle, so every AWSAdapterResource id resolves here without parent
	 * fallback. Entry 203 stays in English, and 202 and 217 mix in Latin words. Text 217 still
	 * carries %1 and %2, and text 219 keeps the leading space used by the other locales.
	 */
	static final Object[][] contents =  {
			{Integer.toString(100),   "DynamoDB浏览器"  },
			{Integer.toString(101),   "不是数字"  },
			{Integer.toString(102),   "解析JSON失败"  },
			{Integer.toString(103),   "失败"  },
			{Integer.toString(104),   "新建表"  },
			{Integer.toString(105),   "调用插件失败"  },

			{Integer.toString(200),   "状态"  },
			{Integer.toString(201),   "存储容量"  },
			{Integer.toString(202),   "哈希Key"  },
			{Integer.toString(203),   "Range Key"  },
			{Integer.toString(204),   "读取容量的合计"  },
			{Integer.toString(205),   "写入容量的合计"  },
			{Integer.toString(206),   "数据数"  },
			{Integer.toString(207),   "每页最多读取数"  },
			{Integer.toString(208),   "过滤条件"  },
			{Integer.toString(209),   "<<"  },
			{Integer.toString(210),   "<"  },
			{Integer.toString(211),   ">"  },
			{Integer.toString(212),   ">>"  },
			{Integer.toString(213),   "搜索"  },
			{Integer.toString(214),   "复制"  },
			{Integer.toString(215),   "编辑"  },
			{Integer.toString(216),   "删除"  },
			{Integer.toString(217),   "Page %1 [%2 条数据]"  },
			{Integer.toString(218),   "表名"  },
			{Integer.toString(219),   " 字节"  },
			{Integer.toString(220),   "投影对象"  },

			{Integer.toString(300),   "保存"  },
			{Integer.toString(301),   "取消"  },
			{Integer.toString(302),   "创建"  },
			{Integer.toString(303),   "更新"  },
			{Integer.toString(304),   "删除数据"  },
			{Integer.toString(305),   "内容"  },
			{Integer.toString(306),   "创建表" },
			{Integer.toString(307),   "删除表" },
			{Integer.toString(308),   "删除全部数据" },
			{Integer.toString(309),   "添加数据" },
			{Integer.toString(310),   "名字" },
			{Integer.toString(311),   "值" },
			{Integer.toString(312),   "刷新表" },

			{Integer.toString(400),   "请指定正确的属性值以连接DynamoDB。"  },
			{Integer.toString(401),   "确定要删除该表吗？"  },
			{Integer.toString(402),   "确定要删除该数据吗？"  },
			{Integer.toString(403),   "数据已保存。"  },
			{Integer.toString(404),   "编辑内容已经保存。"  },
			{Integer.toString(405),   "已删除。"  },
			{Integer.toString(406),   "已添加。"  },
			{Integer.toString(407),   "表已添加。"  },
			{Integer.toString(408),   "表已删除。"  },
			{Integer.toString(409),   "请输入表名。"  },
			{Integer.toString(410),   "请输入哈希属性。"  },
			{Integer.toString(411),   "未找到指定连接。"  },
			{Integer.toString(412),   "指定的连接不可用。"  },
			{Integer.toString(413),   "请输入连接的属性。"  },
			{Integer.toString(414),   "新建连接" }
	};
}
