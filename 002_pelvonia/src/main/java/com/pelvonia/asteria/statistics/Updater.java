/*
 * Buffers one pending value per data source of a Database and, on each update, passes them all as
 * one array to Database.update, then clears the gauge and absolute buffers. Callers change the
 * buffers through set, inc, dec, add, sub and clear, by name or by index, all synchronized on the
 * updater. When bthread is true, a daemon thread shared by all updaters with the same PDP step
 * calls update(now) at each multiple of that step until terminate unregisters it. An optional
 * listener is called before and after every update.
 */
package com.pelvonia.asteria.statistics;

import java.util.HashMap;
import java.util.Map;

public class Updater {
	private Database _database;
	
	/**
	 * The map and the array hold the same wrapper objects, so a value set by name is seen by index
	 * and the reverse.
	 */
	private Map<String,DataSourceWrapper> _map
		= new HashMap<String,DataSourceWrapper>();

	private DataSourceWrapper[] _array;

	private long _pdpstep;
	
	private boolean _bthread;
	
	private UpdaterListener _listener = null;
	
	Updater(Database database, boolean bthread) {
		_database = database;
		
		_pdpstep = database.getPDPStep();
		
		// Only the data sources present now get wrappers, and the array order matches the
		// database's data source indexes.
		int size = database.getDataSourceSize();
		_array = new DataSourceWrapper[size];
		for (int i = 0; i < size; i++) {
			DataSource ds = database.getDataSource(i);
			
			DataSourceWrapper dsw = new DataSourceWrapper(ds.getName(), ds.getType());
			_map.put(ds.getName(), dsw);
			_array[i] = dsw;
		}
		
		_bthread = bthread;
		if (bthread) {
			// From here the shared thread may call update at any step boundary, so call terminate
			// to stop it.
			ThreadManager.add(this);
		}
	}

	public void terminate() {
		if (_bthread) {
			ThreadManager.remove(this);
		}
	}
	
	public Database getDatabase() {
		return _database;
	}
	
	long getPDPStep() {
		return _pdpstep;
	}
	
	public synchronized void setListener(UpdaterListener listener) {
		_listener = listener;
	}
	
	public synchronized UpdaterListener getListener() {
		return _listener;
	}
	
	/**
	 * An unknown name makes _map.get return null, so this throws NullPointerException.
	 */
	public synchronized void set(String dsname, double v) {
		_map.get(dsname).set(v);
	}
	
	public synchronized void set(int index, double v) {
		_array[index].set(v);
	}
	
	public synchronized double get(String dsname) {
		return _map.get(dsname).get();
	}
	
	public synchronized double get(int index) {
		return _array[index].get();
	}
	
	/**
	 * On an empty buffer (NaN) inc yields 1.0, since add starts from the given value.
	 */
	public synchronized double inc(String dsname) {
		return _map.get(dsname).add(1.0);
	}
	
	public synchronized double inc(int index) {
		return _array[index].add(1.0);
	}
	
	public synchronized double dec(String dsname) {
		return _map.get(dsname).add(-1.0);
	}
	
	public synchronized double dec(int index) {
		return _array[index].add(-1.0);
	}
	
	public synchronized double add(String dsname, double v) {
		return _map.get(dsname).add(v);
	}
	
	public synchronized double add(int index, double v) {
		return _array[index].add(v);
	}
	
	public synchronized double sub(String dsname, double v) {
		return _map.get(dsname).add(- v);
	}
	
	public synchronized double sub(int index, double v) {
		return _array[index].add(- v);
	}
	
	public synchronized void clear(String dsname) {
		_map.get(dsname).clear();
	}
	
	public synchronized void clear(int index) {
		_array[index].clear();
	}
	
	public synchronized void update()
		throws Exception
	{
		// The database is given seconds since the epoch.
		update(System.currentTimeMillis() / 1000);
	}
	
	public synchronized void update(long now) throws Exception {
		if (_listener != null) {
			_listener.beforeUpdate(this);
		}
		
		// Buffers never set, or cleared, pass NaN to the database.
		double[] va = new double[_array.length];
		for (int i = 0; i < _array.length; i++) {
			va[i] = _array[i].get();
		}
		
		_database.update(now, va);
		
		// Gauge and absolute values are reset after every update
		for (int i = 0; i < _array.length; i++) {
			switch (_array[i].getType()) {
			case DataSource.TYPE_GAUGE:
			case DataSource.TYPE_ABSOLUTE:
				_array[i].clear();
				break;
			default:
				// Do nothing
			}
		}

		if (_listener != null) {
			_listener.afterUpdate(this);
		}
	}
	
	private static class DataSourceWrapper {
		private int _type;
		private double _value = Double.NaN;
		
		public DataSourceWrapper(String name, int type) {
			_type = type;
		}
		
		public int getType() {
			return _type;
		}
		
		public void set(double v) {
			_value = v;
		}
		
		public double get() {
			return _value;
		}
		
		/**
		 * NaN stands for no value, so the first add replaces it: NaN then add(3) gives 3, then
		 * add(2) gives 5.
		 */
		public double add(double v) {
			if (Double.isNaN(_value)) {
				_value = v;
			} else {
				_value += v;
			}
			return _value;
		}
		
		public void clear() {
			_value = Double.NaN;
		}
	}
	
	/**
	 * Shares one updater thread among all updaters with the same step.
	 */
	private static class ThreadManager {
		/**
		 * Slots become null when their thread exits, and add reuses a null slot before growing the
		 * array.
		 */
		private static UpdaterThread[] _threads = null;
		
		public static synchronized void add(Updater updater) {
			UpdaterThread thread = null;
			
			long step = updater.getPDPStep();
			
			boolean newthread = false;
			
			// Lookup order: an existing thread with the same step, then a free null slot, then a
			// grown array.
			if (_threads != null) {
				for (int i = 0; i < _threads.length; i++) {
					if (_threads[i] != null && _threads[i].getStep() == step) {
						thread = _threads[i];
						break;
					}
				}
				
				if (thread == null) {
					for (int i = 0; i < _threads.length; i++) {
						if (_threads[i] == null) {
							thread = _threads[i] = new UpdaterThread(step);
							newthread = true;
							break;
						}
					}
					
					if (!newthread) {
						UpdaterThread[] newthreads =
							new UpdaterThread[_threads.length + 1];
						System.arraycopy(
							_threads, 0, newthreads, 0, _threads.length);
						
						thread = newthreads[_threads.length] =
							new UpdaterThread(step);
						_threads = newthreads;
						
						newthread = true;
					}
				}
				
			} else {
				_threads = new UpdaterThread[1];
				thread = _threads[0] = new UpdaterThread(step);
				newthread = true;
			}
			
			thread.addUpdater(updater);
			
			// Only a newly created thread is started; as a daemon it does not keep the JVM alive.
			if (newthread) {
				thread.setName("UpdaterThread_" + step);
				thread.setDaemon(true);
				thread.start();
			}
		}
		
		public static synchronized void remove(Updater updater) {
			if (_threads != null) {
				long step = updater.getPDPStep();
				
				for (int i = 0; i < _threads.length; i++) {
					if (_threads[i] != null && _threads[i].getStep() == step) {
						_threads[i].removeUpdater(updater);
						
						// Nulling the slot means the next add for this step creates and starts a
						// fresh thread.
						if (_threads[i].isExit()) {
							_threads[i] = null;
						}
						return;
					}
				}
			}
		}
	}
	
	private static class UpdaterThread extends Thread {
		private boolean _bexit = false;
		private long _step;
		private int _refcount = 0;
		private Updater[] _updaters = null;
		
		public UpdaterThread(long step) {
			// The step is stored in milliseconds for the sleep arithmetic in run.
			_step = step * 1000;
		}
		
		long getStep() {
			return (_step / 1000);
		}
		
		public synchronized void addUpdater(Updater updater) {
			if (_updaters == null) {
				_updaters = new Updater[1];
				_updaters[0] = updater;
				
			} else {
				// _refcount counts non-null slots, so when it is below the length a null slot
				// exists to reuse; that branch counts and returns itself, while the others fall
				// through to the single increment below.
				if (_updaters.length > _refcount) {
					for (int i = 0; i < _updaters.length; i++) {
						if (_updaters[i] == null) {
							_updaters[i] = updater;
							_refcount++;
							return;
						}
					}
				} else {
					Updater[] newupdaters = new Updater[_updaters.length + 1];
					System.arraycopy(
						_updaters, 0, newupdaters, 0, _updaters.length);
					newupdaters[_updaters.length] = updater;
					
					_updaters = newupdaters;
				}
			}
			
			_refcount++;
		}
		
		/**
		 * When the last updater leaves, _bexit is set, but with no notify the thread only stops
		 * after its current wait ends.
		 */
		public synchronized void removeUpdater(Updater updater) {
			if (_updaters != null) {
				for (int i = 0; i < _updaters.length; i++) {
					if (_updaters[i] == updater) {
						_updaters[i] = null;
						_refcount--;
						
						if (_refcount <= 0) {
							_updaters = null;
							
							_bexit = true;
							
							return;
						}
					}
				}
			}
		}
		
		public synchronized boolean isExit() {
			return _bexit;
		}
		
		@Override
		public void run() {
			while (!_bexit) {
				synchronized (this) {
					try {
						long now = System.currentTimeMillis();
						
						// Sleep until the next multiple of the step
						long sleeptime = (((now + _step - 1) / _step) * _step - now);
						if (sleeptime > 0) {
							// wait releases this monitor, which lets addUpdater and removeUpdater
							// run during the sleep.
							wait(sleeptime);
						}
						
						if (_updaters != null) {
							now = System.currentTimeMillis() / 1000;
							
							for (int i = 0; i < _updaters.length; i++) {
								if (_updaters[i] != null) {
									try {
										// Each update runs while holding both this thread's
										// monitor and the updater's own monitor.
										_updaters[i].update(now);
									} catch (Exception e) {
										// Keep updating the other updaters
									}
								}
							}
						}
						
					} catch (InterruptedException e) {
						// Keep the thread running until it is told to exit
					}
				}
			}
		}
	}
}
