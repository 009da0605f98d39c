/*
 * Holds the field definition for record strategies; subclasses such as RecordStrategyFBData assign
 * _fieldDef, and getFieldDefinition returns it.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;

public abstract class RecordStrategyFB implements IRecordStrategy {
  //フィールド定義情報
  protected FieldDefinition _fieldDef = null;


  /**
   * フィールド定義を取得
   */
  @Override
  public FieldDefinition getFieldDefinition() {
    return _fieldDef;
  }

} //RecordStrategyFB(public abstract class)
