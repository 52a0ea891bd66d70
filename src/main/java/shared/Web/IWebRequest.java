/*
 * Callback through which a finished or failed request reports back to its caller.
 */
package shared.Web;

/**
 * Result of one request: the HTTP status and the start of the body, or -1 with length 0 when the
 * request failed. An empty body gives a length of -1.
 */
public interface IWebRequest
{
	void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize);
}
