/*
 * Hands polling work to the framework: accept blocks on a single static queue until an item
 * arrives and returns it as a WorkInfo, and stopRequest interrupts the accepting thread to break
 * that wait.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.BasicQueue;
import com.pelvonia.asteria.framework.WorkInfo;

public class PollingAccepter extends Accepter
{
    private static BasicQueue _queue = new BasicQueue();

    public static BasicQueue getQueue()
    {
        return _queue;
    }
    /**
     * queue에 메시지가 들어오기를 기다리다 메시지가 들어오면 WorkInfo 객체를 리턴한다.
     * @return 처리할 WorkInfo 객체
     */
    @Override
    public WorkInfo accept()
    {
        WorkInfo winfo = null;
        winfo = (WorkInfo)_queue.waitQueue();
        return winfo;
    }
    
    @Override
    public void stopRequest()
    {
        getThread().interrupt();
    }

}
