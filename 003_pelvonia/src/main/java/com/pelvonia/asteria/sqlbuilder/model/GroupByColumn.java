/*
 * Select column wrapped in an aggregate function and rendered with an alias built from the
 * aggregate and column names; the aggregate is saved to and read from the "aggregate" XML
 * attribute.
 */
package com.pelvonia.asteria.sqlbuilder.model;

import org.w3c.dom.Element;

public class GroupByColumn extends SelectColumn {

  private Aggregate _aggregate;

  public GroupByColumn(Column column, Aggregate aggregate) {
    super(column);
    _aggregate = aggregate;
  }
  
  public Aggregate getAggregate() {
    return _aggregate;
  }

  public void setAggregate(Aggregate a) {
    if (_aggregate != a) {
      Object o = _aggregate;
      Object n = a;
      _aggregate = a;
      firePropertyChange("Aggregate", o, n);
    }
  }

  @Override
  public String getString(SQLContext context) {

  	return getString(context, true);
  }

  /**
   * For example, SUM on column PRICE with name quoting on gives SUM(canonical name) AS
   * "SUM_PRICE"; the alias uses name(), so COUNT_DISTINCT gives COUNT_DISTINCT_PRICE. Returns null
   * when the column or aggregate is unset.
   */
  public String getString(SQLContext context, boolean bAlias) {

    if (getColumn() == null || _aggregate == null)
      return null;

    StringBuilder buf = new StringBuilder();
    if (_aggregate == Aggregate.COUNT_DISTINCT) {
      buf.append("COUNT(DISTINCT ");
    } else {
      buf.append(_aggregate.toString()).append("(");
    }
    buf.append(context.getCanonicalColumnName(getColumn())).append(")");

    if (bAlias) {
      buf.append(" AS ");
      if (context.isQuoteName()) {
        buf.append("\"");
      }
      buf.append(_aggregate.name()).append("_").append(getColumn().getName());
      if (context.isQuoteName()) {
        buf.append("\"");
      }
    }
    
    return buf.toString();
  }

  
	public void assignTo(Element el)
	{
  	super.assignTo(el);
  	
  	if (_aggregate != null) {
  		el.setAttribute("aggregate", _aggregate.name());
  	}
  }

	public void assign(SQLBuilder builder, Element el)
	{
  	super.assign(builder, el);
  	
  	String agg = el.getAttribute("aggregate");
  	// An absent attribute reads as empty and clears the aggregate; an unknown name makes valueOf
  	// throw IllegalArgumentException.
  	_aggregate = agg.length() == 0 ? null : Aggregate.valueOf(agg);
  }
}
