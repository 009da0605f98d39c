package com.pelvonia.asteria.monitor.util.json;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * プロジェクト情報
 *
 */
public class FlowInformation {

    // プロジェクト数
    public int projectCount;

    // プロジェクト
    public List<Project> projects = new ArrayList<>();

}
