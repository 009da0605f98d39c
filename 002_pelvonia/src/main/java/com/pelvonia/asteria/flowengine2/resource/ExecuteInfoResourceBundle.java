/*
 * Supplies the message text for each code that ExecuteInfo declares, as a list resource bundle
 * whose keys are the codes written as decimal strings. Each row pairs such a key with a template.
 * Numbered markers %1, %2 and %3 in the template mark where formatting arguments go, and a
 * template may use none, some or all of them. ExecuteInfo finds this class by appending
 * ResourceBundle to its own fully qualified name. The class name and the package must therefore
 * stay in step with ExecuteInfo. The rows match ExecuteInfo's constants one for one.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * フロー処理実行時のメッセージ情報のリソースバンドル定義クラス.
 * 
 */
public class ExecuteInfoResourceBundle extends ListResourceBundle {

	/**
	 * 定義配列
	 */
	@Override
	public Object[][] getContents() {
		// ListResourceBundle calls this on the first lookup and copies the rows into its own map.
		// Changes made to the contents array after that are not seen by the loaded bundle. A null
		// key or null value makes that load throw NullPointerException. If a key appears in two
		// rows, the later row replaces the earlier one in the map.
		return contents;
	}
	/**
	 * Each row is a {key, template} pair. Keys are built with Integer.toString on a literal
	 * number, not on the ExecuteInfo constant. Changing a constant's value without changing its
	 * row here leaves that code with no text in this bundle. For example, END_EXECUTE_FLOW is 2,
	 * so its key is "2". Reading %n as the nth argument, arguments A and 15 give End Flow: A
	 * [15ms]. In the 2189 template %2 comes before %1, so the second argument prints first and the
	 * first follows in brackets.
	 */
	static final Object[][] contents = {

	/**
	 * 明示的なフロー実行
	 */
	{Integer.toString(1), "Start Flow: %1"}, 
	{Integer.toString(2), "End Flow: %1 [%2ms]"}, 
	/**
	 * サブフロー実行
	 */
	{Integer.toString(3), "Start SubFlow: %1"}, 
	{Integer.toString(4), "End SubFlow: %1 [%2ms]"}, 
	/**
	 * 例外フロー実行
	 */
	{Integer.toString(5), "Start ExceptionFlow: %1"}, 
	{Integer.toString(6), "End ExceptionFlow: %1 [%2ms]"}, 
	/**
	 * 暗黙的なフロー実行
	 */
	{Integer.toString(7), "Start SubFlow: %1"}, 
	{Integer.toString(8), "End SubFlow: %1 [%2ms]"}, 
	/**
	 * インライン・サブフロー実行
	 */
	{Integer.toString(9), "Start InlineSubFlow: %1"}, 
	{Integer.toString(10), "End InlineSubFlow: %1 [%2ms]"}, 
	/**
	 * 接続
	 */
	{Integer.toString(21), "Initialize Connection : %1.%2"}, 
	{Integer.toString(22), "Terminate Connection : %1.%2"}, 
	{Integer.toString(23), "Commit Connection : %1.%2"}, 
	{Integer.toString(24), "Rollback Connection : %1.%2"}, 
	{Integer.toString(25), "Reset Connection : %1.%2"}, 
	/**
	 * コンポーネント実行
	 */
	{Integer.toString(41), "Initialize Component : %1"}, 
	{Integer.toString(42), "Execute Component : %1(%2)"}, 
	{Integer.toString(43), "Execute loop Component : %1(%2)"}, 
	{Integer.toString(44), "Commit Component : %1"}, 
	{Integer.toString(45), "Rollback Component : %1"}, 
	{Integer.toString(46), "Terminate Component : %1"}, 
	{Integer.toString(47), "EndFlow Component : %1"}, 
	{Integer.toString(48), "Execute ExceptionHandler : %1.%2"}, 
	{Integer.toString(49), "Commit TransactionManager : %1"}, 
	{Integer.toString(50), "Rollback TransactionManager : %1"}, 
	{Integer.toString(51), "Information(%1) : %2"}, 
	{Integer.toString(52), "Debug information(%1) : %2"}, 
	{Integer.toString(53), "Debug(%1) : %2"}, 
	/**
	 * トランザクション
	 */
	{Integer.toString(54), "Start Transaction : %1 : %2"}, 
	{Integer.toString(55), "Prepare Transaction : %1"}, 
	{Integer.toString(56), "Commit Transaction : %1"}, 
	{Integer.toString(57), "Rollback Transaction : %1"}, 
	/**
	 * パラメータ
	 */
	{Integer.toString(61), "Parameter information: [Name=%1][Value=%2]"}, 
	{Integer.toString(62), "Undefined argument passed to flow  : %1"}, 
	/**
	 * リカバリ
	 */
	{Integer.toString(71), "Recovery data start: %1: %2: %3"},
	{Integer.toString(72), "Recovery data succeed : %1"},
	{Integer.toString(73), "Recovery  failed but ignored: %1"},
	{Integer.toString(74), "Recovery : %1"},
	{Integer.toString(81), "Exception not defined."}, 
	/**
	 * 明示的なフロー実行(並列)
	 */
	{Integer.toString(91), "Start Flow in Parallel: %1 %2"}, 
	{Integer.toString(92), "End Flow in Parallel: %1 %2"}, 
	{Integer.toString(93), "Put a request to the Parallel queue: %1"}, 
	{Integer.toString(94), "Wait a request by full of the Parallel queue: %1"}, 
	{Integer.toString(95), "Wait all parallel requests"}, 
	{Integer.toString(96), "Start cancel a request in Parallel: %1"}, 
	{Integer.toString(97), "End cancel a request in Parallel: %1"}, 
	{Integer.toString(98), "Cancel a Parallel"}, 
	/**
	 * 処理時間
	 */
	{Integer.toString(901), "Execute time : %1ms"}, 
	/**
	 * 情報
	 */
	{Integer.toString(1001), "The specified encoding and the XML encoding are different : [%1][%2]"}, 
	{Integer.toString(1002), "Can not find the specified Exception flow : %1.%2.%3"}, 
	{Integer.toString(1003), "Failure creating debug log : %1"}, 
	{Integer.toString(1004), "Macro conversion failure : [Component=%1][Macro=%2][Value=%3]"}, 
	{Integer.toString(1011), "Exception caught : [%1] %2"}, 
	
	{Integer.toString(1054),
			"Warning(%1) : %2"}
	,
	{Integer.toString(1071),
			"OracleXAResource#recover needs a special privilege."}
	,
	{Integer.toString(1081),
			"\u8bf7\u8bbe\u7f6eAWSConnection (\u8fde\u63a5\u540d : %1)"}
	,
	/*
	 * 処理中断
	 */
	{Integer.toString(2001), "Flow aborted : %1"},
	{Integer.toString(2002), "Exception occurred while handling committing transactions : %1"},
	{Integer.toString(2003), "Exception occurred while rolling back transactions : %1"},
	{Integer.toString(2004), "Exception occurred while terminating flow : %1"},
	{Integer.toString(2005), "Recursive call to flow : %1"},
	{Integer.toString(2006), "Exception : %1"},
	{Integer.toString(2007), "Flow execution canceled : %1"},
	{Integer.toString(2008), "Failure canceling flow"},
	{Integer.toString(2009), "Resumed flow timed out before completing : [%1][%2]"},
	{Integer.toString(2010), "No response from flow: %1"},

	/**
	 * 実行ユーザ
	 */
	{Integer.toString(2021), "Failure getting user : %1"}, 
	{Integer.toString(2022), "Execute user is not set."}, 
	/**
	 * コンポーネントエラー
	 */
	{Integer.toString(2055), "Component error(%1) : %2"}, 
	{Integer.toString(2056), "Fatal component error(%1) : %2"}, 
    /**
     * XML関連
     */
	{Integer.toString(2061), "Unsupported encoding : %1"}, 
	{Integer.toString(2062), "Invalid XML."}, 
	{Integer.toString(2063), "Failure parsing XML : %1"}, 
	/**
	 * ストリーム関連
	 */
	{Integer.toString(2064), "Failure reading stream : %1"}, 
	{Integer.toString(2065), "StreamException occurred while handling mapping : %1"}, 
	{Integer.toString(2066), "No records in stream."}, 
	{Integer.toString(2067), "Invalid stream type : [要求=%1][出現=%2]"}, 
	{Integer.toString(2068), "Too many input streams."}, 
	{Integer.toString(2069), "Invalid input stream type."}, 
	{Integer.toString(2070), "This component does not accept streams with containers : %1"}, 
	{Integer.toString(2071), "Conversion of this stream type not supported : %1 > %2"}, 
	{Integer.toString(2072), "This file's size exceeds the supported file size : [File=%1][%2byte]"}, 
	{Integer.toString(2073), "Failure getting field : [Record=%1][Field=%2][%3]"}, 
	{Integer.toString(2074), "Validation error : %1"}, 
	{Integer.toString(2075), "Failure converting value : [Type=%1][Value=%2]"}, 
	{Integer.toString(2076), "StreamProperty not found : %1"}, 
	{Integer.toString(2077), "Mapping field not found. : %1"}, 
	{Integer.toString(2078), "Illegal stream format."}, 
	{Integer.toString(2079), "The field definition is different."},
	{Integer.toString(2080), "High Capacity Stream log subfolder can't be created : %1"},
	{Integer.toString(2081), "Failure parsing JSON : %1"},
	{Integer.toString(2082), "Value can't be mapped to JSON field. Field contains child elements."},
	{Integer.toString(2083), "Full stream data can't be loaded, because it is too large."},
	/**
	 * パラメータ関連
	 */
	{Integer.toString(2101), "Invalid parameter value : [Name=%1][Value=%2]"}, 
	{Integer.toString(2102), "Invalid property value : [Property=%1][Value=%2]"}, 
	/**
	 * データベース関係
	 */
	{Integer.toString(2121), "The number of fields returned by the database query does not match the number specified."}, 
	{Integer.toString(2122), "Database data type not supported : %1"}, 
	{Integer.toString(2123), "The returned data's type does not match that specified for the field : %1"}, 
	{Integer.toString(2124), "Invalid field length."}, 
	{Integer.toString(2125), "SQLException : %1"}, 
	{Integer.toString(2126), "LOB column size exceeds supported size : [Name=%1][Length=%2]"}, 
	/**
	 * リカバリ
	 */
	{Integer.toString(2171), "Recovery data failed : %1"},
	/**
	 * チェックポイント.
	 */
	{Integer.toString(2181), "Can not use checkpoint component in loop"}, 
	{Integer.toString(2182), "Status update of CheckPoint failed"}, 
	{Integer.toString(2183), "Request doesn't exist : %1"},
	{Integer.toString(2184), "The specified request has already been re-executed. : %1"},
	{Integer.toString(2185), "The Restart Component cannot be found. : %1"},
	{Integer.toString(2186), "The specified request allows to be retried with another server. : %1"},
	{Integer.toString(2187), "The queue manager of the specified request hasn't been initialized. : %1"},
	{Integer.toString(2188), "The retried times have been over the maximum. : %1"},
	{Integer.toString(2189), "The server is not able to re-execute the CheckPoint. : %2\u3000[%1]"}, 
	/**
	 * 並列関連.
	 */
	{Integer.toString(2190),"Failed parallel execute"}
	,
	/**
	 * 条件式関係
	 */
	{Integer.toString(2201), "The condition expression is not defined."}, 
	{Integer.toString(2202), "Invalid condition expression : %1"}, 

	// Format関連
	{Integer.toString(2211), "Invalid property macro : %1"},
	{Integer.toString(2212), "Macro argument required : %1"},
	{Integer.toString(2213), "No macro argument necessary : %1"},
	{Integer.toString(2214), "Invalid macro name : %1"},

	/**
	 * 入力値不正
	 */
	{Integer.toString(2301),
			"Invalid input value. : %1"},
	{Integer.toString(2302),
			"Invalid filepath. : [%1][%2]"},
	{Integer.toString(2303),
			"Absolute path not allowed. : [%1][%2]"},

	/**
	 * フロー定義関連
	 */
	{Integer.toString(3001), 
			"The loop can't be started at this position. For the parallel branch, only the loop at the branch which is executed at last can be executed. : %1"
			}, 
	{Integer.toString(3002), 
			"Returning arguments."}, 
	{Integer.toString(3003), 
			"Non-executable component in flow."}, 
	{Integer.toString(3004), 
			"The component's link is broken : %1"}, 
	{Integer.toString(3005), 
			"Branch end component has multiple parallel input streams : %1"}, 
	{Integer.toString(3006), 
			"The stream type of the stream returned by the Exception flow is invalid : [Flow=%1][Stream=%2]"}, 
	{Integer.toString(3007), 
			"The State returned by the Exception flow does not have a connector : [%1][%2]"}, 
	{Integer.toString(3008), 
			"NextFlow not found. : %1"}, 

	/**
	 * stream関係
	 */
	{Integer.toString(4001), 
			"The output stream's connector is not set."}, 
	{Integer.toString(4002), 
			"The output connector corresponding to the State does not exist."}, 
	{Integer.toString(4003), 
			"Can not add stream to the container."}, 
	{Integer.toString(4004), 
			"Operation not supported."}, 
	{Integer.toString(4005), 
			"Invalid executeLoop return value."}, 
	{Integer.toString(4006), "Property not found.: %1"},
	{Integer.toString(4007), "Property class mismatch.: [%1][%2]"},

	/**
	 * MIME関係
	 */
	{Integer.toString(8000), "Invalid MIME parameter."},
	{Integer.toString(8001), "Invalid MIME parameter."},
	{Integer.toString(8002), "Invalid MIME character."},
	{Integer.toString(8003), "Invalid MIME data length."},
	{Integer.toString(8004), "Invalid MIME Content-Type."},
	{Integer.toString(8005), "Invalid MIME Content-Transfer-Encoding."},
	{Integer.toString(8006), "Invalid MIME contents."},
	{Integer.toString(8007), "Invalid MIME header."},
	{Integer.toString(8008), "Invalid MIME multi-part."},
	{Integer.toString(8009), "Invalid MIME part."},
	{Integer.toString(8010), "Invalid MIME charset."},
	{Integer.toString(9003), "Flow Service Enterprise License Not Effective"}
	

	};
}
