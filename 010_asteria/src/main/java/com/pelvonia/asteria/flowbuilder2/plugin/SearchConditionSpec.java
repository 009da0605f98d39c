/*
 * Lets searches and field renames reach variable references written inside one string property of
 * a flow component, named by the property attribute. extendedSearch looks for references written
 * as $prefix.name, ${prefix.name}, $prefix.get("name") and ${prefix.get("name")}. When asked, it
 * rewrites them and records an undo entry. inputStreamChanged moves the field-definition listener
 * to the newly attached stream. fieldChanged then rewrites $record. references when fields of that
 * stream are renamed.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.event.SearchEvent;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.MetaData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * 入力ストリームの変数を検索のための拡張仕様
 *
 */
public class SearchConditionSpec extends InputStreamObserver
    implements MetaData, CommonMark, Cloneable ,FieldDefinitionListener {
  private static final String A_PROPERTY = "property";

  private String _property = null;

  /**
   * Body of a regex character class listing the tab, punctuation and space characters that may
   * follow a variable name, so a match ends where the name ends.
   */
  private String _notUseStr = "\\t!\\\\\"#$%&'\\(\\)=~\\^\\|@`\\+\\*;:{}「」,\\.<>/\\? ";

  /**
   * 初期化
   *
   */
  public void setup(Element el) {
    _property = el.getAttribute(A_PROPERTY);
  }

  /**
   * 共通部品かの判定。常に false を返す。
   *
   */
  public boolean isCommon() {
    return false;
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /***
   * 検索
   * @param e SearchEvent
   */
  public void extendedSearch(SearchEvent e) {
    // Only kinds 11, 12 and 13 apply, mapped to the prefixes flow, exvar and system; any other
    // kind returns at once. For kind 12, slashes in the search text become dots, and the
    // replacement text gets the same change below.
    String prefix = null;
    String searchStr = e.getString();
    switch (e.getSearchKind()){
    case 11:
      prefix = "flow";
      break;
    case 12:
      prefix = "exvar";
      searchStr = searchStr.replace('/', '.');
      break;
    case 13:
      prefix = "system";
      break;
    default:
      break;
    }

    if (prefix == null) {
      return;
    }

    Property prop = e.getBaseObject().getProperty(_property);
    if (prop == null) return;

    String propertyValue = prop.getValueAsString();

    if (!StringUtil.isEmpty(propertyValue)) {
      if (exist(propertyValue, prefix, searchStr)) {
        SearchResult ret = e.createResult();

        ret.setPropertyName(_property);
        ret.setValue(propertyValue);
        if (e.isReplace()) {
          String replace = e.getReplaceStr();
          if (e.getSearchKind() == 12) {
            replace = replace.replace('/', '.');
          }
          String replacedPropertyValue = replace(propertyValue, prefix, searchStr, replace);
          try {
            // The edit returned by setValue is stored as the result's undo. If the value is
            // rejected, the exception is dropped and no undo is stored, but the replaced text is
            // still reported.
            ret.setUndo(prop.setValue(replacedPropertyValue));
          } catch (PropertyException ex) {
          }
          ret.setReplacedValue(replacedPropertyValue);
        }
        e.addResult(ret);
      }
    }
  }

  /**
   * Tries each reference form, either followed by more text or at the end of the string. Example:
   * prefix flow and variable count match "x=$flow.count;" through the delimiter class, and
   * "${flow.count}" through the braced form.
   */
  private boolean exist(String testString, String prefix, String variable){
    if (testString.matches(".*\\$" + prefix + "." + variable + "[" + _notUseStr + "].*")) return true;
    if (testString.matches(".*\\$" + prefix + "." + variable + "[" + _notUseStr + "]?")) return true;
    if (testString.matches(".*\\$\\{" + prefix + "." + variable + "\\}.*")) return true;
    if (testString.matches(".*\\$\\{" + prefix + "." + variable + "\\}$")) return true;
    if (testString.matches(".*\\$" + prefix + ".get\\(\"" + variable + "\"\\).*")) return true;
    if (testString.matches(".*\\$" + prefix + ".get\\(\"" + variable + "\"\\)$")) return true;
    if (testString.matches( ".*\\$\\{" + prefix + ".get\\(\"" + variable + "\"\\)\\}.*" )) return true;
    if (testString.matches( ".*\\$\\{" + prefix + ".get\\(\"" + variable + "\"\\)\\}$" )) return true;

    return false;
  }

  /**
   * Each form is rewritten only when present. Plain references are replaced with the following
   * delimiter kept through group 1, then once more at the end of the string. Example:
   * "$flow.a+$flow.a" with a renamed to b becomes "$flow.b+$flow.b".
   */
  private String replace(String testString, String prefix, String variable, String toVariable){
    String test = testString;

    if (test.matches(".*\\$" + prefix + "." + variable + "[" + _notUseStr + "].*") ||
        test.matches(".*\\$" + prefix + "." + variable + "[" + _notUseStr + "]?") ){
      test = test.replaceAll("\\$" + prefix + "." + variable + "([" + _notUseStr + "])",
                             "\\$" + prefix + "." + toVariable + "$1"                  );
      test = test.replaceAll("\\$" + prefix + "." + variable + "$",
                             "\\$" + prefix + "." + toVariable);
    }

    if (test.matches(".*\\$\\{" + prefix + "." + variable + "\\}.*") ||
        test.matches(".*\\$\\{" + prefix + "." + variable + "\\}$")){
      test = test.replaceAll("\\$\\{" + prefix + "." + variable + "\\}",
                             "\\$\\{" + prefix + "." + toVariable + "\\}");
    }
    if (test.matches(".*\\$" + prefix + ".get\\(\"" + variable + "\"\\).*") ||
        test.matches(".*\\$" + prefix + ".get\\(\"" + variable + "\"\\)$")){
      test = test.replaceAll("\\$" + prefix + ".get\\(\"" + variable + "\"\\)",
                             "\\$" + prefix + ".get\\(\"" + toVariable + "\"\\)");
    }
    if (test.matches(".*\\$\\{" + prefix + ".get\\(\"" + variable + "\"\\)\\}.*") ||
        test.matches(".*\\$\\{" + prefix + ".get\\(\"" + variable + "\"\\)\\}$")){
            test = test.replaceAll("\\$\\{" + prefix + ".get\\(\"" + variable + "\"\\)\\}",
                                   "\\$\\{" + prefix + ".get\\(\"" + toVariable + "\"\\)\\}");
    }

    return test;
  }

  /**
   * コンポーネントにStreamDefinitionが取付・取外されたときの処理。
   *
   */
  public void inputStreamChanged(StreamDefinition oldSd, StreamDefinition newSd) {
    if (oldSd != null) {
      oldSd.removeFieldDefinitionListener(this);
    }

    if (newSd != null) {
      newSd.addFieldDefinitionListener(this);
    }
  }

  /**
   * FieldDefinitionの変更を検知、$record.の部分をおきかえる。
   *
   */
  public void fieldChanged(FieldDefinitionEvent e) {
    // While the current undo manager reports a process in progress, field events are ignored and
    // no property edit is made.
    UndoManager um = UndoManager.getCurrentUndoManager();

    if (um != null && um.inProcess()) {
      return;
    }

    Property prop = getComponent().getProperty(_property);
    if (prop == null) return;

    String value = prop.getValueAsString();
    if (value == null) return;
    if (value.indexOf("$record.") == -1) return;

    switch (e.getId()) {
      // Id 1 carries one field with its new name, and the old name as the old value.
      case 1: {
        String newName = e.getField().getName();
        String oldName = (String) e.getOldValue();

        String rep = replaceFieldName(value, oldName, newName);

        if (!value.equals(rep)) {
          try {
            e.addUndo( prop.setValue( rep ) );
          } catch (PropertyException ex) {
          }
        }
        break;
      }
      // Id 9 carries the former field list as the old value. Fields are paired with the current
      // definition by id, each one whose name differs becomes a rename, and all renames are
      // applied in one pass.
      case 9: {
        FieldDefinition fd = e.getFieldDefinition();

        Map map = new HashMap();
        Field f;
        for (int i=0; i<fd.size(); i++) {
          f = fd.getField(i);
          map.put(f.getId(), f.getName());
        }

        List oldList = (List) e.getOldValue();
        String oldName, newName;
        if (oldList != null) {
          String rep = value;
          Map renames = new HashMap();

          for (int i=0; i<oldList.size(); i++) {
            f = (Field) oldList.get(i);
            oldName = f.getName();
            newName = (String) map.get(f.getId());

            if (newName != null && !oldName.equals(newName)) {
              renames.put(oldName, newName);
            }
          }
          rep = replaceFieldNames(rep, renames);

          if (!value.equals(rep)) {
            try {
              e.addUndo(prop.setValue(rep));
            } catch (PropertyException ex) {
            }
          }
        }
        break;
      }
    }
  }

  /**
   * The lookahead leaves longer names intact: with old a and new x, "$record.a+$record.ab" becomes
   * "$record.x+$record.ab". The indexOf check returns the value unchanged when the plain text is
   * absent.
   */
  public static String replaceFieldName(String value, String oldName, String newName) {
    String search = "$record." + oldName;

    if (value.indexOf(search) == -1) return value;

    search = "\\" + search + "(?![\\p{L}\\p{N}_])";
    String replace = "\\$record." + newName;

    return value.replaceAll(search, replace);
  }

  /**
   * All old names go into one alternation, so each reference is replaced exactly once and swaps
   * work: {a->b, b->a} turns "$record.a $record.b" into "$record.b $record.a". Old names are
   * quoted as literals, and the new text goes through quoteReplacement.
   */
  public static String replaceFieldNames(String value, Map renames) {
    if (renames.isEmpty()) return value;
    StringBuffer alt = new StringBuffer();
    for (Iterator it = renames.keySet().iterator(); it.hasNext();) {
      if (alt.length() > 0) alt.append('|');
      alt.append(Pattern.quote((String) it.next()));
    }
    Matcher m = Pattern.compile("\\$record\\.(" + alt + ")(?![\\p{L}\\p{N}_])").matcher(value);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement("$record." + renames.get(m.group(1))));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
