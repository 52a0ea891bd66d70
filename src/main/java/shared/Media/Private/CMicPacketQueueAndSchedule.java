/*
 * Buffers captured frames in a 50-frame CFrameQueue. The run loop polls it every 10 ms and passes
 * each frame to GarleLin.Media.Media.MicrophoneData while holding the GarleLin.CLock lock. Write
 * drops frames silently once the queue is full.
 */
package shared.Media.Private;

public class CMicPacketQueueAndSchedule implements Runnable
{
	private boolean _bKeepRunning;
	private short[] _frame;
	private int _iSamplesPerFrame;
	private int _iBurstProtectCount;

	private CFrameQueue _cFrameQueue;

	public CMicPacketQueueAndSchedule(int iSamplesPerFrame)
	{
		_iSamplesPerFrame = iSamplesPerFrame;
		_cFrameQueue = new CFrameQueue(iSamplesPerFrame, 50);
		_frame = new short[iSamplesPerFrame];
		_bKeepRunning = true;
		_iBurstProtectCount = 0;
	}

	public void Write(short[] MicFrame)
	{
		_cFrameQueue.Write(MicFrame);
	}

	public void Cancel()
	{
		_bKeepRunning = false;
	}

	public void run()
	{
		while (_bKeepRunning)
		{
			HandleQueue();
			android.os.SystemClock.sleep(10);
		}
	}

	/**
	 * Normally drains every frame counted at the start of the pass. The counter rises on each pass
	 * that finds more than one frame. On every fifth such pass, only two frames are sent and the
	 * rest wait for later polls.
	 */
	private void HandleQueue()
	{
		int iFrameCount = _cFrameQueue.GetNrOfFramesInQueue();
		if (iFrameCount != 0)
		{
			if (iFrameCount > 1)
			{
				if (++_iBurstProtectCount >= 5)
				{
					_iBurstProtectCount = 0;
					iFrameCount = 2;
				}
			}
			for (int i = 0; i < iFrameCount; i++)
			{
				_cFrameQueue.Read(_frame);
				GarleLin.CLock.getInstance().myLock();
				// Checked again under the lock, so after Cancel no further frame is delivered,
				// even in the middle of a pass.
				if (_bKeepRunning) 
					{
					GarleLin.Media.Media.getInstance().MicrophoneData(_frame, _iSamplesPerFrame);
					}
				GarleLin.CLock.getInstance().myUnlock();
			}
		}
	}
}
