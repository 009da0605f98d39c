/*
 * Connection entry of type CommonConnection whose configuration accepts two parameter maps, Param
 * and MaskedParam, plus a pool flag. The masked map is declared encrypted, and both maps merge
 * into one sorted view.
 */
package com.pelvonia.asteria.connection;

import java.util.Map;
import java.util.TreeMap;

public class CommonConnectionEntry extends ConnectionEntry {
	
	public static final String TYPE = "CommonConnection";
	public static final String PROP_PARAM = "Param";
	public static final String PROP_MASKED_PARAM = "MaskedParam";
	public static final String PROP_POOL = "pool";

	static final long serialVersionUID = -6153211747130996418L;

	public CommonConnectionEntry() {
		super();
	}

	public CommonConnectionEntry(String name) {
		super(TYPE, name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doInit() throws ConnectionException {
		// Common connection pool flag
		String pool = getValue(PROP_POOL);
		// Only a value equal to true, ignoring case, enables pooling; an absent value or any other
		// text means no pool.
		setPool(pool != null && Boolean.valueOf(pool));
	}

	/**
	 * Returns parameter keys and its values.
	 *
	 * @return parameter keys and values as Map
	 */
	public Map<String, String> getParameterMap() {
		Map<String, String> ret = new TreeMap<String, String>();

		Map<String, Object> p1 = getParam(PROP_PARAM);
		if (p1 != null) {
			for (Map.Entry<String, Object> entry : p1.entrySet()) {
				ret.put(entry.getKey(), (String) entry.getValue());
			}
		}

		Map<String, Object> p2 = getParam(PROP_MASKED_PARAM);
		if (p2 != null) {
			for (Map.Entry<String, Object> entry : p2.entrySet()) {
				// MaskedParam is copied second, so on a shared key it wins, e.g. Param user=a and
				// MaskedParam user=b give user=b.
				ret.put(entry.getKey(), (String) entry.getValue());
			}
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isEncrypt(String type) {
		if (PROP_MASKED_PARAM.equals(type)) {
			return true;
		}
		return super.isEncrypt(type);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSupportProperty(String name, int propertyType) {
		// Properties the base entry accepts come first; this adds only Param and MaskedParam for
		// property type 3 and pool for type 1.
		if (super.isSupportProperty(name, propertyType)) {
			return true;
		}
		return (propertyType == 3 && PROP_PARAM.equals(name))
				|| (propertyType == 3 && PROP_MASKED_PARAM.equals(name))
				|| (propertyType == 1 && PROP_POOL.equals(name));
	}
}
