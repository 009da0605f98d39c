/*
 * Accepts socket connections from allowed hosts and gives each one a daemon thread that reads
 * serialized logging events. Each event is replayed into a logger repository chosen by the
 * sender's address and service name. Registered hierarchy items form a shared list, and each new
 * connection copies the matching items into its own map, so items added later do not reach
 * connections that are already open. Deserialization is limited to a package allowlist, an
 * optional listener is told of connects and disconnects, and exit stops accepting.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.monitor.util.HostGroup;
import com.pelvonia.log.LogManager;
import com.pelvonia.log.spi.LoggerRepository;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogServer extends Thread 
{
    public final static int DEFAULT_PORT = 29898;
    
    private volatile boolean		_exit = false;
    private ServerSocket     		_serverSocket = null;
    private HostGroup	 	        _allowhost = new HostGroup();
    private ILogServerEvent         _event = null;
    private HierarchyList           _hlist = new HierarchyList();
    
    public LogServer() throws Exception {
	this(DEFAULT_PORT, null);
    }

    public LogServer(int port) throws Exception {
	this(port, null);
    }

    public LogServer(int port, String configfilename) throws Exception {
	if(configfilename != null) {
	    Logger.configure(configfilename);
	}
	// The loopback address is allowed from the start, because getByName(null) resolves to it, so
	// local clients work without any addAllowHost call.
	_allowhost.add(InetAddress.getByName(null));
	_serverSocket = new ServerSocket(port);
    }
    
    public void setEvent(ILogServerEvent event) {
	_event = event;
    }
    
    public void addAllowHost(String host) {
	_allowhost.add(host);
    }
    
    public void addHierarchy(InetAddress address, String servicename, String conffilename) {
	_hlist.add(
	    new HierarchyItem(address, servicename, conffilename));
    }
    
    public void addHierarchy(HierarchyItem newitem) {
	_hlist.add(newitem);
    }
    
    public void exit() {
	// Closing the socket makes a blocked accept throw, which leaves the loop through the outer
	// catch; the flag alone would only be seen after the next connection arrived.
	_exit = true;
	try {
	    _serverSocket.close();
	} catch(Exception e) {
	}
    }

    public void run() {
	try {
	    while(!_exit) {
		Socket      socket = _serverSocket.accept();
		if(!_allowhost.contains(socket.getInetAddress())) {
		    try {
			socket.close();
		    } catch(Exception e) {
		    }
		    continue;
		}
		if(_event != null) {
		    // 1: client connected
		    _event.run(1, socket.getInetAddress());
		}
		Thread thread;
		try {
		    // The constructor reads the object stream header on this accepting thread, so the loop
		    // waits here until the client sends that header.
		    thread = new LogThread(socket);
		} catch(Exception e) {
		    // a client that closes before sending the stream header ends only its connection
		    try {
			socket.close();
		    } catch(Exception ignore) {
		    }
		    continue;
		}
		thread.setName("LogThread");
		thread.setDaemon(true);
		thread.start();				
	    }
	} catch(Exception e) {
	}
    }
    
    
    class LogThread extends Thread {
	
	private Socket 	            	  _socket;
	private InetAddress               _address;
	private ObjectInputStream 		  _ois;
	private HierarchyMap              _hmap = null;
	    
	LogThread(Socket socket) throws Exception {
	    _socket = socket;
	    _address = socket.getInetAddress();
	    _ois = new ObjectInputStream(socket.getInputStream()) {
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc)
		    throws IOException, ClassNotFoundException {
		    if(!isAcceptedClass(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "class not accepted in log stream");
		    }
		    return super.resolveClass(desc);
		}
		@Override
		protected Class<?> resolveProxyClass(String[] interfaces)
		    throws IOException, ClassNotFoundException {
		    throw new InvalidClassException("proxy classes not accepted in log stream");
		}
	    };
	    _hmap = _hlist.getMap(_address);
	}
	    
	public void run() {
	    // Any exception, including EOFException when the client closes the stream, ends the loop,
	    // and every one of them falls through to the same disconnect handling.
	    try {
		for(;;) {
		    LoggingEvent  levent = (LoggingEvent)_ois.readObject();
		    LoggerRepository hierarchy = null;
		    String         servicename = null;
		    // Only an ALoggingEvent carries a service name and is stamped with the sender address;
		    // other events use the null service name in the lookup below.
		    if(levent instanceof ALoggingEvent) {
			((ALoggingEvent)levent).setAddress(_address);
			servicename = ((ALoggingEvent)levent).getServiceName();
		    }
		    hierarchy = _hmap.get(servicename);
		    com.pelvonia.log.Logger cat = hierarchy.getLogger(levent.getLoggerName());
		    if(levent.getLevel().isGreaterOrEqual(cat.getEffectiveLevel())) {
			cat.callAppenders(levent);
		    }
		}
	    }
	    catch(EOFException e) {
	    }
	    catch(SocketException e) {
	    }
	    catch(Exception e) {
	    }
	    if(_event != null) {
		// 2: client disconnected
		_event.run(2, _socket.getInetAddress());
	    }
	    try {
		_ois.close();
	    } catch(Exception e) {
	    }
	}
    }

    private static class HierarchyList {

        private List<HierarchyItem> _hlist = new ArrayList<HierarchyItem>();
	
	public HierarchyList() {
	}
	
        public synchronized void add(HierarchyItem newitem) {
	    for(Iterator<HierarchyItem> it=_hlist.iterator();it.hasNext();) {
		HierarchyItem item = it.next();
		// An item is a duplicate when both its address and its service name equal an existing
		// item's, with null matching only null; a duplicate is ignored, so the first registration
		// wins.
		if(
		    (newitem.getAddress() == null && item.getAddress() != null) ||
		    (newitem.getAddress() != null && !newitem.getAddress().equals(item.getAddress()))
		)
		    continue;
		if(
		    (newitem.getServiceName() == null && item.getServiceName() != null) ||
		    (newitem.getServiceName() != null && !newitem.getServiceName().equals(item.getServiceName()))
		)
		    continue;
		return;
	    }
	    _hlist.add(newitem);
	}
	
	public synchronized HierarchyMap getMap(InetAddress address) {
	    HierarchyMap map = new HierarchyMap();
	    InetAddress iadd;
	    for(Iterator<HierarchyItem> it=_hlist.iterator();it.hasNext();) {
		HierarchyItem item = it.next();
		iadd = item.getAddress();
		// Items with a null address apply to every client; the others apply only to their exact
		// address.
		if(iadd != null && !iadd.equals(address))
		    continue;
		map.add(item);
	    }
	    return(map);
	}
    }
	
    private static class HierarchyMap {
	
	private Map<String, HierarchyItem>    _hmap;
	private Map<String, HierarchyItem>  _hdef;
	
	public HierarchyMap() {
	    _hmap = new HashMap<String, HierarchyItem>();
	    _hdef = new HashMap<String, HierarchyItem>();
	}
	
	public synchronized LoggerRepository get(String servicename) {
	    // Lookup order is: the address-specific item for the service, then the wildcard item for
	    // it, then the specific and then the wildcard item for the null service, and finally the
	    // global repository. For example, service "billing" with only a wildcard null-service item
	    // registered resolves to that item.
	    HierarchyItem hitem = _hmap.get(servicename);
	    if(hitem == null)
		hitem = _hdef.get(servicename);
	    if(hitem == null)
		hitem = _hmap.get(null);
	    if(hitem == null)
		hitem = _hdef.get(null);
	    return(hitem == null? LogManager.getLoggerRepository(): hitem.get());
	}
	
	public synchronized void add(HierarchyItem item) {
	    // Wildcard items go to _hdef, so an address-specific item with the same service name takes
	    // precedence in get.
	    if(item.getAddress() == null) {
		_hdef.put(item.getServiceName(), item);
	    }
	    else {
		_hmap.put(item.getServiceName(), item);
	    }
	}
    }

    private static boolean isAcceptedClass(String name) {
	int i = 0;
	// Array descriptors are reduced to their element type: "[I" has a one-letter primitive code
	// and is accepted at once, "[Ljava.util.List;" is checked as java.util.List, and any other
	// form is refused.
	while(i < name.length() && name.charAt(i) == '[')
	    i++;
	if(i > 0) {
	    String elem = name.substring(i);
	    if(elem.length() == 1)
		return true;
	    if(elem.startsWith("L") && elem.endsWith(";"))
		name = elem.substring(1, elem.length() - 1);
	    else
		return false;
	}
	int dot = name.lastIndexOf('.');
	// A name without a dot has an empty package and is therefore refused; subpackages are accepted
	// only under the two com.pelvonia log trees.
	String pkg = dot < 0 ? "" : name.substring(0, dot);
	return pkg.equals("java.lang") || pkg.equals("java.util") ||
	    pkg.equals("java.net") || pkg.equals("java.io") ||
	    pkg.equals("com.pelvonia.log") || pkg.startsWith("com.pelvonia.log.") ||
	    pkg.equals("com.pelvonia.asteria.log") || pkg.startsWith("com.pelvonia.asteria.log.");
    }

    public static void main(String args[]) {
    }

}
