package com.pelvonia.asteria.monitor.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 情報
 *
 */
public class Information {

    // サーバ情報
    public Server server;

    // アカウント情報
    public Account account;

    // コネクション情報
    public List<Connection> connections = new ArrayList<>();

    // リレーショナルデータベース名リスト
    public List<String> rdbInfo = new ArrayList<>();

    // プロジェクト情報
    public FlowInformation flowInformation;

    // トリガ
    public TriggerInformation triggerInformation;

    // 情報収集日
    public String datetime;

}
