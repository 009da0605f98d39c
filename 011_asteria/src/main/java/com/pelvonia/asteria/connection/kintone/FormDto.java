/*
 * Holder for one form field read from JSON: its code, kintone FieldType and nested fields, exposed
 * through getters only.
 */
package com.pelvonia.asteria.connection.kintone;

import com.cybozu.kintone.database.FieldType;

import java.util.List;

/**
 * JSONデータ格納クラス
 */
public class FormDto {
  private String code;
  private FieldType type;
  private List<FormDto> fields;

  public String getCode() {
      return code;
  }

  public FieldType getFieldType() {
      return type;
  }

  public List<FormDto> getFields() {
      return fields;
  }
}
