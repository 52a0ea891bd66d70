/*
 * Stand-in for the removed Android class android.net.http.AndroidHttpClient, which is no longer
 * in the SDK. It keeps only the members this project calls (newInstance, execute, close) and
 * hands each request on to the Apache httpclient library. Like the platform class, it does not
 * follow redirects.
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Builds an Apache httpclient with the given user agent and a TLS factory that connects a plain
 * socket, wraps it in the platform's default SSL socket with HTTPS host-name checking and
 * handshakes at once; execute passes requests straight through, and close discards any
 * IOException.
 */
public final class AndroidHttpClient
{
	private final CloseableHttpClient m_cClient;

	private AndroidHttpClient(String sUserAgent)
	{
		// The library's own TLS factory cannot be used: its static fields need classes that the
		// platform also ships in an older form, and the platform copies win.
		m_cClient = HttpClients.custom().setUserAgent(sUserAgent).disableRedirectHandling()
				.setSSLSocketFactory(new TlsSocketFactory()).build();
	}

	public static AndroidHttpClient newInstance(String sUserAgent)
	{
		return new AndroidHttpClient(sUserAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return m_cClient.execute(request);
	}

	public void close()
	{
		try
		{
			m_cClient.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * TLS over the platform's default socket factory, checking the certificate and the host name.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory
	{
		@Override
		public Socket createSocket(HttpContext context) throws IOException
		{
			return new Socket();
		}

		@Override
		public Socket connectSocket(int iConnectTimeout, Socket cSocket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException
		{
			Socket cPlain = (cSocket != null) ? cSocket : createSocket(context);
			if(localAddress != null)
			{
				cPlain.bind(localAddress);
			}
			cPlain.connect(remoteAddress, iConnectTimeout);
			return createLayeredSocket(cPlain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket cSocket, String sTarget, int iPort, HttpContext context) throws IOException
		{
			SSLSocket cSslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(cSocket, sTarget, iPort, true);
			SSLParameters cParameters = cSslSocket.getSSLParameters();
			cParameters.setEndpointIdentificationAlgorithm("HTTPS");
			cSslSocket.setSSLParameters(cParameters);
			cSslSocket.startHandshake();
			return cSslSocket;
		}
	}
}
