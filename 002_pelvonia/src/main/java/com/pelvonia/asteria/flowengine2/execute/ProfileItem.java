/*
 * Accumulates timing statistics for one component: when it was initialized and how long that took.
 * For execute, executeLoop, commit, rollback and endFlow it keeps a count and the minimum, maximum
 * and sum of milliseconds, and it also keeps the term time. ProfileContext feeds it through the
 * package-private recording methods. Readers use the getters, getItem with an ITEM_ index, or
 * toString, which gives all 28 values as one comma-separated line in ITEM_ order. Minimums start
 * at Long.MAX_VALUE to mark that no sample exists yet, and getMinValue reports that as 0.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileItem implements Serializable
{
    /**
     * Shared formatter for the init timestamp, in local time with milliseconds; because it is
     * static it is not part of the serialized state.
     */
    private static final SimpleDateFormat df =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS");

    /**
     * These constants are the column indices for getItem and the positions in the toString line,
     * numbered 0 to 27 in output order.
     */
    public final static int ITEM_PROJECT_NAME      =  0;

    public final static int ITEM_FLOW_NAME         =  1;

    public final static int ITEM_COMPONENT_NAME    =  2;

    public final static int ITEM_INIT_TIMESTAMP    =  3;

    public final static int ITEM_INIT_TIME         =  4;

    public final static int ITEM_EXECUTE_COUNT     =  5;

    public final static int ITEM_EXECUTE_MIN       =  6;

    public final static int ITEM_EXECUTE_MAX       =  7;

    public final static int ITEM_EXECUTE_SUM       =  8;

    public final static int ITEM_LOOP_COUNT        =  9;

    public final static int ITEM_LOOP_NOTHING      = 10;

    public final static int ITEM_LOOP_MIN          = 11;

    public final static int ITEM_LOOP_MAX          = 12;

    public final static int ITEM_LOOP_SUM          = 13;

    public final static int ITEM_COMMIT_COUNT      = 14;

    public final static int ITEM_COMMIT_MIN        = 15;

    public final static int ITEM_COMMIT_MAX        = 16;

    public final static int ITEM_COMMIT_SUM        = 17;

    public final static int ITEM_ROLLBACK_COUNT    = 18;

    public final static int ITEM_ROLLBACK_MIN      = 19;

    public final static int ITEM_ROLLBACK_MAX      = 20;

    public final static int ITEM_ROLLBACK_SUM      = 21;

    public final static int ITEM_ENDFLOW_COUNT     = 22;

    public final static int ITEM_ENDFLOW_MIN       = 23;

    public final static int ITEM_ENDFLOW_MAX       = 24;

    public final static int ITEM_ENDFLOW_SUM       = 25;

    public final static int ITEM_TERM_TIME         = 26;

    public final static int ITEM_TOTAL_TIME        = 27;

    /**
     * FIRST_ITEM and LAST_ITEM bound a loop over every valid getItem index.
     */
    public final static int FIRST_ITEM = ITEM_PROJECT_NAME;

    public final static int LAST_ITEM = ITEM_TOTAL_TIME;

    private String project;
    private String flow;
    private String component;
    private long initTimestamp;
    private long timeToInit;
    private int executeCount;

    /**
     * The project, flow and component names are read once here, so c must already have a non-null
     * owner project and owner flow.
     */
    public ProfileItem(Component c)
    {
        this.project = c.getOwnerProject().getName();
        this.flow = c.getOwnerFlow().getName();
        this.component = c.getName();
    }

    // Initialize profile item
    void init(long t)
    {
        // t is the clock reading taken just before the component's init started, so timeToInit is
        // the init duration; for example t=1000 and now=1040 gives 40 ms.
        initTimestamp = t;
        timeToInit = System.currentTimeMillis() - t;
    }

    // Execute profile item
    private long timeToExecuteMin = Long.MAX_VALUE;
    private long timeToExecuteMax;
    private long timeToExecuteSum;
    private int executeLoopCount;
    private int loopNothingCount;

    /**
     * Adds one sample: after samples of 5, 2 and 8 ms the count is 3, the min 2, the max 8 and the
     * sum 15. commit, rollback and endFlow follow the same pattern.
     */
    void execute(long t)
    {
        executeCount++;

        if(t < timeToExecuteMin)
            timeToExecuteMin = t;

        if(t > timeToExecuteMax)
            timeToExecuteMax = t;

        timeToExecuteSum += t;
    }

    // ExecuteLoop profile item
    private long timeToLoopMin = Long.MAX_VALUE;
    private long timeToLoopMax;
    private long timeToLoopSum;
    private int commitCount;

    /**
     * loop is the result code returned by executeLoop. A code-2 call is counted and its time is
     * added to the sum, but it is kept out of min and max. For example, 4 ms with code 2 and then
     * 10 ms with another code gives count 2, nothing 1, min and max 10, and sum 14.
     */
    void executeLoop(int loop, long t)
    {
        executeLoopCount++;

        // 2: the loop produced nothing
        if(loop == 2)
        {
            loopNothingCount++;
        }
        else
        {
            if(t < timeToLoopMin)
                timeToLoopMin = t;

            if(t > timeToLoopMax)
                timeToLoopMax = t;
        }

        timeToLoopSum += t;
    }

    // Commit profile item
    private long timeToCommitMin = Long.MAX_VALUE;
    private long timeToCommitMax;
    private long timeToCommitSum;
    private int rollbackCount;

    void commit(long t)
    {
        commitCount++;

        if(t < timeToCommitMin)
            timeToCommitMin = t;

        if(t > timeToCommitMax)
            timeToCommitMax = t;

        timeToCommitSum += t;
    }

    // Rollback profile item
    private long timeToRollbackMin = Long.MAX_VALUE;
    private long timeToRollbackMax;
    private long timeToRollbackSum;
    private int endFlowCount;

    void rollback(long t)
    {
        rollbackCount++;

        if(t < timeToRollbackMin)
            timeToRollbackMin = t;

        if(t > timeToRollbackMax)
            timeToRollbackMax = t;

        timeToRollbackSum += t;
    }

    // EndFlow profile item
    private long timeToEndFlowMin = Long.MAX_VALUE;
    private long timeToEndFlowMax;
    private long timeToEndFlowSum;
    private long timeToTerm;

    void endFlow(long t)
    {
        endFlowCount++;

        if(t < timeToEndFlowMin)
            timeToEndFlowMin = t;

        if(t > timeToEndFlowMax)
            timeToEndFlowMax = t;

        timeToEndFlowSum += t;
    }

    // Terminate profile item
    void term(long t)
    {
        // Overwrites instead of accumulating, so only the last term duration is kept.
        timeToTerm = t;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(128);

        buf.append(project).append(',');
        buf.append(flow).append(',');
        buf.append(component).append(',');

        // initTimestamp stays 0 when init(long) never ran, for example when the component's init
        // threw.
        if(initTimestamp == 0)
            buf.append("Not initialized").append(',');
        else
            buf.append(df.format(new Date(initTimestamp))).append(',');

        buf.append(timeToInit).append(',');
        buf.append(executeCount).append(',');
        buf.append(getExecuteMin()).append(',');
        buf.append(timeToExecuteMax).append(',');
        buf.append(timeToExecuteSum).append(',');
        buf.append(executeLoopCount).append(',');
        buf.append(loopNothingCount).append(',');
        buf.append(getLoopMin()).append(',');
        buf.append(timeToLoopMax).append(',');
        buf.append(timeToLoopSum).append(',');
        buf.append(commitCount).append(',');
        buf.append(getCommitMin()).append(',');
        buf.append(timeToCommitMax).append(',');
        buf.append(timeToCommitSum).append(',');
        buf.append(rollbackCount).append(',');
        buf.append(getRollbackMin()).append(',');
        buf.append(timeToRollbackMax).append(',');
        buf.append(timeToRollbackSum).append(',');
        buf.append(endFlowCount).append(',');
        buf.append(getEndFlowMin()).append(',');
        buf.append(timeToEndFlowMax).append(',');
        buf.append(timeToEndFlowSum).append(',');
        buf.append(timeToTerm).append(',');
        // The last column equals getTotalTime.
        buf.append(timeToInit + timeToExecuteSum + timeToLoopSum +
            timeToCommitSum + timeToRollbackSum + timeToEndFlowSum + timeToTerm);

        return buf.toString();
    }

    public String getProjectName()
    {
        return project;
    }

    public String getFlowName()
    {
        return flow;
    }

    public String getComponentName()
    {
        return component;
    }

    /**
     * Returns a new Date on each call; when init never ran this is the epoch.
     */
    public Date getInitTimeStamp()
    {
        return new Date(initTimestamp);
    }

    public long getInitTime()
    {
        return timeToInit;
    }

    public int getExecuteCount()
    {
        return executeCount;
    }

    public long getExecuteMin()
    {
        return getMinValue(timeToExecuteMin);
    }

    public long getExecuteMax()
    {
        return timeToExecuteMax;
    }

    public long getExecuteSum()
    {
        return timeToExecuteSum;
    }

    public int getExecuteLoopCount()
    {
        return executeLoopCount;
    }

    public int getLoopNothingCount()
    {
        return loopNothingCount;
    }

    public long getLoopMin()
    {
        return getMinValue(timeToLoopMin);
    }

    public long getLoopMax()
    {
        return timeToLoopMax;
    }

    public long getLoopSum()
    {
        return timeToLoopSum;
    }

    public int getCommitCount()
    {
        return commitCount;
    }

    public long getCommitMin()
    {
        return getMinValue(timeToCommitMin);
    }

    public long getCommitMax()
    {
        return timeToCommitMax;
    }

    public long getCommitSum()
    {
        return timeToCommitSum;
    }

    public int getRollbackCount()
    {
        return rollbackCount;
    }

    public long getRollbackMin()
    {
        return getMinValue(timeToRollbackMin);
    }

    public long getRollbackMax()
    {
        return timeToRollbackMax;
    }

    public long getRollbackSum()
    {
        return timeToRollbackSum;
    }

    public int getEndFlowCount()
    {
        return endFlowCount;
    }

    public long getEndFlowMin()
    {
        return getMinValue(timeToEndFlowMin);
    }

    public long getEndFlowMax()
    {
        return timeToEndFlowMax;
    }

    public long getEndFlowSum()
    {
        return timeToEndFlowSum;
    }

    public long getTermTime()
    {
        return timeToTerm;
    }

    public long getTotalTime()
    {
        // Adds the init time, every sum and the term time; min and max values are not included,
        // and code-2 loops still count through timeToLoopSum.
        return timeToInit + timeToExecuteSum + timeToLoopSum +
            timeToCommitSum + timeToRollbackSum + timeToEndFlowSum + timeToTerm;
    }

    public String getItem(int idx)
    {
        switch(idx)
        {
            case ITEM_PROJECT_NAME:     return getProjectName();
            case ITEM_FLOW_NAME:        return getFlowName();
            case ITEM_COMPONENT_NAME:   return getComponentName();
            // Unlike toString, this formats the timestamp even when init never ran, which gives
            // the epoch in local time.
            case ITEM_INIT_TIMESTAMP:   return df.format(getInitTimeStamp());
            case ITEM_INIT_TIME:        return Long.toString(getInitTime());
            case ITEM_EXECUTE_COUNT:    return Integer.toString(getExecuteCount());
            case ITEM_EXECUTE_MIN:      return Long.toString(getExecuteMin());
            case ITEM_EXECUTE_MAX:      return Long.toString(getExecuteMax());
            case ITEM_EXECUTE_SUM:      return Long.toString(getExecuteSum());
            case ITEM_LOOP_COUNT:       return Integer.toString(getExecuteLoopCount());
            case ITEM_LOOP_NOTHING:     return Integer.toString(getLoopNothingCount());
            case ITEM_LOOP_MIN:         return Long.toString(getLoopMin());
            case ITEM_LOOP_MAX:         return Long.toString(getLoopMax());
            case ITEM_LOOP_SUM:         return Long.toString(getLoopSum());
            case ITEM_COMMIT_COUNT:     return Integer.toString(getCommitCount());
            case ITEM_COMMIT_MIN:       return Long.toString(getCommitMin());
            case ITEM_COMMIT_MAX:       return Long.toString(getCommitMax());
            case ITEM_COMMIT_SUM:       return Long.toString(getCommitSum());
            case ITEM_ROLLBACK_COUNT:   return Integer.toString(getRollbackCount());
            case ITEM_ROLLBACK_MIN:     return Long.toString(getRollbackMin());
            case ITEM_ROLLBACK_MAX:     return Long.toString(getRollbackMax());
            case ITEM_ROLLBACK_SUM:     return Long.toString(getRollbackSum());
            case ITEM_ENDFLOW_COUNT:    return Integer.toString(getEndFlowCount());
            case ITEM_ENDFLOW_MIN:      return Long.toString(getEndFlowMin());
            case ITEM_ENDFLOW_MAX:      return Long.toString(getEndFlowMax());
            case ITEM_ENDFLOW_SUM:      return Long.toString(getEndFlowSum());
            case ITEM_TERM_TIME:        return Long.toString(getTermTime());
            case ITEM_TOTAL_TIME:       return Long.toString(getTotalTime());
            // Any index outside FIRST_ITEM to LAST_ITEM throws IllegalArgumentException.
            default: throw new IllegalArgumentException();
        }
    }

    private long getMinValue(long v)
    {
        // Maps the Long.MAX_VALUE start value to 0, so a phase with no samples reports a minimum
        // of 0 instead of a huge number.
        return v == Long.MAX_VALUE ? 0 : v;
    }

    static final long serialVersionUID = 5828816908770429096L;
}
