/*
 * Deletes records from a kintone app in one of three modes chosen by the Mode property, and
 * reports each deleted record as an id and revision row on the output record stream. In all and
 * query modes the app is searched for ids and revisions in passes until a search comes back empty.
 * In key mode each input row's key values are looked up in a map of matching ids built from the
 * input beforehand, and deletes are sent in batches of the API limit. init must run first: it
 * opens the connection, captures the output field definition and, in key mode, the key field list.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.Record;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.kintone.ResultSet;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.DummyCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * KintoneのRecord削除コンポーネント。
 */
public class KintoneDeleteComponent extends KintoneRecordComponentBase {
    /** コンポーネント名 */
    public static final String COMPONENT_NAME ="KintoneRecord(Delete)";

    /* プロパティ名 */
    /** 処理種別プロパティ */
    public static final String PROP_MODE = "Mode";

    /** クエリプロパティ */
    public static final String PROP_QUERY = "Query";

    /** レコードのキーカラムを設定するフィールドカテゴリ */
    public static final String PROP_CATEGORY_FIELDS = "Fields";

    /** 同期フラグ */
    public static final String PROP_SYNC = "Sync";

    /** インデントプロパティ */
    public static final String PROP_INDENT = "Indent";

    /** 検索アイテムプロパティ */
    public static final String PROP_SEARCH_ITEMS = "SearchItems";

    /* Enumerationプロパティ(Mode)用定数 */
    public static final String MODE_KEY = "key";
    public static final String MODE_ALL = "all";
    public static final String MODE_QUERY = "query";

    /** 処理種別プロパティ */
    private EnumProperty _propMode = new EnumProperty(
        PROP_MODE,
        true,
        false,
        MODE_KEY);
    /** クエリプロパティ */
    private StringProperty _propQuery = new StringProperty(
        PROP_QUERY,
        false,
        true);
    /** キーカラムフィールドカテゴリ */
    private FieldsCategoryProperty _propFields = new FieldsCategoryProperty(PROP_CATEGORY_FIELDS);

    /** 同期フラグ */
    private BooleanProperty _propSync = new BooleanProperty(
        PROP_SYNC,
        false,
        false);

    /** インデントプロパティ */
    private BooleanProperty _propIndent = new BooleanProperty(
        PROP_INDENT,
        false,
        false);

    /** 検索アイテムのカテゴリープロパティ */
    private DummyCategoryProperty _propSearchItemstCategoryProperty = new DummyCategoryProperty(PROP_SEARCH_ITEMS);

    /** 出力フィールド定義 */
    private FieldDefinition _outputFieldDefinition = null;

    /** キーフィールド定義 */
    private List<CategoryField> _keyFields = null;

    /** コンストラクタ。 */
    public KintoneDeleteComponent() {
        // 16: レコード形式
        getInputConnector().setAcceptType(16);
        getOutputConnector().setAcceptType(16);
        // These three values are the only modes doExecute handles; any other value ends in
        // IllegalStateException.
        _propMode.addEnumeration(MODE_KEY);
        _propMode.addEnumeration(MODE_ALL);
        _propMode.addEnumeration(MODE_QUERY);
        registProperty(_propMode);
        registProperty(_propQuery);
        registProperty(_propFields);
        registProperty(_propSync);
        registProperty(_propIndent);
        registProperty(_propSearchItemstCategoryProperty);
    }

    /** コンポーネント名の取得 */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * コンポーネントの初期化処理を行う。<br>
     * @param   context             実行コンテキスト
     * @exception   FlowException   初期化処理中にエラーが発生した場合
     */
    @Override
    public void init(ExecuteContext context) throws FlowException {
        super.init(context);
        // Captured once per init and reused by createStream on every execution.
        _outputFieldDefinition = getOutputConnector().getStreamFactory().getFieldDefinition();
        String mode = _propMode.strValue();
        // _keyFields is set only in key mode and stays null otherwise, where nothing reads it; it
        // refers to the property's own field list, not a copy.
        if (mode.equals(MODE_KEY)) {
            _keyFields = _propFields.getFields();
        }
    }

    /**
     * 当コンポーネントの実行処理を行う。<br>
     * @param context 実行コンテキスト
     * @return コンポーネントの実行結果<br>
     *              <code>true</code>を返した場合、次ジャンクションで分岐を継続する。<br>
     *              <code>false</code>を返した場合、以降の分岐処理を打ち切る。
     * @throws DBException dbライブラリから送出される例外
     * @throws FlowException Asteria例外
     */
    @Override
    protected boolean doExecute(ExecuteContext context) throws DBException, FlowException {
        List<Value[]> outputValuesList = null;

        long appId = getAppId();
        String mode = _propMode.strValue();
        if (mode.equals(MODE_ALL)) {
            //一括削除
            outputValuesList = doDeleteAll(context, appId);
        } else if (mode.equals(MODE_KEY)) {
            //キーカラムから削除
            outputValuesList = doDeleteByKey(context, appId);
        } else if (mode.equals(MODE_QUERY)) {
            //クエリで指定して削除
            outputValuesList = doDeleteByQuery(context, appId);
        } else {
            // Reached only if Mode holds a value other than key, all or query.
            throw new IllegalStateException();
        }

        //レコードストリームの設定
        getOutputConnector().setStream(
            createStream(outputValuesList));

        // Every mode that finishes without an exception continues the flow, even when nothing was
        // deleted and the output stream is empty.
        return true;
    }

    /**
     * 指定した値の配列から、Kintoneのidとrevisionを出力するためのレコードストリームを生成する。
     * @param outputValuesList Kintoneを操作し、idとrevisionを取得したValueリスト
     * @return 更新した数だけのid/revsionリストを設定した StreamDataObject。
     */
    private StreamDataObject createStream(List<Value[]> outputValuesList) {
        // Each row is {id, revision} in that order, and the list order is the order in which the
        // records were queued for deletion.
        return new StreamDataRecordByList(outputValuesList, _outputFieldDefinition);
    }

    /**
     * 全ての件を一括削除する。
     * @param context 実行コンテキスト
     * @param appId アプリID
     * @return 削除した件数分のid/revisionリスト
     * @throws DBException 呼び出し元に返す例外
     * @throws FlowException Asteria例外
     */
    private List<Value[]> doDeleteAll(
        ExecuteContext context,
        long appId
    ) throws DBException, FlowException {
        // Passes an empty query string; that is the only difference from the query mode.
        return deleteAllRecord(context, appId, "");
    }

    /**
     * 指定クエリで指定された件を削除する。
     * @param context 実行コンテキスト
     * @param appId アプリID
     * @return 削除した件数分のid/revisionリスト
     * @throws DBException 呼び出し元に返す例外
     * @throws FlowException Asteria例外
     */
    private List<Value[]> doDeleteByQuery(
        ExecuteContext context,
        long appId
    ) throws DBException, FlowException {
        // The Query property text goes to select unchanged.
        return deleteAllRecord(context, appId, _propQuery.strValue());
    }

    /**
     * 指定したクエリに指定された件数すべてを削除する。
     * @param context 実行コンテキスト
     * @param appId アプリID
     * @param query 検索クエリ
     * @return 削除した件数分のid/revisionリスト
     * @throws FlowException フロー上の例外
     * @throws DBException Kintoneアクセス時に起きた例外
     */
    private List<Value[]> deleteAllRecord(
        ExecuteContext context,
        long appId,
        String query
    ) throws DBException, FlowException {
        List<Value[]> outputValuesList = new ArrayList<Value[]>();
        // Only the id and revision are fetched, since the delete request and the output rows use
        // nothing else.
        String[] selectColumns = new String[]{
            KINTONE_KEY_ID,
            KINTONE_KEY_REVISION
        };
        // The same query is run again after each delete; records just deleted no longer match, so
        // the next select returns what is left, and the loop ends only on an empty result. For
        // example, selects returning 100, 100, 37 and then 0 rows give three deleteByRecords calls
        // and 237 output rows.
        while (true) {
            //削除する件のkintoneIdリストを取得
            ResultSet rs = getConnection().select(appId, query, selectColumns);
            if (rs.size() == 0) {
                //Kintoneを検索して0件の場合は削除すべきデータがない
                return outputValuesList;
            }
            // Builds this pass's delete list and appends the matching output rows in the same
            // step.
            List<Record> kintoneRecords = createKintoneRecords(rs, outputValuesList);
            getConnection().deleteByRecords(appId, kintoneRecords);

            //処理が時間かかっているとどんどんミリ秒単位でタイムアウト検出の時間が
            //延びていくので、定期的に実行中であることを通知する。
            context.notifyRunning();
        }
    }

    /**
     * 指定のレコードリストから、レコード削除を行う Record の配列をつくり、
     * 同時に出力用のデータも outputValuesList に追加する。
     * @param rs レコードリスト
     * @param outputValuesList 出力用のid/revisionリスト
     * @return 削除用 Record の配列
     */
    private List<Record> createKintoneRecords(ResultSet rs, List<Value[]> outputValuesList) {
        List<Record> kintoneRecords = new ArrayList<Record>();
        // Each result row yields one delete Record and one output row, so both lists grow in step.
        while (rs.next()) {
            Record kintoneRecord = new Record();
            long id = rs.getId();
            long revision = rs.getRevision();
            kintoneRecord.setId(id);
            // The revision read by the select is sent along with the id in the delete request.
            kintoneRecord.setRevision(revision);
            //削除データのidとrevisionをリストに格納(戻り値出力用)
            kintoneRecords.add(kintoneRecord);
            outputValuesList.add(
                new Value[]{
                new Value(id),
                new Value(revision)
                });
        }
        return kintoneRecords;
    }

    /**
     * キー指定削除処理。
     * @param context 実行コンテキスト
     * @param appId アプリケーションID
     * @return 削除したレコードのID
     * @throws DBException 削除API呼び出し時に通信エラーが発生した場合
     * @throws FlowException Asteria例外
     */
    private List<Value[]> doDeleteByKey(
        ExecuteContext context,
        long appId
    ) throws DBException, FlowException {
        List<Value[]> outputValuesList = null;

        // Only the first record is read here; deleteByKey later walks the whole stream from it.
        com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord =
            getInputConnector().getStream().getRecord();

        // An empty input stream makes no API call and yields an empty output.
        if (inputRecord == null) {
            //入力がない場合は処理対象なし
            outputValuesList = new ArrayList<Value[]>();
            return outputValuesList;
        }

        // The resulting map goes from a list of key values to the KintoneId entries found for it;
        // deleteByKey looks rows up in it by the list createKey builds.
        int apiLimit = getAPILimit();
        //削除対象データIDの一覧設定
        Map<List<Object>, List<KintoneId>> kintoneIdsMap = createKintoneIdsMap(
                context,
                inputRecord,
                appId,
                apiLimit,
                _keyFields);

        //id指定削除実行
        outputValuesList = deleteByKey(
            context,
            appId,
            inputRecord,
            kintoneIdsMap
        );

        return outputValuesList;
    }

    /**
     * キーフィールドをもとに、該当するレコードを取得して、それをすべて削除する。
     * また、出力用のデータ（idとrevisionの配列）を返却する。
     * @param context 実行コンテキスト
     * @param appId アプリID
     * @param inputRecord 削除対象のキーを持ったレコード
     * @param idListMap APIで取得したkintoneIdList。キーと一致したらそのkintoneIdListが対応
     * @return 削除したレコードのリスト
     * @throws DBException 削除API呼び出し時に通信エラーが発生した場合
     * @throws FlowException Asteria例外
     */
    private List<Value[]> deleteByKey(
        ExecuteContext context,
        long appId,
        com.pelvonia.asteria.flowlibrary2.stream.Record inputRecord,
        Map<List<Object>, List<KintoneId>> idListMap
    ) throws DBException, FlowException {
        List<Value[]> outputValuesList = new ArrayList<Value[]>();

        // Deletes are buffered and sent whenever the buffer reaches apiLimit; with a limit of 100
        // and 250 matched ids, two full batches go out inside the loop and the last 50 after it.
        int apiLimit = getAPILimit();
        List<Record> deleteRecordList = new ArrayList<Record>();
        // The walk starts from the first row and follows nextRecord until it returns null.
        inputRecord.first();
        while (inputRecord != null) {
            // createKey gets the same _keyFields that were used to build the map, and the lookup
            // relies on List equality, comparing key values element by element in order.
            List<Object> key = createKey(inputRecord, _keyFields);

            // A missing entry means no record in the app matched this key, or an earlier row with
            // the same key already queued its records, and the row is skipped.
            List<KintoneId> kintoneIds = idListMap.remove(key);

            //IDがある行はそのIDをつかってデータ削除
            if (kintoneIds != null) {
                //同じkeyで複数データがある可能性を考慮して
                //1key複数IDの可能性あり
                for (KintoneId kintoneId : kintoneIds) {
                    long id = kintoneId.getId();
                    long revision = kintoneId.getRevision();
                    Record kintoneRecord = new Record();
                    kintoneRecord.setId(id);
                    kintoneRecord.setRevision(revision);
                    // The output row is recorded when the id is queued, before its batch is sent.
                    outputValuesList.add(
                    new Value[]{
                        new Value(id),
                        new Value(revision)
                    });
                    //一括削除のために削除対象リストに追加
                    deleteRecordList.add(kintoneRecord);
                    //一定件数たまったらkintoneから削除
                    if (deleteRecordList.size() == apiLimit) {
                        getConnection().deleteByRecords(appId, deleteRecordList);
                        //削除実行用リストクリア
                        deleteRecordList.clear();
                    }
                }
            }
            inputRecord = inputRecord.nextRecord();

            //処理が時間かかっているとどんどんミリ秒単位でタイムアウト検出の時間が
            //延びていくので、定期的に実行中であることを通知する。
            context.notifyRunning();
        }
        if (deleteRecordList.size() > 0) {
            //まだ上限数たまってないデータも削除する
            getConnection().deleteByRecords(appId, deleteRecordList);
        }
        // Rows follow input-row order and, within one key, the order of that key's KintoneId list.
        return outputValuesList;
    }
}
