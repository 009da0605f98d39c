package com.pelvonia.asteria.flowbuilder2.mapper;

/**
 * A layer of a mapping: a named group of mapping objects and links, applied when its condition
 * holds. The condition and description are null when not set; a layer is evaluated for each row
 * unless set otherwise.
 */
public class Layer implements Cloneable {
	private String _name;
	private String _condition = null;
	private String _description = null;
	private boolean _bEachRow = true;

	public Layer(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getCondition() {
		return _condition;
	}

	public void setCondition(String cond) {
		_condition = cond;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String desc) {
		_description = desc;
	}

	public boolean isEachRow() {
		return _bEachRow;
	}

	public void setEachRow(boolean b) {
		_bEachRow = b;
	}

	/**
	 * Tab tooltip: the description and the condition, each on its own line; null when neither is
	 * set.
	 */
	public String getTooltip() {
		boolean bDesc = _description != null && _description.length() > 0;
		boolean bCond = _condition != null && _condition.length() > 0;
		if (!bDesc && !bCond) {
			return null;
		}
		StringBuilder buf = new StringBuilder("<html>");
		if (bDesc) {
			buf.append(escape(_description));
		}
		if (bCond) {
			if (bDesc) {
				buf.append("<br>");
			}
			buf.append(escape(_condition));
		}
		return buf.append("</html>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return _name;
	}
}
