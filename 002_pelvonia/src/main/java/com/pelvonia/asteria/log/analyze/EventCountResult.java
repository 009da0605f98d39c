/*
 * Counts events per key. Callers first register keys and event names, and then init builds one
 * EventCountData per key, each set up from the registered event names. Index lookups go through
 * the key list into the map, so index order is key registration order.
 */
package com.pelvonia.asteria.log.analyze;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 특정 구분(key)에 따라 event를 카운트하는 기능을 한다.
 */
public class EventCountResult implements Serializable, Result {

    private Map _map = new HashMap();
    private List _keyList = new ArrayList();
    private List _eventList = new ArrayList();

    private boolean _bInit = false;

    static final long serialVersionUID = -2005415612798527582L;

    public EventCountResult() {
    }

    public void addKey(String key) {
       _keyList.add(key);
    }

    public void addEventName(String eventName) {
        _eventList.add(eventName);
    }

    /**
     * @return 해당 이벤트 결과가 저장된 배열의 인덱스를 반환한다.
     */
    public int getEventNameIndex(String eventName) {
       // Returns -1 for a name that was never added; a name added twice resolves to its first
       // position.
       return _eventList.indexOf(eventName);
    }

    public String getKey(int index) {
        return (String)_keyList.get(index);
    }

    public String getEventName(int index) {
        return (String)_eventList.get(index);
    }

    public EventCountData getEventCountData(int index) {
        // Returns null before init runs, because the map is filled only in init.
        return (EventCountData)_map.get(_keyList.get(index));
    }

    public EventCountData getEventCountData(String key) {
        return (EventCountData)_map.get(key);
    }

    public int size() {
        // Counts distinct keys after init, so a key added twice counts once, and the count is zero
        // before init.
        return _map.size();
    }


    /**
     * keySize 를 반환한다.
     *
     * @return <code>int</code>
     */
    public int getKeySize() {
        return size();
    }

    public String getName() {
        return this.getClass().getName();
    }

    void init() {
        String[] events = (String[])_eventList.toArray(
                new String[_eventList.size()]);
        int len = _keyList.size();
        for (int i = 0; i < len; i++) {
            EventCountData data = new EventCountData(this);
            data.init(events);
            _map.put(_keyList.get(i), data);
        }
        _bInit = true;
    }

    boolean isInit() {
        return _bInit;
    }

}
