/*
 * Runs one polling trigger for each work item taken from the queue. It casts the work to
 * PollingWorkInfo, skips the run and logs 305 when the trigger is already in process and its
 * in-process action is 1, and otherwise calls the trigger's execute.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.framework.Worker;

public class PollingWorker extends Worker
{
    public static final Logger log = new Logger("com.pelvonia.asteria.flow.PollingService", EngineInfo.getInstance());
    
    @Override    
    public void run(WorkInfo winfo)
    {
        PollingWorkInfo pwinfo = (PollingWorkInfo)winfo;
        PollingTrigger pt = pwinfo.getTrigger();
        // 이미 처리중이고 처리중 동작이 1이면 실행하지 않는다
        if (pt.isInProcess() && pt.getInProcessAction() == 1)
        {
            log.info(305, pt);
            return;
        }
        
        pt.execute();
    }
}
