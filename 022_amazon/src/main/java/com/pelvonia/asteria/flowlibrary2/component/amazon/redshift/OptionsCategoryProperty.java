/*
 * Redshift option category that rejects the option names csv, json, QUOTE, DELIMITER, GZIP and
 * ENCRYPTED, in any letter case, with CompileException 2039. Every other element goes to the
 * inherited compile. keys exposes the key set of the inherited _list.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * Redshift用オプションを管理するためのクラス<br>
 * Redshift用にSimpleCategoryPropertyを拡張し、独自にcompileを行う<br>
 *
 */
public class OptionsCategoryProperty extends SimpleCategoryProperty {

  private static final String ATTRIBUTE_NAME = "Name";
  
  public OptionsCategoryProperty(String name) {
    super(name);
  }
  
  @Override
  public void compile(Element el) throws CompileException {
    String name = el.getAttribute(ATTRIBUTE_NAME);
    //以下のオプション名は指定できない
    if (name.equalsIgnoreCase("csv")
        || name.equalsIgnoreCase("json")
        || name.equalsIgnoreCase("QUOTE")
        || name.equalsIgnoreCase("DELIMITER")
        || name.equalsIgnoreCase("GZIP")
        || name.equalsIgnoreCase("ENCRYPTED")) {
      throw new CompileException(2039, name);
    }

    // The check runs before the inherited compile, so a refused name is never stored.
    super.compile(el);
  }
  
  public Set<String> keys() {
    return _list.keySet();
  }
  
}
