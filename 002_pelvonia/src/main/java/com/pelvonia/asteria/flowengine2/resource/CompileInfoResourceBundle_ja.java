/*
 * Supplies Japanese message templates for a flow compiler and project converter, keyed by numeric
 * codes written as decimal strings. The static contents table holds each code and text pair, and
 * getContents hands that table to ListResourceBundle, which builds its lookup map from it when a
 * key is first requested. Codes are grouped by range: informational, detail and debug messages
 * below 1000, warnings from 1001, errors from 2001, and license errors from 9003. Templates carry
 * numbered placeholders such as %1 and %2 that the caller must fill in. These placeholders are not
 * java.text.MessageFormat syntax, so MessageFormat would leave them as literal text.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle selects this class by its _ja suffix when the base name is
 * com.pelvonia.asteria.flowengine2.resource.CompileInfoResourceBundle and the locale is Japanese.
 * Lookups use the code as text: for example, getString("2009") returns the no-flows error, which
 * has no placeholder to fill. A code with no row here, such as 6 or 1011, is not found in this
 * bundle. ResourceBundle then searches any parent bundle and throws MissingResourceException if
 * none holds the key.
 */
public class CompileInfoResourceBundle_ja extends ListResourceBundle {
    /**
     * ListResourceBundle declares getContents as protected. Overriding it as public keeps the
     * contract and also lets classes in other packages read the raw table. ListResourceBundle
     * calls this method itself, so the wider visibility does not change ordinary getString
     * lookups.
     */
    @Override
    public Object[][] getContents() {
       // Returns the shared static array rather than building a new one, so every instance of this
       // bundle exposes the same rows. ListResourceBundle walks the array pair by pair and casts
       // the first element of each row to String. That cast is why every key is built with
       // Integer.toString: a bare Integer key would fail with a ClassCastException when the table
       // is loaded.
       return contents;
    }

    /**
     * Each row is a two-element array holding the message code as a decimal string and its
     * Japanese template. Keys must be unique, because a repeated key would leave only one of its
     * texts reachable. Some texts repeat under different codes: 1002 and 2015 share the
     * duplicate-name text, and 1007 and 2050 are both the bare template [%1 - %2] %3. In those
     * cases only the code tells a warning from an error. Row order does not affect lookup. A null
     * key or value in any row makes ListResourceBundle throw NullPointerException when it loads
     * the table.
     */
    static final Object[][] contents = {

      // 1-99 メッセージ（情報）

      { Integer.toString( 1    ), "プロジェクトがコンバートされました : %1 > %2" },
      { Integer.toString( 2    ), "コンバートファイルを読み込みます : %1" },
      { Integer.toString( 3    ), "コンバートファイルを読み込みました : %1ms" },
      { Integer.toString( 4    ), "コンバートを開始します" },
      { Integer.toString( 5    ), "コンバートが終了しました : %1ms" },
      { Integer.toString( 11   ), "プロジェクトのコンパイルを開始します: %1.%2" },
      { Integer.toString( 12   ), "プロジェクトのコンパイルが終了しました : [%1][%2ms]" },
      { Integer.toString( 21   ), "フローのコンパイルを開始します : %1" },
      { Integer.toString( 22   ), "フローのコンパイルが終了しました : [%1][%2ms]" },
      { Integer.toString( 23   ), "不要コンポーネントの削除を開始します : [All components=%1][All links=%2]" },
      { Integer.toString( 24   ), "不要コンポーネントの削除が完了しました : [Delete components=%1][Delete links=%2][%3ms]" },
      { Integer.toString( 25   ), "リンクを削除しました : %1" },
      { Integer.toString( 31   ), "コンポーネントのコンパイルを開始します : %1" },
      { Integer.toString( 32   ), "コンポーネントのコンパイルが終了しました : [%1][%2ms]" },

      // 101-199 メッセージ（詳細情報）
      
      { Integer.toString( 101  ), "実行順チェックを開始します : %1" },
      { Integer.toString( 102  ), "実行順チェック(実行) : %1" },
      { Integer.toString( 103  ), "実行順チェック(Branch) : %1.%2" },
      { Integer.toString( 104  ), "実行順チェック(終了) : %1" },

      // 901-999 メッセージ（デバッグ情報）
      
      { Integer.toString( 901  ), "エレメント情報 : %1" },
      { Integer.toString( 902  ), "プロパティ式が変換されました : %1" },
      
      // 1001-1999 警告メッセージ
      
      { Integer.toString( 1001 ), "未知の要素を無視しました : %1" },
      { Integer.toString( 1002 ), "名前定義が重複しました : [Name=%1/%2]" },
      { Integer.toString( 1003 ), "未知のプロパティです : %1.%2" },
      { Integer.toString( 1004 ), "必須プロパティが設定されていません : %1" },
      { Integer.toString( 1005 ), "プロパティ定義が重複しました : %1" },
      { Integer.toString( 1006 ), "プロパティ値が不正です : [Name=%1][Value=%2]" },
      { Integer.toString( 1007 ), "[%1 - %2] %3" },
      { Integer.toString( 1008 ), "参照されているサブフローはコンパイルされていません : %1" },
      { Integer.toString( 1009 ), "パラレルサブフローコンポーネントで実行するフローで選択されているフローはコンパイルされていません : %1" },
      { Integer.toString( 1010 ), "フローが循環参照しています : %1" },
      { Integer.toString( 1021 ), "フローのコンパイルに失敗しました : %1" },
      { Integer.toString( 1022 ), "リンクされていないコンポーネントを無視します : %1" },
      { Integer.toString( 1023 ), "コンポーネントにリンクされていない出力Stateがあります : %1" },
      { Integer.toString( 1031 ), "プロパティが見つかりません : [Target=%1][Property=%2]" },
      { Integer.toString( 1032 ), "サポートされないプロパティです : %1" },
      { Integer.toString( 1041 ), "リンクされていないマッパー関数を無視します : %1" },
      { Integer.toString( 1042 ), "関数コンパイル警告 : [%1] %2" },
      { Integer.toString( 1043 ), "UnknownItemへのリンクを無視します : %1" },
      { Integer.toString( 1051 ), "プロパティ式が不正です : [Component=%1][Property=%2][Value=%3]" },
      { Integer.toString( 1052 ), "このプロパティではプロパティ式は使用できません : [Component=%1][Property=%2]" },

      // 推奨ワーニング
      { Integer.toString( 1101 ), "実行順チェック(LoopWarning) : %1" },
      { Integer.toString( 1102 ), "実行順チェック(Abort) : %1" },
      { Integer.toString( 1103 ), "コンポーネント「%1」は非推奨です。「%2」を使用してください : %3" },
      { Integer.toString( 1104 ), "マッパー関数「%1」は非推奨です。「%2」を使用してください : %3" },
      { Integer.toString( 1105 ), "「%1」は出力が確定しない場合があります: 出力%2" },
      
      // 動作保証対象外ワーニング
      { Integer.toString( 1106 ), "このコンポーネントは動作保証対象外となりました。今後のバージョンで削除される予定です。利用は推奨されません : %1" },
      { Integer.toString( 1107 ), "このマッパー関数は動作保証対象外となりました。今後のバージョンで削除される予定です。利用は推奨されません : %1" },

      // 2001～2999 エラーメッセージ
      
      { Integer.toString( 2001 ), "フローのプロジェクトではありません : %1" },
      { Integer.toString( 2002 ), "プロジェクトのバージョンが異なります : %1" },
      { Integer.toString( 2003 ), "コンバートファイルの読み込みに失敗しました : %1" },
      { Integer.toString( 2004 ), "プロジェクトのコンバートに失敗しました : %1" },
      { Integer.toString( 2005 ), "プロジェクト名が一致しませんでした : [%1][%2]" },
      { Integer.toString( 2006 ), "ユーザーの取得に失敗しました : %1" },
      { Integer.toString( 2007 ), "コンポーネントのコンパイルに失敗しました : %1" },
      { Integer.toString( 2008 ), "コンパイルエラーが検出されました : %1" },
      { Integer.toString( 2009 ), "プロジェクトにフローがありません" },
      { Integer.toString( 2010 ), "コネクションが見つかりません : [Property=%1][Value=%2]" },
      { Integer.toString( 2011 ), "必須属性が見つかりません : %1/@%2" },
      { Integer.toString( 2012 ), "未知のデータ型です : [Name=%1.%2][Type=%3]" },
      { Integer.toString( 2013 ), "プロパティ値の型が異なります : %1.%2 : %3" },
      { Integer.toString( 2014 ), "デフォルト値が不正です : [Name=%1][Value=%2]" },
      { Integer.toString( 2015 ), "名前定義が重複しました : [Name=%1/%2]" },
      { Integer.toString( 2016 ), "コンポーネントが登録されていません : [Name=%1][Class=%2]" },
      { Integer.toString( 2017 ), "リンクがコンポーネントに接続されていません : %1" },
      { Integer.toString( 2018 ), "要素が多すぎます : [Target=%1][Element=%2]" },
      { Integer.toString( 2019 ), "リンク先のコンポーネントが見つかりません : [Link=%1][Component=%2]" },
      { Integer.toString( 2020 ), "コンポーネントにStateに対応する出力コネクタが見つかりません : [Component=%1][State=%2]" },
      { Integer.toString( 2021 ), "コンポーネントにサブコネクタが見つかりません : [Component=%1][Connector=%2]" },
      { Integer.toString( 2022 ), "コンパイル要素がフロー要素ではありません : %1" },
      { Integer.toString( 2023 ), "ストリーム型の異なるコネクタが接続されています : [Link=%1][In=%2][Out=%3]" },
      { Integer.toString( 2024 ), "開始コンポーネントが多すぎます : [%1][%2]" },
      { Integer.toString( 2025 ), "リンクが多すぎます : %1" },
      { Integer.toString( 2026 ), "コンパイル要素がコンポーネント要素ではありません : %1" },
      { Integer.toString( 2027 ), "コンポーネント登録名がコンパイル要素と異なります : [Component=%1][Element=%2]" },
      { Integer.toString( 2028 ), "コンポーネント名がコンパイル要素と異なります : [Component=%1][Element=%2]" },
      { Integer.toString( 2029 ), "未知のプロパティ型です : [Property=%1][Type=%2]" },
      { Integer.toString( 2030 ), "コンポーネントのリンクが途切れています : %1" },
      { Integer.toString( 2031 ), "終了コンポーネントが見つかりません : %1" },
      { Integer.toString( 2032 ), "不明なストリーム型です : %1" },
      { Integer.toString( 2033 ), "サポートされないプロパティです : %1" },
      { Integer.toString( 2034 ), "サポートされないプロパティ値です : [Property=%1][Value=%2]" },
      { Integer.toString( 2035 ), "プロパティ値が不正です : [Property=%1][%2]" },
      { Integer.toString( 2036 ), "このストリームではフィールドはサポートされません : %1" },
      { Integer.toString( 2037 ), "フィールド定義のコンパイルに失敗しました" },
      { Integer.toString( 2038 ), "属性値を数字に変換できません : [Name=%1][Value=%2]" },
      { Integer.toString( 2039 ), "不正な名前です : %1" },
      { Integer.toString( 2040 ), "未知のフィールド型です : [Name=%1][Type=%2]" },
      { Integer.toString( 2041 ), "このストリームでサポートされないフィールド型です : %1" },
      { Integer.toString( 2042 ), "リンクの定義が重複しています : %1" },
      { Integer.toString( 2043 ), "リンクの定義がループしています : %1" },
      { Integer.toString( 2044 ), "フロー名が不正です : [Name=%1][Value=%2]" },
      { Integer.toString( 2045 ), "フローに実行可能なパスがありません : %1" },
      { Integer.toString( 2046 ), "コンポーネント呼び出しがループしています : %1" },
      { Integer.toString( 2047 ), "不正な型のストリームです : [要求=%1][出現=%2]" },
      { Integer.toString( 2048 ), "レコード区切りがレコード長の場合はレコード長が必要です" },
      { Integer.toString( 2049 ), "サポートされないシステム変数です : %1" },
      { Integer.toString( 2050 ), "[%1 - %2] %3" },
      { Integer.toString( 2051 ), "参照されているフローが存在しません: [Flow=%1][Property=%2][SubFlow=%3]" },
      { Integer.toString( 2052 ), "サブフローコンポーネントのプロパティが見つかりません : [Flow=%1][Component=%2][Property=%3]" },
      { Integer.toString( 2053 ), "ログ設定が見つかりません : [Component=%1][Name=%2]" },
      { Integer.toString( 2054 ), "インラインサブフローが閉じていません : %1" },
      { Integer.toString( 2055 ), "不正な変数種別です : %1" },
      { Integer.toString( 2056 ), "変数定義が変更されています : %1" },
      { Integer.toString( 2057 ), "改行区切りのFixedLength型のストリームではサポートされないフィールド型です : %1" },

      // 2101～ DTDバリデーションエラー
      { Integer.toString( 2101 ), "ネームスペースプレフィクスが重複しています : %1" },
      { Integer.toString( 2102 ), "ネームスペースURIが重複しています : %1" },
      { Integer.toString( 2103 ), "属性定義が重複しています : %1" },
      { Integer.toString( 2104 ), "インデックス付けされた要素定義がRepeatしています : %1"  },
      { Integer.toString( 2105 ), "宣言されていないネームスペースプレフィクスが使用されています : %1" },
      { Integer.toString( 2106 ), "ノードタイプが不正です : %1" },
      { Integer.toString( 2107 ), "文書要素が複数定義されています" },
      { Integer.toString( 2108 ), "文書要素がRepeatしています" },
      { Integer.toString( 2109 ), "文書要素は属性ではありえません" },
      { Integer.toString( 2110 ), "属性定義はRepeatできません  : %1" },
      { Integer.toString( 2111 ), "属性は子ノードを持つことはできません : %1" },
      
      // 2201～2299 マッパー関数
      { Integer.toString( 2201 ), "マッパー関数が登録されていません : %1" },
      { Integer.toString( 2202 ), "マッパーアイテムのタイプが不正です : [Name=%1][type=%2]" },
      { Integer.toString( 2203 ), "マッパーアイテムはプロパティを持ちません : %1" },
      { Integer.toString( 2204 ), "マッピング定義が存在しません" },
      { Integer.toString( 2205 ), "リンクの数が不正です : %1" }, 
      { Integer.toString( 2206 ), "リンク定義が不正です : %1" },      
      { Integer.toString( 2207 ), "マッパー関数が見つかりません : %1" },
      { Integer.toString( 2208 ), "マッパー関数に対するリンクが不正です : %1" },
      { Integer.toString( 2209 ), "マッパー関数が無限ループしています : %1" },
      { Integer.toString( 2210 ), "マッピング対象のコンポーネントが決定できません : %1" },
      { Integer.toString( 2211 ), "マッピング対象のフィールドが見つかりません : %1" },
      { Integer.toString( 2212 ), "この型のプロパティにはマッピングできません : [Name=%1][Class=%2]" },
      { Integer.toString( 2213 ), "この型のアイテムはこの場所で使用できません : [Name=%1][Type=%2]" },
      { Integer.toString( 2214 ), "関数コンパイルエラー : [%1] %2" },
      { Integer.toString( 2215 ), "マッパー関数の必須リンクが設定されていません : [%1][%2]" },
      { Integer.toString( 2216 ), "条件式が不正です : %1" },
      { Integer.toString( 2217 ), "入出力ストリームのフィールド定義が異なります : [%1][%2]" },
      
      // 2301~ ストアドプロシージャ
      { Integer.toString( 2301 ), "ストアドプロシージャが複数のResultSetを定義しています" },
      
      // 2501~ 関数コンポーネント
      { Integer.toString( 2501 ), "関数コレクションではありません : %1" },
      { Integer.toString( 2502 ), "関数のコンパイルに失敗しました : %1" },
      { Integer.toString( 2503 ), "関数の出力値が指定されていません" },
      
      // 2601~ トランザクションコンポーネント
      { Integer.toString( 2601 ), "トランザクション化されているフローでチェックポイントを使用することはできません" },
      { Integer.toString( 2602 ), "メール監視で使用されているフローはチェックポイントを使用することはできません" },
      { Integer.toString( 2603 ), "チェックポイントコンポーネントはチェックポイントフロー以外に使用することはできません : %1" },
      { Integer.toString( 2604 ), "呼び出されるフローでチェックポイントを使用することはできません: [Flow=%1][Property=%2][SubFlow=%3]" },
      { Integer.toString( 2605 ), "パラレル処理内でチェックポイントコンポーネントを使用することはできません : %1" },
      { Integer.toString( 2606 ), "ループ処理内でチェックポイントコンポーネントを使用することはできません : %1" },
      { Integer.toString( 2607 ), "チェックポイント用ステータスプロパティに重複した値を設定することはできません : %1 - %2" },
      { Integer.toString( 2608 ), "チェックポイント機能が有効になっていません" },
      { Integer.toString( 2609 ), "パラレルサブフローコンポーネントで指定したフロー内でチェックポイントコンポーネントを使用することはできません : %1" },
      { Integer.toString( 2610 ), "最終リトライ時刻が3日後を超えないように「リトライ回数」と「リトライ間隔(秒)」を調整してください" },
      
      // 2701~ パラレルサブフローコンポーネント
      { Integer.toString( 2701 ), "パラレルサブフローコンポーネントで指定したフロー内でパラレルサブフローコンポーネントを使用することはできません : %1" },
		
      // 9000~ ライセンスエラー
      { Integer.toString( 9003 ), "FlowServiceのエンタープライズライセンスがありません。" },
      { Integer.toString( 9004 ), "FlowServiceのスタンダードライセンスがありません。" }
    };
}
