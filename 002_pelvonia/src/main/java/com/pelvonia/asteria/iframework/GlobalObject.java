package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.util.sync.Mutex;

import java.util.TreeMap;

/** GlobalObject */
public class GlobalObject extends GeneralObject {
	/**
	 * Every locked accessor uses m_mt; an instance built with the no-arg constructor has a null
	 * m_mt and throws NullPointerException until it is set.
	 */
	protected Mutex m_mt = null;
	/**
	 * Sorted by name, so the index used by getParamName and getParamValue(int) follows name order.
	 */
	protected TreeMap<String, Object> m_tmObject = new TreeMap<String, Object>();

	/** コンストラクタ */
	public GlobalObject() { }
	/** コンストラクタ
	 * @param mt mutex
	 */
	public GlobalObject(Mutex mt) {
		m_mt = mt;
	}

	/** getParamCount
	 * @return parameter count
	 */
	public int getParamCount() {
		int ret = 0;
		// If the lock wait is interrupted the default result is returned: 0 here, false or null in
		// the other accessors.
		try{ m_mt.lock();
				ret = getParamCount(m_tmObject);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** setParam
	 * @param name パラメータ名
	 * @param value パラメータ値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean setParam(String name, Object value) {
		boolean ret = false;
		try{ m_mt.lock();
				ret = setParam(m_tmObject,name, value);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** addParam
	 * @param name パラメータ名
	 * @param value パラメータ値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean addParam(String name, Object value) {
		boolean ret = false;
		try{ m_mt.lock();
				ret = addParam(m_tmObject,name, value);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** delParam
	 * @param name パラメータ名
	 * @return true=正常終了,false=異常終了
	 */
	public boolean delParam(String name) {
		boolean ret = false;
		try{ m_mt.lock();
				ret = delParam(m_tmObject,name);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** getParamValue
	 * @param name パラメータ名
	 * @return パラメータ値
	 */
	public Object getParamValue(String name) {
		Object ret = null;
		try{ m_mt.lock();
				ret = getParamValue(m_tmObject,name);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** getParamName
	 * @param index インデックス
	 * @return パラメータ名
	 */
	public String getParamName(int index) {
		String ret = null;
		try{ m_mt.lock();
				ret = (String)getParamSub(m_tmObject,index, false);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** getParamValue
	 * @param index インデックス
	 * @return パラメータ値
	 */
	public Object getParamValue(int index) {
		Object ret = null;
		try{ m_mt.lock();
				ret = getParamSub(m_tmObject, index, true);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
}
