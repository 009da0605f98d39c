/*
 * Holds plain int codes in three separate ranges: export scope from 0 to 2, import handling from
 * 11 to 13, and import enable state from 21 to 23.
 */
package com.pelvonia.asteria.flowengine2.trigger2;

/**
 * 관리자 트리거 설정정보를 import/Export하기 위한 옵션값을 정의한다.
 */
public class TriggerSettingOption
{
    public static final int EXPORT_PROJECT_NONE = 0;
	public static final int EXPORT_PROJECT_RELATED = 1;
	public static final int EXPORT_PROJECT_ALL = 2;

	public static final int IMPORT_BEFORE_REMOVE = 11;
	public static final int IMPORT_SKIP_SAMEID = 12;
	public static final int IMPORT_REPLACE_SAMEID = 13;

	public static final int IMPORT_ENABLE_NOCONTROL = 21;
	public static final int IMPORT_ENABLE_ALL = 22;
	public static final int IMPORT_DISABLE_ALL = 23;

}
