/*
 * Declares, as implicit public static final String fields of an interface, the key names for the
 * FlowBuilder settings, the proxy settings and three Java system properties. Because the interface
 * holds only constants, a class that implements it gains nothing but these names and can use them
 * unqualified. Lookups match the string value, not the field name. Renaming a field is therefore a
 * source change only, while editing a string points every user at a different key.
 */
package com.pelvonia.asteria.flowbuilder2.config;

public interface ConfigurationConstants {
	// FlowBuilder
	String MAINFRAME_UI							= "MainFrame.ui";
	/**
	 * Keys in this group are dotted. The part before the first dot names a screen or component,
	 * such as Grid or SQLBuilder, and the part after it names the setting. Matching is on the
	 * exact text, so case counts, as in HintManager.Skip and Diff.Command.
	 */
	String CURRENT_DIRECTORY					= "Application.currentDirectory";
	String UNDO_BUFFER_SIZE						= "Undo.bufferSize";
	String MESSAGE_BUFFER_SIZE					= "Message.bufferSize";
	String GRID_DISPLAY							= "Grid.display";
	String GRID_WIDTH							= "Grid.width";
	String GRID_ADJUSTMENT						= "Grid.adjustment";
	String GRID_ADJUSTMENT_DESC					= "Grid.adjustmentDesc";
	String GRID_COLOR							= "Grid.color";
	String GRID_SELECTION_NUMBER				= "Grid.selectionNumber";
	String QUICK_ICON_DISPLAY					= "QuickIcon.display";
	String QUICK_ICON_COLOR						= "QuickIcon.color";
	String QUICK_ICON_DISPLAY_DELETE			= "QuickIcon.display.delete";
	String FLOW_DEFAULT_LINE					= "Flow.defaultLine";
	String MAPPER_DEFAULT_LINE					= "Mapper.defaultLine";
	String SCENARIO_DEFAULT_LINE				= "Scenario.defaultLine";
	String PROPERTY_FONT						= "Property.font";
	String SEARCHDLG_STRING						= "SearchDialog.string";
	String SEARCHDLG_LIMIT_TYPE					= "SearchDialog.limitType";
	String SEARCHDLG_LIMIT_PROPERTY				= "SearchDialog.limitProperty";
	String ALLOW_PALETTE_DND					= "Palette.allowDnD";
	String PALETTE_STYLE						= "Palette.style";
	String PROJECT_COMPILE_ON_SAVE				= "Project.compileOnSave";
	String PROJECT_SAVE_ON_EXECUTE				= "Project.saveOnExecute";
	String PROJECT_SAVE_ON_TRIGGER				= "Project.saveOnTrigger";
	/**
	 * Field names and key strings do not always line up: this one carries the Project prefix
	 * although its field name does not. Likewise OPEN_BINDER_CHILD maps to FrameContent.openChild
	 * and SKIP_HINT to HintManager.Skip, so search by the string when tracing where a setting is
	 * used.
	 */
	String SAVE_ALL_ON_EXECUTE					= "Project.saveAllOnExecute";
	String NOT_SAVE_WITH_UNKNOWN_ITEM			= "Project.notSaveWithUnknownItem";
	String FLOW_AUTOLINK						= "Flow.autoLink";
	String FLOW_AUTOLINK_EMPTY_ONLY				= "Flow.autoLinkEmptyOnly";
	String FLOW_DELETE_WITH_RESTORE_LINK		= "Flow.deleteWithRestoreLink";
	String MAPPER_DELETE_WITH_RESTORE_LINK		= "Mapper.deleteWithRestoreLink";
	String FILEPANE_INCLUDES					= "FilePane.includes";
	String FILEPANE_EXCLUDES					= "FilePane.excludes";
	String FILEPANE_FILTER_ENABLED				= "FilePane.filterEnabled";
	String FILEPANE_COLWIDTH					= "FilePane.colWidth";
	String FILEPANE_TOOLBAR_VISIBLE				= "FilePane.toolBarVisible";
	String CONNECTIONPANE_TOOLBAR_VISIBLE		= "ConnectionPane.toolBarVisible";
	String CONNECTIONHIERARCHYPANE_TOOLBAR_VISIBLE	= "ConnectionHierarchyPane.toolBarVisible";
	String CONNECTIONMAPPANE_TOOLBAR_VISIBLE	= "ConnectionMapPane.toolBarVisible";
	String FLOWHIERARCHYPANE_TOOLBAR_VISIBLE	= "FlowHierarchyPane.toolBarVisible";
	String USEFLOWPANE_TOOLBAR_VISIBLE			= "UseFlowPane.toolBarVisible";
	String TREEPANE_TOOLBAR_VISIBLE				= "TreePane.toolBarVisible";
	String TREEPANE_SELECT_BY_DOUBLECLICK		= "TreePane.selectByDoubleClick";
	String OPEN_BINDER_CHILD					= "FrameContent.openChild";
	String LOGITEM_CATEGORIES					= "LogItem.categories";
	String NEWFLOW_DIALOG_SIZE					= "NewFlowDialog.size";
	String VARIABLE_EDITOR_COLWIDTH				= "VariableEditor.colWidth";
	String FIELD_EDITOR_COLWIDTH				= "FieldEditor.colWidth";
	String CATEGORY_EDITOR_COLWIDTH				= "CategoryEditor.colWidth";
	String EXVAR_DIALOG_SIZE					= "ExVarDialog.size";
	String EXVAR_CHECK							= "ExVarDialog.check";
	String DEFINITIONSET_DIALOG_SIZE			= "DefinitionSetDialog.size";
	String DEFINITIONSET_DIALOG_OPTION			= "DefinitionSetDialog.option";
	/**
	 * This key's prefix, DefinitinoConfigure, differs from the DefinitionSetDialog prefix of the
	 * two keys above it, and a lookup only finds a value stored under exactly this text.
	 */
	String DEFINITIONSET_CONFIGURE_FLAGS        = "DefinitinoConfigure.flags";
	String MAPPING_SIMULATE_DIALOG_SIZE			= "MappingSimulateInputDialog.size";
	String FLOW_SHUTIN_DISTANCE					= "Flow.shutinDistance";
	String FRAMECONTENT_CLOSE_CHILDREN			= "FrameContent.closeChildren";
	String FRAMECONTENT_CLOSE_PROJECT			= "FrameContent.closeProject";
	String FRAMECONTENT_CLOSE_FUNCLIB			= "FrameContent.closeFunctionLib";
	String MAPPER_MATCHING_METHOD				= "Mapper.matchingMethod";
	String MAPPER_SELECTION_BOLD				= "Mapper.selectionBold";
	String VARIABLES_SPLIT						= "Variables.split";
	String INSPECTOR_SPLIT						= "Inspector.split";
	String EXECUTE_DIALOG_SPLIT					= "ExecuteDialog.split";
	String BACKUP_ENABLED						= "Backup.enabled";
	String BACKUP_CONFIRM						= "Backup.confirm";
	String BACKUP_COUNT							= "Backup.count";
	String LOCALHISTORY_SIZE					= "LocalHistory.size";
	String MACRO_EDITOR_SPLIT					= "MacroEditor.split";
	String MACRO_EDITOR_SIZE					= "MacroEditor.size";
	String LOGITEM_EDITOR_SPLIT					= "LogItemEditor.split";
	String LOGITEM_EDITOR_SIZE					= "LogItemEditor.size";
	String SPEC_OUTPUT_DIR						= "Spec.outputDir";
	String SDK_USE_DEFAULT_IMPORT				= "SDK.useDefaultImport";
	String SDK_USE_TRY_CATCH					= "SDK.useTryCatch";
	String SDK_ASTERIA_HOME                     = "SDK.asteriaHome";
	String SQL_USE_TABLE_ALIAS					= "SQLBuilder.useTableAlias";
	String SQL_OMIT_DEFAULT_SCHEMA				= "SQLBuilder.omitDefaultSchema";
	String SQL_SYNC_SQL							= "SQLBuilder.syncSQL";
	String SQL_INDENT_SQL						= "SQLBuilder.indent";
	String SQL_QUOTE_NAME						= "SQLBuilder.quoteName";
	String SQL_SELECT_MAX						= "SQLBuilder.selectMax";
	String SQL_DIALOG_SIZE						= "SQLBuilder.size";
	String SQL_SPLIT_LOCATIONS					= "SQLBuilder.splitLocations";
	String DESCRIPTION_FONT						= "Description.font";
	String DESCRIPTION_FOREGROUND				= "Description.foreground";
	String DESCRIPTION_BACKGROUND				= "Description.background";
	String SKIP_HINT							= "HintManager.Skip";
	String DIFF_COMMAND							= "Diff.Command";
	String MAPPING_DEBUGGER_LIMIT_BYTE_SIZE     = "Mapping.Debugger.limitByteSize";

	// Proxy Setting
	String PROXY_USE                            = "Proxy.use";
	/**
	 * The http and https proxies each get the same five keys (host, port, realm, username and
	 * password), differing only in the middle part of the key.
	 */
	String PROXY_HTTP_HOST                      = "Proxy.http.host";
	String PROXY_HTTP_PORT                      = "Proxy.http.port";
	String PROXY_HTTP_REALM                     = "Proxy.http.realm";
	String PROXY_HTTP_USERNAME                  = "Proxy.http.username";
	String PROXY_HTTP_PASSWORD                  = "Proxy.http.password";
	String PROXY_HTTPS_HOST                     = "Proxy.https.host";
	String PROXY_HTTPS_PORT                     = "Proxy.https.port";
	String PROXY_HTTPS_REALM                    = "Proxy.https.realm";
	String PROXY_HTTPS_USERNAME                 = "Proxy.https.username";
	String PROXY_HTTPS_PASSWORD                 = "Proxy.https.password";
	String PROXY_SAMESERVER                     = "Proxy.sameserver";
	String PROXY_FLOWSERVICE                    = "Proxy.flowservice";

	// System Properties
	String SYSTEM_JAVA_VENDOR					= "java.vendor";
	/**
	 * These three strings are JVM system property names rather than application settings.
	 * java.vendor and java.version are standard ones every JVM defines, while sun.arch.data.model
	 * is set by HotSpot-based JVMs to 32 or 64 and may be absent elsewhere, so a lookup of it can
	 * give null.
	 */
	String SYSTEM_JAVA_VERSION					= "java.version";
	String SYSTEM_JAVA_DATA_MODEL				= "sun.arch.data.model";
}
