package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.NullLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * The ConnectionCloser class is a component that closes connections
 * in the waiting and closing list.
 *
 */
public class ConnectionCloser {

	/** Sleep millis for main thread loop */
	private static final int MAIN_THREAD_LOOP_SLEEP_MILLIS = 100;
	/** The number of loops that clear completed tasks */
	private static final int TASK_CLEAR_INTERVAL_COUNT = 1000;
	/** Property name of the number of parallel connection close */
	private static final String MAX_CLOSING_SIZE_PROPERTY_NAME = "asteria.connection.closer.max.closing.size";
	/** Property name of the time after which a closing task is discarded */
	private static final String TIME_TO_DISCARD_PROPERTY_NAME = "asteria.connection.closer.discard.millis";
	/** Default number of parallel connection close */
	private static final int DEFAULT_MAX_CLOSING_SIZE = 16;
	/** Default connection close waiting time (millisecond) */
	private static final long DEFAULT_TIMING_TO_DISCARD = TimeUnit.MINUTES.toMillis(10);

	/** Max size of connections closed in parallel */
	private final int _maxClosingSize;
	/** Time target processing end with discarding the connection close task */
	private final int _timeToDiscardMillis;
	/** Do shutdown */
	private volatile boolean _doShutdown = false;
	/** Do scheduler ready to exit */
	private volatile boolean _doExit = false;
	/** true: A connection that does not belong to the RDB type module is in the connection close task list */
	private volatile boolean _existsClosingNotRdbConnection = false;
	/** Main loop thread */
	private ExecutorService _mainLoopExecutorService;
	/** Parallel connection close thread pool */
	private ExecutorService _connectionCloserExecutorService;
	/** List of targets waiting for connection close */
	private final List<Connection> _waitingConnectionList = Collections.synchronizedList(new LinkedList<>());
	/** Connection close tasks list */
	private final Map<ConnectionEntry, ClosingTask> _closingTaskMap = new ConcurrentHashMap<>();
	/**
	 * Holds tasks that passed the discard time and were dropped from _closingTaskMap. They are
	 * kept only to count closes that are still running. Only the main loop touches this list.
	 */
	private final List<ClosingTask> _unresponsiveClosingTaskList = new ArrayList<>();
	/** Logger */
	private ILogger _log = NullLogger.getInstance();

	/** Status where the connection is closed */
	private enum CloserStatus {
		/** Connection closure completed (Closing = 0, Waiting = 0)	*/
		DONE,
		/** connection in process (Closing != 0, Waiting = 0)	*/
		CLOSING,
		/** connection close waiting (Waiting != 0)	*/
		CLOSING_AND_WAITING,
	}

	/** The singleton instance of this class. */
	private static ConnectionCloser _instance = new ConnectionCloser();

	/**
	 * Gets the singleton instance of this class.
	 *
	 * @return the singleton instance of this class
	 */
	public static synchronized ConnectionCloser getInstance() {
		return _instance;
	}

	private ConnectionCloser() {
		// Both limits come from system properties. A value that does not parse falls back to the
		// default.
		_maxClosingSize = getDefaultValue(MAX_CLOSING_SIZE_PROPERTY_NAME, DEFAULT_MAX_CLOSING_SIZE);
		// The default of 10 minutes is 600000 ms, which fits the int field unchanged.
		_timeToDiscardMillis = getDefaultValue(TIME_TO_DISCARD_PROPERTY_NAME, DEFAULT_TIMING_TO_DISCARD);

		// A daemon thread, so a running main loop never keeps the JVM alive.
		_mainLoopExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName(ConnectionCloser.class.getSimpleName());
				t.setDaemon(true);
				return t;
			}
		});

		// The number of simultaneous connection closing Threads + 1 Thread
		_connectionCloserExecutorService = Executors.newFixedThreadPool(_maxClosingSize + 1, new ThreadFactory() {
			AtomicInteger _threadNo = new AtomicInteger();
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName(ConnectionCloser.class.getSimpleName() + "-" + _threadNo.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Start Closes the connection in the main thread loop.
	 */
	public void start() {
		_log = ConnectionManager.getLogger();
		_log.debug(301, _maxClosingSize + "+1");

		// The close pool is shut down only after mainLoop returns, so closes already submitted
		// still finish.
		CompletableFuture.runAsync(() -> {
			mainLoop();
			//After exiting the mainLoop, shut down the connection close thread pool
			_connectionCloserExecutorService.shutdown();
		} , _mainLoopExecutorService);
	}

	/**
	 * Waits for the pending closes and stops the closer.
	 */
	public void term() {
		//Decide to shut down when all connection close tasks are completed or judged to be incomplete	
		doShutdown();

		// Wait for existing tasks to be executed. Maximum wait time is about 60 seconds
		int waitCount = 60;
		// Polls once a second. The post-decrement check passes 61 times, so the wait is about 61
		// seconds before the remaining counts are logged and the wait ends.
		while (getCloserStatus() != CloserStatus.DONE) {
			if (waitCount-- >= 0) {
				try {
					Thread.sleep(1000);
					continue;
				} catch (InterruptedException ignore) {
					// Ignore InterruptedException caused by Thread.sleep because it will be retried anyway
					continue;
				}
			}
			_log.info(311, String.format("%s, %s", getClosingTaskSize(), getWaitingConnectionListSize()));
			break;
		}

		//Main thread end
		doExit();

		//Main loop thread pool shutdown
		_mainLoopExecutorService.shutdown();

		_log.debug(305);
	}

	/**
	 * Adds a connection to the connection close waiting list.
	 * @param connection Connection target
	 */
	public void add(Connection connection) {
		// After shutdown, a new connection is not queued and is never closed here; only a warning
		// is logged.
		if (!isDoShutdown()) {
			_waitingConnectionList.add(connection);
		} else {
			_log.warn(1002, String.format("%s(%s)", connection.getEntry().getName(), connection.getEntry().getConnectionType()));
		}
	}

	//------------------------
	// Main loop

	private void doShutdown() {
		_doShutdown = true;
		_log.debug(302);
	}

	private boolean isDoShutdown() {
		return _doShutdown;
	}

	private void doExit() {
		// Exit implies shutdown, so add() also rejects connections after exit.
		_doShutdown = true;
		_doExit = true;
		_log.debug(303);
	}

	private boolean isDoExit() {
		return _doExit;
	}

	/**
	 * Returns the connection close status. If there is a connection being closed, the status is CLOSING
	 * @return Connection close status
	 */
	private CloserStatus getCloserStatus() {
		// Any queued connection yields CLOSING_AND_WAITING, whatever is running. The two sizes are
		// read separately, not as one snapshot.
		CloserStatus status = CloserStatus.CLOSING_AND_WAITING;
		if (getWaitingConnectionListSize() == 0) {
			status = CloserStatus.CLOSING;
			if (getClosingTaskSize() == 0) {
				status = CloserStatus.DONE;
			}
		}
		return status;
	}

	/**
	 * Main loop
	 */
	private void mainLoop() {
		try {
			int clearCount = 0;

			// The loop ends when term() calls doExit, or by itself once shutdown is set and the
			// queue is empty. Running closes are not awaited here.
			while (!isDoExit()) {
				Connection connection = getNextCloseConnection();

				if (connection != null) {
					// The flag is read after selection. A non-RDB connection picked above the
					// limit has just set it, so its completion clears it.
					closeConnection(connection, existsClosingNotRdbConnection());
					if (_log.isDebugEnabled()) {
						_log.debug(String.format("Closing connection information: waiting count %d, closing count %d", getWaitingConnectionListSize(), getClosingTaskSize()));
					}
				} else {
					// Exit if it is shut down and the waiting list is empty
					if (isDoShutdown() && getWaitingConnectionListSize() == 0) {
						doExit();
						continue;
					}

					//Since there is no target for connection close, Sleep for a moment
					try {
						Thread.sleep(MAIN_THREAD_LOOP_SLEEP_MILLIS);
					} catch (InterruptedException ignore) {
					}
				}
				// Counts loop passes, not time. With 100 ms idle sleeps, 1000 idle passes are
				// about 100 s between stale-task scans, and the scans come sooner when busy.
				if (++clearCount > TASK_CLEAR_INTERVAL_COUNT) {
					clearCount = 0;
					// No stale-task scan runs after shutdown.
					if (!isDoShutdown()) {
						//Removes the entries of targets that take a long time to close the connection. Discards that exceed the limit.	
						cleanClosingTask();
					}
				}
			}
		} finally {
			_log.debug(304);
		}
	}

	/**
	 * Returns the default value as int for property start value
	 * @param propertyName Property name
	 * @param defaultValue Default value
	 * @return property value
	 */
	private int getDefaultValue(String propertyName, long defaultValue) {
		// Narrows the long default to int before the property lookup.
		return getDefaultValue(propertyName, (int)defaultValue);
	}

	/**
	 * Returns the default value as int for property start value
	 * @param propertyName Property name
	 * @param defaultValue Default value
	 * @return Property value
	 */
	private int getDefaultValue(String propertyName, int defaultValue) {
		String property = System.getProperty(propertyName);
		if (property == null) {
			return defaultValue;
		}

		int result = 0;
		try {
			result = Integer.parseInt(property);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Set true if not RDB type connection exists on the connection close task
	 * @param value
	 */
	private void setExistsClosingNotRdbConnection(boolean value) {
		_existsClosingNotRdbConnection = value;
	}

	/**
	 *
	 * @return true if not RDB type connection exists in the connection close task
	 */
	private boolean existsClosingNotRdbConnection() {
		return _existsClosingNotRdbConnection;
	}

	/**
	 * Returns the target connection and close next.
	 * Returns the connection close target according to the conditions defined in the following stories.	
	 * While closing a connection of an entry, connections of the same entry keep waiting
	 * The number of connections to close is limited to a defined value. The defined value must be an integer of 1 or more
	 * When the number of connection that start closing reaches the defined value, the next start of closure is waiting
	 * Targets are selected in the order registered in _waitingConnectionList
	 *
	 * @return Nest connection to close. null if none
	 */
	public Connection getNextCloseConnection() {
		int index = -1;

		// Holding the list lock across the scan keeps add() from shifting indexes while they are
		// examined.
		synchronized (_waitingConnectionList) {
			for (int i = 0; i < getWaitingConnectionListSize(); i++) {
				Connection connection = _waitingConnectionList.get(i);
				// Only one close per entry runs at a time. Later connections of that entry stay
				// queued in their order.
				if (containClosingTask(connection.getEntry())) {
					_log.debug(310, connection.getEntry().getName());
					continue;
				} else {
					//Select if the number of closed connections is less than the defined number
					if (getClosingTaskSize() < _maxClosingSize) {
						index = i;
						break;
					} else {
						// At the limit, one extra non-RDB close may use the spare thread. While
						// that close runs, the scan stops and nothing is chosen.
						if (existsClosingNotRdbConnection()) {
							//If any non-RDB type connection exists in the connection close task list, the RDB type connection close is not processed
							break;
						}else if (!(connection instanceof RDBConnection)) {
							//Shut down a non-RDB type connection that exceeds the number defined
							setExistsClosingNotRdbConnection(true);
							index = i;
							break;
						} else {
							//If beyond the defined number, RDB type connection closure is not processed
							continue;
						}
					}
				}
			}
		}
		// Removed outside the scan loop, at the index the scan found.
		return index != -1 ? _waitingConnectionList.remove(index) : null;
	}

	/**
	 * Returns the number of goals waiting for connection close
	 * 
	 * @return Number of targets waiting for connection close
	 */
	private int getWaitingConnectionListSize() {
		return _waitingConnectionList.size();
	}

	/**
	 * Returns the number of tasks that are in the process of closing connection
	 *
	 * @return Number of tasks in the process of connection close
	 */
	private int getClosingTaskSize() {
		return _closingTaskMap.size();
	}

	/**
	 * Returns true if the task already exists for that connection entry
	 *
	 * @param entry Connection entry
	 * @return true if a closing task exists for the entry
	 */
	private boolean containClosingTask(ConnectionEntry entry) {
		return _closingTaskMap.containsKey(entry);
	}

	/**
	 * Add a task in the process of closing that connects to the entry
	 *
	 * @param entry Connection entry
	 * @param task Connection task
	 */
	private void addClosingTask(ConnectionEntry entry, ClosingTask task) {
		_closingTaskMap.put(entry, task);
		_log.debug(308, entry.getName());
	}

	/**
	 * Removes a task that is in the process of closing for the connection entry from the task list.
	 * @param entry Connection entry
	 * @return Connection task
	 */
	private ClosingTask removeClosingTask(ConnectionEntry entry) {
		return _closingTaskMap.remove(entry);
	}

	/**
	 * Removes entries of targets whose connection closing takes a long time to complete	
	 */
	private void cleanClosingTask() {
		List<ConnectionEntry> unresponsiveList = new ArrayList<>();
		long now = System.currentTimeMillis();

		//Make a list of entries because the task list cannot be removed while scanning	
		_closingTaskMap.forEach((entry, task) -> {
			// Age is counted from task creation, so time spent waiting for a pool thread counts
			// too. With the default, a task older than 600000 ms is discarded.
			if ((now - task._started) > _timeToDiscardMillis) {
				unresponsiveList.add(entry);
			}
		});

		if (0 == unresponsiveList.size()) {
			return;
		}

		//Move tasks that are not complete to the discard list	
		unresponsiveList.forEach(entry -> {
			// Removing the entry frees its slot and lets another connection of the same entry
			// start closing, even if the old close is still running.
			ClosingTask task = removeClosingTask(entry);
			if (task == null) {
				// The close finished after the scan and its entry is already gone.
				return;
			}
			_unresponsiveClosingTaskList.add(task);
			_log.warn(1003, String.format("%s(%s)", entry.getName(), entry.getConnectionType()));
		});

		// Clean up the discarded list
		List<ClosingTask> notDoneTaskList = new ArrayList<>();
		// Drops discarded tasks whose close has finished since they were discarded.
		_unresponsiveClosingTaskList.forEach(task -> {
			if(!task.isDone()) {
				notDoneTaskList.add(task);
			}
		});

		// Update list of incomplete tasks
		_unresponsiveClosingTaskList.clear();
		_unresponsiveClosingTaskList.addAll(notDoneTaskList);

		// Report if the number of incomplete tasks reaches the number of closing parallels
		if (_unresponsiveClosingTaskList.size() >= _maxClosingSize) {
			_log.fatal(9001, _unresponsiveClosingTaskList.size());
		}
	}

	/**
	 * Close connection
	 * 
	 * @param connection connection target
	 */
	private void closeConnection(Connection connection, boolean isClosingNotRDB) {
		ConnectionEntry entry = connection.getEntry();
		ClosingTask task =  new ClosingTask();
		// Registered before submission, so the entry cannot be selected again and already counts
		// toward the limit before the task starts.
		addClosingTask(entry, task);

		CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
			try {
				_log.debug(306, connection.getEntry().getName());
				connection.close();
				_log.debug(307, connection.getEntry().getName());
			} catch (Throwable t) {
				_log.warn(1001, t.getMessage());
				_log.debug(t.getMessage(), t);
				// Ignore because there is another connection to close
			}
		}, _connectionCloserExecutorService);
		task.setFuture(future);

		// If the close has already finished, this callback runs at once on the calling thread.
		future.thenRun(() -> {
			// Remove entries in the task list when connection close is complete for targets that are closing the connection
			removeClosingTask(entry);
			_log.debug(309, entry.getName());
			if(isClosingNotRDB) {
				setExistsClosingNotRdbConnection(false);
			}
		});
	}

	/**
	 *
	 * Connection close processing PoJo
	 */
	public static class ClosingTask {
		/**
		 * Creation time in milliseconds, used by cleanClosingTask to measure a task's age.
		 */
		final long _started;
		Future<Void>  _future = null;

		ClosingTask() {
			_started = System.currentTimeMillis();
		}

		void setFuture(Future<Void> f) {
			_future = f;
		}

		boolean isDone() {
			return _future.isDone();
		}
	}
}
