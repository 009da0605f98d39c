package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.util.sync.Mutex;

import java.util.TreeMap;

/** MonitorObject */
public class MonitorObject extends GeneralObject {
	/**
	 * All locked methods use m_mt, so it must be non-null; the constructor takes it as given.
	 */
	protected Mutex m_mt = null;
	/**
	 * Values are stored as strings; the number methods keep them as decimal text.
	 */
	protected TreeMap<String, Object> m_tmStatus = new TreeMap<String, Object>();

	/** コンストラクタ
	 * @param mt mutex
	 */
	public MonitorObject(Mutex mt) {
		m_mt = mt;
	}

	/** getStatusCount
	 * @return ステータス数
	 */
	public int getStatusCount() {
		int ret = 0;
		try{ m_mt.lock();
				ret = getParamCount(m_tmStatus);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** setStatus
	 * @param name ステータス名
	 * @param value ステータス値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean setStatus(String name, String value) {
		boolean ret = false;
		try{ m_mt.lock();
				ret = setParam(m_tmStatus, name, value);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** addStatus
	 * @param name ステータス名
	 * @param value ステータス値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean addStatus(String name, String value) {
		boolean ret = false;
		try{ m_mt.lock();
				ret = addParam(m_tmStatus, name, value);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** delStatus
	 * @param name ステータス名
	 * @return true=正常終了,false=異常終了
	 */
	public boolean delStatus(String name) {
		boolean ret = false;
		try{ m_mt.lock();
				ret = delParam(m_tmStatus, name);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** getStatusValue
	 * @param name ステータス名
	 * @return ステータス値
	 */
	public String getStatusValue(String name) {
		String ret = null;
		try{ m_mt.lock();
				ret = (String)getParamValue(m_tmStatus, name);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** getStatusName
	 * @param index インデックス
	 * @return ステータス名
	 */
	public String getStatusName(int index) {
		String ret = null;
		try{ m_mt.lock();
				ret = (String)getParamSub(m_tmStatus, index, false);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** getStatusValue
	 * @param index インデックス
	 * @return ステータス値
	 */
	public String getStatusValue(int index) {
		String ret = null;
		try{ m_mt.lock();
				ret = (String)getParamSub(m_tmStatus, index, true);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}

	// 数値型を利用するための関数
	/** setNumber
	 * @param name ステータス名
	 * @param value ステータス値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean setNumber(String name, int value) {
		// Stored as decimal text, e.g. -12 becomes "-12", so getStatusValue reads it back as a
		// String.
		Integer i = value;
		boolean ret = false;
		try {
			m_mt.lock();
			ret = setParam(m_tmStatus, name, i.toString());
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}
	/** addNumber
	 * @param name ステータス名
	 * @param at ステータス値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean addNumber(String name, int at) {
		Integer i = at;
		boolean ret = false;
		try{ m_mt.lock();
				ret = addParam(m_tmStatus, name, i.toString());
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}

	/** addNumberNum
	 *  numberStatusに対し加算を行う場合に使用
	 * @param name ステータス名
	 * @param at ステータス値
	 * @return true=正常終了,false=異常終了
	 */
	public boolean addNumberNum(String name, int at) {
		// A missing or non-numeric current value counts as 0, so adding 5 to an absent name stores
		// "5". The int sum wraps on overflow.
		int res = 0;
		boolean ret = false;
		try{ m_mt.lock();
				try{ res = Integer.valueOf((String)getParamValue(m_tmStatus, name)); }
				catch ( NumberFormatException | NullPointerException | ClassCastException e){}
				Integer i = at + res;
				ret = setParam(m_tmStatus, name, i.toString());
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}

	/** getNumberValue
	 * @param name ステータス名
	 * @return ステータス値
	 */
	public int getNumberValue(String name) {
		String ret = "";
		try{ m_mt.lock();
				ret = (String)getParamValue(m_tmStatus, name);
		}
		catch ( InterruptedException | NullPointerException | ClassCastException e) {}
		m_mt.unlock();
		// Returns 0 when the name is missing, the text is not a decimal int (such as "1.5" or
		// beyond int range), or the lock wait was interrupted.
		int res = 0;
		if( ret != null){
			try{Integer i = Integer.valueOf(ret); res = i;}
			catch ( NumberFormatException | NullPointerException e){}
		}
		return(res);
	}

	/** getNumberValue
	 * @param index インデックス
	 * @return ステータス値
	 * */
	public int getNumberValue(int index){
		// Same rules as the name version; the index follows ascending name order.
		String ret = "";
		try{ m_mt.lock();
				ret = (String)getParamSub(m_tmStatus, index, true);
		}
		catch ( InterruptedException | NullPointerException | ClassCastException e) {}
		m_mt.unlock();
		int res = 0;
		if( ret != null){
			try{Integer i = Integer.valueOf(ret); res = i;}
			catch ( NumberFormatException | NullPointerException e){}
		}
		return(res);
	}

}
