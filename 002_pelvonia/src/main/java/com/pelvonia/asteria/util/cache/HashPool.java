package com.pelvonia.asteria.util.cache;

import com.pelvonia.ipex.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Object Pool을 Map으로 구성한 클래스
 * 객체의 재활용을 위한 Pool구조를 구현합니다.
 * 들어온 객체를 Map에 보관하며 일정시간이 지나면 자동적으로 release() 동작을 수행합니다.
 * 
 */
public class HashPool {

	private Map<Object, LinkedList<Pair> > _map = new HashMap<Object, LinkedList<Pair> >();
	/**
	 * Compared against stored put times, which are in seconds, not milliseconds.
	 */
	private long _lifetime; // 객체의 lifetime상수값[초단위]
	private int _size; // 객체 중복생성시 object pool의 size 최대값
	private ReleaseThread _thread = null;

	/**
	 * constructor
	 * 디폴트값으로 작성된다.
	 *     객체의 lifetime : 1800초
	 *     Object Pool의 size 최대값 : 20			 
	 */
	public HashPool() {
		this(1800, 20);
	}

	/**
	 * constructor
	 * 객체의 lifetime에 대한 정의를 하나 입력받는다.
	 */
	public HashPool(int lifetime) {
		this(lifetime, 20);
	}

	/**
	 * constructor
	 * 객체의 lifetime, 객체 중복생성시 object pool의 size 최대값을 정의할수 있다.
	 */
	public HashPool(int lifetime, int size) {
		_lifetime = lifetime;
		_size = size;
	}

	/**
	 * 사이클 형식으로 캐쉬객체의 생명주기를 관리한다.
	 * 그러므로 이 이벤트를 반드시 등록하여야한다. 이것을 등록하지 않으면 클래스의 기반적인 객체생명주기관리 기능이 동작을 하지않는다.
	 * 일정간격은 interval값을 정의하면 된다.
	 * 일정시간마다 release()함수를 호출해야한다.
	 */
	public void setAutoRelease(long observe) {
		// Stops any earlier thread first, so only one release thread runs per pool.
		termAutoRelease();
		// observe is in seconds; the thread sleeps in milliseconds, so 60 becomes 60000.
		_thread = new ReleaseThread(observe * 1000);
		// Daemon, so a pool whose auto-release is never stopped does not keep the JVM alive.
		_thread.setDaemon(true);
		_thread.start();
	}

	/**
	 * ReleaseThread를 종료한다.
	 */
	public synchronized void termAutoRelease() {
		if(_thread != null) {
			_thread.exit();
			// Wakes the thread from its sleep so it sees the exit flag without waiting a full
			// interval.
			_thread.interrupt();
			_thread = null;
		}
	}

	/**
	 * object pool로부터 대응된 객체를 되돌려준다.
	 * object pool이 비여있을때에는 null값을 되돌려준다.
	 */
	public synchronized Object get(Object key) {
		LinkedList<Pair> list = _map.get(key);
		if(list == null || list.size() == 0) {
			return null;
		}
		Pair pair = list.removeFirst();
		return pair.first;
	}

	/**
	 * object pool에 객체를 보관한다.
	 * Pool의 size제한을 넘으면 제한크기의 LRU(Least Recently Used)방식으로 객체를 파괴한다.
	 */
	public synchronized int put(Object key, Object value) {
		LinkedList<Pair> list = _map.get(key);
		if(list == null) {
			list = new LinkedList<Pair>();
			_map.put(key, list);
		}
		// Items are appended in put-time order, so the head of each list is always the oldest.
		// release() relies on this.
		list.addLast(new Pair(value, Long.valueOf(System.currentTimeMillis() / 1000)));

		// With size 20, the 21st put for one key drops the oldest item and passes it to
		// onOverflow. The returned count is then 20.
		if(list.size() > _size) {
			Pair pair = list.removeFirst();
			onOverflow(pair.first);
		}
		return list.size();
	}

	/**
	 * object pool에서 대응된 객체를 삭제한다.
	 */
	public synchronized void remove(Object key) {
		_map.remove(key);
	}

	/**
	 * map을 비운다.
	 */
	public synchronized void clear() {
		_map.clear();
	}

	/**
	 * map를 되돌린다.
	 */
	public synchronized Map<Object, LinkedList<Pair> > getPoolMap() {
		return new HashMap<Object, LinkedList<Pair>> (_map);
	}

	/**
	 * object pool에 보관된 객체를 해체시킨다.
	 * 객체들의 생명주기가 만료되였을때이므로 객체파괴처리후 object pool에서 삭제한다.
	 * 객체파괴함수를 호출한다ㅜ
	 * 이 함수의 호출은 반드시 일정시간마다 주기적으로 발생하여야한다.
	 * 그러므로 이 함수는 객체에 lifetime이 등록되여있어도 자체적으로 release를 실행하지않으므로 ReleaseThread에서 호출한다.
	 */
	public synchronized int release() {
		long now = System.currentTimeMillis() / 1000;

		Iterator<LinkedList<Pair> > it = _map.values().iterator();
		
		int cnt = 0;
		
		while(it.hasNext()) {
			LinkedList<Pair> list = it.next();
			while(list.size() > 0) {
				Pair pair = list.getFirst();
				Long t = (Long) pair.second;
				// Lists are ordered by time, so the first unexpired item ends the scan of that
				// list.
				if(now - t <= _lifetime) {
					break;
				}
				
				Pair pair2 = list.removeFirst();
				onRelease(pair2.first);
				cnt ++;
			}
		}
		return cnt;
	}

	/**
	 * 원소들의 키들을 가져온다.
	 */
	public Set<Object> keySet() {
		return _map.keySet();
	}

	/**
	 * 객체가 Release된후 처리의 가상함수
	 */
	protected void onRelease(Object value) {
	}

	/**
	 * Pool의 크기가 최대값에 리메하여 내부적으로 LRU 방식으로 release.
	 */
	protected void onOverflow(Object value) {
	}

	/**
	 * 객체의 생명주기를 관리하는 스래드클래스
	 * 일정시간간격에 객체적인 release() 을 호출.
	 */
	private class ReleaseThread extends Thread {
		private long _interval;
		private volatile boolean _bExit = false;

		/**
		 * constructor
		 * release()함수를 호출하기간격을 정의한다.
		 */
		public ReleaseThread(long interval) {
			_interval = interval;
		}

		/**
		 * thread구동
		 */
		public void run() {
			while(!_bExit) {
				try {
					// Sleeps before the first release, so nothing is released during the first
					// interval.
					Thread.sleep(_interval);
					release();
				} catch(InterruptedException e) {
				}
			}
		}

		/**
		 * Thread종료 플라그를 설정
		 */
		public void exit() {
			_bExit = true;
		}
	}
}
