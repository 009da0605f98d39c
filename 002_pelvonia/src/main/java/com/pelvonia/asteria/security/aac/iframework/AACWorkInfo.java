package com.pelvonia.asteria.security.aac.iframework;

import com.pelvonia.asteria.iframework.WorkInfo;

/**
 * クライアント情報を格納するクラスです。<br>
 * AACアクセプターが生成します。<br>
 * ワーカーに引き渡します。<br>
 */
public class AACWorkInfo extends WorkInfo {
}
