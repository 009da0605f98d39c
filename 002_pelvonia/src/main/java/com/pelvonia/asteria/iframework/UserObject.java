/*
 * Builds a key string from the current GMT date and time, an ID and a counter, all under the mutex
 * passed to the constructor.
 */
package com.pelvonia.asteria.iframework;

import com.pelvonia.asteria.util.sync.Mutex;

/** UserObject */
public class UserObject extends GlobalObject {
	protected int m_count = 0;
	protected String m_id = "";

	/** コンストラクタ
	 * @param mt mutex
	 */
	public UserObject(Mutex mt) {
		m_mt = mt;
	}
	/** setId
	 * @param id ID
	 */
	public void setId(String id) {
		m_id = id;
	}
	/** getUniqKey
	 * @return 日付・時刻・ID・カウントから作るキー
	 */
	public String getUniqKey() {
		String ret = null;
		try{ m_mt.lock();
				// The key has the form "YYYY-MM-DDThh:mm:ssID<id>C<count>", for example
				// "…T09:05:07IDu1C0" for id "u1" and count 0.
				ret = new String(
					InetDate.getDate(true)
					+ "T"
					+ InetDate.getTime()
					+ "ID"
					+ m_id
					+ "C"
					+ m_count);
		}
		catch( InterruptedException ex){}
		m_mt.unlock();
		return(ret);
	}

}
