/*
 * Keeps one process-wide registry of request queues, one per queue type, keyed by the type's
 * string form. initRequestQueue must run for a type before work is added, finished or read for it,
 * since each operation looks the queue up through getRequestQueue and delegates to it. Work items
 * are routed to the queue named by their own type, while the type-less getters scan every
 * registered queue.
 */
package com.pelvonia.asteria.flowengine2.framework;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RequestQueueManager {
    
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static RequestQueueManager _instance = new RequestQueueManager();
    
    private HashMap<String, RequestQueue> _queueMap;
    
    private RequestQueueManager() {
        _queueMap = new HashMap<String, RequestQueue>();
    }
    
    /** RequestQueueManager 인스턴스를 반환한다 */
    public static RequestQueueManager getInstance() {
        return _instance;
    }
    
    /** RequestQueue 를 생성한다 */
    public void initRequestQueue(RequestQueue.TYPE type) {
        String key = getKey(type);
        // Locking keeps the check and the put together, so a second init of the same type always
        // throws instead of replacing a queue.
        synchronized (_queueMap) {
            RequestQueue queue = _queueMap.get(key);
            if (queue != null) {
                throw new IllegalStateException("Already initialize the queue.");
            }
            _queueMap.put(key, new RequestQueue());
        }   
    }
    
    /** RequestQueue 를 가져온다 */
    RequestQueue getRequestQueue(RequestQueue.TYPE type) {
        // Returns null when the type was never initialized, which isReady and addWorkInfo rely on.
        RequestQueue ret = _queueMap.get(getKey(type));
        return ret;
    }
    
    /** 준비 여부를 반환한다 */
    public boolean isReady(RequestQueue.TYPE type) {
        return getRequestQueue(type) != null;
    }
    
    /** 실행 요청을 추가한다 */
    public void addWorkInfo(FlowWorkInfo info) {
        RequestQueue queue = getRequestQueue(info.getRequestQueueType());
        if (queue == null) {
            throw new IllegalArgumentException("Not found request queue.");
        }
        queue.addWorkInfo(info);
    }
    
    /** 요청을 완료한다 */
    public void finishRequest(RequestQueue.TYPE type, String requestId) {
        RequestQueue queue = getRequestQueue(type);
        // Requires an initialized queue for this type, as do getWorkInfoList(type),
        // getWorkInfo(type, id) and getQueueSize.
        queue.finish(requestId);
    }
    
    /** WorkInfo 를 가져온다 */
    public List<FlowWorkInfo> getWorkInfoList(RequestQueue.TYPE type) {
        return getRequestQueue(type).getWorkInfoList();
    }
    
    /** WorkInfo 를 가져온다 */
    public List<FlowWorkInfo> getWorkInfoList() {
        Collection<RequestQueue> col = _queueMap.values();
        // Returns null, not an empty list, when no queue has work; for example, queues holding 2,
        // 0 and 3 items yield one list of 5, ordered by HashMap iteration.
        List<FlowWorkInfo> ret = null;
        for (RequestQueue queue : col) {
            List<FlowWorkInfo> list = queue.getWorkInfoList();
            if (list == null || list.size() <= 0) {
                continue;
            }
            if (ret == null) {
                ret = list;
            } else {
                ret.addAll(list);
            }
        }
        return ret;
    }
    
    /** WorkInfo 를 가져온다 */
    public FlowWorkInfo getWorkInfo(RequestQueue.TYPE type, String requestId) {
        return getRequestQueue(type).getWorkInfo(requestId);
    }
    
    /** WorkInfo 를 가져온다 */
    public FlowWorkInfo getWorkInfo(String requestId) {
        Collection<RequestQueue> col = _queueMap.values();
        FlowWorkInfo ret = null;
        // The first queue in map iteration order that knows the id wins.
        for (RequestQueue queue : col) {
            ret = queue.getWorkInfo(requestId);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }
    
    /** 키로부터 맵핑된 키를 뽑는다 */
    private String getKey(RequestQueue.TYPE type) {
        return type.toString();
    }
    
    /** 큐 사이즈를 가져온다 */
    public int getQueueSize(RequestQueue.TYPE type) {
        RequestQueue queue = getRequestQueue(type);
        return queue.size();
    }
}
