/*
 * Category property that, besides what the parent compile records, keeps every XML attribute of
 * each compiled element in a table keyed by that element's Name. Clones and assigned properties
 * share that table with their source.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.compile.CompileException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * 属性値の追加属性をテーブル化して保持するクラスです。
 * 
 */
public class ExtendedCategoryProperty extends SimpleCategoryProperty
{
  /**
	 * コンストラクタ。
	 * 
	 * @param name
	 *            name 属性名
	 */
  public ExtendedCategoryProperty(String name)
  {
    super(name);
  }

  /**
   * The outer key is the element's Name attribute, and the inner map holds all of its attributes,
   * Name included.
   */
  private Map<String, Map<String,String>> attrMaps = new HashMap<String, Map<String,String>>();

  /**
	 * 指定キーが保持する属性名と属性値のマップを返します。
   * キーが有効でない場合 null を返します。
   * 
   * @param key 属性
   * @return 属性名と属性値のマップ
	 */
  public Map<String, String> getAttributeMap(String key)
  {
    return attrMaps.get(key);
  }

/**
 * コンパイルを行います。
 */
  public void compile(Element el) throws CompileException
  {
    // The parent compile runs first, so if it throws, no attribute map is stored.
    super.compile(el);
    String name = el.getAttribute("Name");
    Map<String, String> thisMap = new HashMap<String, String>();
    NamedNodeMap attrs = el.getAttributes();
    for(int i = 0; i < attrs.getLength(); i++)
    {
      Attr attr = (Attr) attrs.item(i);
      thisMap.put(attr.getName(), attr.getValue());
    }
    // A second element with the same Name replaces the earlier attribute map.
    attrMaps.put(name, thisMap);
  }

  /**
   * コピーを作成します。
	 * 追加属性のマップは参照型でコピーします。
	 * 
	 * @return 属性値のコピー
   * @see Object#clone()
	 */
  public Object clone()
  {
    ExtendedCategoryProperty ret = (ExtendedCategoryProperty) super.clone();
    // Because the table is shared, compiling more elements into the clone also changes the
    // original.
    ret.attrMaps = this.attrMaps;
    return ret;
  }

  /**
   * 属性値を割り当てます。
   * 
   * @param prop  割り当て元の属性値
   * @see Property#assign(com.pelvonia.asteria.flowlibrary2.property.Property )
   */
  public void assign(Property prop)
  {
    super.assign(prop);
    ExtendedCategoryProperty cp = (ExtendedCategoryProperty) prop;
    this.attrMaps = cp.attrMaps;
  }
}
