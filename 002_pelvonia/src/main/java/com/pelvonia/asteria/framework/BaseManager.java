/*
 * Manages a pool of worker threads for one process. It loads a worker class by name, creates
 * instances of it in a dedicated thread group, and tracks them in three lists: active workers,
 * workers asked to end, and workers that timed out while running. init must run before start,
 * because it builds the thread group that each BaseThread constructor joins and then creates the
 * initial pool. process is meant to be called periodically to move timed-out workers to the zombie
 * list and to reap exited ones, while stopRequest and terminate drive shutdown. Optional static
 * hooks on the worker class and an optional external manager are called at matching points, and
 * run counts and processing times are kept in current, previous and statistics sets guarded by two
 * mutexes.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.framework.resource.MailContentInfo;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.MailInfo;
import com.pelvonia.asteria.monitor.MailSendInfo;
import com.pelvonia.asteria.monitor.NMONException;
import com.pelvonia.asteria.monitor.util.Mutex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 작업관리자
 */
public abstract class BaseManager {
	/** 프로세스관리자 */
	protected ProcessManager _process_manager;
	/** 작업수행기 클래스명 */
	protected String _classname;
	/** 작업타임아웃 */
	protected long _timeout = 0L;
	/** 초기 기동수행기수 */
	protected int _poolcount = 1;
	/** 최대 동시수행기수 */
	protected int _maxcount = 1;
	/** 무부하시 증가수행기수 */
	protected int _addcount = 8;
	/** 최대좀비수행기수 */
	protected int _maxdeadcount = 0;
	/** 기수 종료 타임아웃시간 */
	protected int _threadendtimeout = 0;
	/** 파라미터리스트 */
	protected Parameter _params = new Parameter();
	/** 작업수행기 리스트 */
	protected List<BaseThread> _threadlist = new LinkedList<>();
	/** 좀비작업수행기 리스트 */
	protected List<BaseThread> _deadlylist = new LinkedList<>();
	/** 종료대기작업수행기 리스트 */
	protected List<BaseThread> _endlist = new LinkedList<>();
	/** 작업수행기클래스 */
	protected Class<? extends BaseInstance> _classinstance = null;
	/** 컨텍스트 */
	protected Context _context = new Context();
	/** 사용자확장관리자 */
	protected ExternalManager _external_manager = null;
	/** 작업수행기쓰레드그룹명 */
	protected String _group_name = null;
	/** 작업수행기쓰레드그룹 */
	protected ThreadGroup _thread_group = null;
	/** 생성스레드번호 동기용 */
	protected Object _createthreadnum_mutex = new Object();
	/**
	 * Sequence number for created workers, incremented under _createthreadnum_mutex; the first
	 * worker gets 1, and the value becomes both the thread name suffix and the instance number.
	 */
	protected long _createthreadnum = 0;

	/** reflection events */
	protected Method _firemethod = null;
	
	/** 처리시간 통계 */
	private Mutex _processing_time_mutex = new Mutex();
	/**
	 * Current-period extremes; min starts at Long.MAX_VALUE so the first sample replaces it, and
	 * it stays there if no sample arrives before the next clear.
	 */
	private long _processing_time_max = 0L;
	private long _processing_time_min = Long.MAX_VALUE;
	/**
	 * Snapshot of the current-period extremes, taken by clearProcessingTime just before it resets
	 * them.
	 */
	private long _prev_processing_time_max = 0L;
	private long _prev_processing_time_min = Long.MAX_VALUE;
	/**
	 * Statistics-period extremes, updated with every sample but reset only by
	 * clearStatProcessingTime, so the two periods can be cleared on different schedules.
	 */
	private long _stat_processing_time_max = 0L;
	private long _stat_processing_time_min = Long.MAX_VALUE;
	/**
	 * Guards all six run counters; the getters read without it, so callers bracket reads with
	 * lockRuncount and unlockRuncount to get a consistent set.
	 */
	private Mutex _runcount_mutex = new Mutex();
	private int _runcount_in = 0;
	private int _runcount_out = 0;
	private int _prev_runcount_in = 0;
	private int _prev_runcount_out = 0;
	private int _stat_runcount_in = 0;
	private int _stat_runcount_out = 0;
	
	/**
	 * Number of workers currently inside process logic: enterRun adds one and leaveRun subtracts
	 * one, both under _runmutex.
	 */
	private Object _runmutex = new Object();
	private int _runnum = 0;
	
	/**
	 * Mail notification code sent when the zombie list reaches the maximum worker count; it is
	 * also the key registered in initMailInfo.
	 */
	private static final int CODE_DEADLIST = 21;

	/**
	 * Created lazily by initMailInfo on the first notification; terminate ends it only if it
	 * exists.
	 */
	private MailInfo _mailInfo = null;
	
	/**
	 * 생성자
	 * @param process_manager
	 * @param classname
	 * @param timeout
	 * @throws AFRMException
	 */
    BaseManager(ProcessManager process_manager, String classname, long timeout) throws AFRMException {
        _process_manager = process_manager;
        _classname = classname;
        _timeout = timeout;
        
        
        // 스레드그룹명은 (프로세스들관리자ID).(프로세스ID).(타입) 이다.
        _group_name = new StringBuilder().append(getProcessManager().getProcessesManager().getID()).append('.').append(getProcessManager().getID()).append('.').append(getTypeString()).toString();

        // Resolves the worker class once. A missing class, or one that does not extend
        // BaseInstance, fails construction with AFRMException, so later createThread calls work
        // with a resolved class.
        try {
            _classinstance = Class.forName(classname).asSubclass(BaseInstance.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new AFRMException(e);
        }
    } /* constructor() */

  
    
    /**
     * 작업자 타입문자열을 반환한다.
     * @return
     */
    abstract String getTypeString();

    /**
     * 작업관리자 스레드그룹명을 반환한다.
     * @return
     */
    String getGroupName() {
        return _group_name;
    }

    /**
     * 작업관리자 스레드그룹을 반환한다.
     * @return
     */
    ThreadGroup getThreadGroup() {
        return _thread_group;
    }

    /**
     * 작업수행기 클래스명을 반환한다.
     * @return
     */
    public String getClassName() {
        return _classname;
    }

    /**
     * 작업타임아웃 설정값을 반환한다.
     * @return
     */
    public long getTimeout() {
        return _timeout;
    }

    /**
     * 작업타임아웃 설정값을 지정한다.
     * @param timeout
     */
    void setTimeout(long timeout) {
        _timeout = timeout;
    }

    /**
     * 초기 기동수행기수 설정값을 반환한다.
     * @return
     */
    public int getThreadPoolCount() {
        return _poolcount;
    }

    /**
     * 초기 기동수행기수 설정값을 지정한다.
     * @param poolcount
     */
    void setThreadPoolCount(int poolcount) {
        // Values below 1 are raised to 1, so init creates at least one worker.
        if (poolcount < 1) poolcount = 1;
        _poolcount = poolcount;
    }

    /**
     * 최대 동시수행기수 설정값을 반환한다.
     * @return
     */
    public int getThreadMaxCount() {
        return _maxcount;
    }

    /**
     * 최대 동시수행기수 설정값을 지정한다.
     * @param maxcount
     */
    void setThreadMaxCount(int maxcount) {
        // Raising to 1 and then clamping the pool keeps poolcount <= maxcount; for example,
        // poolcount 5 followed by maxcount 3 leaves both at 3. setThreadPoolCount does not check
        // its value against maxcount.
        if (maxcount < 1) maxcount = 1;
        if (maxcount < _poolcount) _poolcount = maxcount;
        _maxcount = maxcount;
    }

    /**
     * 무부하시 증가수행기수 설정값을 반환한다.
     * @return
     */
    public int getThreadAddCount() {
        return _addcount;
    }

    /**
     * 무부하시 증가수행기수 설정값을 지정한다.
     * @param addcount
     */
    void setThreadAddCount(int addcount) {
        if (addcount < 1) addcount = 1;
        _addcount = addcount;
    }

    /**
     * 최대 좀비 수행기수 설정값을 반환한다.
     * @return
     */
    public int getMaxDeadCount() {
        return _maxdeadcount;
    }

    /**
     * 최대 좀비 수행기수 설정값을 지정한다.
     * @param maxdeadcount
     */
    void setMaxDeadCount(int maxdeadcount) {
        // Negative values become 0.
        if (maxdeadcount < 0) maxdeadcount = 0;
        _maxdeadcount = maxdeadcount;
    }

    /**
     * 수행기 종료 타임아웃시간을 반환한다.
     * @return
     */
    public int getThreadEndTimeout() {
        return _threadendtimeout;
    }

    /**
     * 수행기 종료 타임아웃시간을 지정한다.
     * @param threadendtimeout
     */
    void setThreadEndTimeout(int threadendtimeout) {
        // Given in seconds; terminate multiplies it by 1000, and zero or a negative value means
        // terminate does not wait for workers to exit.
        _threadendtimeout = threadendtimeout;
    }

    /**
     * 파라미터값을 지정한다.
     * @param name
     * @param value
     */
    void setParameter(String name, Object value) {
        _params.set(name, value);
    }

    /**
     * 파라미터를 반환한다.
     * @return
     */
    public Parameter getParameter() {
        return _params;
    }

    /**
     * 컨텍스트를 반환한다.
     * @return
     */
    public Context getContext() {
        return _context;
    }

    /**
     * 사용자확장관리자 클래스를 지정한다.
     * @param classname
     */
    void setExternalManager(String classname) {
        try {
            // Loads the class, requires it to extend ExternalManager and calls its no-argument
            // constructor. Any failure here or in internalInit is only logged as warning 2005; if
            // internalInit throws, the new instance has already been assigned.
            Class<? extends ExternalManager> clazz = Class.forName(classname).asSubclass(ExternalManager.class);
            _external_manager = (ExternalManager)clazz.getDeclaredConstructor().newInstance();
            _external_manager.internalInit(this);
        } catch (Exception e) {
            getLogger().warn(2005, classname, e);
        }
    }

    /**
     * 사용자확장관리자를 반환한다.
     * @return
     */
    public ExternalManager getExternalManager() {
        return _external_manager;
    }

    /**
     * 이벤트를 전달한다.
     * @param event
     * @return
     */
    boolean fireEvent(IEvent event) {
        // The fireStatic hook kept by init, if set, is invoked first with this manager and the
        // event, and its result is discarded. The return value comes only from an external manager
        // that implements IEventListener; otherwise, or if either call throws anything, the result
        // is false.
        try {
            if (_firemethod != null) {
                Object[] params = { this, event };
                _firemethod.invoke(null, params);
            }
            if (_external_manager != null && _external_manager instanceof IEventListener) {
                return ((IEventListener)_external_manager).fire(event);
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 프로세스 ID를 반환한다.
     * @return
     */
    public String getProcessID() {
        return _process_manager.getID();
    }

    /**
     * 프로세스 컨텍스트를 반환한다.
     * @return
     */
    public Context getProcessContext() {
        return _process_manager.getContext();
    }

    /**
     * 작업수행기클래스를 반환한다.
     * @return
     */
    Class<? extends BaseInstance> getClassInstance() {
        return _classinstance;
    }

    /**
     * 작업자 리스트를 반환한다.
     * @return
     */
    List<BaseThread> getThreadList() {
        return _threadlist;
    }

    /**
     * 프로세스 관리자를 반환한다.
     * @return
     */
    public ProcessManager getProcessManager() {
        return _process_manager;
    }

    /**
     * 작업수행기 리스트의 기수를 반환한다.
     * @return
     */
    public int getThreadCount() {
        // The list is locked because createThread, removeThread and process change it.
        synchronized(_threadlist) {
            return _threadlist.size();
        }
    }
    
    /**
     * 작업수행기 실제수행기수를 반환한다.
     * @return
     */
    
    public int getRunThreadCount() {
    	return _runnum;
    }

    /**
     * 종료 리스트의 기수를 반환한다.
     * @return
     */
    public int getEndThreadCount() {
        synchronized(_endlist) {
            return _endlist.size();
        }
    }

    /**
     * 좀비 리스트의 기수를 반환한다.
     * @return
     */
    public int getDeadThreadCount() {
        synchronized(_deadlylist) {
            return _deadlylist.size();
        }
    }

    /**
     * 최대, 최소처리시간을 저장한다.
     * @param time
     */
    void setProcessingTime(long time) {
        // Negative durations count as 0. Each sample updates both the current-period and the
        // statistics extremes; for example, samples 120 and 40 give max 120 and min 40 in both.
        if (time < 0) time = 0;
        _processing_time_mutex.lock();
        if (time > _processing_time_max) _processing_time_max = time;
        if (time < _processing_time_min) _processing_time_min = time;
        if (time > _stat_processing_time_max) _stat_processing_time_max = time;
        if (time < _stat_processing_time_min) _stat_processing_time_min = time;
        _processing_time_mutex.unlock();
    }

    /**
     * 작업처리시간 정보를 클리어한다.
     */
    void clearProcessingTime() {
        _processing_time_mutex.lock();
        // Moves the current extremes into the previous pair and resets them. After samples 120 and
        // 40, prev becomes 120/40 and current becomes 0/Long.MAX_VALUE.
        _prev_processing_time_max = _processing_time_max;
        _prev_processing_time_min = _processing_time_min;
        _processing_time_max = 0L;
        _processing_time_min = Long.MAX_VALUE;
        _processing_time_mutex.unlock();
    }

    /**
     * 작업처리시간 통계정보를 클리어한다.
     */
    void clearStatProcessingTime() {
        _processing_time_mutex.lock();
        _stat_processing_time_max = 0L;
        _stat_processing_time_min = Long.MAX_VALUE;
        _processing_time_mutex.unlock();
    }

    /**
     * 작업처리시간 정보 반환시 락을 건다.
     */
    void lockProcessingTime() {
        // Pairs with unlockProcessingTime so a caller can read several of the getters below as one
        // snapshot while setProcessingTime is blocked.
        _processing_time_mutex.lock();
    }

    /**
     * 작업처리시간 정보 반환시 락을 푼다.
     */
    void unlockProcessingTime() {
        _processing_time_mutex.unlock();
    }

    /**
     * 작업최대처리시간 정보를 반환한다.
     * @return
     */
    long getMaxProcessingTime() {
        return _processing_time_max;
    }

    /**
     * 작업최소처리시간 정보를 반환한다.
     * @return
     */
    long getMinProcessingTime() {
        return _processing_time_min;
    }

    /**
     * 이전 작업최대처리시간 정보를 반환한다.
     * @return
     */
    long getPrevMaxProcessingTime() {
        return _prev_processing_time_max;
    }

    /**
     * 이전 작업최소처리시간 정보를 반환한다.
     * @return
     */
    long getPrevMinProcessingTime() {
        return _prev_processing_time_min;
    }

    /**
     * 통계 작업최대처리시간 정보를 반환한다.
     * @return
     */
    long getStatMaxProcessingTime() {
        return _stat_processing_time_max;
    }

    /**
     * 통계 작업최소처리시간 정보를 반환한다.
     * @return
     */
    long getStatMinProcessingTime() {
        return _stat_processing_time_min;
    }

    /**
     * 작업수신건수를 반환한다.
     * @return
     */
    int getRuncountIn() {
        return _runcount_in;
    }

    /**
     * 작업송신건수를 반환한다.
     * @return
     */
    int getRuncountOut() {
        return _runcount_out;
    }

    /**
     * 이전작업수신건수를 반환한다.
     * @return
     */
    int getPrevRuncountIn() {
        return _prev_runcount_in;
    }

    /**
     * 이전작업송신건수를 반환한다.
     * @return
     */
    int getPrevRuncountOut() {
        return _prev_runcount_out;
    }

    /**
     * 통계용작업수신건수를 반환한다.
     * @return
     */
    int getStatRuncountIn() {
        return _stat_runcount_in;
    }

    /**
     * 통계용작업송신건수를 반환한다.
     * @return
     */
    int getStatRuncountOut() {
        return _stat_runcount_out;
    }

    /**
     * 작업수신송신건수를 클리어한다.
     */
    void clearRuncount() {
        _runcount_mutex.lock();
        // Uses the same snapshot-then-reset scheme as clearProcessingTime, applied to the in/out
        // counts; the statistics counts are left untouched.
        _prev_runcount_in = _runcount_in;
        _prev_runcount_out = _runcount_out;
        _runcount_in = 0;
        _runcount_out = 0;
        _runcount_mutex.unlock();
    }

    /**
     * 통계용작업수신송신건수를 클리어한다.
     */
    void clearStatRuncount() {
        _runcount_mutex.lock();
        _stat_runcount_in = 0;
        _stat_runcount_out = 0;
        _runcount_mutex.unlock();
    }

    /**
     * 작업수신송신건수 반환시 락을 건다.
     */
    void lockRuncount() {
        _runcount_mutex.lock();
    }

    /**
     * 작업수신송신건수 반환시 락을 푼다.
     */
    void unlockRuncount() {
        _runcount_mutex.unlock();
    }

    /**
     * 프로세스로직 수행시작시 처리수행
     */
    
    void enterRun() {
        // Counts a received job in both the current and statistics periods, then raises the
        // in-progress count. leaveRun mirrors each step, so every enterRun needs exactly one
        // leaveRun for _runnum to return to zero.
        _runcount_mutex.lock();
        _runcount_in++;
        _stat_runcount_in++;
        _runcount_mutex.unlock();
        
        synchronized(_runmutex) {
        	_runnum++;
        }
    }

    /**
     * 프로세스로직 수행종료시 처리수행
     */
    void leaveRun() {
        _runcount_mutex.lock();
        _runcount_out++;
        _stat_runcount_out++;
        _runcount_mutex.unlock();
        
        synchronized(_runmutex) {
        	_runnum--;
        }
    }

    /**
     * 로거를 반환한다.
     * 
     * @return
     */
    Logger getLogger() {
        return _process_manager.getLogger();
    }
    

    /**
     * 작업자를 생성한다.
     * @param instance
     * @return
     */
    abstract BaseThread createThread(BaseInstance instance);

    /**
     * 작업자를 생성한다.
     * @return
     * @throws AFRMException 
     */
    BaseThread createThread() throws AFRMException {
        BaseInstance instance = null;
        try {
            // Instantiates the worker class through its no-argument constructor. Any reflective
            // failure, including an exception thrown by that constructor, becomes AFRMException
            // before any thread exists.
            instance = _classinstance.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new AFRMException(e);
        }

        // The subclass wraps the instance in its concrete thread type. Numbering and naming happen
        // under one lock so two concurrent creations cannot share a number; the name is the group
        // name plus '.' and the number, so the third worker ends in ".3".
        BaseThread thread = createThread(instance);
        synchronized (_createthreadnum_mutex) {
            _createthreadnum++;
            thread.setName(new StringBuilder(_group_name.length() + 5).append(_group_name).append('.').append(_createthreadnum).toString());
            
            instance.setNo(_createthreadnum);
        }

        // The thread is listed before internalInit and initialize run, so an initialize failure
        // propagates as AFRMException while the unstarted thread is still in the list.
        synchronized(_threadlist) {
            _threadlist.add(thread);
        }

        // Binds the instance to this manager and its thread before the instance's own initialize
        // is called.
        instance.internalInit(this, thread);

        try {
            instance.initialize();
        } catch (Throwable t) {
            throw new AFRMException(t);
        }

        return thread;
    } 

    /**
     * 지정한 작업수행기를 작업수행기리스트에서 파기한다.
     * @param thread
     */
    void removeThread(BaseThread thread) {
        synchronized(_threadlist) {
            // Only a thread still in the active list is moved to the end list, so a second call
            // for the same thread does nothing.
            if (_threadlist.remove(thread)) {
                toEndList(thread);
            }
        }
    }

    /**
     * 작업수행기리스트의 첫 작업수행기를 파기한다.
     * @throws AFRMException 
     */
    void removeThread() throws AFRMException {
        try {
            BaseThread thread = null;
            synchronized(_threadlist) {
                // Takes the oldest active worker. On an empty list, LinkedList.remove(0) throws
                // IndexOutOfBoundsException, which surfaces as AFRMException.
                thread = _threadlist.remove(0);
                if (thread != null) {
                    toEndList(thread);
                }
            }
        } catch (Exception e) {
            throw new AFRMException(e);
        }
    }

    /**
     * 초기화를 수행한다.
     * @throws AFRMException 
     */
    void init() throws AFRMException {
        // The group must exist before createThread runs below, because the BaseThread constructor
        // places each worker in getThreadGroup(). It is created as a child of the calling thread's
        // group.
        _thread_group = new ThreadGroup(Thread.currentThread().getThreadGroup(), _group_name);

        // 사용자확장관리자 설정
        if (_external_manager != null) {
            try {
                // If the external manager's initialize returns false or throws, init aborts with
                // AFRMException before any worker is created.
                if (!_external_manager.initialize()) {
                    throw new AFRMException();
                }
            } catch (AFRMException e) {
                throw e;
            } catch (Throwable t) {
                throw new AFRMException(t);
            }
        }

        Method method = null;
        
        // 작업자클래스에 정적 초기화처리가 구현되어 있으면 실행한다.
        try {
            // getMethod finds only a public method whose single parameter type is exactly this
            // manager's runtime class. A hook that is not static or not void is ignored, and a
            // failed lookup leaves the step out.
            Class<?>[] paramtypes = { getClass() };
            method = _classinstance.getMethod("initializeStatic", paramtypes);
            if (!method.getReturnType().equals(void.class) || (method.getModifiers() & Modifier.STATIC ) == 0) {
                method = null;
            }
        } catch (Exception e) {
        }

        // Only a failure inside the hook aborts init: an AFRMException it throws is rethrown as
        // is, and anything else is wrapped. Reflective access errors are swallowed and init
        // continues.
        if (method != null) {
            try {
                Object[] params = { this };
                method.invoke(null, params);
            } catch (Exception e) {
                if (e instanceof InvocationTargetException) {
                    Throwable target = ((InvocationTargetException)e).getTargetException();
                    if (target instanceof AFRMException) {
                        throw (AFRMException)target;
                    } else {
                        throw new AFRMException(target);
                    }
                }
            } // end catch
        } // end if
        
        // 작업자클래스에 이벤트 처리를 위한 정적 fire 매소드가 구현되어 있으면 보관한다.
        try {
            // Uses the same lookup rule for fireStatic with parameters (manager, IEvent); the
            // result is kept in _firemethod for fireEvent.
            Class<?>[] paramtypes = { getClass(), IEvent.class };
            method = _classinstance.getMethod("fireStatic", paramtypes);
            if (!method.getReturnType().equals(void.class) || (method.getModifiers() & Modifier.STATIC ) == 0) {
                method = null;
            }
        } catch (Exception e) {
        }
        _firemethod = method;

        // 초기 기동수행기수만큼 작업수행기를 생성한다.
        for (int i = 0; i < _poolcount; i++) {
            // Creates _poolcount workers without starting them; start launches them later. A
            // failure partway through leaves the workers created earlier in the list.
            createThread();
        }

    } 

    /**
     * 작업시작을 요청한다.
     * @throws AFRMException 
     */
    void start() throws AFRMException {
        // Starts every worker created so far. Thread.start throws IllegalThreadStateException for
        // a worker that has already been started, so this must be called once after init.
        synchronized (_threadlist) {
            for (BaseThread thread : _threadlist) {
                thread.start();
            }
        }
    } 

    /**
     * 정지를 요청한다.
     */
    void stopRequest() {
        Method method = null;
        
        // 작업자클래스에 정적 정지요청처리가 구현되어 있으면 실행한다.
        try {
            Class<?>[] paramtypes = { getClass() };
            method = _classinstance.getMethod("stopRequestStatic", paramtypes);
            if (!method.getReturnType().equals(void.class) || (method.getModifiers() & Modifier.STATIC ) == 0) {
                method = null;
            }
        } catch (Exception e) {
        }

        // Failures in stopRequestStatic are ignored, so every worker still receives its stop
        // request.
        if (method != null) {
            try {
                Object[] params = { this };
                method.invoke(null, params);
            } catch (Exception e) {
            } // end catch
        } // end if
        
        // Active and ending workers are all asked to stop. Zombies are asked only if they are
        // still alive, since one that has exited is only waiting for process to reap it.
        synchronized(_threadlist) {
            if (_threadlist.size() != 0) {
                for (BaseThread thread : _threadlist) {
                    thread.stopRequest();
                }
            }
        }
        synchronized(_endlist) {
            if (_endlist.size() != 0) {
                for (BaseThread thread : _endlist) {
                    thread.stopRequest();
                }
            }
        }
        synchronized(_deadlylist) {
            if (_deadlylist.size() != 0) {
                for (BaseThread thread : _deadlylist) {
                    if (thread.isAlive()) {
                        thread.stopRequest();
                    }
                }
            }
        }
    } 

    /**
     * 전체 작업수행기가 WAIT 또는 DONE 상태인지 확인한다.
     * @return
     */
    boolean isAllWaitOrDone() {
        // Returns false at the first worker, in any of the three lists, that is neither waiting
        // nor done (for example one in RUN or INTERNAL). Empty lists yield true.
        synchronized(_threadlist) {
            for (BaseThread thread : _threadlist) {
                if (thread.getStatus() != BaseThread.THREADSTAT_WAIT &&
                        thread.getStatus() != BaseThread.THREADSTAT_DONE) {
                    return false;
                }
            }
        }
        synchronized(_endlist) {
            if (_endlist.size() != 0) {
                for (BaseThread thread : _endlist) {
                    if (thread.getStatus() != BaseThread.THREADSTAT_WAIT &&
                            thread.getStatus() != BaseThread.THREADSTAT_DONE) {
                        return false;
                    }
                }
            }
        }
        synchronized(_deadlylist) {
            if (_deadlylist.size() != 0) {
                for (BaseThread thread : _deadlylist) {
                    if (thread.getStatus() != BaseThread.THREADSTAT_WAIT &&
                            thread.getStatus() != BaseThread.THREADSTAT_DONE) {
                        return false;
                    }
                }
            }
            return true;
        }
    } 

    /**
     * 전체 작업수행기가 STOP 상태인지 확인한다.
     * @return
     */
    boolean isAllStopped() {
        // Relies on Thread.isAlive, so a worker that was never started counts as stopped.
        synchronized(_threadlist) {
            for (BaseThread thread : _threadlist) {
                if (thread.isAlive()) {
                    return false;
                }
            }
        }
        synchronized(_endlist) {
            if (_endlist.size() != 0) {
                for (BaseThread thread : _endlist) {
                    if (thread.isAlive()) {
                        return false;
                    }
                }
            }
        }
        synchronized(_deadlylist) {
            if (_deadlylist.size() != 0) {
                for (BaseThread thread : _deadlylist) {
                    if (thread.isAlive()) {
                        return false;
                    }
                }
            }
            return true;
        }
    } 

    /**
     * 종료처리를 수행한다.
     * @throws AFRMException 
     */
    void terminate() throws AFRMException {
    	
    	// Ends the mail sender first, if one was ever created.
    	if(_mailInfo!=null) _mailInfo.term();
    	
        Method method = null;

        // Each active worker is started and then joined. For a worker that was already started,
        // start throws IllegalThreadStateException, the catch absorbs it, and join is skipped. The
        // instance's terminate runs either way, its failures are only printed, and the _threadlist
        // lock is held throughout.
        synchronized (_threadlist) {
            for (BaseThread thread : _threadlist) {
                try {
                    thread.start();
                    thread.join();
                } catch (Exception e) {
                }
                try {
                    thread.getInstance().terminate();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

    	// 작업자클래스에 정적 종료처리가 구현되어 있으면 실행한다.
    	try {
            Class<?>[] paramtypes = { getClass() };
            // Uses the same hook lookup as init. Only an exception thrown by the hook itself
            // aborts terminate, wrapped in AFRMException, which also skips the external manager's
            // terminate and the wait below.
            method = _classinstance.getMethod("terminateStatic", paramtypes);
            if (!method.getReturnType().equals(void.class) || (method.getModifiers() & Modifier.STATIC ) == 0) {
                method = null;
            }
    	} catch (Exception e) {
    	}

		if (method != null) {
		    try {
		        Object[] params = { this };
		        method.invoke(null, params);
		    } catch (Exception e) {
		        if (e instanceof InvocationTargetException) {
		            throw new AFRMException(((InvocationTargetException)e).getTargetException());
		        }
		    }
		}

        // 사용자확장관리자의 종료처리를 수행한다.
        if (_external_manager != null) {
            try {
                // Any failure from the external manager's terminate aborts this method before the
                // wait loop.
                _external_manager.terminate();
            } catch (Throwable t) {
                throw new AFRMException(t);
            }
        }

        // 작업수행기가 모두 종료될때까지 대기한다.
        long threadendstart = System.currentTimeMillis();
        // Limits logging of the still-active threads to the first pass through the loop.
        boolean bprintfirst = true;
        while (_thread_group != null) {
            // activeCount is an estimate that includes threads in subgroups; the loop ends as soon
            // as it reaches 0.
            int activeThreadCount = _thread_group.activeCount();
            if (activeThreadCount > 0) {
                if (bprintfirst) {
                    bprintfirst = false;
                    synchronized(_thread_group) {
                        // The array is sized from a fresh count and filled recursively by
                        // enumerate. Slots left unfilled stay null and are skipped below.
                        Thread[] threads = new Thread[_thread_group.activeCount()];
                        _thread_group.enumerate(threads, true);
                        getLogger().warn(2001);
                        
                        for (int i = 0; i < threads.length; i++) {
                    		if (threads[i] != null) {
                    			try {
                                    getLogger().warn(new StringBuilder().append(threads[i].getThreadGroup().getName()).append(": ").append(threads[i].getName()).toString());
                    			} catch (Exception e) {
                    			} // end catch
                    		} // end if
                    	}
                    }
                } // end if

                // The timeout is in seconds. With 5, the loop polls once a second for about five
                // seconds, then logs 3003 and returns with threads still active; with 0 or less it
                // returns right after the first log.
                if (_threadendtimeout <= 0 || System.currentTimeMillis() >= threadendstart + _threadendtimeout * 1000) {
                    getLogger().info(3003);
                    break;
                } else {
                    try { 
                        Thread.sleep(1000); 
                    } catch (InterruptedException e) { 
                    }
                } // end if
            } else {
                break;
            }
        }
    } 

    /**
     * 작업처리종료시 큐잉처리(종료큐)
     * @param thread
     */
    private void toEndList(BaseThread thread) {
        // Called while _threadlist is locked. It sets the exit flag under the thread's mutex. A
        // worker in WAIT is also interrupted while the work queue's monitor is held, which
        // serializes the interrupt with other code synchronizing on that queue; a running worker
        // is not interrupted.
        thread.lock();
        thread.willStop();
        if (thread.getStatus() == BaseThread.THREADSTAT_WAIT) { // 수행대기중
        	
        	// WorkInfoQueue 를 모니터로 사용한다.
            synchronized(_process_manager.getWorkInfoQueue()) {
                thread.interrupt();
            }
        }
        synchronized(_endlist) {
            _endlist.add(thread);
        }
        thread.unlock();
    }

    /**
     * 작업처리종료시 큐잉처리(좀비큐)
     * @param thread
     */
    private void toDeadlyList(BaseThread thread) {
        // Performs the same stop and interrupt steps as toEndList, but places the thread in the
        // zombie list.
        thread.lock();
        thread.willStop();
        if (thread.getStatus() == BaseThread.THREADSTAT_WAIT) { // 수행대기중          
        	// WorkInfoQueue 를 모니터로 사용한다.
        	synchronized(_process_manager.getWorkInfoQueue()) {
                thread.interrupt();
            }
        }
        synchronized(_deadlylist) {
            _deadlylist.add(thread);
            // Mails once the zombie count reaches the maximum worker count, and again for each
            // further zombie while it stays at or above that count. With maxcount 4, the fourth
            // and fifth additions both send code 21 with the maximum and the thread name.
            if(_deadlylist.size()>=getThreadMaxCount()) notifyMail(CODE_DEADLIST,new Object[]{getThreadMaxCount(),thread.getName()});
        }
        thread.unlock();
    }

    /**
     * 지정한 코드의 통보메일을 송신한다.
     * @param code
     * @param params
     */
    public void notifyMail(int code,Object[] params) {
    	try {
    		// Creates the mail info on first use. A successful send is logged as 3005; an
    		// NMONException is logged as 1999 instead of thrown, so callers such as toDeadlyList
    		// continue.
    		initMailInfo();
    		if(_mailInfo.send(code,params)) 
    		getLogger().info(3005);
    	}catch(NMONException e) {
    		getLogger().error(1999,e);
    	}
    }
    
    /**
     * 메일정보를 초기화한다.
     */
    private synchronized void initMailInfo() {
    	// The method is synchronized on this manager, so concurrent first notifications create
    	// only one MailInfo; it registers a send entry for CODE_DEADLIST only.
    	if(_mailInfo==null) {
    		_mailInfo = new MailInfo("sysmail.properties");
    		
    		// create mail send infomations
    		_mailInfo.addSendInfo(new MailSendInfo(CODE_DEADLIST,"code21",null,MailContentInfo.getInstance().getMessage(CODE_DEADLIST)));
    		
    	}
    }
    
    /**
     * 주기적으로 처리수행할 내용을 처리한다.
     */
    void process() {
        // Periodic housekeeping in three passes. In the first pass, each worker is checked under
        // its own mutex, and one in RUN whose last activity is older than its timeout is logged as
        // 2002 and moved to the zombie list through the iterator. A 30-second timeout becomes
        // 30000 ms in BaseThread, so a worker last noticed at 1000 ms moves once now exceeds
        // 31000.
        synchronized(_threadlist) {
            if (_threadlist.size() > 0) {
                // 실행중 상태에서 타임아웃된 작업수행기는 좀비리스트로 옮긴다.
                long now = System.currentTimeMillis();
                for (Iterator<BaseThread> it = _threadlist.iterator(); it.hasNext(); ) {
                    BaseThread thread = it.next();
                    thread.lock();
                    if (thread.getStatus() == BaseThread.THREADSTAT_RUN && thread.isTimeout(now)) {
                        getLogger().warn(2002, thread.getName());
                        it.remove();
                        toDeadlyList(thread);
                    }
                    thread.unlock();
                }
            }
        }
        // Ending workers whose threads have exited get their instance terminated and are dropped;
        // live ones stay for a later call.
        synchronized(_endlist) {
            if (_endlist.size() > 0) {
                for (Iterator<BaseThread> it = _endlist.iterator(); it.hasNext(); ) {
                    BaseThread thread = it.next();
                    if (!thread.isAlive()) {
                        try {
                            thread.getInstance().terminate();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        it.remove();
                    }
                }
            }
        }
        // Zombies are reaped the same way once their thread exits, and are logged as 3004. A
        // zombie that never exits stays listed and keeps counting toward the mail threshold.
        synchronized(_deadlylist) {
            if (_deadlylist.size() > 0) {
                for (Iterator<BaseThread> it = _deadlylist.iterator(); it.hasNext(); ) {
                    BaseThread thread = it.next();
                    if (!thread.isAlive()) {
                        getLogger().info(3004, thread.getName());
                        try {
                            thread.getInstance().terminate();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        it.remove();
                    }
                }
            }
        }
    }

    public String toString() {
        return toString("");
    } 

    public String toString(String s) {
        // Builds one line per active worker, each prefixed with s. Ending and zombie workers are
        // not included, and an empty list yields an empty string.
        StringBuilder buff = new StringBuilder(128);
        synchronized(_threadlist) {
            for (Iterator<BaseThread> it = _threadlist.iterator(); it.hasNext(); ) {
                BaseThread thread = it.next();
                buff.append(thread.toString(s)).append("\n");
            }
        }
        return buff.toString();
    } 
}
