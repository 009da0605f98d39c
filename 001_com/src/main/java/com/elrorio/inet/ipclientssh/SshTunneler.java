package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ssh.util.SshParameters;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * <p>SshTunneler
 * listens on a local port and forwards each accepted connection to a remote
 * host and port through an SSH tunnel (port forwarding).</p>
 */
public class SshTunneler implements SshTunnelerConnection.SshServiceEndListener{

	/**
	 * local port for accepting local request, forwarding to remote address
	 */
	private int portLocal;

	/**
	 * SSH connection parameters
	 */
	private SshParameters params;

	/**
	 * address of remote socket server reached through the SSH tunnel
	 */
	private String remoteIp;

	/**
	 * port of remote socket server reached through the SSH tunnel
	 */
	private int remotePort;

	/**
	 * flag whether the service is running
	 */
	private boolean running = false;

	/**
	 * Active SshTunnelerConnection list
	 */
	private Vector queue = new Vector();

	/**
	 * server socket for accepting connection from client
	 */
	private ServerSocket serverSocket = null;

	/**
	 * Constructor
	 * 
	 * @param portLocal
	 *            local port for accepting local requests, forwarding to the
	 *            remote address
	 * @param params
	 *            parameters for the SSH connection
	 * @param remoteIp
	 *            address of the remote socket server reached through the tunnel
	 * @param remotePort
	 *            port of the remote socket server reached through the tunnel
	 */
	public SshTunneler(int portLocal, SshParameters params, String remoteIp,
	int remotePort) {
		this.portLocal = portLocal;
		this.params = params;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
	}

	/**
	 * Starts the tunneling service; blocks accepting connections until stopped.
	 * 
	 * @throws Exception
	 *             any exception
	 */
	public void start() throws Exception {
		running = true;
		runService();
	}

	/**
	 * Accepts local connections and starts a tunnel connection for each.
	 * 
	 * @throws Exception
	 *             any exception
	 */
	private void runService() throws Exception {

		// Bound to loopback only, so only local processes can open a tunnel. The backlog is 50
		// pending connections.
		serverSocket = new ServerSocket(portLocal, 50, InetAddress.getLoopbackAddress());
		Socket socket = null;
		while (running ) {
			try {
				// Each accepted socket gets its own IpClientSsh, so every local connection opens a
				// separate SSH session.
				socket = serverSocket.accept();
				SshTunnelerConnection service = new SshTunnelerConnection(
				socket, params, remoteIp, remotePort);
				// Registered before start so the connection's end removes it from queue.
				service.addServiceEndedListener(this);

				queue.add(service);
				service.start();
			} catch(SocketException e) {
				// This also catches the exception accept throws when stop closes the server
				// socket. The loop then rechecks running.
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Stops the tunneling service.
	 * 
	 * @throws Exception
	 *             any exception
	 */
	public void stop() throws Exception {
		// Cleared first so the accept loop exits once closing the server socket interrupts accept.
		running = false;
		// disconnect active connections, then close server socket
		Object[] services = queue.toArray();
		for(int i=0;services.length > i ; i++){
			SshTunnelerConnection service = (SshTunnelerConnection)services[i];
			service.disconnect();
		}

		serverSocket.close();

	}

	/**
	 * Called when a tunnel connection ends; removes it from the active list.
	 * 
	 * @param event
	 *            service end event
	 */
	@Override
	public void serviceEnded(SshTunnelerConnection.SshTunnelerEvent event) {
		SshTunnelerConnection service = event.getSource();
		// Called from the connection's thread; Vector's add and remove are synchronized.
		queue.remove(service);
	}
}
