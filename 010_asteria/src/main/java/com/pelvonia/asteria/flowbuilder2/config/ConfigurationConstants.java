/*
 * Holds the string keys for the builder's settings, each a dotted text with a section before the
 * first dot, such as "Grid.width". As interface fields they are implicitly public, static and
 * final, and as compile-time constants their text is copied into every class that uses them, so
 * changing a key means recompiling those classes. Keys compare as exact, case-sensitive strings,
 * so the quoted spelling, not the constant's name, is what has to stay stable.
 */
package com.pelvonia.asteria.flowbuilder2.config;

public interface ConfigurationConstants {
  // MainFrame design
  String MAINFRAME_UI                     = "MainFrame.ui";

  // Application.
  String CURRENT_DIRECTORY                = "Application.currentDirectory";

  // Undo Manager
  String UNDO_BUFFER_SIZE                 = "Undo.bufferSize";

  // Message Manager
  String MESSAGE_BUFFER_SIZE              = "Message.bufferSize";

  // Grid.
  String GRID_DISPLAY                     = "Grid.display";
  /**
   * Grid keys share the "Grid." section; the adjustment key has a separate description key beside
   * it.
   */
  String GRID_WIDTH                       = "Grid.width";
  String GRID_ADJUSTMENT                  = "Grid.adjustment";
  String GRID_ADJUSTMENT_DESC             = "Grid.adjustmentDesc";
  String GRID_COLOR                       = "Grid.color";
  String GRID_SELECTION_NUMBER            = "Grid.selectionNumber";

  // Flow Default Line.
  String FLOW_DEFAULT_LINE                = "Flow.defaultLine";

  // Slot Display.
  String MAPPER_DEFAULT_LINE              = "Mapper.defaultLine";
  /**
   * Mapper and scenario default-line keys use their own sections, while the flow one sits under
   * "Flow.".
   */
  String SCENARIO_DEFAULT_LINE            = "Scenario.defaultLine";

  // Property Font.
  String PROPERTY_FONT                    = "Property.font";

  // Search Dlg.
  String SEARCHDLG_STRING                 = "SearchDialog.string";
  String SEARCHDLG_LIMIT_TYPE             = "SearchDialog.limitType";
  String SEARCHDLG_LIMIT_PROPERTY         = "SearchDialog.limitProperty";

  // Allow Palette DnD.
  String ALLOW_PALETTE_DND                = "Palette.allowDnD";

  // Palette Style.
  String PALETTE_STYLE                    = "Palette.style";

  // Compile on Save.
  String PROJECT_COMPILE_ON_SAVE          = "Project.compileOnSave";

  // Save on Execute.
  String PROJECT_SAVE_ON_EXECUTE          = "Project.saveOnExecute";

  // Save on Trigger.
  String PROJECT_SAVE_ON_TRIGGER          = "Project.saveOnTrigger";

  // Save All on Execute.
  String SAVE_ALL_ON_EXECUTE              = "Project.saveAllOnExecute";

  // Flow Auto Link.
  String FLOW_AUTOLINK                    = "Flow.autoLink";
  /**
   * Companion to FLOW_AUTOLINK under the same "Flow." section.
   */
  String FLOW_AUTOLINK_EMPTY_ONLY         = "Flow.autoLinkEmptyOnly";

  // Flow Delete With Restore Link.
  String FLOW_DELETE_WITH_RESTORE_LINK    = "Flow.deleteWithRestoreLink";

  // Mapper Delete With Restore Link.
  String MAPPER_DELETE_WITH_RESTORE_LINK  = "Mapper.deleteWithRestoreLink";

  // FilePane.
  String FILEPANE_INCLUDES                = "FilePane.includes";
  String FILEPANE_EXCLUDES                = "FilePane.excludes";
  String FILEPANE_FILTER_ENABLED          = "FilePane.filterEnabled";
  String FILEPANE_COLWIDTH                = "FilePane.colWidth";
  String FILEPANE_TOOLBAR_VISIBLE         = "FilePane.toolBarVisible";

  // ConnectionPane.
  String CONNECTIONPANE_TOOLBAR_VISIBLE   = "ConnectionPane.toolBarVisible";

  // TreePane.
  String TREEPANE_TOOLBAR_VISIBLE         = "TreePane.toolBarVisible";
  String TREEPANE_SELECT_BY_DOUBLECLICK   = "TreePane.selectByDoubleClick";

  // Open Child.
  String OPEN_BINDER_CHILD                = "FrameContent.openChild";

  // LogItemList.
  String LOGITEM_CATEGORIES               = "LogItem.categories";

  // NewFlowDialog.
  String NEWFLOW_DIALOG_SIZE              = "NewFlowDialog.size";

  // VariableWizard.
  String VARIABLE_EDITOR_COLWIDTH         = "VariableEditor.colWidth";
  /**
   * The variable, field and category editors keep separate column-width keys, each under its own
   * section rather than a shared wizard section.
   */
  String FIELD_EDITOR_COLWIDTH            = "FieldEditor.colWidth";
  String CATEGORY_EDITOR_COLWIDTH         = "CategoryEditor.colWidth";

  // ExVarDialog.
  String EXVAR_DIALOG_SIZE                = "ExVarDialog.size";
  String EXVAR_CHECK                      = "ExVarDialog.check";

  // DefinitionSet.
  String DEFINITIONSET_DIALOG_SIZE        = "DefinitionSetDialog.size";
  String DEFINITIONSET_DIALOG_OPTION      = "DefinitionSetDialog.option";
  /**
   * Its section text differs from the "DefinitionSetDialog." keys just above, so it has to be
   * looked up with exactly this string.
   */
  String DEFINITIONSET_CONFIGURE_FLAGS    = "DefinitinoConfigure.flags";

  // MappingSimulateDialog.
  String MAPPING_SIMULATE_DIALOG_SIZE     = "MappingSimulateInputDialog.size";

  // FlowShutin.
  String FLOW_SHUTIN_DISTANCE             = "Flow.shutinDistance";

  // FrameContent.
  String FRAMECONTENT_CLOSE_CHILDREN      = "FrameContent.closeChildren";
  /**
   * Same "FrameContent." section as OPEN_BINDER_CHILD, which is declared under a different heading
   * above.
   */
  String FRAMECONTENT_CLOSE_PROJECT       = "FrameContent.closeProject";
  String FRAMECONTENT_CLOSE_FUNCLIB       = "FrameContent.closeFunctionLib";

  // Mapper.
  String MAPPER_MATCHING_METHOD           = "Mapper.matchingMethod";
  /**
   * Shares the "Mapper." section with MAPPER_DEFAULT_LINE and MAPPER_DELETE_WITH_RESTORE_LINK
   * declared earlier.
   */
  String MAPPER_SELECTION_BOLD            = "Mapper.selectionBold";

  // Variables
  String VARIABLES_SPLIT                  = "Variables.split";

  // Inspector.
  String INSPECTOR_SPLIT                  = "Inspector.split";

  // ExecuteDialog.
  String EXECUTE_DIALOG_SPLIT             = "ExecuteDialog.split";

  // Backup.
  String BACKUP_ENABLED                   = "Backup.enabled";
  String BACKUP_CONFIRM                   = "Backup.confirm";
  String BACKUP_COUNT                     = "Backup.count";

  // LocalHistory.
  String LOCALHISTORY_SIZE                = "LocalHistory.size";

  // MacroEditor.
  String MACRO_EDITOR_SPLIT               = "MacroEditor.split";
  String MACRO_EDITOR_SIZE                = "MacroEditor.size";

  // LogItemEditor.
  String LOGITEM_EDITOR_SPLIT             = "LogItemEditor.split";
  /**
   * The macro and log-item editors each keep one split key and one size key under their own
   * section.
   */
  String LOGITEM_EDITOR_SIZE              = "LogItemEditor.size";

  // SpecGenerator.
  String SPEC_OUTPUT_DIR                  = "Spec.outputDir";

  // SDK
  String SDK_USE_DEFAULT_IMPORT           = "SDK.useDefaultImport";
  String SDK_USE_TRY_CATCH                = "SDK.useTryCatch";
  String SDK_ASTERIA_HOME                 = "SDK.asteriaHome";

  // SQL
  String SQL_USE_TABLE_ALIAS              = "SQLBuilder.useTableAlias";
  /**
   * The SQL constants map to the "SQLBuilder." section rather than "SQL.", e.g. SQL_INDENT_SQL is
   * the key "SQLBuilder.indent".
   */
  String SQL_OMIT_DEFAULT_SCHEMA          = "SQLBuilder.omitDefaultSchema";
  String SQL_SYNC_SQL                     = "SQLBuilder.syncSQL";
  String SQL_INDENT_SQL                   = "SQLBuilder.indent";
  String SQL_QUOTE_NAME                   = "SQLBuilder.quoteName";
  String SQL_SELECT_MAX                   = "SQLBuilder.selectMax";
  String SQL_DIALOG_SIZE                  = "SQLBuilder.size";
  String SQL_SPLIT_LOCATIONS              = "SQLBuilder.splitLocations";

  // Description
  String DESCRIPTION_FONT                 = "Description.font";
  String DESCRIPTION_FOREGROUND           = "Description.foreground";
  String DESCRIPTION_BACKGROUND           = "Description.background";

  // Hint
  String SKIP_HINT                        = "HintManager.Skip";

  // Diff
  String DIFF_COMMAND                     = "Diff.Command";

  // Mapping Debugger
  String MAPPING_DEBUGGER_LIMIT_BYTE_SIZE = "Mapping.Debugger.limitByteSize";

  // Proxy
  String PROXY_USE                        = "Proxy.use";
  /**
   * HTTP and HTTPS proxy keys mirror each other and differ only in the middle segment, so
   * "Proxy.http.port" pairs with "Proxy.https.port"; these keys have three segments instead of
   * two.
   */
  String PROXY_HTTP_HOST                  = "Proxy.http.host";
  String PROXY_HTTP_PORT                  = "Proxy.http.port";
  String PROXY_HTTP_REALM                 = "Proxy.http.realm";
  String PROXY_HTTP_USERNAME              = "Proxy.http.username";
  String PROXY_HTTP_PASSWORD              = "Proxy.http.password";

  String PROXY_HTTPS_HOST                 = "Proxy.https.host";
  String PROXY_HTTPS_PORT                 = "Proxy.https.port";
  String PROXY_HTTPS_REALM                = "Proxy.https.realm";
  String PROXY_HTTPS_USERNAME             = "Proxy.https.username";
  String PROXY_HTTPS_PASSWORD             = "Proxy.https.password";

  /**
   * These two sit directly under "Proxy." with no protocol segment.
   */
  String PROXY_SAMESERVER                 = "Proxy.sameserver";
  String PROXY_FLOWSERVICE                = "Proxy.flowservice";
}
