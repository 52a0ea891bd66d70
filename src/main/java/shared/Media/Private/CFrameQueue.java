/*
 * A fixed-capacity ring buffer of whole frames stored in one short array. Every method locks the
 * instance, so one thread can write while another reads. Both pointers advance a full frame at a
 * time and wrap at capacity times frame size, for example 50 × 160 = 8000.
 */
package shared.Media.Private;

public class CFrameQueue
{
	private short[] _queue;
	private int _iMaxSize;
	private int _iSamplesPerFrame;
	private int _iReadPtr;
	private int _iWritePtr;
	private int _iNrOfFramesInQueue;
	private int _iUnderRunCount;

	public CFrameQueue(int iSamplesPerFrame, int iMaxFramesToStore)
	{
		_iMaxSize = iMaxFramesToStore;
		_iSamplesPerFrame = iSamplesPerFrame;
		_queue = new short[_iMaxSize * _iSamplesPerFrame];
		_iReadPtr = 0;
		_iWritePtr = 0;
		_iNrOfFramesInQueue = 0;
		_iUnderRunCount = 0;
	}

	public int GetNrOfFramesInQueue()
	{
		synchronized (this)
		{
			return _iNrOfFramesInQueue;
		}
	}

	public int GetUnderRunCount()
	{
		synchronized (this)
		{
			int iResult = _iUnderRunCount;
			_iUnderRunCount = 0;
			return iResult;
		}
	}

	/**
	 * Returns false and drops the frame when the queue is full. Exactly _iSamplesPerFrame samples
	 * are copied, so the caller's array must be at least that long.
	 */
	public boolean Write(short[] FrameToStore)
	{
		synchronized (this)
		{
			boolean bSuccess = false;

			if (_iNrOfFramesInQueue < _iMaxSize)
			{
				System.arraycopy(FrameToStore, 0, _queue, _iWritePtr, _iSamplesPerFrame);
				_iWritePtr += _iSamplesPerFrame;
				if (_iWritePtr == _iMaxSize * _iSamplesPerFrame)
				{
					_iWritePtr = 0;
				}
				_iNrOfFramesInQueue++;
				bSuccess = true;
			}
			return bSuccess;
		}
	}

	/**
	 * On an empty queue the target array is left untouched and an underrun is counted for
	 * GetUnderRunCount, which returns the count and resets it.
	 */
	public boolean Read(short[] FrameToRetrieve)
	{
		synchronized (this)
		{
			boolean bSuccess = false;

			if (_iNrOfFramesInQueue == 0)
			{
				_iUnderRunCount++;
			}
			else
			{
				System.arraycopy(_queue, _iReadPtr, FrameToRetrieve, 0, _iSamplesPerFrame);
				_iReadPtr += _iSamplesPerFrame;
				if (_iReadPtr == _iMaxSize * _iSamplesPerFrame)
				{
					_iReadPtr = 0;
				}
				_iNrOfFramesInQueue--;
				bSuccess = true;
			}
			return bSuccess;
		}
	}
}
