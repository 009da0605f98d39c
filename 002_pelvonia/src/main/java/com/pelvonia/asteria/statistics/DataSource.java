package com.pelvonia.asteria.statistics;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A DataSource of a Database. It holds the type, the heartbeat,
 * the expected value range and the archives of one data source.
 */
public class DataSource
{
	/** DataSource declared gauge type */
	public static final int TYPE_GAUGE = 1;
	
	/** DataSource declared counter type */
	public static final int TYPE_COUNTER = 2;
	
	/** DataSource declared derive type */
	public static final int TYPE_DERIVE = 3;
	
	/** DataSource declared absolute type */
	public static final int TYPE_ABSOLUTE = 4;
	
	/** Database. */
	private Database _database;
	
	/** DataSource name. */
	private String _name;
	
	/** DataSource type. */
	private int _type;

	/** Min heartbeat. */
	private long _mrhb = 300;
	
	/** Maximun value. */
	private double _max = Double.NaN;
	
	/** Minimum value. */
	private double _min = Double.NaN;

	/** Last value. */
	private double _last_value = Double.NaN;
	
	/** Last uknown seconds. */	
	private long _unknown_seconds = 0;
	
	/** PDP value. */
	private double _pdp_val = 0;
	
	/** Archive set. */
	private Archive[] _archives;
	
	/**
	 * Defines a new DataSource. It will have minimal heart beat
	 * set to twice the PDP step of the database, <b>min</b> and
	 * <b>max</b> values set to <b>NaN</b>.
	 *
	 * @param database Database that will contain newly created DataSource
	 * @param name Data source name
	 * @param type Data source type. Valid values are: TYPE_GAUGE,
	 * TYPE_COUNTER, TYPE_DERIVE and TYPE_ABSOLUTE
	 */
	DataSource(Database database, String name, int type)
		throws IllegalArgumentException
	{
		// Both min and max stay NaN, so the range check never applies; the next constructor sets
		// the heartbeat to twice the step.
		this(database, name, type, Double.NaN, Double.NaN);
	}
	
	/**
	 * Defines a new DataSource. It will have minimal heart beat
	 * set to twice the PDP step of the database.
	 * 
	 * @param database Database that will contain newly created DataSource
	 * @param name Data source name
	 * @param type Data source type. Valid values are: TYPE_GAUGE,
	 * TYPE_COUNTER, TYPE_DERIVE and TYPE_ABSOLUTE
	 * @param min The expected minimum value.<p> Set this to <b>NaN</b>
	 *  if you do not know or care what the minimum value might be
	 * @param max The expected maximum value.<p> Set this to <b>NaN</b>
	 *  if you do not know or care what the maximum value might be
	 */
	DataSource(Database database, String name, int type, double min, double max)
	{
		// The heartbeat defaults to twice the database step. For example, a step of 300 gives 600
		// seconds.
		this(database, name, type, 2 * database.getPDPStep(), min, max);
	}
	
	/**
	 * Defines a new DataSource.
	 * 
	 * @param database Database that will contain newly created DataSource
	 * @param name Data source name
	 * @param type Data source type. Valid values are: TYPE_GAUGE,
	 * TYPE_COUNTER, TYPE_DERIVE and TYPE_ABSOLUTE
	 * @param mrhb The maximum number of seconds that may pass between
	 * two updates of this data source
	 * @param min The expected minimum value.<p> Set this to <b>NaN</b>
	 *  if you do not know or care what the minimum value might be
	 * @param max The expected maximum value.<p> Set this to <b>NaN</b>
	 *  if you do not know or care what the maximum value might be
	 */
	DataSource(Database database, String name, int type, long mrhb, double min, double max)
	{
		_database = database;
		_name = name;
		_type = type;
		_mrhb = mrhb;
		_max = max;
		_min = min;
		
		// The check runs only after both min and max are assigned. It throws
		// IllegalArgumentException when both are set and min >= max, for example min 10 with max
		// 10.
		checkParams();
		
		// Seconds already elapsed in the current step at the database's last update. For example,
		// a last update of 1000 with a step of 300 gives 100.
		_unknown_seconds = database.getLastUpdate() % database.getPDPStep();
	}

	/**
	 * Leaves name, type and archives unset until read() fills them.
	 */
	DataSource(Database database)
	{
		_database = database;
	}

	Database getDatabase()
	{
		return _database;
	}
	
	/**
	 * The field order must match write() exactly: name, type, heartbeat, max, min, archive count,
	 * then each archive. Max comes before min.
	 */
	void read(RandomAccessFile fd) throws IOException
	{
		_name = fd.readUTF();
		_type = fd.readInt();

		_mrhb = fd.readLong();

		_max = fd.readDouble();
		_min = fd.readDouble();

		int size = fd.readInt();
		_archives = new Archive[size];
		for (int i = 0; i < size; i++) {
			// Each archive is built with this data source as owner before it reads its own fields.
			_archives[i] = new Archive(this);
			_archives[i].read(fd);
		}
	}

	/**
	 * The order must mirror read(). At least one archive must have been added, because _archives
	 * stays null until addArchive.
	 */
	void write(RandomAccessFile fd) throws IOException
	{
		fd.writeUTF(_name);
		fd.writeInt(_type);

		fd.writeLong(_mrhb);

		fd.writeDouble(_max);
		fd.writeDouble(_min);

		fd.writeInt(_archives.length);
		for (int i = 0; i < _archives.length; i++) {
			_archives[i].write(fd);
		}
	}
	
	////////////////////////////////////////////////////////////
	// Getter/setter
	////////////////////////////////////////////////////////////

	/**
	 * Returns name of data source.
	 * 
	 * @return Name of data source.
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Returns type of data source.
	 *
	 * @return Type of data source.
	 * @see #convertType(String)
	 */
	public int getType()
	{
		return _type;
	}

	/**
	 * Set the minimum heartbeat. The heartbeat defines the maximum
	 * acceptable interval in seconds between two consecutive updates.
	 * 
	 * @param mrhb The maximum heartbeat in seconds.
	 * @see Database#getPDPStep()
	 */
	public void setMinHeartbeat(long mrhb)
	{
		// This setter does no validation; any value is stored.
		_mrhb = mrhb;
	}
	
	/**
	 * Returns minimum heartbeat.
	 *
	 * @return Minimum heartbeat.
	 */
	public long getMinHeartbeat()
	{
		return _mrhb;
	}
	
	/**
	 * Sets maximun value.
	 * 
	 * @param v Maximum value.
	 */
	public void setMax(double v)
	{
		// The field is assigned before the check, so when the check throws, _max already holds v.
		_max = v;
		checkParams();
	}
	
	/**
	 * The expected maximum value. <b>NaN</b> if you do not know or
	 * care what the maximum value might be.<p>
	 * 
	 * The default value is <b>NaN</b>.
	 *
	 * @return Maximum value.
	 */
	public double getMax()
	{
		return _max;
	}
	
	/**
	 * Sets minimun value.
	 * 
	 * @param v Minimun value.
	 */
	public void setMin(double v)
	{
		// The field is assigned before the check, so when the check throws, _min already holds v.
		_min = v;
		checkParams();
	}

	/**
	 * The expected minimum value. <b>NaN</b> if you do not know or
	 * care what the minimum value might be.
	 * 
	 * The default value is <b>NaN</b>.
	 *
	 * @return Minimum value.
	 */
	public double getMin()
	{
		return _min;
	}

	////////////////////////////////////////////////////////////
	// Archives managment
	////////////////////////////////////////////////////////////
	
	/**
	 * Creates an Archive with the specified configuration, but does not
	 * add it to the data source.
	 * 
	 * @param cf Consolidation function.
	 * @param steps Steps.
	 * @param row_count Rows.
	 */
	public Archive createArchive(int cf, long steps, long row_count)
	{
		// The returned archive refers to this data source but is not in _archives until it is
		// passed to addArchive.
		return new Archive(this, cf, steps, row_count);
	}
	
	/**
	 * Creates an Archive with the specified configuration, but does not
	 * add it to the data source.
	 * 
	 * @param cf Consolidation function.
	 * @param xff X files factor.
	 * @param steps Steps.
	 * @param row_count Rows.
	 */
	public Archive createArchive(int cf, double xff, long steps, long row_count)
	{
		return new Archive(this, cf, xff, steps, row_count);
	}
	
	/**
	 * Adds an archive to the data source.
	 * 
	 * @param cf Consolidation function.
	 * @param steps Steps.
	 * @param row_count Rows.
	 */
	public void addArchive(int cf, long steps, long row_count)
	{
		addArchive(createArchive(cf, steps, row_count));
	}
	
	/**
	 * Adds an archive to the data source.
	 * 
	 * @param cf Consolidation function.
	 * @param xff X files factor.
	 * @param steps Steps.
	 * @param row_count Rows.
	 */
	public void addArchive(int cf, double xff, long steps, long row_count)
	{
		addArchive(createArchive(cf, xff, steps, row_count));
	}
	
	/**
	 * Adds an archive to the data source.
	 * 
	 * @param archive Archive.
	 */
	public void addArchive(Archive archive)
	{
		// The array grows by one on each call, with a full copy each time. Insertion order is the
		// index order used by getArchive and write. The same archive is not checked for twice.
		if (_archives == null) {
			_archives = new Archive[1];
			_archives[0] = archive;

		} else {
			Archive[] newarchives = new Archive[_archives.length + 1];
			System.arraycopy(_archives, 0, newarchives, 0, _archives.length);
			newarchives[_archives.length] = archive;
			_archives = newarchives;
		}
	}
	
	/**
	 * Returns count of archive in data source.
	 * 
	 * @return Count of archive in data source.
	 */
	public int getArchiveSize()
	{
		// Zero when no archive has been added.
		return _archives == null ? 0 : _archives.length;
	}
	
	/**
	 * Returns an archive by index.
	 * 
	 * @param index Index of archive in array of archives.
	 * @return An archive by index.
	 */
	public Archive getArchive(int index)
	{
		// Throws NullPointerException before any archive is added, and
		// ArrayIndexOutOfBoundsException for an index outside the array.
		return _archives[index];
	}
	
	/**
	 * Returns the internal array itself, which is null before any archive is added.
	 */
	Archive[] getArchives()
	{
		return _archives;
	}
	
	/**
	 * Validate min and max values.
	 */
	private void checkParams()
		throws IllegalArgumentException
	{
		// NaN on either side turns the check off. Equal values are rejected.
		if (!Double.isNaN(_max) && !Double.isNaN(_min) && _min >= _max) {
			throw new IllegalArgumentException("MIN must be less than MAX");
		}
	}

	double getLastValue()
	{
		return _last_value;
	}
	
	void setLastValue(double v)
	{
		_last_value = v;
	}
	
	long getUnknownSeconds()
	{
		return _unknown_seconds;
	}
	
	void setUnknownSeconds(long time)
	{
		_unknown_seconds = time;
	}

	void addUnknownSeconds(long time)
	{
		_unknown_seconds += time;
	}
	
	double getPDPValue()
	{
		return _pdp_val;
	}
	
	void setPDPValue(double v)
	{
		_pdp_val = v;
	}
	
	void addPDPValue(double v)
	{
		_pdp_val += v;
	}
	
	/**
	 * Matches the four names without regard to case. Null or any other name throws
	 * IllegalArgumentException.
	 */
	public static int convertType(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Invalid DataSource type: null");
		}
		if (name.equalsIgnoreCase("GAUGE")) {
			return TYPE_GAUGE;
		
		} else if (name.equalsIgnoreCase("COUNTER")) {
			return TYPE_COUNTER;
		
		} else if (name.equalsIgnoreCase("DERIVE")) {
			return TYPE_DERIVE;
			
		} else if (name.equalsIgnoreCase("ABSOLUTE")) {
			return TYPE_ABSOLUTE;
			
		} else {
			throw new IllegalArgumentException("Invalid DataSource type: " + name);
		}
	}

	public String getTypeString() {
		return getTypeString(_type);
	}
	
	/**
	 * Any value other than the four constants yields "Unknown" rather than throwing.
	 */
	public static String getTypeString(int type) {
		switch (type) {
		case TYPE_GAUGE:
			return "Gauge";
		case TYPE_COUNTER:
			return "Counter";
		case TYPE_DERIVE:
			return "Derive";
		case TYPE_ABSOLUTE:
			return "Absolute";
		default:
			return "Unknown";
		}
	}
}
