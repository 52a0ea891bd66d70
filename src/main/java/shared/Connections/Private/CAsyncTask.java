/*
 * A task for a connection thread's queue: its kind and, for writes, a byte buffer that is reused.
 */
package shared.Connections.Private;

public class CAsyncTask
{
	public enum ETask
	{
		eOpen,
		eWrite,
		eCancel,
		eClose,
	}

	public ETask eTask;
	public byte[] abBuffer;
	public int iBufLen;
	
	public CAsyncTask()
	{
		abBuffer = new byte[256]; // default

	}

	/**
	 * The buffer only ever grows. A 100-byte write reuses the 256-byte array with iBufLen 100,
	 * while a 300-byte write replaces it with a copy.
	 */
	public void CopyBuffer(byte[] buf)
	{
		if(this.abBuffer.length < buf.length)
			this.abBuffer = buf.clone();
		else
		{
			System.arraycopy(buf, 0, this.abBuffer, 0, buf.length);
		}
		this.iBufLen = buf.length;

	}
}
