/*
 * Supplies the Simplified Chinese texts for the web API's numeric error codes through the standard
 * Java resource bundle mechanism. Each entry pairs a code, turned into its decimal string, with a
 * message template. A static table holds the pairs, and the overridden contents method hands that
 * table to the ListResourceBundle base class, which answers the lookups. The codes fall into bands
 * by the messages they carry: 2xxx for bad requests, input, files and settings conflicts, 3xxx for
 * login and permission refusals, 4xxx for missing resources, 5xxx for server-side failures, and
 * 6000 for a method that is not allowed.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import java.util.ListResourceBundle;

/**
 * The class name's _zh_CN suffix is what lets ResourceBundle.getBundle choose this bundle for the
 * Chinese (China) locale under the ErrorInfoResourceBundle base name. A key not found here goes on
 * to whatever parent bundle the standard lookup chain finds. If no bundle in that chain has the
 * key, getString throws MissingResourceException rather than returning null.
 */
public class ErrorInfoResourceBundle_zh_CN extends ListResourceBundle {
	/**
	 * ListResourceBundle calls this method to get the key/value pairs and builds its
	 * key-to-message map from them. Each inner array must be exactly a String key followed by its
	 * value. A null key or value makes that build fail with a NullPointerException, and a key
	 * given twice keeps only the later value.
	 */
	@Override
	public Object[][] getContents() {
		// The shared static table is returned as it is, so every instance of this bundle reads the
		// same array rather than building its own set of pairs on each call.
		return contents;
	}

	/**
	 * Keys are strings, not integers, because ResourceBundle keys are always String.
	 * Integer.toString(2001) yields "2001", so a caller holding code 2001 must look it up as
	 * getString("2001"), which returns "参数%1的值不正确". Markers such as %1, %2 and %3 are neither
	 * java.util.Formatter nor MessageFormat syntax, so the bundle returns them unreplaced and the
	 * caller must fill them in. For example, code 2003 needs two arguments, the parameter name for
	 * %1 and the expected type for %2. Code 5205 uses %3 before %2 in its text, so the replacement
	 * must go by marker number, not by position. The Japanese line above each entry describes that
	 * code's meaning.
	 */
	static final Object[][] contents = {
		// リクエストが不正
		{ Integer.toString(2000), "请求不正确" },
		// 引数の値が不正
		{ Integer.toString(2001), "参数%1的值不正确" },
		// 引数が設定されていない
		{ Integer.toString(2002), "参数%1的值未设置" },
		// 引数の値の型が不正
		{ Integer.toString(2003), "参数%1的值的类型不正确，应该为%2" },
		// 引数は%2桁以上です
		{ Integer.toString(2004), "参数%1的值应在%2位以上" },
		// スレッド数上限（%1）がリクエストキューサイズ（%2）より大きいです。
		{ Integer.toString(2005), "The thread maximum size(%1) should be smaller than the request queue size(%2)." },
		// JSONのキー%1の値が不正
		{ Integer.toString(2101), "Key %1的值不正确" },
		// JSONのキー%1の値が設定されていない
		{ Integer.toString(2102), "Key %1的值未设置" },
		// JSONのキー%1の値の型が不正
		{ Integer.toString(2103), "Key %1的值的类型不正确，应该为%2" },
		// JSONの配列%1の値の型は%2のみ全てにする必要がある
		{ Integer.toString(2104), "Map %1的值应该全部为%2类型" },
		// JSONのキー%1の型は不正
		{ Integer.toString(2105), "Key %1的值的类型不正确" },
		// JSONの配列%1の値の型が統一性ない
		{ Integer.toString(2106), "Array %1的值的类型不统一" },
		// JSONのキー%1の値は%2桁以上です
		{ Integer.toString(2107), "Key %1的值应在%2位以上" },
		// JSONのキー%1の名前は不正
		{ Integer.toString(2108), "Key %1不正确" },
		// 同名ファイルが存在
		{ Integer.toString(2201), "同名文件已存在" },
		// ファイル名がリクエストにない
		{ Integer.toString(2202), "无法从请求中取得文件名" },
		// ファイルデータがリクエストにない
		{ Integer.toString(2203), "无法从请求中取得文件数据" },
		// アップロードしたデジタル証明書を解析できない。
		{ Integer.toString(2204), "解析上传的数字证书时发生错误" },
		// アップロードしたバックアップファイルのファイル名が不正
		{ Integer.toString(2205), "上传的备份文件的文件名不正确" },
		// JSONのパースエラー
		{ Integer.toString(2301), "解析请求数据时出错" },
		// ストリームのエラー
		{ Integer.toString(2302), "读取请求数据时出错" },
		// 非法Content-Type
		{ Integer.toString(2303), "不合法的Content-Type : %1。" },
		// リクエストURL解析
		{ Integer.toString(2304), "解析请求URL时出错" },
		// 時間をパースエラー
		{ Integer.toString(2305), "解析时间 %1 时出错" },
		// 日時をパースエラー
		{ Integer.toString(2306), "解析日期 %1 时出错" },
		// 日付時刻をパースエラー
		{ Integer.toString(2307), "解析日付時刻 %1 时出错" },
		// パスワードが正しくない
		{ Integer.toString(2401), "密码错误" },
		// ユーザーIDとパスワードが正しくない
		{ Integer.toString(2402), "用户名或密码错误" },
		// 同一パスのドメインはすでに存在します
		{ Integer.toString(2403), "相同路径的域已经存在" },
		// ドメインはまだサブドメインが含まれる
		{ Integer.toString(2404), "该域含有子域" },
		// ドメインの削除失敗
		{ Integer.toString(2405), "无法删除自己所属的域" },
		// ドメインが使用中
		{ Integer.toString(2406), "该域含有用户" },
		// ユーザーID登録失敗
		{ Integer.toString(2407), "相同用户名的用户已经存在" },
		// ユーザ削除失敗
		{ Integer.toString(2408), "无法删除超级用户" },
		// ユーザ削除失敗
		{ Integer.toString(2409), "无法删除登录中的用户" },
		// 同一パスのコンテキストはすでに存在します
		{ Integer.toString(2410), "相同路径的Context设定已经存在" },
		// 現在のサーバは削除できない
		{ Integer.toString(2411), "无法删除当前服务器" },
		// 絶対パスを指定してください。
		{ Integer.toString(2412), "请指定绝对路径" },
		// ユーザ削除失敗
		{ Integer.toString(2414), "无法删除该用户" },
		// Git connection error
		{ Integer.toString(2415), "无法连接到 Git 服务器。 确保 URL、用户名和密码正确。" },
		// Git connection error
		{ Integer.toString(2416), "无法连接到 Git 服务器。 确保 URL、用户名和 API 令牌正确无误。" },
		// Git connection error
		{ Integer.toString(2417), "无法连接到 Git 服务器。 确保 URL、SSH 密钥、密码和主机密钥指纹正确。" },
		// Host key missing
		{ Integer.toString(2418), "具有指定 URL 的 GIT 服务器不接受 SSH 身份验证。 确保 URL 正确。" },
		// GIT: host key script missing
		{ Integer.toString(2419), "具有指定 URL 的 GIT 服务器需要 SSH 身份验证。" },
		// GIT: branch could not be changed error
		{ Integer.toString(2420), "GIT branch could not be changed." },
		// 認証ロールのロードでエラー発生。（%1）
		{ Integer.toString(2430), "加载角色时出错。 %1" },
		// 有効でない権限名が指定された。（%1）
		{ Integer.toString(2431), "无效的权限名称：%1" },
		// 権限がすでに存在するので継承できない。（%1）
		{ Integer.toString(2432), "无法继承的权限名称：%1" },
		// 指定された権限が存在しない。（%1）
		{ Integer.toString(2433), "权限不存在：%1" },
		// 同じ名前の権限がすでに存在する。（%1）
		{ Integer.toString(2434), "存在同名权限：%1" },
		// ロールの JSON 形式が無効です。
		{ Integer.toString(2435), "角色的 JSON 格式无效：%1" },
		// ロールの JSON ファイルの読み取りに失敗
		{ Integer.toString(2436), "无法读取角色的 JSON 文件：%1" },
		// 権限の JSON ファイルの書き出しに失敗
		{ Integer.toString(2437), "无法输出权限的 JSON 文件：%1" },
		// 使用中の権限であるため削除できない
		{ Integer.toString(2438), "正在使用的权限名称无法删除：%1" },
		// ツリー上に同じ種類の実行設定をもう一つ追加することはできない
		{ Integer.toString(2501), "相同类型和名字的实行设定已经存在" },
		// 既存の実行設定と種類も名字も重複している実行設定は追加できない
		{ Integer.toString(2502), "实行设定重复" },
		// 引数の値の変換に失敗（%1）
		{ Integer.toString(2503), "参数%1的值转变失败 : %2 " },
		// 同一のサーバ名を指定することはできない
		{ Integer.toString(2601), "该服务器名已经被使用" },
		// ツリービューの移動失敗
		{ Integer.toString(2701), "因新目录是原目录的子目录，无法复制或删除原目录" },
		// ツリービューの移動失敗
		{ Integer.toString(2702), "指定目录与原目录相同" },
		// 証明書検証エラー
		{ Integer.toString(2801), "验证公钥时发生错误" },
		// 証明書有効期限切れエラー
		{ Integer.toString(2802), "数字证书的有效期错误" },
		// デジタル証明書追加時のエラー
		{ Integer.toString(2803), "指定的证书别名已经存在" },
		// コネクションの初期化に失敗
		{ Integer.toString(2901), "无法初始化指定的连接" },
		// ドライバが見つからない
		{ Integer.toString(2902), "未找到该连接所需的库" },
		// コネクションが既に存在する
		{ Integer.toString(2903), "相同连接名的连接已经存在" },
		// ログ設定情報がすでに存在する
		{ Integer.toString(2904), "同名的应用Log已经存在" },
		// コネクション名が無効
		{ Integer.toString(2905), "连接名称无效 : %1" },

		// アクセス禁止
		{ Integer.toString(3000), "请求被禁止" },
		// ログイン処理で未ログイン
		{ Integer.toString(3001), "未登录" },
		// ログイン処理でログイン失敗
		{ Integer.toString(3002), "登录失败" },
		// 保護URLに対する権限なし。
		{ Integer.toString(3101), "需要权限：%1." },
		// 保護URLに対する権限なし。
		{ Integer.toString(3102), "无权限访问该地址" },
		// 接続先システムへの権限なし。
		{ Integer.toString(3103), "无权限访问系统连接" },
		// 実行設定ノードに対する権限なし。
		{ Integer.toString(3104), "无权设定执行用户" },

		// リソースが見つからない
		{ Integer.toString(4000), "所请求资源未发现" },
		// URLが見つからない
		{ Integer.toString(4001), "未找到URL：%1" },
		// ユーザーが見つからない
		{ Integer.toString(4002), "未找到用户：%1" },
		// セッションが見つからない
		{ Integer.toString(4003), "未找到Session：%1" },
		// スケジュールが見つからない
		{ Integer.toString(4004), "未找到指定日历" },
		// 接続が見つからない
		{ Integer.toString(4005), "未找到指定连接" },
		// サービスが見つからない
		{ Integer.toString(4006), "未找到服务：%1" },
		// ログが見つからない
		{ Integer.toString(4007), "未找到Log：%1。" },
		// ファイルが見つからない
		{ Integer.toString(4008), "未找到文件：%1" },
		// 実行設定が見つからない
		{ Integer.toString(4009), "未找到实行设定：%1" },
		// ドメインが見つからない
		{ Integer.toString(4010), "未找到域：%1" },
		// プロパティが見つからない
		{ Integer.toString(4011), "未找到属性：%1" },
		// 設定情報が見つからない
		{ Integer.toString(4012), "未找到设定情报：%1" },
		// 証明書が見つからない
		{ Integer.toString(4013), "未找到证书" },
		// サーバーが見つからない
		{ Integer.toString(4014), "未找到服务器：%1" },
		// ログが見つからない
		{ Integer.toString(4015), "未找到指定的Log文件" },
		// ページ数が超える
		{ Integer.toString(4016), "请指定一个比 %1 小的页码。" },
		// コネクションが見つからない
		{ Integer.toString(4017), "指定したコネクションのフォーム設計情報が存在しません" },
		// 登録更新に失敗
		{ Integer.toString(4018), "许可证将于 %1-%2-%3 到期，FlowService 将停止。如果您有订阅，请检查自动续订许可证是否有错误。" },

		// サーバ内部エラー
		{ Integer.toString(5000), "服务器内部错误." },
		// ファイル読み込み
		{ Integer.toString(5001), "读取文件%1时发生错误" },
		// ファイル書き込み
		{ Integer.toString(5002), "写文件%1时发生错误" },
		// ファイルをパースエラー
		{ Integer.toString(5003), "解析文件%1时发生错误" },
		// ファイル削除失敗
		{ Integer.toString(5004), "删除文件%1时发生错误" },
		// ZIPファイルのフォーマット不正
		{ Integer.toString(5005), "Zip文件%1的格式不正确" },
		// ZIP化エラー
		{ Integer.toString(5006), "压缩Zip文件时发生错误。" },
		// 解凍エラー
		{ Integer.toString(5007), "解压缩Zip文件时发生错误" },
		// Director新規作成失敗
		{ Integer.toString(5008), "生成目录%1时发生错误" },
		// Directoryの削除失敗
		{ Integer.toString(5009), "" },
		// ファイル移動失敗エラー
		{ Integer.toString(5010), "将文件%1移动到文件夹%2时出错" },

		// サーバラーラー
		{ Integer.toString(5101), "服务器通信错误" },
		// サーバ内部エラー
		{ Integer.toString(5102), "服务器内部错误" },
		// キャッシュの清除に失敗
		{ Integer.toString(5103), "清除服务器缓存失败" },
		// サーバをBINDが失敗
		{ Integer.toString(5104), "无法找到内部服务器地址" },
		// サービス起動エラー
		{ Integer.toString(5105), "在恢复服务之前，请先将其停止" },
		// サービス未起動エラー
		{ Integer.toString(5106), "请启动服务 : %1" },
		// GIT サーバー接続エラー
		{ Integer.toString(5108), "连接Git服务器时发生错误" },

		// Processが見つからないのエラー
		{ Integer.toString(5201), "文件%1解析错误：未找到Process %2" },
		// Processがエレメントにないのエラー
		{ Integer.toString(5202), "文件%1解析错误：未找到任何Process" },
		// Log設定情報が見つからないのエラー
		{ Integer.toString(5203), "文件%1解析错误：未找到Log设定信息" },
		// Element設定がないエラーエラー
		{ Integer.toString(5204), "文件%1解析错误：未找到Element %2" },
		// Processがない
		{ Integer.toString(5205), "文件%1解析错误：未在Process %3中找到Element %2。" },
		// 暗号化エラーエラー
		{ Integer.toString(5301), "解密错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5302), "加密错误。" },
		// 暗号化エラーエラー
		{ Integer.toString(5303), "读取数字证书信息时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5304), "解析数字证书信息时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5305), "存储KeyStore时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5306), "存储或读取KeyStore时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5307), "生成密钥时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5308), "读取私钥时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5309), "生成CSR时发生错误" },
		// 暗号化エラーエラー
		{ Integer.toString(5310), "未找到CSR" },
		// 実行設定の登録時に同名の実行設定があるエラー
		{ Integer.toString(5401), "存在一个以上同名的实行设定。请对其进行删除或重命名以保证实行设定名唯一" },
		// ログ検索エラー
		{ Integer.toString(5501), "检索Log时发生错误" },
		// Document作成失敗
		{ Integer.toString(5601), "Documentの作成に失敗しました" },
		// JARファイル読み込みエラー
		{ Integer.toString(5602), "JARファイルの読み込み中にエラーが発生しました" },
		// コネクション作成失敗
		{ Integer.toString(5603), "コネクションの作成に失敗しました" },

		// 实时指标サーバ内部エラー
		{ Integer.toString(5701), "获取流量指标信息失败" },

		// 未允许的方法
		{ Integer.toString(6000), "未经允许的方法。" }
	};
}
