/*
 * Checks CWebRequest.Get against local servers. It must follow a 302 to another path, join a body
 * that arrives in chunks, and report the caller's reference, the HTTP status and the body through
 * IWebRequest. A redirect to a malformed location must report -1 and close the connection. Each
 * test waits on a latch because the result arrives on another thread.
 */
package shared.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CWebRequestTest {
	@Test
	public void getFollowsRedirectAndReturnsStatusAndBody() throws Exception {
		// Port 0 takes a free port. sBase is built after binding so the handlers can redirect to
		// the real port.
		final HttpServer cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String sBase = "http://127.0.0.1:" + cServer.getAddress().getPort();
		cServer.createContext("/old", cExchange -> {
			cExchange.getResponseHeaders().add("Location", sBase + "/new");
			// A length of -1 sends no body.
			cExchange.sendResponseHeaders(302, -1);
			cExchange.close();
		});
		cServer.createContext("/new", cExchange -> {
			// The body comes in two chunks.
			cExchange.sendResponseHeaders(200, 0);
			cExchange.getResponseBody().write("hel".getBytes(StandardCharsets.UTF_8));
			cExchange.getResponseBody().flush();
			cExchange.getResponseBody().write("lo".getBytes(StandardCharsets.UTF_8));
			cExchange.close();
		});
		cServer.start();
		try {
			final CountDownLatch cDone = new CountDownLatch(1);
			final int[] aiResult = new int[2];
			final String[] asBody = new String[1];
			CWebRequest.Instance().Get(7, sBase + "/old", new IWebRequest() {
				@Override
				public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize) {
					aiResult[0] = iClientReference;
					aiResult[1] = iHttpErrorCode;
					// Clamped at 0 so a negative size cannot make the String constructor throw.
					asBody[0] = new String(abData, 0, Math.max(iDataSize, 0), StandardCharsets.UTF_8);
					cDone.countDown();
				}
			});
			assertTrue(cDone.await(10, TimeUnit.SECONDS));
			assertEquals(7, aiResult[0]);
			assertEquals(200, aiResult[1]);
			assertEquals("hello", asBody[0]);
			// Cancelling a finished or unknown reference does nothing.
			CWebRequest.Instance().Cancel(7);
			CWebRequest.Instance().Cancel(8);
		} finally {
			cServer.stop(0);
		}
	}

	@Test
	public void badRedirectReportsFailureAndClosesConnection() throws Exception {
		// A raw loopback socket lets the test send a malformed Location header and watch the
		// client close its connection.
		try (ServerSocket cListen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final CountDownLatch cDone = new CountDownLatch(1);
			final int[] aiResult = new int[1];
			String sBase = "http://127.0.0.1:" + cListen.getLocalPort();
			CWebRequest.Instance().Get(9, sBase + "/old", (iClientReference, iHttpErrorCode, abData, iDataSize) -> {
				aiResult[0] = iHttpErrorCode;
				cDone.countDown();
			});
			try (Socket cSocket = cListen.accept()) {
				cSocket.setSoTimeout(10000);
				// The space in "/a b" makes the redirect target an invalid URL.
				cSocket.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: " + sBase + "/a b\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				assertTrue(cDone.await(10, TimeUnit.SECONDS));
				assertEquals(-1, aiResult[0]);
				// The app's client lets its connection go: the request, then the end.
				InputStream cIn = cSocket.getInputStream();
				// Reads until end of stream. The 10-second socket timeout fails the test if the
				// client keeps the connection open.
				while (cIn.read() >= 0)
					;
			}
		}
	}
}
