/*
 * Checks the app's IConnections end to end against real servers on loopback that run in m_cServer.
 * Each test hands Engine.itfConnections a start, send or cancel through ask(), and then waits on
 * ShadowConnections for what the app reported back under that connection's id. Each connection
 * gets its own fixed id (11 to 13, 21 to 23, 31, 32, 41, 42, 51), so awaitResult for one id cannot
 * pick up another connection's results.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import solredor.Scydo.EventDbs;
import solredor.Scydo.ScydoApplication;

/**
 * The stand-in engine asks the app (the ScydoApplication Robolectric creates from the manifest) for
 * transport, as the native engine would, against servers on loopback; the answers come back through
 * GarleLin.Connections.Connections.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TransportTest
{
	/**
	 * Bounds each wait for a callback or a server result, so a lost callback fails the test
	 * instead of hanging it.
	 */
	private static final long TIMEOUT_MS = 10000;
	private static final String PASSWORD = "standin";

	private final ExecutorService m_cServer = Executors.newCachedThreadPool();

	@Before
	public void setUp()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof ScydoApplication);
		assertNotNull(Engine.itfConnections);
		ShadowConnections.reset();
	}

	@After
	public void tearDown()
	{
		m_cServer.shutdownNow();
		// The SSL test points the default trust store at its own file; clearing the properties
		// keeps that out of later tests in this JVM.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
	}

	// Runs r on the engine's thread with CLock held, as the engine calls the app.
	private static void ask(Runnable r) throws Exception
	{
		// If Engine's worker is not running, post drops r and awaitIdle returns at once; otherwise
		// awaitIdle waits until nothing is pending and throws IllegalStateException after 10 s.
		// Callbacks the app sends later from its own threads are not waited for here, hence the
		// ShadowConnections await calls.
		Engine.post(r);
		Engine.awaitIdle();
	}

	// Accepts one connection, reads "hello", answers "world!" and closes; gives what it read.
	private Future<String> serveOnce(final ServerSocket cListen)
	{
		return m_cServer.submit(new Callable<String>()
		{
			public String call() throws Exception
			{
				try (Socket cSocket = cListen.accept())
				{
					InputStream cIn = cSocket.getInputStream();
					byte[] abData = new byte[5];
					int iRead = 0;
					// The loop reads exactly the five bytes of "hello", since one read may return
					// fewer than asked.
					while (iRead < abData.length)
						iRead += cIn.read(abData, iRead, abData.length - iRead);
					OutputStream cOut = cSocket.getOutputStream();
					cOut.write("world!".getBytes(StandardCharsets.US_ASCII));
					cOut.flush();
					return new String(abData, StandardCharsets.US_ASCII);
				}
			}
		});
	}

	/**
	 * Walks one connection through its life in order: Connected, then "hello" sent from the
	 * engine's thread and checked at the server, then the 6 bytes of "world!" passed on by the
	 * app, then Closed once the server has closed its end.
	 */
	private void talk(final int iId, Future<String> cServed) throws Exception
	{
		assertNotNull(ShadowConnections.awaitResult(iId, "Connected", TIMEOUT_MS));
		ask(new Runnable()
		{
			public void run()
			{
				Engine.itfConnections.IConnectionsSendData(iId, "hello".getBytes(StandardCharsets.US_ASCII), 5);
			}
		});
		assertEquals("hello", cServed.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
		assertEquals("world!", new String(ShadowConnections.awaitData(iId, 6, TIMEOUT_MS), StandardCharsets.US_ASCII));
		assertNotNull(ShadowConnections.awaitResult(iId, "Closed", TIMEOUT_MS));
	}

	@Test
	public void tcpConnectSendReceiveClose() throws Exception
	{
		try (final ServerSocket cListen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Future<String> cServed = serveOnce(cListen);
			ask(new Runnable()
			{
				public void run()
				{
					assertTrue(Engine.itfConnections.IConnectionsStartTcpConnection(11, "127.0.0.1", cListen.getLocalPort()));
				}
			});
			talk(11, cServed);
		}
	}

	@Test
	public void tcpRefusedGivesError() throws Exception
	{
		// The port is bound and released at once, so nothing listens there and the connect is
		// refused.
		int iPort;
		try (ServerSocket cListen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			iPort = cListen.getLocalPort();
		}
		final int iClosedPort = iPort;
		ask(new Runnable()
		{
			public void run()
			{
				Engine.itfConnections.IConnectionsStartTcpConnection(12, "127.0.0.1", iClosedPort);
			}
		});
		assertNotNull(ShadowConnections.awaitResult(12, "Error", TIMEOUT_MS));
	}

	@Test
	public void tcpCancelDuringWriteCloses() throws Exception
	{
		// Cancelled while the app's thread still writes to a server that reads slowly: the socket
		// still closes once that write is done.
		try (final ServerSocket cListen = new ServerSocket())
		{
			// Set before bind so accepted sockets get this bounded buffer, which the large write
			// below can fill.
			cListen.setReceiveBufferSize(65536);
			cListen.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
			final CountDownLatch cWriting = new CountDownLatch(1);
			final CountDownLatch cCancelled = new CountDownLatch(1);
			// The server reads one byte, so the write has begun, then stops reading until the
			// cancel is sent. After that it drains under a read timeout and returns -1 only when
			// the loop meets end of stream, once the app has closed the socket; a timeout throws
			// instead, failing cEnd.get.
			Future<Integer> cEnd = m_cServer.submit(() -> {
				try (Socket cSocket = cListen.accept())
				{
					InputStream cIn = cSocket.getInputStream();
					cIn.read();
					cWriting.countDown();
					cCancelled.await();
					cSocket.setSoTimeout((int) TIMEOUT_MS);
					byte[] abData = new byte[65536];
					while (cIn.read(abData) >= 0)
						;
					return -1;
				}
			});
			ask(() -> assertTrue(Engine.itfConnections.IConnectionsStartTcpConnection(13, "127.0.0.1", cListen.getLocalPort())));
			assertNotNull(ShadowConnections.awaitResult(13, "Connected", TIMEOUT_MS));
			// 8 << 20 is 8,388,608 bytes, far more than the socket buffers hold, so the app's
			// thread is still blocked in this write when the cancel comes.
			ask(() -> Engine.itfConnections.IConnectionsSendData(13, new byte[8 << 20], 8 << 20));
			assertTrue(cWriting.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
			ask(() -> Engine.itfConnections.IConnectionsCancelConnection(13));
			cCancelled.countDown();
			// Twice TIMEOUT_MS, since the server may itself spend up to TIMEOUT_MS in one read.
			assertEquals(-1, (int) cEnd.get(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void sslConnectSendReceiveClose() throws Exception
	{
		// A self-signed certificate made now; the app's SSL thread checks it against the default
		// trust store, which the javax.net.ssl properties point at it, and against the service name.
		File cStore = new File("target/standin-ssl.p12");
		// keytool -genkeypair fails when the alias already exists in the store, so a file left
		// from an earlier run is removed first.
		cStore.delete();
		cStore.getParentFile().mkdirs();
		Process cKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-storetype", "PKCS12", "-keystore", cStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.inheritIO().start();
		assertEquals(0, cKeytool.waitFor());
		System.setProperty("javax.net.ssl.trustStore", cStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		KeyStore cKeys = KeyStore.getInstance("PKCS12");
		try (FileInputStream cIn = new FileInputStream(cStore))
		{
			cKeys.load(cIn, PASSWORD.toCharArray());
		}
		KeyManagerFactory cKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		cKmf.init(cKeys, PASSWORD.toCharArray());
		SSLContext cContext = SSLContext.getInstance("TLS");
		cContext.init(cKmf.getKeyManagers(), null, null);

		try (final ServerSocket cListen = cContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// This task takes connection 22 and its result is ignored. "other.example" matches
			// neither SAN, so the app must end with one result, Error, and report no Connected.
			serveOnce(cListen);
			ask(new Runnable()
			{
				public void run()
				{
					assertTrue(Engine.itfConnections.IConnectionsStartSslConnection(22, "127.0.0.1", cListen.getLocalPort(), "other.example"));
				}
			});
			assertNotNull(ShadowConnections.awaitResult(22, "Error", TIMEOUT_MS));
			assertEquals(1, ShadowConnections.results(22).size());

			// Cancelled while the handshake waits for the server: the socket still closes after it.
			final CountDownLatch cOpening = new CountDownLatch(1);
			final CountDownLatch cCancelled = new CountDownLatch(1);
			// Accepting an SSL socket does no handshake; that starts with the first read, so the
			// app's handshake waits until cCancelled. After the cancel, that read must see the
			// app's closed socket as end of stream (-1).
			Future<Integer> cEnd = m_cServer.submit(() -> {
				try (Socket cSocket = cListen.accept())
				{
					cOpening.countDown();
					cCancelled.await();
					cSocket.setSoTimeout((int) TIMEOUT_MS);
					return cSocket.getInputStream().read();
				}
			});
			ask(() -> assertTrue(Engine.itfConnections.IConnectionsStartSslConnection(23, "127.0.0.1", cListen.getLocalPort(), "localhost")));
			assertTrue(cOpening.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
			ask(() -> Engine.itfConnections.IConnectionsCancelConnection(23));
			cCancelled.countDown();
			assertEquals(-1, (int) cEnd.get(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS));

			// A fresh serveOnce takes connection 21; "localhost" matches the certificate, so the
			// full exchange runs.
			Future<String> cServed = serveOnce(cListen);
			ask(new Runnable()
			{
				public void run()
				{
					assertTrue(Engine.itfConnections.IConnectionsStartSslConnection(21, "127.0.0.1", cListen.getLocalPort(), "localhost"));
				}
			});
			talk(21, cServed);
		}
	}

	@Test
	public void udpDataComesBack() throws Exception
	{
		try (final DatagramSocket cServerSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			m_cServer.submit(new Callable<Void>()
			{
				public Void call() throws Exception
				{
					// Echoes up to 100 bytes back to the sender with "pong:" in front, so "ping"
					// returns as the 9 bytes awaited below.
					DatagramPacket cPacket = new DatagramPacket(new byte[100], 100);
					cServerSocket.receive(cPacket);
					byte[] abAnswer = ("pong:" + new String(cPacket.getData(), 0, cPacket.getLength(), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
					cServerSocket.send(new DatagramPacket(abAnswer, abAnswer.length, cPacket.getSocketAddress()));
					return null;
				}
			});
			ask(new Runnable()
			{
				public void run()
				{
					assertTrue(Engine.itfConnections.IConnectionsStartUdpConnection(31, "127.0.0.1", cServerSocket.getLocalPort()));
					Engine.itfConnections.IConnectionsSendData(31, "ping".getBytes(StandardCharsets.US_ASCII), 4);
				}
			});
			assertEquals("pong:ping", new String(ShadowConnections.awaitData(31, 9, TIMEOUT_MS), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void udpUnknownHostGivesError() throws Exception
	{
		// The engine takes no UDP error, so the app's event log shows it.
		ask(() -> assertTrue(Engine.itfConnections.IConnectionsStartUdpConnection(32, "no-such-host.invalid", 9)));
		String sEvents = "";
		// Polls the app's last 20 events every 20 ms for up to TIMEOUT_MS and rebuilds sEvents on
		// each pass; if the test fails, the assert message shows what was logged.
		for (long lEnd = System.currentTimeMillis() + TIMEOUT_MS; !sEvents.contains("IAsyncUdpConnectionError") && System.currentTimeMillis() < lEnd; Thread.sleep(20))
		{
			sEvents = "";
			for (EventDbs.Event cEvent : EventDbs.instance.GetEvents(20))
				sEvents += cEvent.Info + ";";
		}
		assertTrue(sEvents, sEvents.contains("IAsyncUdpConnectionError"));
	}

	@Test
	public void dnsQuery() throws Exception
	{
		ask(new Runnable()
		{
			public void run()
			{
				assertTrue(Engine.itfConnections.IConnectionsDnsQuery(41, "localhost"));
				assertTrue(Engine.itfConnections.IConnectionsDnsQuery(42, "no-such-host.invalid"));
			}
		});
		ShadowConnections.Result cOk = ShadowConnections.awaitResult(41, "DnsOk", TIMEOUT_MS);
		assertNotNull(cOk);
		assertEquals("localhost", cOk.sText);
		// getByName parses an address literal without a lookup, so this checks that the address
		// the app resolved is a loopback one.
		assertTrue(InetAddress.getByName(cOk.sAddress).isLoopbackAddress());
		ShadowConnections.Result cError = ShadowConnections.awaitResult(42, "DnsError", TIMEOUT_MS);
		assertNotNull(cError);
		assertEquals("no-such-host.invalid", cError.sText);
	}

	@Test
	public void webRequestFollowsRedirect() throws Exception
	{
		HttpServer cHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final String sBase = "http://127.0.0.1:" + cHttp.getAddress().getPort();
		cHttp.createContext("/old", cExchange -> {
			cExchange.getResponseHeaders().add("Location", sBase + "/new");
			// A length of -1 sends the 302 with no body; Location is absolute and points at /new
			// on this server.
			cExchange.sendResponseHeaders(302, -1);
			cExchange.close();
		});
		cHttp.createContext("/new", cExchange -> {
			byte[] abBody = "hello".getBytes(StandardCharsets.US_ASCII);
			cExchange.sendResponseHeaders(200, abBody.length);
			cExchange.getResponseBody().write(abBody);
			cExchange.close();
		});
		cHttp.start();
		try
		{
			ask(new Runnable()
			{
				public void run()
				{
					assertTrue(Engine.itfConnections.IConnectionsStartWebRequest(51, sBase + "/old"));
				}
			});
			ShadowConnections.Result cResult = ShadowConnections.awaitResult(51, "WebResponse", TIMEOUT_MS);
			assertNotNull(cResult);
			// Only /new answers 200 with "hello", so these show the app followed the redirect
			// rather than reporting the 302.
			assertEquals(200, cResult.iCode);
			assertEquals("hello", new String(cResult.abData, StandardCharsets.US_ASCII));
		}
		finally
		{
			cHttp.stop(0);
		}
	}
}
