/*
 * Declares conversion of an untyped item into each value kind, either through a dedicated method
 * or through toType with a Variant.Type, plus a default value per kind.
 */
package com.pelvonia.asteria.util.variables;

import java.math.BigDecimal;
import java.util.Date;

/** 変数の内容に対し指定された種別に従って値の変換操作を行う
 * @see Variant */
public interface Converter {
  public String     toString   (Object item);
  public Long       toInteger  (Object item);
  public byte[]     toBinary   (Object item);
  public Double     toDouble   (Object item);
  public Date       toDate     (Object item);
  public BigDecimal toDecimal  (Object item);
  /**
   * The target kind is chosen at run time by the Variant.Type argument.
   */
  public Object     toType     (Object item, Variant.Type type);

  public Long       getDefaultInteger ();
  public Double     getDefaultDouble  ();
  public BigDecimal getDefaultDecimal ();
  public String     getDefaultString  ();
  public Date       getDefaultDatetime();
  public byte[]     getDefaultBinary  ();
}
