package com.pelvonia.asteria.monitor.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 更新
 *
 */
public class UpdateInfo {
    
    // AdapterLink情報
    public List<AdapterLinkInfo> links = new ArrayList<>();

}
