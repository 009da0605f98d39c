/*
 * Times the execution lifecycle of each component in a flow and logs a summary when the original
 * context terminates. init(Component) creates one ProfileItem per component, kept in _map for
 * lookup and in _list in init order. The execute, loop, endFlow, term, commit and rollback
 * overrides measure wall-clock milliseconds around the superclass call and add them to that
 * component's item. Items from an inherited context are carried in _prevList, so getProfileList
 * returns the whole chain. Debug output is always enabled and sent to info.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileContext extends ExecuteContext
{
    private final static Logger log =
        new Logger("com.pelvonia.asteria.flow.Profiler", ExecuteInfo.getInstance());
    private HashMap<Component, ProfileItem> _map = new HashMap<>();
    private ArrayList<ProfileItem> _list = new ArrayList<>();
    private long _startTime = 0L;
    /**
     * Holds items from the inherited context or from addProfileList; they are listed before this
     * context's own items and are not written by term.
     */
    private List<ProfileItem> _prevList = null;

    public ProfileContext(FlowWorkInfo info)
    {
        super(info);
    }

    public ProfileContext(FlowWorkInfo info, boolean doInheritConnection)
    {
        super(info, doInheritConnection);
    }

    @Override
    public void inherit(ExecuteContext context)
    {
        super.inherit(context);

        // The inherited context must also be a ProfileContext, otherwise this cast throws
        // ClassCastException.
        ProfileContext pc = (ProfileContext)context;

        _prevList = pc.getProfileList();
    }

    public void addProfileList(List<ProfileItem> list)
    {
        if(_prevList == null)
            _prevList = new ArrayList<>();

        _prevList.addAll(list);
    }

    public List<ProfileItem> getProfileList()
    {
        // Builds a new list on each call, with earlier items first, so changing the returned list
        // leaves this context's lists as they were.
        List<ProfileItem> list = new ArrayList<>();

        if(_prevList != null)
            list.addAll(_prevList);

        list.addAll(_list);

        return list;
    }

    @Override
    public void debugInfo(String m)
    {
        info(52, _current.getName(), m);
    }

    @Override
    public void debugInfo(int code)
    {
        info(code);
    }

    @Override
    public void debugInfo(int code, Object o1)
    {
        info(code, o1, null, null);
    }

    @Override
    public void debugInfo(int code, Object o1, Object o2)
    {
        info(code, o1, o2, null);
    }

    @Override
    public void debugInfo(int code, Object o1, Object o2, Object o3)
    {
        info(code, o1, o2, o3);
    }

    @Override
    public void debugInfo(Throwable t)
    {
        info("", t);
    }

    @Override
    public void debugInfo(String m, Throwable t)
    {
        info(m, t);
    }

    /**
     * Always true, so every debug message is produced and the overrides above send it to info.
     */
    @Override
    public boolean isDebugInfoEnabled()
    {
        return true;
    }

    @Override
    protected void init()
    {
        // This guard stops a repeated init from resetting the start time.
        if(isInitialized())
            return;

        super.init();

        _startTime = System.currentTimeMillis();
    }

    @Override
    protected void term(int connectionMode)
    {
        super.term(connectionMode);

        // Only the original context writes the summary.
        if(isOriginalContext() == false)
        {
            return;
        }

        // Locking the shared static logger keeps one context's header line and item lines together
        // when several contexts terminate at once.
        synchronized(log)
        {
            long t = System.currentTimeMillis() - _startTime;

            log.info("**** " + getFlow().getFullName() + "["
                + getSession().getSessionId() +"](" + t + "ms)");

            for(int i=0;i<_list.size();i++)
                log.info(_list.get(i).toString());
        }
    }

    @Override
    protected void init(Component c) throws FlowException
    {
        // The item is registered before super.init. If super.init throws, item.init never runs,
        // initTimestamp stays 0 and toString prints Not initialized.
        ProfileItem item = new ProfileItem(c);

        _map.put(c, item);
        _list.add(item);

        long t = System.currentTimeMillis();

        super.init(c);

        item.init(t);
    }

    @Override
    public void endFlow(Component c, boolean abort)
    {
        ProfileItem item = _map.get(c);
        long t = System.currentTimeMillis();

        super.endFlow(c, abort);

        // The duration covers only super.endFlow; if super.endFlow throws, nothing is recorded for
        // this call.
        item.endFlow(System.currentTimeMillis() - t);
    }

    @Override
    public void term(Component c)
    {
        ProfileItem item = _map.get(c);
        long t = System.currentTimeMillis();

        super.term(c);

        item.term(System.currentTimeMillis() - t);
    }

    @Override
    protected boolean execute(Component c, boolean loopBack) throws FlowException
    {
        ProfileItem item = _map.get(c);
        long t = System.currentTimeMillis();
        boolean ret = super.execute(c, loopBack);

        item.execute(System.currentTimeMillis() - t);

        return ret;
    }

    @Override
    protected int executeLoop(Component c, boolean loopBack) throws FlowException
    {
        ProfileItem item = _map.get(c);
        long t = System.currentTimeMillis();
        int ret = super.executeLoop(c, loopBack);

        item.executeLoop(ret, System.currentTimeMillis() - t);

        return ret;
    }

    @Override
    void commitTransactionManager(TransactionManager t) throws FlowException
    {
        Component c = getCurrentComponent();
        // Commit and rollback time is charged to the current component. When there is no current
        // component, or it was never initialized here, the time is not recorded.
        ProfileItem item = (c == null) ? null : _map.get(c);
        long time = System.currentTimeMillis();

        super.commitTransactionManager(t);

        if(item != null)
            item.commit(System.currentTimeMillis() - time);
    }

    @Override
    void rollbackTransactionManager(TransactionManager t) throws FlowException
    {
        Component c = getCurrentComponent();
        ProfileItem item = (c == null) ? null : _map.get(c);
        long time = System.currentTimeMillis();

        super.rollbackTransactionManager(t);

        if(item != null)
            item.rollback(System.currentTimeMillis() - time);
    }
}
