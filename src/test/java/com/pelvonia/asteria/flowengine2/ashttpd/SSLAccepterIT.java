/*
 * Switches on the two SSL processes of a flow service by rewriting its configuration, then checks
 * them in two phases against the same ports. Without a server certificate each port accepts a TCP
 * connection but fails the TLS handshake, and the service log shows the refusal. After a
 * certificate is created through the console API and the service restarts, both ports present that
 * certificate. start() rewrites the configuration and waits for both ports to listen, and open()
 * makes HTTPS connections through TRUST_ALL.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.FlowService;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.IfxService;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SSL processes of the shipped flow service (FlowService-SSL, Admin-SSL), switched on, with the
 * SSL debug log the console's HTTPS listener settings offer: without a server certificate they listen
 * and refuse the handshake with the program's message; with the certificate the console's certificate
 * API makes for the service user they serve TLS.
 */
public class SSLAccepterIT {
	/**
	 * A fresh folder for each test, so each install starts with no server certificate.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A TLS context whose trust manager checks nothing and names no issuers, so the handshake can
	 * succeed against the self-made certificate the console creates.
	 */
	private static final SSLContext TRUST_ALL;
	static {
		try {
			TRUST_ALL = SSLContext.getInstance("TLS");
			TRUST_ALL.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String type) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
		} catch (Exception e) {
			// A static final field must be assigned, so a failing setup fails class loading
			// instead of leaving the context unset.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * No request is sent here; the handshake happens on the first call such as getResponseCode.
	 * The hostname verifier accepts any host.
	 */
	private static HttpsURLConnection open(int port, String path) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
		c.setSSLSocketFactory(TRUST_ALL.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		return c;
	}

	/**
	 * The service once both SSL ports take connections: FlowService.start waits for the admin port, and the
	 * framework starts the SSL processes one by one, Admin-SSL after Admin-HTTPD.
	 */
	private FlowService start(int servicePort, int adminPort) throws Exception {
		// The replacement ends the port value as before and appends the debug log parameter. For
		// example, "21443:TLS</param>" becomes the free port followed by ":TLS</param><param
		// name=\"ssl.debuglog\">true</param>".
		String debuglog = ":TLS</param><param name=\"ssl.debuglog\">true</param>";
		// The pattern drops enable="off" from both SSL process elements, and $1 keeps whether it
		// was FlowService or Admin.
		FlowService service = FlowService.start(tmp.getRoot(), "Hello", FlowRunner.chain("Main", ""),
				ifx -> ifx.replaceAll("id=\"(FlowService|Admin)-SSL\" enable=\"off\"", "id=\"$1-SSL\"")
						.replace("21443:TLS</param>", servicePort + debuglog).replace("21382:TLS</param>", adminPort + debuglog));
		// One 90-second deadline is shared by both ports, not given to each.
		long end = System.currentTimeMillis() + 90000;
		for (int port : new int[] { servicePort, adminPort }) {
			while (true) {
				// A plain TCP connect only shows that the port listens; TLS is not tried here.
				try (Socket s = new Socket("localhost", port)) {
					break;
				} catch (ConnectException e) {
					// Gives up at once if the process has exited, rather than waiting out the
					// deadline.
					if (System.currentTimeMillis() > end || !service.isAlive()) {
						service.stop();
						throw new AssertionError("SSL port " + port + " did not listen:\n" + service.output());
					}
				}
				// Reached only after a refused connect, since a successful connect breaks out
				// first.
				Thread.sleep(500);
			}
		}
		return service;
	}

	@Test(timeout = 300000)
	public void refusesTheHandshakeWithoutACertificateAndServesTlsWithOne() throws Exception {
		// Started before the flow service and stopped last, in the finally block.
		IfxService aac = IfxService.start(tmp.getRoot(), "aac.ifx", 21384);
		// The server id and name are written to the license folder's server file before the
		// service starts.
		ServerXconf server = new ServerXconf(ServerXconf.getFile(new File(tmp.getRoot(), "data/system/license")));
		server.add(ServerXconf.PROP_SERVER_ID, "0123456789abcdef0123456789abcdef");
		server.add(ServerXconf.PROP_SERVER_NAME, "testserver");
		server.save();
		int servicePort = Framework.freePort();
		int adminPort = Framework.freePort();
		FlowService service = start(servicePort, adminPort);
		try {
			for (int port : new int[] { servicePort, adminPort }) {
				try {
					// getResponseCode forces the handshake, so reaching the next line means the
					// handshake succeeded and the test fails.
					open(port, "/flow-rpc").getResponseCode();
					throw new AssertionError("no handshake failure on " + port);
				} catch (SSLHandshakeException e) {
					// the process listens, without a key to offer
				}
			}
			// The log line appears asynchronously after the failed handshake, so the output is
			// polled for up to 10 seconds.
			String refused = "AHTP_E_1012: The connection could not be accepted.\njavax.net.ssl.SSLHandshakeException: No available authentication scheme";
			for (long end = System.currentTimeMillis() + 10000; !service.output().contains(refused) && System.currentTimeMillis() < end;) {
				Thread.sleep(300);
			}
			assertTrue(service.output(), service.output().contains(refused));

			// Logs in as asu with an empty password; the session id is read from the response
			// body, the second element of send's result.
			String session = Http.sessionId(Http.send(Http.open("POST", service.url("/api/auth/login.json"), null, null), "userName=asu&password=")[1]);
			String[] created = Http.send(Http.open("POST", service.url("/api/certificate/server/create.json"), "X-As-SessionId", session),
					"{\"certificate\":{\"CN\":\"localhost\",\"O\":\"test\",\"password\":\"storepw\",\"privateKeyPassword\":\"keypw12\"}}");
			// created[0] holds the status and created[1] the body, which is shown if the status is
			// not 200.
			assertEquals(created[1], "200", created[0]);
			// The running processes still have no key, so a restart is needed before the new
			// certificate is used.
			service.stop();

			// The same ports are reused, so the rewrite and wait repeat as in the first start.
			service = start(servicePort, adminPort);
			HttpsURLConnection admin = open(adminPort, "/flow-rpc");
			assertEquals(200, admin.getResponseCode());
			// getName gives the subject with commas and no spaces; adding a space turns it into
			// "CN=localhost, O=test" for the comparison.
			assertEquals("CN=localhost, O=test", ((X509Certificate) admin.getServerCertificates()[0]).getSubjectX500Principal().getName().replace(",", ", "));
			HttpsURLConnection flows = open(servicePort, "/soap");
			flows.getResponseCode(); // the handshake is made
			// Both processes present one and the same certificate.
			assertEquals(admin.getServerCertificates()[0], flows.getServerCertificates()[0]);
		} finally {
			// Stops whichever service the variable holds, which is the restarted one once the
			// second start has run.
			service.stop();
			aac.stop();
		}
	}
}
