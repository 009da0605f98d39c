/*
 * Static helpers for searching flows and composite functions. The walk methods test property
 * values, layers, descriptions and variables against the event's patterns with isMatch, and add
 * each hit to the SearchEvent as a SearchResult. Other methods turn XGrep hits, which are located
 * by an XML element path, into the same result records, and collect references to subflows, sub
 * functions and format definitions. They also rename external variables across a project's flows
 * and log the changes. The last group maps results back to open or freshly loaded projects and
 * function libraries, and turns a stored property name into a display name. Apart from the
 * read-only display-name table, the only shared state is on the SearchEvent: callers set its base
 * directory, base object and result base before a walk and reset them afterwards.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.PropertyGroup;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;
import com.pelvonia.asteria.flowengine2.search.ExvarFilter;
import com.pelvonia.asteria.flowengine2.search.ExvarRef;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowengine2.search.VariableFilter;
import com.pelvonia.asteria.repository.search.PatternInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.xgrep.ElementInfo;
import com.pelvonia.xgrep.PathInfo;
import com.pelvonia.xgrep.XGrepResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 検索/置換に利用するユーティリティクラス。
 * 大きく以下の3つの機能を持つ。
 * <ul>
 *   <li>検索対象のインスタンスを走査し、プロパティの検索を実行する</li>
 *   <li>XGrep の検索結果を構造化データとして取得する</li>
 *   <li>変数名・Exvarのグループ名/変数名を置換する</li>
 * </ul>
 * そのためステートレスなスタティックメソッドが並んでおり、
 * 直接呼び出すことがほとんど。
 */
public class SearchUtil {
  
  /**
   * Labels stored as the object type of variable hits. Here and in convertToSearchResult, they
   * also decide whether a field is a flow variable or a function variable.
   */
  public static final String TYPE_FLOWVAR = UI.LABEL_FLOW_VARIABLES;
  public static final String TYPE_EXVAR = UI.LABEL_EXTERNAL_VARIABLES;
  public static final String TYPE_FUNCVAR = UI.LABEL_FUNCTION_VARIABLES;
  
  /**
   * Names starting with "#" stand for built-in attributes rather than real component properties;
   * getDisplayPropertyName uses that prefix to look them up in PROP_DISPLAY_NAMES first.
   */
  public static final String PROP_NAME = "#Name";
  public static final String PROP_TYPE = "#Type";
  public static final String PROP_DESCRIPTION = "#Description";
  public static final String PROP_DEFAULT = "#Default";
  public static final String PROP_LOGSETTING = "#LogSetting";
  public static final String PROP_STREAMFIELD = "#StreamField";
  public static final String PROP_LAYER_NAME = "#LayerName";
  public static final String PROP_LAYER_CONDITION = "#LayerCondition";
  public static final String PROP_LAYER_DESCRIPTION = "#LayerDescription";

  /**
   * Filled once by the static block and only read afterwards; a key that is not one of the nine
   * constants has no entry.
   */
  private static final Map<String, String> PROP_DISPLAY_NAMES = new HashMap<String, String>();
  static {
    PROP_DISPLAY_NAMES.put(PROP_NAME, UI.LABEL_NAME);
    PROP_DISPLAY_NAMES.put(PROP_TYPE, UI.LABEL_TYPE);
    PROP_DISPLAY_NAMES.put(PROP_DESCRIPTION, UI.LABEL_DESCRIPTION);
    PROP_DISPLAY_NAMES.put(PROP_DEFAULT, UI.FIELD_DEFAULT);
    PROP_DISPLAY_NAMES.put(PROP_LOGSETTING, UI.LABEL_LOGSETTING);
    PROP_DISPLAY_NAMES.put(PROP_STREAMFIELD, UI.LABEL_STREAM_FIELD);
    PROP_DISPLAY_NAMES.put(PROP_LAYER_NAME, UI.LAYER_NAME);
    PROP_DISPLAY_NAMES.put(PROP_LAYER_CONDITION, UI.LAYER_CONDITION);
    PROP_DISPLAY_NAMES.put(PROP_LAYER_DESCRIPTION, UI.LAYER_DESCRIPTION);
  }
//----- Property Search -----------------------------------------------------------------

  
  /**
   * 定義済みのプロパティ名の表示名を取得する。
   * 「#」から開始する定義済みプロパティ名について、UI ファイルから表示名を取得する。
   * 
   * @param name 対象プロパティ名
   * @return 対象プロパティの表示名
   * @see #PROP_NAME
   * @see #PROP_TYPE
   * @see #PROP_DESCRIPTION
   * @see #PROP_DEFAULT
   * @see #PROP_LOGSETTING
   * @see #PROP_STREAMFIELD
   * @see #PROP_LAYER_NAME
   * @see #PROP_LAYER_CONDITION
   * @see #PROP_LAYER_DESCRIPTION
   */
  public static String getSpecialPropertyDisplayName(String name) {
    // Returns null for any name outside the table, so callers fall back to other lookups or to the
    // raw name.
    return PROP_DISPLAY_NAMES.get(name);
  }

  
  /**
   * フローまたはデフォルト変数検索
   * 対象のフローに含まれる全コンポーネント、関数、変数のプロパティも合わせて、
   * 1つのフローの検索を行う。
   * 
   * @param flow 対象フロー
   * @param e 検索イベント
   */
  static void searchProperty(Flow flow, SearchEvent e) {
    // The base directory comes from the owning project and is cleared at the end of the walk, so
    // it only applies to results from this flow.
    e.setBaseDirectory(flow.getOwnerProject().getBaseDirectory());
    
    final SearchOptionEx option = e.getSearchOption();
    // Each component is searched on its own when component search is on, but its mapping functions
    // are visited whenever the component has Mappings, depending only on the function option.
    for (Iterator it = flow.objects(); it.hasNext();) {
      Component c = (Component)it.next();
      if (option.isSearchComponent()) {
        c.search(e);
      }
      Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
      if (m != null) {
        if (option.isSearchFunction()) {
          // Setting the component name on the shared result base makes each function hit carry its
          // component as object name 1; it is reset to null right after the loop so later hits are
          // not tagged with it.
          e.getResultBase().setObjectName1(c.getName());
          for (Iterator it2 = m.objects(); it2.hasNext();) {
            Function f = (Function)it2.next();
            f.search(e);
          }
          e.getResultBase().setObjectName1(null);
          
          // The component becomes the base object for the mapping descriptions, and stays so until
          // it is cleared after the loop.
          e.setBaseObject(c);
          if (option.isSearchDescription()) {
            searchDescription(m, e);
          }
        }
      }
    }
    // Cleared before the flow-level search so flow properties and descriptions are not tied to the
    // last component visited.
    e.setBaseObject(null);

    // The flow itself is searched as a property holder after all its components.
    searchPropertyHolder(flow, e);

    if (option.isSearchDescription()) {
      searchDescription(flow, e);
    }

    if (option.isSearchVariables()) {
      // Flow variables are reported without a group prefix (evName null), while each external
      // variable group below passes its own name as the prefix.
      searchVariables(flow.getFlowVariables(), e, TYPE_FLOWVAR, null);
      // Group names and descriptions of external variables are matched here, and the group's
      // variables are then matched through searchVariables with the group name as prefix.
      List evList = flow.getExternalVariables();
      if (evList != null && evList.size() > 0) {
        for (int i = 0; i < evList.size(); i++) {
          ExternalVariables ev = (ExternalVariables)evList.get(i);
          if (SearchUtil.isMatch(ev.getName(), e.getPatterns())) {
            SearchResult sr = e.createResult();
            sr.setObjectName1(ev.getName());
            sr.setObjectType(TYPE_EXVAR);
            sr.setPropertyName(SearchUtil.PROP_NAME);
            sr.setValue(ev.getName());
            e.addResult(sr);
          }
          if (option.isSearchDescription()) {
            if (ev.getDescription() != null && SearchUtil.isMatch(ev.getDescription().getText(), e.getPatterns())) {
              SearchResult sr = e.createResult();
              sr.setObjectName1(ev.getName());
              sr.setObjectType(TYPE_EXVAR);
              sr.setPropertyName(SearchUtil.PROP_DESCRIPTION);
              sr.setValue(ev.getDescription().getText());
              e.addResult(sr);
            }
          }
          // A variable x in group G is reported as object name "G.x".
          searchVariables(ev.getVariables(), e, TYPE_EXVAR, ev.getName());
        }
      }
    }
    
    // Reset so the next walk, possibly of another project, does not reuse this project's
    // directory.
    e.setBaseDirectory(null);
  }

  /**
   * コンポジット関数または関数変数検索
   * コンポジット関数内のすべての機能関数を検索する。
   * 
   * @param func 対象コンポジット関数
   * @param e 検索イベント
   */
  static void searchProperty(CompositeFunction func, SearchEvent e) {
    // The base directory comes from the owning function library, not from a project.
    e.setBaseDirectory(func.getOwnerLib().getBaseDirectory());
    
    final SearchOptionEx option = e.getSearchOption();
    for (Iterator it = func.objects(); it.hasNext();) {
      Function f = (Function)it.next();
      f.search(e);
    }

    // Clears any base object left from the function walk before the composite function's own
    // properties, layers and descriptions are searched.
    e.setBaseObject(null);
    
    searchPropertyHolder(func, e);
    // The composite function is passed where Mappings is expected, so its layers are searched with
    // the same rules as a component's mapping layers.
    searchPropertyForLayer(func, e);
    
    if (option.isSearchDescription()) {
      searchDescription(func, e);
    }
    
    if (option.isSearchVariables()) {
      searchVariables(func.getVariables(), e, TYPE_FUNCVAR, null);
    }
    
    e.setBaseDirectory(null);
  }

  static void searchPropertyHolder(PropertyHolder ph, SearchEvent e) {
    final SearchOptionEx option = e.getSearchOption();
    PatternInfo[] patterns = e.getPatterns();

    // Invisible properties are skipped in both modes.
    for (Iterator it = ph.getProperties(); it.hasNext();) {
      Property prop = (Property)it.next();
      if (!prop.isVisible()) {
        continue;
      }
      // In type search mode a property is reported by its type alone; otherwise its value, and the
      // values of any nested group, are matched against the patterns.
      if (option.isPropertyTypeSearch()) {
        searchProperty(e, option, prop);
      } else {
        searchPropertyGroup(prop, e);
      }
    }

    // Only a Binder holder has a description of its own to check here.
    if (option.isSearchDescription() && (ph instanceof Binder)) {
      Description desc = ((Binder)ph).getDescription();
      searchDescription(desc, e);
    }
  }

  public static void searchProperty(SearchEvent e, SearchOptionEx option, Property prop) {
    final String type = prop.getType();
    // No pattern check is made: every non-empty value of a target type becomes a result.
    if (option.isTargetType(type)) {
      String value = prop.getValueAsString();
      // Null or empty values are dropped, so a property of a target type that has no value gives
      // no result.
      if (StringUtil.isEmpty(value)) {
        return;
      }
      
      SearchResult sr = e.createResult();
      sr.setPropertyName(prop.getName());
      sr.setValue(value);
      e.addResult(sr);
    }
  }
  
  static void searchPropertyGroup(Property prop, SearchEvent e) {
    final PatternInfo[] patterns = e.getPatterns();
    
    if (prop instanceof PropertyGroup) {
      // Groups are walked recursively, and only leaf values are matched, so a group never yields a
      // hit of its own.
      for (Iterator it = ((PropertyGroup)prop).getAllChilds().iterator(); it.hasNext();) {
        Property p = (Property)it.next();
        searchPropertyGroup(p, e);
      }
    }
    else {
      String str = prop.getValueAsString();
      if (str == null || str.length() == 0) {
        return;
      }

      if (isMatch(str, patterns)) {
        String propName = prop.getName();
        // A plain "Name" property is stored as PROP_NAME so its display name comes from the
        // special-name table.
        if ("Name".equals(propName)) {
          propName = PROP_NAME;
        }
          
        SearchResult sr = e.createResult();
        sr.setPropertyName(propName);
        sr.setValue(str);
        e.addResult(sr);
      }
    }
  }
  
  public static void searchPropertyForLayer(Mappings m, SearchEvent e) {
    final SearchOptionEx option = e.getSearchOption();
    final PatternInfo[] patterns = e.getPatterns();
    
    // Name and condition are always checked; description only when description search is on. Each
    // hit records the layer name, so the layer can be found again.
    for (int i = 0; i < m.getLayerCount(); i++) {
      Layer l = m.getLayer(i);
      
      if (isMatch(l.getName(), patterns)) {
        SearchResult sr = e.createResult();
        sr.setPropertyName(PROP_LAYER_NAME);
        sr.setLayer(l.getName());
        sr.setValue(l.getName());
        e.addResult(sr);
      }
      if (isMatch(l.getCondition(), patterns)) {
        SearchResult sr = e.createResult();
        sr.setPropertyName(PROP_LAYER_CONDITION);
        sr.setLayer(l.getName());
        sr.setValue(l.getCondition());
        e.addResult(sr);
      }
      if (option.isSearchDescription()) {
        if (isMatch(l.getDescription(), patterns)) {
          SearchResult sr = e.createResult();
          sr.setPropertyName(PROP_LAYER_DESCRIPTION);
          sr.setLayer(l.getName());
          sr.setValue(l.getDescription());
          e.addResult(sr);
        }
      }
    }
  }

  private static void searchVariables(VariableDefinition vd, SearchEvent e, String type, String evName) {
    final SearchOptionEx option = e.getSearchOption();
    final PatternInfo[] patterns = e.getPatterns();

    for (int i = 0; i < vd.size(); i++) {
      Variable v = (Variable)vd.getField(i);
      // The qualified name is used for display, but matching runs on the bare variable name, so a
      // pattern aimed at the group part never matches here.
      String name = (evName == null) ? v.getName() : (evName + "." + v.getName());

      // The name, the default value and the description are each checked on their own, so one
      // variable can give up to three results.
      if (isMatch(v.getName(), patterns)) {
        SearchResult sr = e.createResult();
        sr.setObjectName1(name);
        sr.setObjectType(type);
        sr.setPropertyName(PROP_NAME);
        sr.setValue(v.getName());
        e.addResult(sr);
      }
      // The default value is matched through its string form, and only when it is set.
      if (v.getDefaultValue() != null && isMatch(v.getDefaultValue().strValue(), patterns)) {
        SearchResult sr = e.createResult();
        sr.setObjectName1(name);
        sr.setObjectType(type);
        sr.setPropertyName(PROP_DEFAULT);
        sr.setValue(v.getDefaultValue().strValue());
        e.addResult(sr);
      }
      if (option.isSearchDescription() && isMatch(v.getDescription(), patterns)) {
        SearchResult sr = e.createResult();
        sr.setObjectName1(name);
        sr.setObjectType(type);
        sr.setPropertyName(PROP_DESCRIPTION);
        sr.setValue(v.getDescription());
        e.addResult(sr);
      }
    }
  }

  private static void searchDescription(BaseHolder holder, SearchEvent e) {
    // Checks the holder's main description first, then every further description it returns from
    // descriptions().
    searchDescription(holder.getDescription(), e);

    Iterator<Description> it = holder.descriptions();
    while (it.hasNext()) {
      Description desc = it.next();
      searchDescription(desc, e);
    }
}

  public static void searchDescription(Description desc, SearchEvent e) {
    if (desc == null) {
      return;
    }
    
    final PatternInfo[] patterns = e.getPatterns();
    if (isMatch(desc.getText(), patterns)) {      
      SearchResult sr = e.createResult();
      sr.setPropertyName(PROP_DESCRIPTION);
      sr.setValue(desc.getText());
      e.addResult(sr);
    }
  }

  /**
   * 文字列の一部一致検索を行う。
   * 各パターンを、パターンごとの演算子 (1: OR, 2: AND) に従って
   * 先頭から順に結合した結果を返す。
   * 
   * @param str 対象文字列
   * @param patterns パターン配列
   * @return 結合した判定結果が一致であれば true
   */
  public static boolean isMatch(String str, PatternInfo[] patterns) {
    // A null text never matches, whatever the patterns are. An empty pattern array also returns
    // false.
    if (str == null) {
      return false;
    }
    boolean ret = false;
    // The result starts false and each pattern is folded in order. Example: with [A op 1, B op 2],
    // when A matches ret becomes true and B is then tested with AND; when A does not match, B is
    // skipped and the result stays false.
    for (int i = 0; i < patterns.length; i++) {
      PatternInfo pi = patterns[i];
      // 結果が変わらない場合は照合を省略する
      if (pi.getOp() == 1 && ret) {
        continue;
      }
      else if (pi.getOp() == 2 && !ret) {
        continue;
      }
      // find() matches anywhere in the text, which gives the partial match described above.
      boolean b = pi.getPattern().matcher(str).find();
      // Any op other than 1 is applied with AND once evaluated; the skip above only covers op 2.
      if (pi.getOp() == 1) {
        ret |= b;
      }
      else {
        ret &= b;
      }
    }
    return ret;
  }
  
//----- Search Sub Flow ---------------------------------------------------------------

  public static SearchResult convertToSearchResult(XGrepResult xret, int kind) {
    PathInfo path = xret.getPathInfo();
    String filepath = xret.getFile().toString();
    String project = null;
    String flow = null;
    String funclib = null;
    String func = null;
    String obj1 = null;
    String obj2 = null;
    String type = null;
    String prop = null;
    String layer = null;
    String field = null;
    ExvarRef evRef = null;
    String value = xret.getValue();
    
    // Walks the XML path from the innermost element outward, so inner elements fill the fields
    // first and outer ones can then refine or shift them.
    for (int i = path.getElementCount() - 1; i >= 0; i--) {
      ElementInfo el = path.getElement(i);
      String name = el.getLocalName();

      // For these three kinds, a hit under a mapper Input or Output element reports a fixed label
      // in place of the matched text.
      if ((kind == 11) ||
          (kind == 12) ||
          (kind == 13)) {
        if ("http://www.pelvonia.com/asteria/mapper".equals(el.getNamespaceURI())) {
          if (name.equals("Input")) {
            value = UI.LABEL_REFERENCE;
          }
          else if (name.equals("Output")) {
            value = UI.LABEL_SET;
          }
        }
      }
      
      // The null check keeps the innermost Property or AdditionalProp id when properties are
      // nested.
      if (prop == null && (name.equals("Property") || name.equals("AdditionalProp"))) {
        prop = el.getIdValue();
      }
      else if (name.equals("Field")) {
        field = el.getIdValue();
      }
      else if (name.equals("Description")) {
        prop = PROP_DESCRIPTION;
      }
      else if (name.equals("Layer")) {
        // A Description found further in becomes a layer description. Otherwise, the matched
        // attribute decides between the layer name and the layer condition.
        layer = el.getIdValue();
        if (PROP_DESCRIPTION.equals(prop)) {
          prop = PROP_LAYER_DESCRIPTION;
        }
        else {
          String attr = xret.getPathInfo().getAttributeLocalName();
          if ("name".equals(attr)) {
            prop = PROP_LAYER_NAME;
          }
          else if ("condition".equals(attr)) {
            prop = PROP_LAYER_CONDITION;
          }
        }
      }
      else if (name.equals("Log")) {
        prop = UI.LABEL_LOGSETTING;
      }
      else if (name.equals("Function")) {
        String nsuri = el.getNamespaceURI();
        if ("http://www.pelvonia.com/asteria/flowengine".equals(nsuri)) {
          func = el.getIdValue();
        }
        else if ("http://www.pelvonia.com/asteria/mapper".equals(nsuri)) {
          // A mapper Function is recorded as object 1, with its type turned into a display name
          // when metadata for it exists.
          obj1 = el.getIdValue();          
          type = (String)el.getParam();
          BaseObjectMetaData meta = FunctionManager.getInstance().getMetaData(type);
          if (meta != null) {
            type = meta.getDisplayName();
          }
        }
      }
      else if (name.equals("Component")) {
        // When a mapper function was already seen further in, it moves to object 2 and the
        // component takes object 1. For example, Project P > Flow F > Component C > mapper
        // Function f > Property X gives obj1 C, obj2 f and prop X. In that case the function's
        // type is kept.
        if (obj1 != null) {
          obj2 = obj1;
        }
        obj1 = el.getIdValue();
        if (type == null) {
          type = (String)el.getParam();
          BaseObjectMetaData meta = ComponentManager.getInstance().getMetaData(type);
          if (meta != null) {
            type = meta.getDisplayName();
          }
        }
      }
      else if (name.equals("External")) {
        evRef = (ExvarRef)el.getParam();
      }
      else if (name.equals("Flow")) {
        flow = el.getIdValue();
      }
      else if (name.equals("Project")) {
        project = el.getIdValue();
      }
      else if (name.equals("FunctionLib")) {
        funclib = el.getIdValue();
      }
    }
    
    // A hit on the Mappings property itself has no property name for kind 1 and the mapping label
    // for every other kind.
    if ("Mappings".equals(prop)) {
      prop = (kind == 1) ? null : UI.LABEL_MAPPING;
    }
    
    // An external variable reference overrides the object: the type becomes the exvar label and
    // the object the group name, joined with the field name as "group.field" when a field is
    // present.
    if (evRef != null) {
      type = TYPE_EXVAR;
      obj1 = (field == null) ? evRef.getName() : (evRef.getName() + "." + field); 
    }
    else if (field != null) {
      // A field with no owning object or type is a variable: it is a flow variable when a Flow
      // element was on the path and a function variable otherwise. A field under an object is a
      // stream field.
      if (obj1 == null && type == null) {
        obj1 = field;
        type = (flow == null) ? TYPE_FUNCVAR : TYPE_FLOWVAR;
      }
      else {
        prop = PROP_STREAMFIELD;
      }
    }

    // Used only when no element set the property: well-known attribute names map to the "#"
    // constants, and any other attribute name is used as is.
    if (prop == null && xret.getPathInfo().hasAttribute()) {
      String attr = xret.getPathInfo().getAttributeLocalName();
      if ("name".equals(attr)) {
        prop = PROP_NAME;
      }
      else if ("type".equals(attr)) {
        prop = PROP_TYPE;
      }
      else if ("description".equals(attr)) {
        prop = PROP_DESCRIPTION;
      }
      else if ("default".equals(attr)) {
        prop = PROP_DEFAULT;
      }
      else { 
        prop = attr;
      }
    }
         
    // The constructor argument is 1 when a Project element was on the path and 2 otherwise.
    // Project and flow names take precedence over function library and function names.
    SearchResult ret = new SearchResult((project != null) ? 1 : 2);
    ret.setFilePath(filepath);
    if (project != null) {
      ret.setProjectName(project);
      ret.setFlowName(flow);
    }
    else if (funclib != null) {
      ret.setFunctionLibName(funclib);
      ret.setFunctionName(func);
    }
    ret.setObjectName1(obj1);
    ret.setObjectName2(obj2);
    ret.setObjectType(type);
    ret.setLayer(layer);
    ret.setPropertyName(prop);
    ret.setValue(value);
    
    return ret;
  }

  
  public static void searchSubFlow(List ret, Project project, Flow flow, String projectName, String flowName)
  {
    // Within the same project a subflow reference holds just the flow name. Across projects it
    // holds the project and flow names separated by a tab, e.g. project B flow F gives "B\tF".
    String str = project.getName().equals(projectName) ? flowName : projectName + "\t" + flowName;
    
    // The flow's Exception property is checked like a subflow reference and reported with no
    // object names.
    Property exProp = flow.getProperty("Exception");
    if (exProp != null) {
      String value = exProp.getValueAsString();
      if (str.equals(value)) {
        SearchResult sr = new SearchResult(1);
        sr.setFilePath(project.getFilePath());
        sr.setProjectName(project.getName());
        sr.setFlowName(flow.getName());
        sr.setPropertyName(exProp.getName());
        ret.add(sr);
      }
    }

    // Each component is checked directly, and so is every function in its mappings.
    for (Iterator it = flow.objects(); it.hasNext();) {
      Component c = (Component)it.next();
      
      searchSubFlow(ret, project, flow, c, c, str);
      
      Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
      if (m != null) {
        for (Iterator it2 = m.objects(); it2.hasNext();) {
          Function f = (Function)it2.next();
          searchSubFlow(ret, project, flow, c, f, str);
        }
      }
    }
  }

  private static void searchSubFlow(List ret, Project project, Flow flow, Component c, BaseObject obj, String str)
  {
    // Each property is checked after PropertyUtil.getNakedProperty, and only SubFlowProperty
    // values are compared, by exact string match.
    for (Iterator it = obj.getProperties(true); it.hasNext();) {
      Property prop = (Property)it.next();
      prop = PropertyUtil.getNakedProperty(prop);
      
      if (prop instanceof SubFlowProperty) {
        String value = prop.getValueAsString();
        if (str.equals(value)) {
          SearchResult sr = new SearchResult(1);
          sr.setFilePath(project.getFilePath());
          sr.setProjectName(project.getName());
          sr.setFlowName(flow.getName());
          sr.setObjectName1(c.getName());
          // Object 2 is set only when a mapping function, not the component, holds the reference.
          if (obj != c) {
            sr.setObjectName2(obj.getName());
          }
          sr.setObjectType(obj.getDisplayName());
          sr.setPropertyName(prop.getName());
          ret.add(sr);
        }
      }
    }
  }

  
  public static void searchFlow(List ret, Project project, Flow flow)
  {
    // Unlike searchSubFlow, every non-empty reference is listed, whatever flow it points to.
    Property exProp = flow.getProperty("Exception");
    if (exProp != null) {
      String value = exProp.getValueAsString();
      if (!StringUtil.isEmpty(value)) {
        SearchResult sr = new SearchResult(1);
        sr.setFilePath(project.getFilePath());
        sr.setProjectName(project.getName());
        sr.setFlowName(flow.getName());
        sr.setPropertyName(exProp.getName());
        ret.add(sr);
      }
    }

    for (Iterator it = flow.objects(); it.hasNext();) {
      Component c = (Component)it.next();
      
      // Uses the same component-then-mapping-functions walk as searchSubFlow.
      searchFlows(ret, project, flow, c, c);
      
      Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
      if (m != null) {
        for (Iterator it2 = m.objects(); it2.hasNext();) {
          Function f = (Function)it2.next();
          searchFlows(ret, project, flow, c, f);
        }
      }
    }
  }

  private static void searchFlows(List ret, Project project, Flow flow, Component c, BaseObject obj)
  {
    for (Iterator it = obj.getProperties(true); it.hasNext();) {
      Property prop = (Property)it.next();
      prop = PropertyUtil.getNakedProperty(prop);
      
      if (prop instanceof SubFlowProperty) {
          String value = prop.getValueAsString();
          if (!StringUtil.isEmpty(value)) {
            SearchResult sr = new SearchResult(1);
            sr.setFilePath(project.getFilePath());
            sr.setProjectName(project.getName());
            sr.setFlowName(flow.getName());
            sr.setObjectName1(c.getName());
            if (obj != c) {
              sr.setObjectName2(obj.getName());
            }
            sr.setObjectType(obj.getDisplayName());
            sr.setPropertyName(prop.getName());
            ret.add(sr);
          }
      }
    }
  }

  
  public static void searchSubFunction(List ret, Project project, Flow flow, String libFileName, String funcName) {
    for (Iterator it = flow.objects(); it.hasNext();) {
      Component c = (Component)it.next();
      Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
      if (m == null) {
        continue;
      }
      for (Iterator it2 = m.objects(); it2.hasNext();) {
        Function f = (Function)it2.next();
        // Only functions whose object name is "SubFunction" and which have both a FilePath and a
        // FunctionName property are compared.
        if (!"SubFunction".equals(f.getObjectName())) {
          continue;
        }
        Property filePathProp = f.getProperty("FilePath");
        Property funcNameProp = f.getProperty("FunctionName");
        if (filePathProp == null || funcNameProp == null) {
          continue;
        }
        // Both values must match exactly: the library path as the project resolves it, and the
        // function name. The result records the component and function but no property name.
        String target = project.getTargetPath(libFileName);
        if (target.equals(filePathProp.getValueAsString()) &&
            funcName.equals(funcNameProp.getValueAsString()) ) {
          SearchResult sr = new SearchResult(1);
          sr.setFilePath(project.getFilePath());
          sr.setProjectName(project.getName());
          sr.setFlowName(flow.getName());
          sr.setObjectName1(c.getName());
          sr.setObjectName2(f.getName());
          sr.setObjectType(f.getDisplayName());
          ret.add(sr);
        }
      }
    }
  }

  
  public static void searchSubFunction(List ret, FunctionLib lib, CompositeFunction func, String libFileName, String funcName) {
    for (Iterator it = func.objects(); it.hasNext();) {
      Function f = (Function)it.next();
      if (!"SubFunction".equals(f.getObjectName())) {
        continue;
      }
      Property filePathProp = f.getProperty("FilePath");
      Property funcNameProp = f.getProperty("FunctionName");
      if (filePathProp == null || funcNameProp == null) {
        continue;
      }
      // Same test as the flow version, with the path resolved by the function library; only the
      // composite function's own functions are scanned.
      String target = lib.getTargetPath(libFileName);
      if (target.equals(filePathProp.getValueAsString()) &&
          funcName.equals(funcNameProp.getValueAsString()) ) {
        // The result names the library and composite function rather than a project and flow.
        SearchResult sr = new SearchResult(2);
        sr.setFilePath(lib.getFilePath());
        sr.setFunctionLibName(lib.getName());
        sr.setFunctionName(func.getName());
        sr.setObjectName1(f.getName());
        sr.setObjectType(f.getDisplayName());
        ret.add(sr);
      }
    }
  }
  
  
  public static boolean searchVarExpression(String str, String prefix, String varName) {
    // Delegates to VariableFilter, which applies the prefix and variable name to the given
    // expression.
    return VariableFilter.isMatch(str, prefix, varName);
  }
  
  public static String replaceVarExpression(String str, String prefix, String varName, String newVarName, boolean convertGet) {
    // convertGet is passed through unchanged to VariableFilter.replace.
    return VariableFilter.replace(str, prefix, varName, newVarName, convertGet);
  }
  
  
  public static boolean searchExvarExpression(String str, String groupName, String varName) {
    // Delegates to ExvarFilter with the group and variable names.
    return ExvarFilter.isMatch(str, groupName, varName);
  }
  
  public static String replaceExvarExpression(String str, String groupName, String varName, String newGroupName, String newVarName, boolean convertGet) {
    // Both the group and the variable name can be replaced in one call; the other arguments go
    // through unchanged.
    return ExvarFilter.replace(str, groupName, varName, newGroupName, newVarName, convertGet);
  }


  public static void replaceExvar(Project project, Map map) {
    // Each flow of the project is processed and logged on its own.
    for (int i = 0; i < project.getFlowCount(); i++) {
      Flow flow = project.getFlow(i);
      replaceExvar(project, flow, map);
    }
  }
  
  private static void replaceExvar(Project project, Flow flow, Map map) {
    // Each map entry is passed to replaceVariables as a key/value pair with mode 12, and the
    // results of all entries are gathered in one list.
    List retList = new ArrayList();
    SearchEngine engine = new SearchEngine(flow.getContext());
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();
      // A null return adds nothing for that entry.
      List list = engine.replaceVariables(flow, 12, key, value);
      if (list != null) {
        retList.addAll(list);
      }
    }
    if (retList.size() == 0) {
      // 変更なし
      return;
    }
    // The flow is flagged as soon as any result comes back, before the results without undo data
    // are filtered out below.
    flow.getFlowContext().setExvarModified(true);

    Map msgMap = new HashMap();
    for (int i = 0; i < retList.size(); i++) {
      SearchResult ret = (SearchResult)retList.get(i);
      // Only results that carry undo data produce a log message.
      if (ret.getUndo() == null) {
        continue;
      }
      // メッセージ編集
      StringBuilder buf = new StringBuilder();
      // The message key has the form obj1[.obj2][#property]. Several changes to the same key keep
      // only the last message.
      buf.append(ret.getObjectName1());
      if (ret.getObjectName2() != null) {
        buf.append(".").append(ret.getObjectName2());
      }
      if (ret.getPropertyName() != null) {
        buf.append("#").append(ret.getPropertyName());
      }
      String msg = BuilderInfo.getInstance().getFormatString(1015, buf.toString(), ret.getValue(), ret.getReplacedValue());
      // If every result lacked undo data, the map stays empty and nothing is logged.
      msgMap.put(buf.toString(), msg);
    }
    
    if (msgMap.size() == 0) {
      // 変更なし
      return;
    }
    
    // 変更メッセージをロギング
    Application app = Application.getInstance();
    app.postMessage(project.getName() + "." + flow.getName());
    // Messages are sorted as strings and posted under a header line of the form project.flow.
    ArrayList msgList = new ArrayList(msgMap.values());
    Collections.sort(msgList);
    for (int i = 0; i < msgList.size(); i++) {
      String msg = (String)msgList.get(i);
      app.postMessage(msg, 2);
    }
  }
  
  
  public static void searchAspectOrientated(List ret, Project project, Flow flow, String[] formatid) {
    
    Map<String, StreamDefinition> formatMap = null;
    
    // サーバ管理の場合は、サーバと接続し、XSF定義ファイルから最新情報を取得する
    if (project.getContext().getRootContext() instanceof ServerHomeNode) {

      // Only when the root context is a ServerHomeNode are format definitions loaded; otherwise
      // formatMap stays null and the loop below adds no results.
      formatMap = new HashMap<String, StreamDefinition>(formatid.length);

      // 読み込むXSFの一覧を調べる
      List<String> loadXsfs = new ArrayList<String>();
      // Format ids that share an XSF file are grouped, so each file is loaded once.
      for (String fid : formatid) {
        String fp = Format.getXsfFilePath(fid);
        if (!loadXsfs.contains(fp)){
          loadXsfs.add(fp);
        }
      }
      
      ServerHomeNode shn = (ServerHomeNode)project.getContext().getRootContext();

      // A file that fails to load is skipped, along with all its formats, and the other files are
      // still read.
      for(String filepath : loadXsfs) {
        Xsf xsf;
        try {
          // Loaded through the server client; every requested format id whose file path equals
          // this file is then looked up by its parsed id.
          xsf = AspectUtil.loadXsf(shn.getClient(), filepath);
          for(String fid : formatid) {
            if (filepath.equals(Format.getXsfFilePath(fid))) {
              Format fmt = xsf.getFormatByID(Format.parseID(fid));
              if (fmt != null) {
                // Keyed by definition id so the stream definitions saved in the flow can be
                // matched through their reference ids.
                formatMap.put(Format.getDefinitionId(fid), AspectUtil.convertStreamDefinition(fmt));
              }
            }
          }
        }
        catch(Exception exp) {
          // XSF読み込みエラーは検索対象からはずす
        }
      }
    }

    // フローXML内部に保存されたStreamDefinitionから参照を取得する
    for(Iterator itr = flow.objects(); itr.hasNext(); ) {
      Component c = (Component) itr.next();
      // All output connectors of every component are scanned; connectors without a stream
      // definition or reference id are passed over.
      for (int oo = 0; oo < c.getOutputConnectorSetCount(); oo++) {
        ConnectorSet cs = c.getOutputConnectorSet(oo);
        final Connector[] connectors = cs.getConnectors();
        for (int j = 0; j < connectors.length; j++) {
          final ComponentOutputConnector con = (ComponentOutputConnector)connectors[j];
          // Connectors that pass their stream through are not checked.
          if (con.isStreamPassThrough()) {
            // IO Paternは調査対象外とする
            continue;
          }
          
          final StreamDefinition sd  = con.getStreamDefinition();
          if (sd != null) {
            String refId = sd.getReferenceId();
            // Only references whose definition id was requested and loaded become results.
            if (refId != null && formatMap != null && formatMap.containsKey(Format.getDefinitionId(refId))) {
            	AspectOrientatedHandler.TargetResult r = 
                new AspectOrientatedHandler.TargetResult(project.getName(), flow.getName(), c.getName(), Format.parseName(refId));
            	r.setDefinitionId(Format.getDefinitionId(refId));
            	StreamDefinition fsd = formatMap.get(r.getDefinitionId());
            	if (fsd != null) {
            		// A compare value of 1 counts as Latest, any other value as Old. UnKnown is
            		// used when the map holds null for the id.
            		r.setStatus(ComponentUtil.compareStreamDefinition(fsd, sd) == 1 ? AspectModel.Status.Latest : AspectModel.Status.Old);
            	}
            	else {
            		r.setStatus(AspectModel.Status.UnKnown);
            	}
              ret.add(r);
            }
          }
        }
      }
    }
  }
  
  
//----- Utilities ---------------------------------------------------------------------

  /**
   * 指定環境・検索結果から、対応するプロジェクトを取得する。
   * プロジェクトが読み込み済みの場合は、それを取得する。
   * 読み込まれていない場合は、ロードして、その時点でロックがかけられる。
   * ロックができなければ読み取り専用として読み込まれる。
   * 
   * @param rc 対象のルートコンテキスト
   * @param sr 検索結果
   * @return 該当するプロジェクト
   */
  public static Project getTargetProject(RootContext rc, SearchResult sr) {
    // Returns null at once for a result that isProject() rejects, without touching any manager.
    if (!sr.isProject()) {
      return null;
    }
    return getTargetProject(rc, sr.getProjectName());
  }
  /**
   * 指定環境・指定名称から、対応するプロジェクトを取得する。
   * プロジェクトが読み込み済みの場合は、それを取得する。
   * 読み込まれていない場合は、ロードして、その時点でロックがかけられる。
   * ロックができなければ読み取り専用として読み込まれる。
   * 
   * @param rc 対象のルートコンテキスト
   * @param projectName プロジェクト名
   * @return 該当するプロジェクト
   */
  public static Project getTargetProject(RootContext rc, String projectName) {
    if (StringUtil.isEmpty(projectName)) {
      return null;
    }
    
    ProjectManager pm = rc.getProjectManager();
    if (pm == null) {
      return null;
    }
    
    // A project that is already open is returned as is, with no locking or reloading.
    Project project = pm.getActiveProject(projectName);
    if (project == null) {
      String filename = pm.getProjectFilePath(projectName);
      if (filename != null) {
        try {
          // A read-only root context never tries to lock. If the lock fails, a hint is shown and
          // the project is loaded anyway but marked read-only.
          boolean bEditable = !rc.isReadOnly();
          if (bEditable) {
            bEditable = rc.lockFile(filename);
            if (!bEditable) {
              Application.getInstance().getHintManager().showHint("fileLockFailed");
            }
          }
          // The loaded project is registered with the manager, so later calls get the same
          // instance from getActiveProject.
          project = pm.loadProject(filename);
          pm.addProject(project);
          if (!bEditable) {
            project.getContext().setReadOnly(true);
          }
        }
        catch (IOException ex) {
          // Load or parse errors are shown to the user and the method returns null, since project
          // was never assigned.
          MessageDialog.showError(ex);
        }
        catch (ParseException ex) {
          MessageDialog.showError(ex);
        }
      }
    }
    return project;
  }
  
  /**
   * 指定環境・検索結果から、対応するフローを取得する。
   * ２度目以降の取得は、前回と同じインスタンスとなる。
   * つまり、 <code>getTargetProject()</code>メソッドを内部で呼び出し、
   * そこで取得された<code>Project</code>からフローの取得を行う。
   * 
   * @see #getTargetProject(RootContext, SearchResult)
   * 
   * @param rc 対象のルートコンテキスト
   * @param sr 検索結果
   * @return 該当するフロー。プロジェクトの取得に失敗した場合は <code>null</code>
   */
  public static Flow getTargetFlow(RootContext rc, SearchResult sr) {
    Project project = getTargetProject(rc, sr);
    // Null comes back when the project cannot be found or loaded. Otherwise the flow is looked up
    // by the name stored in the result.
    return (project == null) ? null : project.getFlow(sr.getFlowName());
  }
  /**
   * 指定環境・指定名称から、対応するフローを取得する。
   * ２度目以降の取得は、前回と同じインスタンスとなる。
   * つまり、 <code>getTargetProject()</code>メソッドを内部で呼び出し、
   * そこで取得された<code>Project</code>からフローの取得を行う。
   * 
   * @see #getTargetProject(RootContext, String)
   * 
   * @param rc        対象のルートコンテキスト
   * @param projectName プロジェクト名
   * @param flowName    フロー名
   * @return 該当するフロー。プロジェクトの取得に失敗した場合は <code>null</code>
   */
  public static Flow getTargetFlow(RootContext rc, String projectName, String flowName) {
    Project project = getTargetProject(rc, projectName);
    return (project == null) ? null : project.getFlow(flowName);
  }
  
  /**
   * 指定環境・検索結果から、対応する関数ライブラリを取得する。
   * <code>getTargetProject()</code>と同じ挙動。
   * 
   * @see #getTargetProject(RootContext, String)
   * 
   * @param rc 対象のルートコンテキスト
   * @param sr 検索結果
   * @return 該当する関数ライブラリ
   */
  public static FunctionLib getTargetFunctionLib(RootContext rc, SearchResult sr) {
    // Returns null at once for a result that isFunctionLib() rejects.
    if (!sr.isFunctionLib()) {
      return null;
    }
    return getTargetFunctionLib(rc, sr.getFunctionLibName());
  }
  /**
   * 指定環境・指定名称から、対応する関数ライブラリを取得する。
   * <code>getTargetProject()</code>と同じ挙動。
   * 
   * @see #getTargetProject(RootContext, String)
   * 
   * @param rc 対象のルートコンテキスト
   * @param functionLibName 関数ライブラリ名
   * @return 該当する関数ライブラリ
   */
  public static FunctionLib getTargetFunctionLib(RootContext rc, String functionLibName) {
    if (StringUtil.isEmpty(functionLibName)) {
      return null;
    }
    
    FunctionLibManager flm = rc.getFunctionLibManager();
    if (flm == null) {
      return null;
    }
    
    // Follows the same open-check, lock, load and register steps as getTargetProject, using the
    // function library manager.
    FunctionLib lib = flm.getActiveFunctionLib(functionLibName);
    if (lib == null) {
      String filename = flm.getFunctionLibFilePath(functionLibName);
      if (filename != null) {
        try {
          // A failed lock keeps the library loaded but read-only; load or parse errors show a
          // dialog and return null.
          boolean bEditable = !rc.isReadOnly();
          if (bEditable) {
            bEditable = rc.lockFile(filename);
            if (!bEditable) {
              Application.getInstance().getHintManager().showHint("fileLockFailed");
            }
          }
          lib = flm.loadFunctionLib(filename);
          flm.addFunctionLib(lib);
          if (!bEditable) {
            lib.getContext().setReadOnly(true);
          }
        }
        catch (IOException ex) {
          MessageDialog.showError(ex);
        }
        catch (ParseException ex) {
          MessageDialog.showError(ex);
        }
      }
    }
    return lib;
  }
  
  /**
   * 指定環境・検索結果から、対応する関数を取得する。
   * <code>getTargetFlow()</code>と同じ挙動。
   * 
   * @see #getTargetFlow(RootContext, SearchResult)
   * 
   * @param rc 対象のルートコンテキスト
   * @param sr 検索結果
   * @return 該当するコンポジット関数
   */
  public static CompositeFunction getTargetFunction(RootContext rc, SearchResult sr) {
    FunctionLib lib = getTargetFunctionLib(rc, sr);
    // The composite function is looked up by the function name stored in the search result.
    return (lib == null) ? null : lib.getFunction(sr.getFunctionName());
  }
  /**
   * 指定環境・関数ライブラリ名・コンポジット関数名から、対応する関数を取得する。
   * <code>getTargetFlow()</code>と同じ挙動。
   *
   * @see #getTargetFlow(RootContext, String, String)
   * 
   * @param rc 対象のルートコンテキスト
   * @param functionLibName 関数ライブラリ名
   * @param functionName 関数名
   * @return 該当するコンポジット関数
   */
  public static CompositeFunction getTargetFunction(RootContext rc, String functionLibName, String functionName) {
    FunctionLib lib = getTargetFunctionLib(rc, functionLibName); 
    return (lib == null) ? null : lib.getFunction(functionName);
  }
  
  /**
   * 対象のオブジェクトの定義上の表示名称を取得する。
   * フローやコンポジット定義など、対象のオブジェクトが持つ定義に基づき、
   * プロパティ名の表示名称を取得する。
   * 
   * @param result 対象の検索結果
   * @return 対象のオブジェクトにおける表示名称
   */
  public static String getDisplayPropertyName(SearchResult result) {
    String propName = result.getPropertyName();
    if (propName == null) {
      return null;
    }

    // A "#" name not found in the table goes on to the object-based lookups below.
    if (propName.startsWith("#")) {
      String ret = getSpecialPropertyDisplayName(propName);
      if (ret != null) {
        return ret;
      }
    }
    
    Application app = Application.getInstance();
    
    // With an object named, the display name comes from that object's metadata, found through the
    // display-name type stored in the result.
    if (result.getObjectName1() != null) {
      BaseObjectManager bm = null;
      // A project result with no second object is a component. Function library results and
      // results with a second object, a mapping function, use the function manager.
      if (!result.isFunctionLib() && result.getObjectName2() == null) {
        bm = app.getComponentManager();
      }
      else {
        bm = app.getFunctionManager();
      }
      // Unknown object types return the raw property name.
      BaseObjectMetaData meta = bm.getMetaDataByDisplayName(result.getObjectType());
      if (meta == null) {
        return propName;
      }

      for (Iterator it = meta.getProperties(true); it.hasNext();) {
        Property prop = (Property)it.next();
        if (prop.getName().equals(propName)) {
          return prop.getDisplayName();
        }
      }

      for (Iterator it = meta.getAdditionalProperties(); it.hasNext();) {
        AdditionalPropertyInterface api = (AdditionalPropertyInterface)it.next();
        if (api.getName().equals(propName)) {
          return api.getDisplayName();
        }
      }
      // For a component in a project, stream metadata is the last place searched, and the first
      // stream metadata holding the name wins.
      if (result.isProject() && result.getObjectName2() == null) {
        for (Iterator it = StreamMetaData.getInstanceMap().values().iterator(); it.hasNext();) {
          StreamMetaData sm = (StreamMetaData)it.next();
          Property prop = sm.getProperty(propName);
          if (prop != null) {
            return prop.getDisplayName();
          }
        }
      }
    }
    else  if (result.getFlowName() != null) {
      // A flow-level hit uses the child properties of the project's default metadata; a
      // project-level hit below uses its binder properties.
      Property prop = Project.getDefaultMetaData().getChildProperty(propName);
      if (prop != null) {
        return prop.getDisplayName();
      }
    }
    else if (result.getProjectName() != null) {
      Property prop = Project.getDefaultMetaData().getBinderProperty(propName);
      if (prop != null) {
        return prop.getDisplayName();
      }
    }
    else if (result.getFunctionName() != null) {
      // A composite function's names are resolved by CompositeFunction itself.
      return CompositeFunction.getDisplayPropertyName(propName);
    }
    else if (result.getFunctionLibName() != null) {
      Property prop = FunctionLib.getDefaultMetaData().getBinderProperty(propName);
      if (prop != null) {
        return prop.getDisplayName();
      }
    }
    
    // When no lookup finds the name, the raw property name is returned.
    return propName;
  }

}
