/*
 * Contract for a condition node: SQL text, table dependence, copying against a builder, listeners,
 * a related column and the link to the previous sibling.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import com.pelvonia.asteria.sqlbuilder.event.ConditionListener;

public interface Condition {
  String getString(SQLContext context);

  boolean isDepend(Table table);

  Condition clone(SQLBuilder builder);
  
  void addConditionListener(ConditionListener l);

  void removeConditionListener(ConditionListener l);

  Column getRelatedColumn();

  Boolean getRelationWithPrev();

  void setRelationWithPrev(Boolean b);
}
