/*
 * Runs a peer-membership service over one multicast group and a TCP port with the same number.
 * Each instance picks a random ID, and a heartbeat thread multicasts a small packet carrying that
 * ID, its group number, a heartbeat type and its local address. A receiving thread records other
 * members in the Manager map and posts join or leave events, and a sweep thread drops members
 * whose heartbeats stop. A TCP command server hands out group numbers to known members, and the
 * master is the known peer with the lowest assigned group number. The master and list queries and
 * terminate use the Manager that startServer creates.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.OutputCommand;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * 멤버를 관리하는 서버.
 * 
 * <p>
 * 구성 멤버와 멤버가 가진 정보를 관리한다.
 * </p>
 */
public class MemberServer
{

	/**
	 * 알 수 없는 상태의 Group number 멤버 일 경우 설정된다.
	 */
	public static final short GROUPNO_UNKNOWN = -1;

	/**
	 * Master가 가지는 group number.
	 */
	public static final short GROUPNO_MASTER = 0;

	/**
	 * 정상적인 Heartbeat type.
	 */
	public static final byte HEARTBEATTYPE_NORMAL = 0;

	/**
	 * 정상적인 상태에서 떠나갈 경우의 Heartbeat type.
	 */
	public static final byte HEARTBEATTYPE_LEAVE = 1;

	private int _port;
	/**
	 * Starts as GROUPNO_UNKNOWN unless one is given; it is written big-endian into each heartbeat,
	 * where -1 goes out as the bytes 0xFF 0xFF.
	 */
	private short _groupno = GROUPNO_UNKNOWN;
	private InetAddress _multicastAddress;
	private InetAddress _localhost;

	/**
	 * Heartbeat message layout.
	 * <xmp>
	 * +--------+---------+--------+----------+---------------------+
	 * |   id   | groupno | method | reserved | address size | address |
	 * +--------+---------+--------+----------+---------------------+
	 * |16 bytes|  2bytes | 1 byte | 12 bytes |    1 byte    |  ...    |
	 * +--------+---------+--------+----------+---------------------+
	 * |0     15|16     17|     18 |19      30|      31      | 32 ...  |
	 * +--------+---------+--------+----------+---------------------+
	 * </xmp>
	 */
	public static final int ID_SIZE = 16;
	/**
	 * Random identity that opens every outgoing heartbeat; it is how this instance recognises its
	 * own packets and ignores them.
	 */
	private byte[] _id;
	
	/**
	 * All three values are milliseconds, used with Thread.sleep and currentTimeMillis: a heartbeat
	 * every 1000, a sweep every 2000, and a member is dropped after 5000 without a heartbeat,
	 * roughly five missed ones.
	 */
	private int _heartbeatInterval = 1000;
	private int _managerCheckInterval = 2000;
	private int _managerCheckTimeout = 5000;

	private Manager _manager = null;
	private CommandServer _commandServer = null;
	private HeartbeatThread _heartbeatThread = null;
	private HeartbeatServer _heartbeatServer = null;
	private IEventListener _eventListener = null;

	/**
	 * 32 header bytes plus room for a 16-byte IPv6 address gives 48; an IPv4 heartbeat leaves the
	 * tail zero.
	 */
	private static final int MESSAGE_MAX_SIZE = 48;

	/**
	 * construct.
	 * 
	 * @param group multicast group
	 * @param port multicast port
	 * 
	 * @exception NMONException site monitor exception
	 */
	public MemberServer(String group, int port) throws NMONException
	{
		this(group, port, GROUPNO_UNKNOWN);
	}

	/**
	 * construct.
	 * 
	 * @param group multicast group
	 * @param port multicast port
	 * @param groupno group number
	 * 
	 * @exception NMONException site monitor exception
	 */
	public MemberServer(String group, int port, short groupno) throws NMONException
	{
		_port = port;
		_groupno = groupno;

		try {
			_multicastAddress = InetAddress.getByName(group);
			_localhost = InetAddress.getLocalHost();
		}
		catch (Exception e) {
			throw new NMONException(e);
		}

		_id = new byte[ID_SIZE];
		// The ID is random for each instance, so a restarted process joins as a new member.
		new Random().nextBytes(_id);
	}

	/**
	 * Server 및 heartbeat를 시작한다.
	 * 
	 * @exception NMONException site monitor exception
	 */
	public void start() throws NMONException
	{
		startServer();
		startHeartbeat();
	}

	/**
	 * Server를 시작한다.
	 * 
	 * @exception NMONException site monitor exception
	 */
	public void startServer() throws NMONException
	{
		// The Manager has to exist before the receiving threads start, because both look members
		// up in it; its constructor also starts the sweep thread.
		_manager = new Manager();
		_commandServer = new CommandServer();
		_commandServer.setName("CommandServer");
		_commandServer.start();

		_heartbeatServer = new HeartbeatServer();
		_heartbeatServer.setName("HeartbeatServer");
		_heartbeatServer.start();
	}

	/**
	 * Heartbeat를 시작한다.
	 */
	public void startHeartbeat()
	{
		_heartbeatThread = new HeartbeatThread();
		_heartbeatThread.setName("HeartbeatThread");
		_heartbeatThread.start();
	}

	/**
	 * 종료된다.
	 */
	public void terminate()
	{
		// Each thread is told to exit and then joined, so no heartbeat or command is still being
		// handled when the member map shuts down; the null checks cover threads that were never
		// started.
		if (_commandServer != null) {
			_commandServer.exit();
			try {
				_commandServer.join();
			}
			catch (Exception e) {
			}
		}
		if (_heartbeatServer != null) {
			_heartbeatServer.exit();
			try {
				_heartbeatServer.join();
			}
			catch (Exception e) {
			}
		}
		if (_heartbeatThread != null) {
			_heartbeatThread.exit();
			try {
				_heartbeatThread.join();
			}
			catch (Exception e) {
			}
		}

		// Requires startServer to have run, since that is where the Manager is created.
		_manager.terminate();
	}

	/**
	 * 멤버의 그룹넘버를 설정한다.
	 * 
	 * @param groupno 그룹넘버
	 */
	public void setGroupNo(short groupno)
	{
		_groupno = groupno;

		// Rewrites the group bytes in the heartbeat buffer so the next packet carries the new
		// number; before startHeartbeat, the thread's constructor reads the field instead.
		if (_heartbeatThread != null) _heartbeatThread.setGroupNo();
	}

	/**
	 * 멤버의 그룹넘버를 반환한다.
	 */
	public short getGroupNo()
	{
		return _groupno;
	}

	/**
	 * heartbeat 메세지를 타입을 설정한다.
	 * 
	 * @param htype 타입 정의는 HEARTBEATTYPE_xxx 참고
	 */
	public void setHeartbeatType(byte htype)
	{
		if (_heartbeatThread != null) _heartbeatThread.setHeartbeatType(htype);
	}

	/**
	 * 그룹 이벤트를 리스너가 받을 수 있도록 리스너를 등록한다.
	 * 
	 * @param eventListener listener
	 */
	public void setEventListener(IEventListener eventListener)
	{
		_eventListener = eventListener;
	}

	/**
	 * Master인지 여부를 반환한다.
	 */
	public boolean isMaster()
	{
		// Compares this instance's number with the lowest number among known peers; with no peers
		// that lowest value is Short.MAX_VALUE.
		return _groupno == _manager.getMasterGroupNo();
	}

	/**
	 * 구성된 멤버의 목록을 반환한다.
	 */
	public MemberInfo[] getList()
	{
		return _manager.list();
	}

	/**
	 * Master의 IP 주소를 구한다.
	 * 
	 * @return Master가 없으면 null
	 */
	public InetAddress getMasterAddress()
	{
		if (isMaster()) return _localhost;

		// Otherwise looks for the peer that holds the lowest group number; with no peers nothing
		// matches and null is returned.
		MemberInfo[] minfos = getList();
		short mastergroupno = _manager.getMasterGroupNo();
		for (int i = 0; i < minfos.length; i++) {
			if (minfos[i].getGroupNo() == mastergroupno) {
				return minfos[i].getAddress();
			}
		}
		return null;
	}

	/**
	 * Master에게 명령을 전송하고 결과를 받는다.
	 * 
	 * @param command 명령어
	 * 
	 * @return 결과. null은 에러
	 */
	public String postMasterCommand(String command)
	{
		Socket socket = null;
		InetAddress address = getMasterAddress();
		
		if (address == null) return null;
		
		try {
			// The command goes to the master's command server on the same port number; the master
			// answers only if it knows this host from heartbeats.
			socket = new Socket(address, _port);
			OutputCommand ocom = new OutputCommand(socket);
			ocom.put("X-ACF-Command", command);
			ocom.write();

			InputCommand icom = new InputCommand(socket, 60000);
			icom.read();
			return icom.get("X-ACF-Result");
		}
		catch (Exception e) {
			// Any connect, write or read failure is reported as null, the same as having no
			// master.
			return null;
		}
		finally {
			if (socket != null) {
				try {
					socket.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Synchronized on the server, so listener calls never overlap; calls made from Manager also
	 * hold the Manager lock while the listener runs.
	 */
	synchronized void postEvent(IEvent event)
	{
		if (_eventListener != null) _eventListener.run(event);
	}

	private boolean isMineMessage(byte[] buff)
	{
		// Only the leading ID bytes are compared; a match means the packet carries this instance's
		// own ID.
		if (buff.length < ID_SIZE) return false;

		for (int i = 0; i < ID_SIZE; i++) {
			if (_id[i] != buff[i]) return false;
		}

		return true;
	}

	/**
	 * Heartbeat.
	 * 
	 */
	public class HeartbeatThread extends Thread
	{
		private byte[] _buff;
		private volatile boolean _exit = false;

		public HeartbeatThread()
		{
			// The buffer is built once and resent on each interval; afterwards only the group and
			// type bytes change.
			_buff = new byte[MESSAGE_MAX_SIZE];
			Arrays.fill(_buff, (byte) 0);
			System.arraycopy(_id, 0, _buff, 0, ID_SIZE);
			setGroupNo();
			setHeartbeatType(HEARTBEATTYPE_NORMAL);

			byte[] address = _localhost.getAddress();

			// Offset 31 holds the address length, 4 for IPv4 or 16 for IPv6, and the address bytes
			// start at offset 32, as in the layout above.
			_buff[ID_SIZE + 15] = (byte) address.length;
			System.arraycopy(address, 0, _buff, ID_SIZE + 16, address.length);
		}

		public void exit()
		{
			_exit = true;
			// The interrupt wakes the thread from its sleep, so it sees the flag without waiting
			// out the interval.
			interrupt();
		}

		synchronized void setGroupNo()
		{
			// Big-endian: group 258 becomes 0x01 followed by 0x02.
			_buff[ID_SIZE + 0] = (byte) (_groupno >>> 8);
			_buff[ID_SIZE + 1] = (byte) (_groupno & 0xff);
		}

		synchronized void setHeartbeatType(byte htype)
		{
			_buff[ID_SIZE + 2] = htype;
		}

		public void run()
		{
			while (!_exit) {
				try {
					// Sending under the thread's lock stops setGroupNo or setHeartbeatType from
					// changing the buffer during a send; the sleep sits outside the lock so those
					// setters are not held up.
					synchronized (this) {
						DatagramPacket dp = new DatagramPacket(_buff, _buff.length);
						dp.setAddress(_multicastAddress);
						dp.setPort(_port);

						try (MulticastSocket ms = new MulticastSocket()) {
							ms.send(dp);
						}
					}
					Thread.sleep(_heartbeatInterval);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Manager.
	 * 
	 */
	class Manager
	{

		/**
		 * Members keyed by MemberID; every access, including the sweep's iteration, goes through
		 * the Manager's lock.
		 */
		private Map<MemberID, MemberInfo> _map;
		private ManagerThread _thread = null;

		public Manager()
		{
			_map = new HashMap<MemberID, MemberInfo>();

			_thread = new ManagerThread();
			_thread.setName("ManagerThread");
			_thread.start();
		}

		public void terminate()
		{
			_thread.exit();
			try {
				_thread.join();
			}
			catch (Exception e) {
			}
		}

		public synchronized boolean contains(MemberID id)
		{
			return _map.containsKey(id);
		}

		public synchronized void add(MemberID id, MemberInfo minfo)
		{
			// The join event is posted before the member is stored, so a listener that reads the
			// list during the event does not yet see the new member.
			postEvent(new MemberEventJoinGroup(minfo));
			_map.put(id, minfo);
		}

		public synchronized void remove(MemberID id)
		{
			// Unknown IDs are ignored, so a repeated leave heartbeat posts only one event.
			MemberInfo minfo = get(id);
			if (minfo != null) {
				removeEvent(minfo, new MemberEventLeaveGroup(minfo));
				_map.remove(id);
			}
		}

		private void removeEvent(MemberInfo minfo, IEvent event)
		{
			postEvent(event);
			if (minfo.getGroupNo() == GROUPNO_MASTER) {
			}
		}

		public synchronized MemberInfo get(MemberID id)
		{
			return _map.get(id);
		}

		public synchronized MemberInfo get(InetAddress address)
		{
			// Linear scan; the first member with an equal address is returned.
			Iterator<Map.Entry<MemberID, MemberInfo>> it = _map.entrySet().iterator();
			while (it.hasNext()) {
				MemberInfo minfo = it.next().getValue();
				if (minfo.getAddress().equals(address)) return minfo;
			}
			return null;
		}

		public synchronized MemberInfo[] list()
		{
			// Returns a fresh array, so callers can iterate it without holding the lock.
			MemberInfo[] minfos = new MemberInfo[_map.size()];

			if (_map.size() > 0) {
				int i = 0;
				Iterator<Map.Entry<MemberID, MemberInfo>> it = _map.entrySet().iterator();
				while (it.hasNext()) {
					minfos[i++] = it.next().getValue();
				}
			}

			return minfos;
		}

		public synchronized short getEmptyGroupNo()
		{
			// Returns one above the highest assigned number, starting from the master's 0: peers
			// holding 0, 2 and -1 give 3, and an empty map gives 1.
			short result = GROUPNO_MASTER;
			Iterator<Map.Entry<MemberID, MemberInfo>> it = _map.entrySet().iterator();
			while (it.hasNext()) {
				MemberInfo minfo = it.next().getValue();
				short groupno = minfo.getGroupNo();
				if (groupno != GROUPNO_UNKNOWN && groupno > result) result = groupno;
			}
			return (short) (result + 1);
		}

		synchronized short getMasterGroupNo()
		{
			// Lowest assigned number, ignoring -1; Short.MAX_VALUE when no peer has one.
			short result = Short.MAX_VALUE;
			Iterator<Map.Entry<MemberID, MemberInfo>> it = _map.entrySet().iterator();
			while (it.hasNext()) {
				MemberInfo minfo = it.next().getValue();
				short groupno = minfo.getGroupNo();
				if (groupno != GROUPNO_UNKNOWN && groupno < result) result = groupno;
			}
			return result;
		}

		class ManagerThread extends Thread
		{
			private volatile boolean _exit = false;

			public void exit()
			{
				_exit = true;
				interrupt();
			}

			public void run()
			{
				while (!_exit) {
					try {
						Thread.sleep(_managerCheckInterval);
						// Locking the Manager keeps heartbeats from adding or removing members
						// during the sweep; iterator.remove deletes entries without a
						// ConcurrentModificationException.
						synchronized (Manager.this) {
							Iterator<Map.Entry<MemberID, MemberInfo>> it = _map.entrySet().iterator();
							while (it.hasNext()) {
								MemberInfo minfo = it.next().getValue();
								// A member last heard at time t is dropped at the first sweep
								// after t+5000, so with sweeps every 2000 removal comes between 5
								// and 7 seconds after its last heartbeat.
								if (minfo.getLastTime() + _managerCheckTimeout < System.currentTimeMillis()) {
									removeEvent(minfo, new MemberEventDownGroup(minfo));
									it.remove();
								}
							}
						}
					}
					catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Heartbeat server.
	 * 
	 */
	public class HeartbeatServer extends Thread
	{
		private volatile boolean _exit = false;

		public void exit()
		{
			_exit = true;
			interrupt();
		}

		public void run()
		{
			// Binds the multicast port and joins the group; the null interface leaves the choice
			// of interface to the system.
			try (MulticastSocket ms = new MulticastSocket(_port)){
				ms.joinGroup(new InetSocketAddress(_multicastAddress, 0),
					null);

				// One buffer is reused for every packet; MemberID copies its bytes out before the
				// next receive overwrites them.
				byte[] buff = new byte[MESSAGE_MAX_SIZE];

				while (!_exit) {
					try {
						DatagramPacket dp = new DatagramPacket(buff, buff.length);
						ms.receive(dp);

						if (!isMineMessage(buff)) {
							byte htype = buff[ID_SIZE + 2];
							MemberID id = new MemberID(buff);
							MemberInfo minfo;

							switch (htype) {
							case HEARTBEATTYPE_NORMAL:
								minfo = _manager.get(id);
								if (minfo != null) {
									// A known member only refreshes its timestamp; its group
									// number and address are not read again from later packets.
									minfo.updateLastTime();
								} else {
									// Reads the length byte at offset 31 and the address from
									// offset 32; a length of 4 gives IPv4, and any other length is
									// treated as IPv6.
									InetAddress address = MemberInfo.convertAddress(buff, ID_SIZE + 16, buff[ID_SIZE + 15]);
									
									// Rebuilds the big-endian group number, adding 256 to negative
									// bytes to read them as unsigned: 0xFF 0xFF gives -256 + 255 =
									// -1.
									short groupno = (buff[ID_SIZE+0] < 0) ?
										(short) ((buff[ID_SIZE+0] + 256) << 8) :
										(short) (buff[ID_SIZE+0] << 8);
									groupno +=  (short) ((buff[ID_SIZE+1] < 0) ?
										buff[ID_SIZE+1] + 256 :
										buff[ID_SIZE+1]);
										
									minfo = new MemberInfo(id, address, groupno);
									_manager.add(id, minfo);
								}
								break;
							case HEARTBEATTYPE_LEAVE:
								// A leave heartbeat removes the member at once instead of waiting
								// for the timeout.
								_manager.remove(id);
								break;
							default:
								break;
							}
						}
					}

					catch (Exception e) {
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("resource")
	class CommandServer extends Thread
	{

		private volatile boolean _exit = false;
		private ServerSocket _serverSocket;
		private Object _serverSocketMutex = new Object();

		/**
		 * construct.
		 * 
		 * @exception NMONException site monitor exception
		 */
		public CommandServer() throws NMONException
		{
			try {
				// Opening the socket here makes startServer throw NMONException when the port
				// cannot be bound, before the command thread starts.
				_serverSocket = new ServerSocket(_port);
			}
			catch (Exception e) {
				throw new NMONException("Can not open command server", e);
			}
		}

		public void exit()
		{
			_exit = true;
			// Closing the socket makes a blocked accept throw, which ends the loop once _exit is
			// set; the mutex makes exit wait for a command that is already being handled.
			synchronized (_serverSocketMutex) {
				if (_serverSocket != null) {
					try {
						_serverSocket.close();
					}
					catch (Exception e) {
					}
					_serverSocket = null;
				}
			}
		}

		public void run()
		{
			while (!_exit) {
				Socket acceptSocket = null;

				try {
					acceptSocket = _serverSocket.accept();
					InetAddress acceptAddress = acceptSocket.getInetAddress();

					// Connections from addresses not seen in heartbeats are closed without a reply
					// by the finally block.
					if (_manager.get(acceptAddress) == null) {
						continue;
					}

					synchronized (_serverSocketMutex) {
						InputCommand icom = new InputCommand(acceptSocket);
						icom.read();

						String command = icom.get("X-ACF-Command");
						if (command != null) {
							String result = null;

							if (command.equals("getGroupNo")) {
								MemberInfo minfo = _manager.get(acceptAddress);
								// A caller still at -1 is given the next free number, which is
								// stored on its MemberInfo; a caller that already has a number
								// gets it back unchanged.
								short groupno = GROUPNO_MASTER;
								if (minfo.getGroupNo() == GROUPNO_UNKNOWN) {
									groupno = _manager.getEmptyGroupNo();
									minfo.setGroupNo(groupno);
								} else {
									groupno = minfo.getGroupNo();
								}
							    result = Short.toString(groupno);
							}

							// Unrecognised commands get no reply before the socket is closed.
							if (result != null) {
								OutputCommand ocom = new OutputCommand(acceptSocket);
								ocom.put("X-ACF-Result", result);
								ocom.write();
							}
						}
					}

				}
				catch (Exception e) {
				}
				finally {
					if (acceptSocket != null) {
						try {
							acceptSocket.close();
						}
						catch (Exception e) {
						}
					}
				}
			}

			synchronized (_serverSocketMutex) {
				if (_serverSocket != null) {
					try {
						_serverSocket.close();
					}
					catch (Exception e) {
					}
					_serverSocket = null;
				}
			}
		}
	}
}
