package com.pelvonia.asteria.statistics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Layout of the file, in this order: VERSION_ID, an int control length, the control block, the PDP
 * step, the immediate flag, an attribute count with its doubles, a datasource count with each
 * datasource's record, then 8-byte archive rows in datasource and archive order. The header must
 * be rewritten in the same order as it is read.
 */
public class Database {

	public static final byte[] VERSION_ID = { (byte) 'D', (byte) 'B', (byte) '0', (byte) '1' };

	private AccessFile _file;

	private DataSource[] _datasources = null;

	private long _pdp_step = 300;

	/**
	 * Starts 10 seconds before construction, so the first update has a positive interval.
	 */
	private long _last_update = System.currentTimeMillis() / 1000 - 10;

	private boolean _immediate = true;

	private double[] _attribute = null;

	private byte[] _control_buff = null;

	Database(String filename) {
		_file = new AccessFile(filename);
	}

	Database(AccessFile file) {
		_file = file;
	}

	/**
	 * Database 열기
	 * @param filename
	 * @param block multiple writer lock 여부(true means only one writer, multiple reader)
	 * @return
	 * @throws IOException
	 */
	public static Database open(String filename, boolean block) throws IOException {
		AccessFile file = new AccessFile(filename);
		if (block) {
			//File Locking
			file.lock();
		}
		Database database = new Database(file);

		//open Database File
		if (!database.open()) {
			if (block) {
				//Unlock File
				file.unlock();
			}
			return null;
		}
		return database;
	}

	/**
	 * New Database Created
	 * @param filename
	 * @return
	 */
	public static Database create(String filename) {
		//이전 파일이 있다면 삭제
		new File(filename).delete();

		AccessFile file = new AccessFile(filename);
		//file locked..!
		file.lock();
		return new Database(file);
	}

	AccessFile getAccessFile() {
		return _file;
	}

	public String getFilename() {
		return _file.getFilename();
	}

	/**
	 * 데이터 업데이트 간격을 설장한다.
	 * PDP(Primary Data Point) 업데이트 간격을 의미한다.
	 * 기본 5분이며 정확한 수치를 알기 위해서는 낮은 수치(1초정도)가 필요하다(과도한 업데이트로 실제 하드부하를 강제로 높일수도 있다.)
	 * @param step PDP 업데이트 간격
	 */
	public void setPDPStep(long step) {
		_pdp_step = step;
	}

	/**
	 * 데이타 업데이트 후 즉시 파일에 저장여부 설정
	 * 즉시 저장으로 설정하면 가장 최후의 업데이트 결과를 즉시 확인 할수 있다.
	 * 하지만 파일 시스템의 부하가 발생할 수 있으므로 필요시에만 사용하는 것이 좋다.
	 * 	@param b true이면 업데이트시 즉시저장, false이면 즉시 저장하지 않음
	 */
	public void setImmediate(boolean b) {
		_immediate = b;
	}

	/**
	 * 즉시 업데이트 설정여부
	 */
	public boolean isImmediate() {
		return _immediate;
	}

	/**
	 * PDP Time Stamp를 반환한다.
	 */
	public long getPDPStep() {
		return _pdp_step;
	}

	/**
	 * Database 마지막 업데이트 Time Stamp를 반환
	 */
	public long getLastUpdate() {
		return _last_update;
	}

	/**
	 * Database 업데이트 Time Stamp를 설정
	 * @param v
	 * 나중에 설정시 반드시 유효성 체크가 고려되어져 있어야 한다.
	 */
	public void setLastUpdate(long v) {
		_last_update = v;
	}

	/**
	 * 현재 Database에 등록된 DataSource의 갯수를 반환한다.
	 * @return 현재 등록된 DataSource 갯수
	 */
	public int getDataSourceSize() {
		return _datasources == null ? 0 : _datasources.length;
	}


	/**
	 * Database에 등록된 특정 DataSource by Index
	 * @param index 등록된 DataSource 순서(getDataSourceSize() 이내)
	 * @return DataSource
	 */
	public DataSource getDataSource(int index) {
		return _datasources[index];
	}

	/**
	 * Database 종료
	 */
	public void close() {
		_file.close();
	}

	/**
	 * 기존파일 오픈시 사용
	 * @return 정상화 true
	 * @throws IOException
	 */
	private boolean open() throws IOException {
		RandomAccessFile fd = null;
		try {
			fd = _file.openRead();
		} catch (IOException e) {
			return false;
		}
		try {
			read(fd);

			//Archive 데이터 시작 위치 계산
			long fdpos = fd.getFilePointer();
			for (int i = 0; i < _datasources.length; i++) {
				Archive[] archives = _datasources[i].getArchives();
				for (int j = 0; j < archives.length; j++) {
					archives[j].setFDPOS(fdpos);
					fdpos += archives[j].getRowCount() * 8;
				}
			}
		} finally {
			_file.close();
		}
		return true;
	}

	/**
	 * DataSource와 Archive를 포함한 DB Skeleton 생성
	 * @throws IOException
	 */
	public void create() throws IOException {
		create(false);
	}

	/**
	 * DataSource와 Archive를 포함한 DB Skeleton 생성
	 * @param bunlock 생성 마친 후 Unlock 할지 선택(true이면 Unlock 후 리턴)
	 * @throws IOException
	 */
	public void create(boolean bunlock) throws IOException {
		if (_datasources == null) {
			throw new IllegalStateException("DataSource null");
		}
		for (int i = 0; i < _datasources.length; i++) {
			if (_datasources[i].getArchives() == null) {
				throw new IllegalStateException("Archive null");
			}
		}

		RandomAccessFile fd = _file.openReadWrite();

		try {
			write(fd);

			//NaN 초기화
			long nan = Double.doubleToLongBits(Double.NaN);
			byte[] ba1 = new byte[8];
			ba1[0] = (byte) ((nan >>> 56) & 0xFF);
			ba1[1] = (byte) ((nan >>> 48) & 0xFF);
			ba1[2] = (byte) ((nan >>> 40) & 0xFF);
			ba1[3] = (byte) ((nan >>> 32) & 0xFF);
			ba1[4] = (byte) ((nan >>> 24) & 0xFF);
			ba1[5] = (byte) ((nan >>> 16) & 0xFF);
			ba1[6] = (byte) ((nan >>> 8) & 0xFF);
			ba1[7] = (byte) ((nan >>> 0) & 0xFF);

			// Holds 256 NaN rows. For example, 600 rows are written as 2 full blocks (512 rows)
			// plus 88 rows (704 bytes).
			byte[] ba2 = new byte[256 * 8];
			for (int i = 0; i < ba2.length / 8; i++) {
				System.arraycopy(ba1, 0, ba2, i * 8, ba1.length);
			}

			//Create DataSource
			for (int i = 0; i < _datasources.length; i++) {
				Archive[] archives = _datasources[i].getArchives();

				//create archive
				for (int j = 0; j < archives.length; j++) {
					//Init File Pointer
					archives[j].setFDPOS(fd.getFilePointer());

					long rowcount = archives[j].getRowCount();
					long wcount = rowcount / (ba2.length / 8);
					for (long l = 0; l < wcount; l++) {
						fd.write(ba2);
					}
					wcount = rowcount % (ba2.length / 8);
					if (wcount != 0) {
						fd.write(ba2, 0, (int) (wcount * 8));
					}
				}
			}
		} finally {
			// The file is closed before it is unlocked.
			_file.close();
			if (bunlock) {
				//file unlocked
				_file.unlock();
			}
		}
	}

	private void read(RandomAccessFile fd) throws IOException {
		// Skips the signature without checking it.
		fd.seek(VERSION_ID.length); //Skip Version ID File Signature

		//Read Control Length
		int csize = fd.readInt();
		byte[] buff = new byte[csize];
		fd.readFully(buff);
		int pos = 0;
		// The control block is read before the datasources are known. Only the timestamp is
		// decoded here; the per-datasource entries are decoded after the records below.
		_last_update = readBuffLong(buff, pos);
		pos += 8;

		//Read Property
		_pdp_step = fd.readLong();
		_immediate = fd.readBoolean();
		int size = fd.readInt();
		if (size <= 0) {
			_attribute = null;
		} else {
			_attribute = new double[size];
			for (int i = 0; i < _attribute.length; i++) {
				_attribute[i] = fd.readDouble();
			}
		}

		size = fd.readInt();
		_datasources = new DataSource[size];
		for (int i = 0; i < size; i++) {
			_datasources[i] = new DataSource(this);
			_datasources[i].read(fd);
		}

		//Read Control Data
		for (int i = 0; i < _datasources.length; i++) {
			_datasources[i].setLastValue(readBuffDouble(buff, pos));
			pos += 8;
			_datasources[i].setUnknownSeconds(readBuffLong(buff, pos));
			pos += 8;
			_datasources[i].setPDPValue(readBuffDouble(buff, pos));
			pos += 8;
			Archive[] archives = _datasources[i].getArchives();
			for (int j = 0; j < archives.length; j++) {
				archives[j].setCurrentRow(readBuffLong(buff, pos));
				pos += 8;
				archives[j].setCDPValue(readBuffDouble(buff, pos));
				pos += 8;
				archives[j].setCDPUnknownCount(readBuffLong(buff, pos));
				pos += 8;
			}
		}
	}

	private void write(RandomAccessFile fd) throws IOException {
		fd.seek(0);
		fd.write(VERSION_ID);

		//Last Update 등 먼저 기록할 Control Data
		setControlBuff();
		// The length prefix lets read() size the control buffer before it knows the datasources.
		fd.writeInt(_control_buff.length);
		fd.write(_control_buff);

		//Property 필드
		fd.writeLong(_pdp_step);
		fd.writeBoolean(_immediate);

		if (_attribute != null) {
			fd.writeInt(_attribute.length);
			for (int i = 0; i < _attribute.length; i++) {
				fd.writeDouble(_attribute[i]);
			}
		} else {
			fd.writeInt(0);
		}

		//DataSource 필드
		fd.writeInt(_datasources.length);

		for (int i = 0; i < _datasources.length; i++) {
			_datasources[i].write(fd);
		}
	}

	/**
	 * Rewrites the header only; row data is not touched.
	 */
	public void write() throws IOException {
		boolean bopen = false;
		try {
			RandomAccessFile fd = _file.openReadWrite();
			bopen = true;
			write(fd);
		} finally {
			if (bopen) {
				_file.close();
			}
		}
	}

	/**
	 * Control Data 업데이트
	 * @param fd
	 * @throws IOException
	 */
	private void updateWrite(RandomAccessFile fd) throws IOException {
		// Skips the signature and the int length, then overwrites the control block in place. This
		// requires the buffer to keep the length it had when the file was created.
		fd.seek(VERSION_ID.length + 4);
		setControlBuff();
		fd.write(_control_buff);
	}

	/**
	 * Control Buffer 세팅
	 * file pointer 이동을 최소화 하기 위함..
	 */
	private void setControlBuff() {

		// Sized once on first use: 8 bytes for the timestamp, 24 per datasource and 24 per
		// archive. Two datasources with 3 archives each give 8 + 48 + 144 = 200 bytes.
		if (_control_buff == null) {
			int size = _datasources.length * 24;
			for (int i = 0; i < _datasources.length; i++) {
				size += _datasources[i].getArchiveSize() * 24;
			}
			//_last_update  8 byte
			size += 8;

			//Control Data Buffer
			_control_buff = new byte[size];
		}

		int pos = 0;
		//Write Last Update Time Stamp
		writeBuffLong(_control_buff, pos, _last_update);
		pos += 8;

		for (int i = 0; i < _datasources.length; i++) {
			writeBuffDouble(_control_buff, pos, _datasources[i].getLastValue());
			pos += 8;
			writeBuffLong(_control_buff, pos, _datasources[i].getUnknownSeconds());
			pos += 8;
			writeBuffDouble(_control_buff, pos, _datasources[i].getPDPValue());
			pos += 8;
			Archive[] archives = _datasources[i].getArchives();
			for (int j = 0; j < archives.length; j++) {
				writeBuffLong(_control_buff, pos, archives[j].getCurrentRow());
				pos += 8;
				writeBuffDouble(_control_buff, pos, archives[j].getCDPValue());
				pos += 8;
				writeBuffLong(_control_buff, pos, archives[j].getCDPUnknownCount());
				pos += 8;
			}
		}
	}

	private static void writeBuffLong(byte[] buff, int off, long v) {
		buff[off] = (byte) (((v >>> 56) & 0xFF));
		buff[off + 1] = (byte) (((v >>> 48) & 0xFF));
		buff[off + 2] = (byte) (((v >>> 40) & 0xFF));
		buff[off + 3] = (byte) (((v >>> 32) & 0xFF));
		buff[off + 4] = (byte) (((v >>> 24) & 0xFF));
		buff[off + 5] = (byte) (((v >>> 16) & 0xFF));
		buff[off + 6] = (byte) (((v >>> 8) & 0xFF));
		buff[off + 7] = (byte) (((v >>> 0) & 0xFF));
	}

	private static void writeBuffDouble(byte[] buff, int off, double v) {
		writeBuffLong(buff, off, Double.doubleToLongBits(v));
	}

	private static long readBuffLong(byte[] buff, int off) {
		return (((long) (buff[off] & 0xFF)) << 56) +
			(((long) (buff[off + 1] & 0xFF)) << 48) +
			(((long) (buff[off + 2] & 0xFF)) << 40) +
			(((long) (buff[off + 3] & 0xFF)) << 32) +
			(((long) (buff[off + 4] & 0xFF)) << 24) +
			(((long) (buff[off + 5] & 0xFF)) << 16) +
			(((long) (buff[off + 6] & 0xFF)) << 8) +
			(((long) (buff[off + 7] & 0xFF)) << 0);
	}

	private static double readBuffDouble(byte[] buff, int off) {
		return Double.longBitsToDouble(readBuffLong(buff, off));
	}

	/*
	 * DataSource 생성
	 */

	/**
	 * DataSource를 생성한다.
	 * @param name DataSource Name
	 * @param type DataSourceType
	 * @return 생성된 DataSource
	 */
	public DataSource createDataSource(String name, int type) {
		return new DataSource(this, name, type);
	}

	/**
	 * DataSource를 생성한다.
	 * @param name DataSource Name
	 * @param type DataSourceType
	 * @param min DataSource 최소 Limit
	 * @param max DataSource 최대 Limit
	 * @return 생성된 DataSource
	 */
	public DataSource createDataSource(String name, int type, double min, double max) {
		return new DataSource(this, name, type, min, max);
	}

	/**
	 * DataSource를 생성한다.
	 *
	 * @param name DataSource Name
	 * @param type DataSourceType
	 * @param mrhb DataSource MaxHeartbeat
	 * @param min DataSource 최소 Limit
	 * @param max DataSource 최대 Limit
	 * @return 생성된 DataSource
	 */
	public DataSource createDataSource(String name, int type, long mrhb, double min, double max) {
		return new DataSource(this, name, type, mrhb, min, max);
	}

	/**
	 * Database에 생성된 DataSource 등록
	 * @param ds
	 */
	public void addDataSource(DataSource ds) {
		// Registration order fixes the file layout, so it must be complete before create().
		if (_datasources == null) {
			_datasources = new DataSource[1];
			_datasources[0] = ds;
		} else {
			DataSource[] newdatasources = new DataSource[_datasources.length + 1];
			System.arraycopy(_datasources, 0, newdatasources, 0, _datasources.length);
			newdatasources[_datasources.length] = ds;
			_datasources = newdatasources;
		}
	}

	/**
	 * 등록된 DataSource 가져오기 by NAME
	 * @param name
	 * @return
	 */
	public DataSource getDataSource(String name) {
		if (_datasources == null || name == null) {
			return null;
		}
		for (int i = 0; i < _datasources.length; i++) {
			if (name.equals(_datasources[i].getName())) {
				return _datasources[i];
			}
		}
		return null;
	}

	/**
	 * ARCHIVE를 생성한다.
	 * Default로 XFF는 50%이다.
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param steps PDP의 기준 step(step * PDP로 기간계산 )
	 * @param row_count 필요 Row 수
	 */
	public void addArchive(int cf, long steps, long row_count) {
		addArchive(cf, 0.5, steps, row_count);
	}

	/**
	 * ARCHIVE를 생성한다.
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param steps PDP의 기준 step(step * PDP로 기간계산 )
	 * @param row_count 필요 Row 수
	 */
	public void addArchive(int cf, double xff, long steps, long row_count) {
		// Adds an archive only to datasources registered so far, so call it after every
		// addDataSource().
		for (int i = 0; i < _datasources.length; i++) {
			_datasources[i].addArchive(_datasources[i].createArchive(cf, xff, steps, row_count));
		}
	}

	/**
	 * DataSource를 업데이트 하기위한 Updater를 생성하여 반환한다.
	 */
	public Updater createUpdater(boolean bthread) {
		return new Updater(this, bthread);
	}

	/**
	 * New attributes start as NaN. A size of 0 or less removes them, and getAttributeSize() then
	 * returns -1.
	 */
	public void setAttributeSize(int size) {
		if (size > 0) {
			_attribute = new double[size];
			for (int i = 0; i < _attribute.length; i++) {
				_attribute[i] = Double.NaN;
			}
		} else {
			_attribute = null;
		}
	}

	public void setAttribute(int index, double value) {
		_attribute[index] = value;
	}

	public int getAttributeSize() {
		return _attribute == null ? -1 : _attribute.length;
	}

	public double getAttribute(int index) {
		return _attribute[index];
	}

	/*
	 * Database Update
	 */

	/**
	 * DataSource 갯수가 하나인 데이타베이스 인 경우 업데이트 쉽게 처리함
	 * 현재의 타임스탬프로 업데이트 처리
	 * @param value
	 * @throws IOException
	 */
	public void update(double value) throws IOException {
		update(new double[] { value });
	}

	/**
	 * 특정 타임스탬프로 데이타베이스 업데이트
	 * @param time
	 * @param value
	 * @throws IOException
	 */
	public void update(long time, double value) throws IOException {
		update(time, new double[] { value });
	}

	/**
	 * DataSource가 멀티인 데이타베이스에 대한 업데이트 처리
	 * 현재의 타임 스탬프로 업데이트 처리
	 * @param values
	 * @throws IOException
	 */
	public void update(double[] values) throws IOException {
		update(System.currentTimeMillis() / 1000, values);
	}

	public void update(long time, double[] values) throws IOException {
		// Requires at least one datasource.
		if (_datasources == null || _datasources.length == 0) {
			throw new IllegalStateException("");
		}

		boolean bopen = false;
		RandomAccessFile fd = null;
		try {

			// [마지막 DB Update] 와 [이번 Update]의 시간차 값!
			//고려해야 할 변수
			//	proc : process
			//	occu : occurred
			long proc_pdp_age = _last_update % _pdp_step;
			long proc_pdp_st = _last_update - proc_pdp_age;
			long occu_pdp_age = time % _pdp_step;
			long occu_pdp_st = time - occu_pdp_age;

			long interval = time - _last_update;
			long pre_int;
			long post_int;
			if (occu_pdp_st > proc_pdp_st) {
				//전/후 2개의 PDP 걸쳐있음
				pre_int = occu_pdp_st - _last_update;
				post_int = occu_pdp_age;
			} else {
				//전/후 같은 PDP
				pre_int = interval;
				post_int = 0;
			}

			//고려해야 할 로컬 변수
			// ds : DataSource
			// newvalue : 이번 업데이트에 추가된 값
			DataSource ds = null;
			double value = 0.0;
			for (int dscount = 0; dscount < _datasources.length; dscount++) {
				ds = _datasources[dscount];
				//newvalue : 새로 추가될 값
				value = (values != null && dscount < values.length) ? values[dscount] : Double.NaN;
				double newvalue = Double.NaN;

				// A value counts only when the gap since the last update is no longer than the
				// heartbeat. Otherwise the whole interval is unknown.
				if (!Double.isNaN(value) && ds.getMinHeartbeat() >= interval) {
					double rate = Double.NaN;
					int dstype = ds.getType();
					switch (dstype) {
						case 1:
							newvalue = value * interval;
							rate = value;
							break;

						case 2:
						case 3:

							// The first sample has no previous value, so it is unknown but is
							// still stored as the last value.
							if (!Double.isNaN(ds.getLastValue())) {
								newvalue = value - ds.getLastValue();
								// Type 2 wraps negative differences. The additions add up step by
								// step to 2^16, then 2^32, then 2^64, so the first one that makes
								// the difference non-negative wins.
								if (dstype == 2) {
									//카운터 오버플로우 보정
									if (newvalue < 0) {
										newvalue += 65536;
									}
									if (newvalue < 0) {
										newvalue += 4294901760L;
									}
									if (newvalue < 0) {
										newvalue += 18446744069414584320d;
									}
								}
								rate = newvalue / interval;
							} else {
								//등록된 LAST 값이 없으면 UNKNOWN
								newvalue = Double.NaN;
							}
							//마지막 업데이트 값 셋팅
							ds.setLastValue(value);
							break;

						case 4:
							newvalue = value;
							rate = value / interval;
							break;
					}

					//min/max 범위를 벗어나면 업데이트 하지 않도록 한다.
					if (!Double.isNaN(rate)
						&& ((!Double.isNaN(ds.getMax()) && rate > ds.getMax())
							|| (!Double.isNaN(ds.getMin()) && rate < ds.getMin()))) {
						newvalue = Double.NaN;
					}
				}

				//초과되는 구간 측정
				double tmpvalue;
				//Database Update 프로세스
				//	이번 입력값이 현재의 PDP 구간 내에 있는경우
				if (proc_pdp_st == occu_pdp_st) {
					//이번 입력값이 Unknown Sec인경우 PDP의 kwn_sec 누적
					if (Double.isNaN(newvalue)) {
						ds.addUnknownSeconds(interval);
					} else {
						//값 누적(이 PDP에서 최종 업데이트 해야할 값)
						ds.addPDPValue(newvalue);
					}
				} else {
					// The sample is split proportionally across the boundary. For example, 500
					// over an interval of 250 puts 400 into the old PDP (pre_int 200) and 100 into
					// the new one (post_int 50).
					if (Double.isNaN(newvalue)) {
						//UnkownSeconds += PreInt
						ds.addUnknownSeconds(pre_int);
					} else {
						//PDP += (NewVal / Interval) * PreInt
						ds.addPDPValue(newvalue / interval * pre_int);
					}

					//이전 PDP의 최종 업데이트 값이다.
					if (ds.getUnknownSeconds() <= ds.getMinHeartbeat() &&
						(occu_pdp_st - proc_pdp_st) > ds.getUnknownSeconds()) {
						//Rate = (PDP_Val / (Occur_PDP_St - Proc_PDP_St - Unkwn_Sec))
						tmpvalue = ds.getPDPValue() /
							(occu_pdp_st - proc_pdp_st - ds.getUnknownSeconds());
					} else {
						//이전 구간이 모두 Unknwon
						tmpvalue = Double.NaN;
					}

					//start next PDP
					if (Double.isNaN(newvalue)) {
						//현재 업데이트가 Unknown이라면 Unknwon_Secs는 이 업데이트만의
						//Unknown PostInt 인 범위까지만 인정된다.
						ds.setUnknownSeconds(post_int);
						ds.setPDPValue(0.0);
					} else {
						ds.setUnknownSeconds(0);
						ds.setPDPValue(newvalue / interval * post_int);
					}

					Archive[] archives = ds.getArchives();

					for (int i = 0; i < archives.length; i++) {
						// Visits each PDP boundary after the processed one, up to and including
						// the new one. A row advances only on boundaries that are multiples of
						// steps * pdp_step, counted from time zero. The row advances before the
						// consolidated value is written.
						long pdp_st = proc_pdp_st + _pdp_step;
						while (pdp_st <= occu_pdp_st) {
							//Consolidate Interval에 PDP가 들어가는 시점에서만
							// CDP Row 이동
							if (pdp_st % (archives[i].getSteps() * _pdp_step) == 0) {
								archives[i].incCurrentRow();
							}

							//Do Update ...

							//1. 유실 여부
							//2. 유효 데이터
							if (Double.isNaN(tmpvalue)) {
								//Unknown PDP 누적
								archives[i].incCDPUnknownCount();
							} else {
								//추가된 PDP에 대해서 CDP 업데이트 해야한다.
								if (Double.isNaN(archives[i].getCDPValue())) {
									archives[i].setCDPValue(tmpvalue);
								} else {
									//Consolidation Function(AVG, MIN, MAX, LAST)
									switch (archives[i].getCF()) {
										case 1:
											archives[i].addCDPValue(tmpvalue);
											break;

										case 2:
											if (tmpvalue < archives[i].getCDPValue()) {
												archives[i].setCDPValue(tmpvalue);
											}
											break;

										case 3:
											if (tmpvalue > archives[i].getCDPValue()) {
												archives[i].setCDPValue(tmpvalue);
											}
											break;

										case 4:
											archives[i].setCDPValue(tmpvalue);
											break;
									}
								}
							}

							//CDP Interval에 도달한 경우
							if (pdp_st % (archives[i].getSteps() * _pdp_step) == 0) {
								//xff(unknown) 채크해서 처리
								if (archives[i].getCDPUnknownCount() > archives[i].getSteps() * archives[i].getXFF()) {
									archives[i].setCDPValue(Double.NaN);
								} else {

									if (archives[i].getCF() == 1) {
										//Unknown이 아닌 값의 평균
										archives[i].setCDPValue(archives[i].getCDPValue() / (archives[i].getSteps() - archives[i].getCDPUnknownCount()));
									}
								}
								//즉시 업데이트 설정이 되었다면 즉시 파일 업데이트
								if (_immediate) {
									// The file is opened at most once per update and closed in
									// finally only if it was opened.
									if (!bopen) {
										fd = _file.openReadWrite();
										bopen = true;
									}
									archives[i].writeValue(fd, archives[i].getCDPValue());
								}

								// The CDP is reset for the next interval whether or not the value
								// was written.
								archives[i].setCDPValue(Double.NaN);
								archives[i].setCDPUnknownCount(0);
							}

							pdp_st += _pdp_step;
						}
					}
				}
			}
			// Advances even when every value was unknown.
			_last_update = time;

			//Do Base Information Update..

			//		저장해야 할 자료
			//		PDP Data Source : RRD STuff
			//		Last DataBase Update Time
			//		Archive Infomation(CDP)
			if (_immediate) {
				if (!bopen) {
					fd = _file.openReadWrite();
					bopen = true;
				}
				updateWrite(fd);
			}
		} finally {
			if (bopen) {
				_file.close();
			}
		}
	}

	/**
	 * 데이타 베이스에서 데이타 가져오기
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param start 시작 Time Stamp
	 * @param end 끝 Time Stamp
	 * @param step  Fetch 시 CDP Interval
	 * @throws IOException
	 * @throws IllegalStateException
	 * @return FecthData[]
	 */
	public FetchData[] fetch(int cf, long start, long end, long step) throws IOException, IllegalStateException {
		return doFetch(null, cf, start, end, step);
	}

	/**
	 * 데이타 베이스에서 데이타 가져오기
	 * @param dsname DataSource Name(대소문자 구분)
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param start 시작 Time Stamp
	 * @param end 끝 Time Stamp
	 * @param step  Fetch 시 CDP Interval
	 * @throws IOException
	 * @throws IllegalStateException
	 * @return FecthData
	 */
	public FetchData fetch(String dsname, int cf, long start, long end, long step) throws IOException, IllegalStateException {
		// Returns null when no datasource has this name.
		return doFetch(dsname, cf, start, end, step)[0];
	}

	/**
	 * Fetch Control
	 * @param dsname 데이타 소스 지정(전체 DataSource 대상인 경우 null)
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param start 시작 Time Stamp
	 * @param end 끝 Time Stamp
	 * @param step  Fetch 시 CDP Interval
	 * @throws IOException
	 * @throws IllegalStateException
	 * @return FecthData[]
	 */
	private FetchData[] doFetch(String dsname, int cf, long start, long end, long step) throws IOException, IllegalStateException {

		// archive 중에 가장 여기에 적절한 archive 선정에 필요한 로컬 변수
		boolean first_full = true;
		boolean first_part = true;
		long best_step_diff = 0;
		int best_full_rra = 0;
		long tmp_match = 0;
		long best_match = 0;
		int best_part_rra = 0;

		FetchData[] result = null;
		if (dsname == null) {
			result = new FetchData[_datasources.length];
		} else {
			//특정 DataSource만 FETCH
			result = new FetchData[1];
		}

		try {
			RandomAccessFile fd = _file.openRead();
			int dindex = 0;
			for (int dsi = 0; dsi < _datasources.length; dsi++) {
				DataSource ds = _datasources[dsi];
				if (dsname == null || ds.getName().equals(dsname)) {

					Archive[] archives = ds.getArchives();

					// 적절한 아카이브 찾기
					for (int ari = 0; ari < archives.length; ari++) {
						Archive ar = archives[ari];
						if (ar.getCF() != cf) {
							continue;
						}

						// 마지막 업데이트에 대한 가장 가까운 시간
						long cal_end = _last_update - _last_update % (ar.getSteps() * _pdp_step);

						// archive 시작 시간
						long cal_start = cal_end - ar.getSteps() * ar.getRowCount() * _pdp_step;

						//step 차이
						long tmp_step_diff = Math.abs(step - _pdp_step * ar.getSteps());

						//full match?
						long full_match = end - start;

						// An archive that fully covers [start, end] is preferred, choosing the
						// step closest to the request. Otherwise the archive with the largest
						// overlap wins, with ties going to the closer step. An archive with a
						// different CF is never chosen, and none at all throws.
						if (!(cal_end >= end && cal_start <= start)) {
							//fullmatch fail?

							tmp_match = full_match;
							//start 까지
							if (cal_start > start) tmp_match -= (cal_start - start);

							//end 까지
							if (cal_end < end) tmp_match -= (end - cal_end);
							if (first_part ||
								best_match < tmp_match ||
								(best_match == tmp_match && tmp_step_diff < best_step_diff)) {
								//first_part OR
								//Current best_match < matched "Just now" OR
								//		(matched prvew == matched now) and smaller interval
								first_part = false;
								best_match = tmp_match;
								best_step_diff = tmp_step_diff;
								best_part_rra = ari;
							}
						} else {
							if (first_full || tmp_step_diff < best_step_diff) {
								first_full = false;
								best_step_diff = tmp_step_diff;
								best_full_rra = ari;
							}
						}
					}

					int chosen_rra = 0;
					//전체 매치가 없으면 부분 매치, 둘 다 없으면 실패
					if (!first_full) {
						chosen_rra = best_full_rra;
					} else if (!first_part) {
						chosen_rra = best_part_rra;
					} else {
						throw new IllegalStateException();
					}

					Archive ar = archives[chosen_rra];

					//step 값의 정규화
					step = ar.getSteps() * _pdp_step;

					// Normalize start and end and fall within it...
					start = start - (start % step);
					if (end % step != 0) {
						end = end + step - (end % step); // next one
					}

					double[] values = new double[(int) ((end - start) / step) + 1];
					int vindex = 0;

					result[dindex] = new FetchData(start, end, step);
					long rra_end_time = _last_update - _last_update % step;
					long rra_start_time = rra_end_time - step * (ar.getRowCount() - 1);

					// Offsets can be negative. Positions outside the archive produce NaN instead
					// of reads.
					long start_offset = (start - rra_start_time) / step;
					long end_offset = (rra_end_time - end) / step;

					// The current row holds the newest CDP, so the oldest is the next row,
					// wrapping at rowCount.
					long rra_pointer = ar.getCurrentRow() + 1;
					if (start_offset > 0) {
						rra_pointer += start_offset;
					}

					for (long l = start_offset; l < ar.getRowCount() - end_offset; l++) {
						if (l < 0 || l >= ar.getRowCount()) {
							values[vindex] = Double.NaN;
						} else {
							if (rra_pointer >= ar.getRowCount()) {
								rra_pointer -= ar.getRowCount();
							}
							values[vindex] = ar.readValue(fd, rra_pointer);
							rra_pointer++;
						}
						vindex++;
					}
					result[dindex].setValues(values);
					dindex++;
				}
			}
		} finally {
			_file.close();
		}
		return result;
	}

	/**
	 * DataSource에서 Archive 의 크기를 설정하여 리듀스된 결과를 리턴
	 * @param dsname DataSource Name(대소문자 구분)
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param start 시작 Time Stamp
	 * @param end 끝 Time Stamp
	 * @param step  Fetch 후 Reduce 크기
	 * @throws IOException
	 * @throws IllegalStateException
	 * @return
	 */
	public FetchData fetchReduce(String dsname, int cf, long start, long end, long step) throws IOException {
		FetchData fetchdata = fetch(dsname, cf, start, end, step);
		// Reduces only when the archive step is finer than the requested step.
		if (fetchdata != null && fetchdata.getStep() < step) {
			doReduce(cf, step, fetchdata);
		}
		return fetchdata;
	}

	/**
	 * DataSource에서 Archive 의 크기를 설정하여 리듀스된 결과를 리턴
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param start 시작 Time Stamp
	 * @param end 끝 Time Stamp
	 * @param step  Fetch 후 Reduce 크기
	 * @throws IOException
	 * @throws IllegalStateException
	 * @return
	 */
	public FetchData[] fetchReduce(int cf, long start, long end, long step) throws IOException {
		FetchData[] fetchdata = fetch(cf, start, end, step);
		if (fetchdata != null) {
			for (int i = 0; i < fetchdata.length; i++) {
				if (fetchdata[i].getStep() < step) {
					doReduce(cf, step, fetchdata[i]);
				}
			}
		}
		return fetchdata;
	}

	/**
	 * FecthData Reduce
	 * @param cf Consolidate Function(AVERAGE, MIN, MAX, LAST)
	 * @param step  Reduce 크기
	 * @param fetchdata 가공될 데이타
	 */
	private static void doReduce(int cf, long step, FetchData fetchdata) {

		long cur_step = fetchdata.getStep();
		double[] values = fetchdata.getValues();

		// Rounds up. For example, a step of 300 with a request of 1000 gives a factor of 4 and a
		// new step of 1200.
		int reduce_factor = (int) Math.ceil((double)step / cur_step);

		fetchdata.setStep(cur_step * reduce_factor);

		int dstptr = 0;
		int srcptr = 0;
		int row_cnt = (int) ((fetchdata.getEnd() - fetchdata.getStart()) / cur_step + 1);

		// destination init
		int end_offset = (int) (fetchdata.getEnd() % fetchdata.getStep());
		if (end_offset != 0) {
			end_offset = (int) (fetchdata.getStep() - end_offset);
		}
		int start_offset = (int) (fetchdata.getStart() % fetchdata.getStep());
		fetchdata.setEnd(fetchdata.getEnd() + end_offset);
		fetchdata.setStart(fetchdata.getStart() - start_offset);

		// Results are written into the same array. Each block is read before its slot is written,
		// so the write index never overtakes unread input.
		dstptr++;
		int skiprows = 0;

		//Destination 초기 셋팅
		if (start_offset == 0) {
			srcptr++;
			row_cnt--;
		} else if (start_offset != cur_step) {
			// A partial leading bucket is skipped and emitted as NaN.
			skiprows = (int) ((fetchdata.getStep() - start_offset) / cur_step + 1);
			srcptr += skiprows;
			row_cnt -= skiprows;
			values[dstptr++] = Double.NaN;
		}
		if (end_offset != 0) {
			skiprows = (int) ((fetchdata.getStep() - end_offset) / cur_step);
			row_cnt -= skiprows;
		}
		while (row_cnt >= reduce_factor) {
			double newval = Double.NaN;
			int validval = 0;
			// NaN inputs are ignored. CF 1 is averaged over the valid count, and a bucket with no
			// valid inputs is NaN.
			for (int i = 0; i < reduce_factor; i++) {
				if (!Double.isNaN(values[srcptr + i])) {
					validval++;

					if (Double.isNaN(newval)) {
						newval = values[srcptr + i];
					} else {
						switch (cf) {
							case 1:
								newval = newval + values[srcptr + i];
								break;
							case 2:
								if (newval > values[srcptr + i]) {
									newval = values[srcptr + i];
								}
								break;
							case 3:
								if (newval < values[srcptr + i]) {
									newval = values[srcptr + i];
								}
								break;
							case 4:
								newval = values[srcptr + i];
								break;
						}
					}
				}
			}
			if (validval == 0) {
				newval = Double.NaN;
			} else if (cf == 1) {
				newval /= (double) validval;
			}
			values[dstptr++] = newval;
			srcptr += reduce_factor;
			row_cnt -= reduce_factor;
		}

		//아직 마지막이 보정 안됨(마지막 보정)
		if (end_offset != 0) {
			// A partial trailing bucket is emitted as NaN.
			values[dstptr++] = Double.NaN;
		}

		// double[] values 사이즈 만큼만 새로 할당
		//여분의 빈공간을 가지는 관계로 새로 데이타가 실질적으로 들어간 부분 만큼만 새로 할당함
		double[] newvalues = new double[dstptr];
		System.arraycopy(values, 0, newvalues, 0, dstptr);
		fetchdata.setValues(newvalues);
	}
}
