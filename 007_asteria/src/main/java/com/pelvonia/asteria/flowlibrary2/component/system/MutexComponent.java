package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.command.Command;
import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.command.ListItem;
import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.command.ServerCommand;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.interfaces.FlowAdminInterface;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CommandInfo;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>The compoent for 'Mutex' object.</p>
 * 
 */
public class MutexComponent extends SimpleComponent {
    
    /** Corresponding component name */
    public static final String COMPONENT_NAME = "Mutex";
    
    /** Mutex logger */
    private static final String LOG_CATEGORY = "com.pelvonia.asteria.flow.MutexManager";

    //=========================================================================
    // Member variables
    //=========================================================================
    /** Static variable for Mutex logger */
    private static final Logger log = new Logger(LOG_CATEGORY, EngineInfo.getInstance());
    
    /** Message keys for resource bundle */
    private static final String LOCK_ID = "1";
    private static final String LOCK_FAILED = "2";
    private static final String ALREADY_LOCK = "3";
    
    
    /** Mutex scope definition */
    private static final String SCOPE_GLOBAL = "Global";
    private static final String SCOPE_PROJECT = "Project";
    private static final String SCOPE_SESSION = "Session";
    
    /** Mutex action */
    private static final String ACTION_LOCK = "Lock";
    /**
     * execute only compares against ACTION_LOCK; any other action value takes the unlock path.
     */
    private static final String ACTION_UNLOCK = "UnLock";
    
    /** Action property index */
    private static final int INDEX_LOCK = 0;
    
    /** Mutex pool */
    private static MutexManager _manager = new MutexManager();
    
    /** Mutex identifier */
    private StringProperty _identifier = new StringProperty("ID", false, true); 

    /** Lock timeout in seconds. */
    private IntegerProperty _timeout = new IntegerProperty("Timeout", false, false, 0L);
    
    /** Mutex scope */
    private EnumProperty _scope = new EnumProperty("Scope", true, false, SCOPE_GLOBAL);
    
    /** Mutex action */
    private EnumProperty _action = new EnumProperty("Action", true, false, ACTION_LOCK);
    
    /** Mutex Exclusion Lock Check */
    private BooleanProperty _exculsionLockCheck = new BooleanProperty("ExclusionLockCheck", false, false, false);

    /** List of keys lockd by this component */
    private ArrayList<Key> _lockList = null;
    
    /** Thread executing this component */
    private Thread _thread = null;
    

    //=========================================================================
    // Static initializer
    //=========================================================================
    static {
        
        // Add basic flow admin commands
        FlowAdminInterface.getListCommand().addCommand(new ListMutex());
        // Runs once when the class loads, so these admin commands are registered once no matter
        // how many Mutex components exist.
        FlowAdminInterface.addCommand(new UnlockMutex());
    }
    
    //=========================================================================
    // Constructors / Finalizer
    //=========================================================================
    /**
     * <p>Constructor.</p>
     */
    public MutexComponent() {
        // Exactly one incoming link is accepted.
        getInputConnector().setAcceptLinkCount(1);
        getInputConnector().setAcceptType(1023);
        getOutputConnector().setAcceptType(1023);

        _scope.addEnumeration(SCOPE_GLOBAL);
        _scope.addEnumeration(SCOPE_PROJECT);
        _scope.addEnumeration(SCOPE_SESSION);

        // ACTION_LOCK must be added first: init and term test the selected index against
        // INDEX_LOCK (0).
        _action.addEnumeration(ACTION_LOCK);
        _action.addEnumeration(ACTION_UNLOCK);

        registerProperty(_identifier);
        registerProperty(_timeout);
        registerProperty(_scope);
        registerProperty(_action);
        registerProperty(_exculsionLockCheck);
    }

    //=========================================================================
    // Methods in super class
    //=========================================================================
    /*
     * @see com.pelvonia.asteria.flowlibrary2.base.BaseObject#getLicenseStr()
     */
    @Override
    public String getLicenseStr() {
        return "plan-coreplus";       
    }

    /*
     * @see com.pelvonia.asteria.flowlibrary2.component.Component#init(
     * com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
     */
    public void init(ExecuteContext context) throws FlowException {
        // The lock list exists only for Lock components; Unlock components leave it null.
        if (_action.getIndex() == INDEX_LOCK) {
            _lockList = new ArrayList<Key>();
        }
    }

    /*
     * @see com.pelvonia.asteria.flowlibrary2.component.Component#term(
     * com.pelvonia.asteria.flowengine2.execute.ExecuteContext)
     */
    public void term(ExecuteContext context) {
        try {
            // On term, every key this component locked is released through the non-forced unlock.
            if (_action.getIndex() == INDEX_LOCK) {
                // Copy to mutex list and clear the list
                List<Key> list = new ArrayList<Key>(_lockList);
                // Release locks!
                for (int i = 0; i < list.size(); i++) {
                    // Non-forced: the key is released only if the calling thread owns the head
                    // Mutex, so term must run on the thread that took the lock for the release to
                    // happen.
                    _manager.unlock(list.get(i));
                }
                // The next init creates a fresh list.
                _lockList = null;
            }
        } catch (PropertyException e) {}
    }



    /*
     * @see com.pelvonia.asteria.flowlibrary2.base.BaseObject#cancel()
     */
    public boolean cancel() {
        // _thread is set only while execute waits in _manager.lock, so cancel can only interrupt a
        // pending lock wait, which then fails.
        if (_thread != null) {
            try {
                // The executing thread may set _thread to null between the check and this call;
                // the catch covers that.
                _thread.interrupt();
                return true;
            } catch (NullPointerException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * <p>Executes the processing for lock/unlock Mutex.</p>
     * 
     * @param context The execute context.
     * 
     * @return true All the time.
     * 
     * @throws FlowException Some error occurred during executing.
     */
    public boolean execute(ExecuteContext context) throws FlowException {

        // Matched by text here, while init and term match by index; both need ACTION_LOCK to be
        // the first enumeration.
        if (_action.strValue().equals(ACTION_LOCK)) {
        
        // ---- (1) Lock Mutex ----
        
        Key key = getKey(context);

        // Recorded before blocking so that cancel can interrupt this wait.
        _thread = Thread.currentThread();
        
        // Request Mutex to be locked
        if (context.isDebugInfoEnabled()) {
            context.debugInfo("Locking by thread: " + _thread.toString());
        }
        // Timeout is in seconds and the manager takes milliseconds, e.g. 30 becomes 30000; 0 waits
        // with no limit.
        int ret = _manager.lock(key, _timeout.longValue() * 1000, 
                _exculsionLockCheck.booleanValue());

        // Cleared right after the wait so that a later cancel does not interrupt this thread
        // elsewhere.
        _thread = null;

        // Fail to lock
        if (ret == 0) {
            throw new ComponentException(
                    getMessage(LOCK_FAILED, key));
        }
        // Other Exclusion Lock is operated.
        else if (ret == -1) {
            throw new ComponentException(
                    getMessage(ALREADY_LOCK, key));
        }

        // Add to the list
        if (!_lockList.contains(key)) {
            _lockList.add(key);
        }
        
        } else {
            // ---- (2) Unlock Mutex ----

            if (context.isDebugInfoEnabled()) {
                context.debugInfo("Unlocking by thread: " + Thread.currentThread().toString());
            }

            // Unlock mutex
            _manager.unlock(getKey(context), true);
        }
        
        // ---- (3) Pass Stream ----
        
        passStream();
        
        return true;
    }

    


    //=========================================================================
    // Public methods
    //=========================================================================
    // @see com.pelvonia.asteria.flowlibrary2.base.BaseObject#getComponentName()
    public String getComponentName() {
        return "Mutex";
    }

    //=========================================================================
    // Private methods
    //=========================================================================
    /**
     * <p>Builds a key of mutex.</p>
     * 
     * @param context The execute context.
     * 
     * @return Key object.
     * @throws FlowException 
     */
    private Key getKey(ExecuteContext context) throws FlowException {

        String scope = _scope.strValue();

        // Get category
        String category = null;
        // Global scope leaves category null; Key turns that into "", so all global keys with the
        // same ID match.
        if (scope.equals(SCOPE_SESSION)) {
            category = context.getSession().getSessionId();
        }
        else if (scope.equals(SCOPE_PROJECT)) {
            category = getOwnerProject().getProjectId().toString(); 
        }

        // Get id
        String id = null;
        if (_identifier.isNull()) {
            // Without an ID, the flow's full name is used, so every run of that flow contends for
            // one mutex.
            id = getOwnerFlow().getFullName();
        }
        else {
            id = _identifier.strValue();
        }

        // Create key
        Key key = new Key(scope, category, id);
        
        if (context.isDebugInfoEnabled()) {
            context.debugInfo(getMessage(LOCK_ID, key));
        }
        return key;
    }

    //=========================================================================
    // inner class
    //=========================================================================
    /**
     * <p>A class for using mutex keys.</p>
     */
    private static class Key {

        public String scope;    // Global/Project/Session
        public String category; // Project ID or session ID
        public String id;       // Mutex ID
        /**
         * Hash cached at construction; the public fields must not change afterwards or hashing and
         * equals would disagree.
         */
        public int _hash;

        /**
         * <p>Constructor.</p>
         *
         * @param scope Mutex scope.<br/>
         *              {@link MutexComponent#SCOPE_GLOBAL},
         *              {@link MutexComponent#SCOPE_PROJECT},
         *              {@link MutexComponent#SCOPE_SESSION}
         * @param category Project ID or Session ID.
         * @param id Mutex ID.
         */
        public Key(String scope, String category, String id) {
            this.scope = scope;
            // Stored as "" instead of null so that equals can call category.equals directly.
            this.category = category == null ? "" : category;
            this.id = id;

            // toString returns only id, so keys with the same ID in different scopes share a hash
            // and are told apart by equals.
            this._hash = toString().hashCode();
        }

        /*
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o) {
            Key key = (Key)o;
            // A key matches only when scope, category and id are all equal.
            return key.scope.equals(scope) && key.category.equals(category) && key.id.equals(id);    
        }
        
        /*
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            return _hash;
        }

        /*
         * @see java.lang.Object#toString()
         */
        public String toString() {
            
            // Only the ID is shown; the admin list prints this, and the unlock command rebuilds a
            // Global key from it.
            return id;
        }
    }

    //=========================================================================
    // inner class
    //=========================================================================
    /**
     * <p>The class to manage Mutex objects.</p>
     *
     * <P>The class serves to group Mutex objects based on a key and supports<BR> 
     * locking functions.
     */
    private static class MutexManager {

        //=====================================================================
        // Member variables
        //=====================================================================
        /** Mutex pool */
        private Map<Key, List<Mutex>> _map;
    
        //=====================================================================
        // Constructors / Finalizer
        //=====================================================================
        /**
         * Constructor. (create a new instance of MutexManager)   
         */
        public MutexManager() {
            // Each key maps to a queue of Mutex objects. Index 0 holds the lock, the rest wait in
            // arrival order, and a key is removed once its queue is empty.
            _map = new HashMap<Key, List<Mutex>>();
        }
         
        //=====================================================================
        // Public methods
        //=====================================================================
        /**
         * <p>Locks Mutex with the specified key.</p>
         * 
         * @param key Mutex key.
         * @param timeout Lock time out time. If 0 is specified, time out doesn't occur.
         * @return int Lock acquisition result.<br>
         *             1 : Succeed to lock.<br>
         *             0 : Fail to lock.<br>
         *             -1 : Exclusion Lock conflict.<br>
         */
        public int lock(Key key, long timeout, boolean bExclusionLockCheck) {
                   
            Mutex m = null;
            List<Mutex> list = null;
            boolean ret = false;

            synchronized (this) {

                if (log.isDebugEnabled()) {
                    log.debug("Enter Lock: " + key + " (timeout=" + timeout + ")");
                }

                list = _map.get(key);

                // Exclusion Lock check.
                if (bExclusionLockCheck && list != null && list.size() > 0) {
                    return -1;
                }

                Thread currentThread = Thread.currentThread();
                
                // Check if process flow has the lock!!
                if (list != null)  {
                    // Re-entry: a thread that already has a Mutex for this key gets 1 without
                    // queuing another one, so a single unlock releases it.
                    Iterator iterator = list.iterator();

                    while (iterator.hasNext()) {                    
                        Mutex mutex = (Mutex)iterator.next();
                        if (mutex.getLockThread() == currentThread) {
                            // Lock was acquired!
                            return 1;
                        }
                    }
                }

                // Current thread holds no Mutex for the key; queue a new one
                if (list == null) {
                    list = new ArrayList<Mutex>();
                    _map.put(key, list);
                }

                // The Mutex is appended under the manager monitor, which fixes its queue position.
                // The wait below happens outside that monitor so other threads can lock and unlock
                // meanwhile.
                m = new Mutex(key, this, currentThread);
                list.add(m);           
           
                if (log.isDebugEnabled()) {
                    log.debug("Obtaining Mutex Lock: " + currentThread.toString());
                }
            }

            try {
                ret = m.lock(timeout);
            } catch (InterruptedException e) {
                log.error("Interrupted: " + key);
                ret = false;
            }
    
            // A waiter can time out just after reaching the head. Removing it then makes the next
            // Mutex the head, and that Mutex must be woken or it would wait until its own timeout,
            // or forever with 0.
            if (!ret) {
                Mutex mutex = removeMutexAndGetFirst(m, key, list);
                    
                // Signal other threads that are waiting 
                if (mutex != null) {
                    notifyMutex(mutex);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Exit Lock: " + key + " (success=" + ret + ")");
            }
            // 1 on success, 0 on timeout, interrupt or removal; -1 is returned earlier, only for
            // an exclusion conflict.
            return ret ? 1 : 0;
        }

        /**
         * <p>Unlocks the Mutex</p>
         * 
         * @param key Muex key
         */
        public void unlock(Key key) {
           unlock(key, false);
        }

        /**
         * <p>Unlocks the Mutex.</p>
         * 
         * @param key Mutex key
         * @param bForce A flag for force unlocking.
         */
        public void unlock(Key key, boolean bForce) {

            Mutex nextToNotify = null;
            
            synchronized (this) {
                if (log.isDebugEnabled()) {
                    log.debug("Enter Unlock: " + key + " (force=" + bForce + ")");
                }

                List<Mutex> list = _map.get(key);
                Thread current = Thread.currentThread();
                if (list != null && list.size() > 0) {
                    // Only the head can be released; a non-forced call from a thread that does not
                    // own the head does nothing.
                    Mutex m = list.get(0);
                    if (bForce || m.getLockThread() == current) {
                        // If the locking thread is the current thread or 
                        // the force flag is set, remove the lock
                        nextToNotify = removeMutexAndGetFirst(m, key, list);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Exit Unlock: " + key + " " + current.toString());
                }
            }
            
            // Notify !!!
            if (nextToNotify != null) {
                // Notified after leaving the manager monitor. Mutex.lock holds the Mutex monitor
                // while calling getIndex, which takes the manager monitor, so notifying inside it
                // would invert that order and could deadlock.
                notifyMutex(nextToNotify);
            }
        }

        
        //=====================================================================
        // Private methods
        //=====================================================================
        /**
         * <p>Removes the specified Mutex and return the next Mutex in the list.</p>
         * 
         * @param m The Mutex to be removed.
         * @param key Mutex key.
         * @param list The Mutex list of the key.
         * @return Mutex The next Mutex.
         */
        private Mutex removeMutexAndGetFirst(Mutex m, Key key, List<Mutex> list) {
           
            Mutex needNotifyMutex = null;
            
            // Re-entered when called from unlock, which already holds this monitor; lock calls it
            // without holding it.
            synchronized (this) {

                if (log.isDebugEnabled()) {
                    log.debug("Remove Mutex: " + key + " " + Thread.currentThread().toString());
                }

                list.remove(m);
                
                if (list.size() > 0) {
                    // If any Mutext is in the list
                    needNotifyMutex = list.get(0);
                }
                else {
                    // If no Mutex exists...
                    _map.remove(key);
                }
            }
            
            return needNotifyMutex;
        }

        private void notifyMutex(Mutex mutex) {
            synchronized(mutex) {
                // Each Mutex is waited on only by the thread that created it, so one notify is
                // enough.
                mutex.notify();
            }            
        }
        
        /**
         * <p>Gets the index of the specified Mutex of the specified key.</p>
         * 
         * @param key Mutex key.
         * @param m The specified Mutex. 
         * @return int Returns -1 if no list exists for the key.
         */
        public int getIndex(Key key, Mutex m) {

            int i;
            
            synchronized (this) {

                List<Mutex> list = _map.get(key);
                // Also -1 when the queue exists but no longer contains this Mutex.
                i = list == null ? -1 : list.indexOf(m);
            }
            
            return i;
        }

    }

    //=========================================================================
    // inner class
    //=========================================================================
    /**
     * <p>The class which represents the Mutex object to lock for exclusive execution.</p><BR>
     * 
     *  <p>One Mutex object is created for each lock request of a thread.</p>
     */
    private static class Mutex {

        //=====================================================================
        // Member variables
        //=====================================================================
        /** Owning MutexManager */
        private MutexManager _manager = null;
          
        /** Specified key */
        private Key _key = null;
    
        /** Thread holding the lock */
        private Thread _lockThread = null;

        //=====================================================================
        // Constructors / Finalizer
        //=====================================================================
        /**
         * Constructor.
         * 
         * @param key Key
         * @param manager Manager
         * @param thread Threa who has the lock
         */
        Mutex(Key key, MutexManager manager, Thread thread) {
            _key = key;
            _manager = manager;
            _lockThread = thread;
        }
    
        //=====================================================================
        // Public methods
        //=====================================================================
        /**
         * <p>Locks Mutex.</p>
         * 
         * @param timeout The timeout time (in milliseconds). If 0, time out doesn't occur. 
         * @return boolean Lock acquisition result. true:Succeed to lock. false:Fail to lock. 
         */
        public synchronized boolean lock(long timeout)
            throws InterruptedException {
            
            // The whole loop holds this Mutex's monitor from getIndex to wait, so a notifyMutex
            // cannot slip in between and be lost.
            long elapsed = 0;
            int index;
           
            long start = System.currentTimeMillis();
            
            wait_lock: for (;;) {

                long tempTimeout = 0;
                // A wait of 0 means no limit. Otherwise the remaining time is used, e.g. a timeout
                // of 5000 with 1200 elapsed waits up to 3800 ms.
                if (timeout > 0) {
                    tempTimeout = timeout;
                    if (elapsed > 0) {
                        tempTimeout -= elapsed;
                        if (tempTimeout < 0) {
                            return false;
                        }
                    }
                }

                index = _manager.getIndex(_key, this);
                // The Mutex was dropped from the queue while waiting, e.g. by a forced unlock.
                if (index == -1) {
                    // Mutex was removed
                    return false;
                }
                else if (index != 0) {
                    // Wakes on notify, on timeout or spuriously; the index is checked again on
                    // every pass, so an early wake just waits again.
                    wait(tempTimeout);
                    if (timeout > 0) {
                        long current = System.currentTimeMillis();
                        elapsed = current - start;

                        if (elapsed >= timeout) {
                            return false;
                        }
                    }
                    continue wait_lock;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Obtained Mutex Lock: " + _lockThread.toString());
                    }
                    return true;
                }
            }
        }
    
        public Thread getLockThread() {
            return _lockThread;
        }
    
    }

    /**
     * <p>The command which list mutex locks.</p>
     */
    private static class ListMutex extends ListItem implements ServerCommand {

        /**
         * <p>Constructor.</p>
         */
        public ListMutex() {
            super("mutex");
            setHelp(CommandInfo.getInstance().getMessage(26));
            setUsage("list mutex");
        }

        @Override
        public String getRequiredRole() {
            return null;
        }

        /*
         * @see com.pelvonia.asteria.command.Command#run(
         * com.pelvonia.asteria.flowengine2.session.FlowSession, 
         * java.lang.String, java.lang.String[])
         */
        public CommandResponse run(FlowSession session, String cmd, String[] args)
            throws EngineException, CommandException {
            return run(cmd, args);
        }
        
        /**
         * <p>Executes 'list mutex' command</p>
         * 
         * @param args Command arguments.
         * @return The list response.
         * 
         * @throws CommandException
         */
        public Item[] list(String[] args) throws CommandException {

            ArrayList<Item> list = new ArrayList<Item>();
            Item item;

            // Holds the manager monitor so that lock and unlock cannot change the map during
            // iteration.
            synchronized (_manager) {
                Iterator<Map.Entry<Key, List<Mutex>>> it = _manager._map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Key, List<Mutex>> entry = it.next();
                    Key key = entry.getKey();
                    List<Mutex> mutexList = entry.getValue();
                    item = new Item(key.toString());
                    // Empty queues are removed from the map, so the flag reports whether the
                    // listed key still has a queue.
                    item.add(mutexList != null && mutexList.size() > 0);
                    list.add(item);
                }
            }

            Item[] ret = new Item[list.size()];
            return list.toArray(ret);
        }
    }

    /**
     * <p>The command for unlock mutex.</p>
     */
    private static class UnlockMutex extends Command implements ServerCommand {

        /**
         * <p>Constructor.</p>
         */
        public UnlockMutex() {
            super("unlock");
            setHelp(CommandInfo.getInstance().getMessage(37));
            setUsage("unlock mutex MUTEX");
        }

        @Override
        public String getRequiredRole() {
            return null;
        }
        
        /*
         * @see com.pelvonia.asteria.command.Command#run(
         * com.pelvonia.asteria.flowengine2.session.FlowSession, 
         * java.lang.String, java.lang.String[])
         */
        public CommandResponse run(FlowSession session, String cmd, String[] args)
            throws EngineException, CommandException {
            return run(cmd, args);
        }

        public CommandResponse run(String cmd, String[] args) throws CommandException {

            // Expects exactly "mutex" followed by an ID, as in the usage text.
            if (args.length != 2) {
                return new CommandResponse(getUsage(), false);
            }

            if (!args[0].equals("mutex")) {
                return new CommandResponse(getUsage(), false);
            }

            String id = args[1];

            // Always a Global key, so only Global-scope mutexes can be released here. Project and
            // Session keys carry a category and never match. The unlock is forced, so the head
            // Mutex is removed whichever thread holds it.
            Key key = new Key(SCOPE_GLOBAL, null, id);
            _manager.unlock(key, true);

            return new CommandResponse();
        }
    }

}
