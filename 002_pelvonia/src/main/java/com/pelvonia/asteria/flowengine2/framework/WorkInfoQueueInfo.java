package com.pelvonia.asteria.flowengine2.framework;

/**
 * Exposes a queue's current size, maximum size and use rate.
 */
public interface WorkInfoQueueInfo {

    /** 크기를 반환한다 */
    public int getSize();
    /** 최대 크기를 반환한다 */
    public int getMaxSize();
    /** 사용률을 반환한다 */
    public int getUseRate();
}
