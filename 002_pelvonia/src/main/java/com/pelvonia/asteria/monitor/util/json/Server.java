package com.pelvonia.asteria.monitor.util.json;

/**
 *
 * サーバ情報
 *
 */
public class Server {

    // 初期化ロケール
    public String locale;

    // OS アーキテクチャ名
    public String osArchitecture;

    // OS 名
    public String osName;

    // OS バージョン
    public String osVersion;

    // Javaベンダ
    public String javaVendor;

    // Javaバージョン
    public String javaVersion;

    // Java VM 仕様ベンダ
    public String javaVmSpecificationVendor;

    // Java VM 仕様バージョン
    public String javaVmSpecificationVersion;

    // Java VMのバージョン
    public String javaVmVersion;

    // Java VMベンダ
    public String javaVmVendor;

    // Java VM 名前
    public String javaVmName;

    // Java VM データモデル
    public String sunArchDataModel;
    
    // warpバージョン
    public String warpVersion;
    
}
