/*
 * Runs one capture pipeline and one playback pipeline, each as a pair of maximum-priority threads,
 * and keeps a small state machine per direction so that Start and Stop can be called in any order.
 * Each worker reports its end through IMicThread_Stopped or ISpeakerThread_Stopped. That callback
 * moves the direction to idle, or restarts it with the saved rate and context if Start arrived
 * while it was stopping. Frames are rate/50 samples, so at 8000 Hz each frame is 160 samples, or
 * 20 ms. Captured frames reach the mic scheduler through IMicThread_Data.
 */
package shared.Media;

import android.content.Context;

import shared.Media.Private.CMicPacketQueueAndSchedule;
import shared.Media.Private.CMicThread;
import shared.Media.Private.CSpeakerThread;
import shared.Media.Private.CSpkPacketQueueAndSchedule;
import shared.Media.Private.IMicThread;
import shared.Media.Private.ISpeakerThread;

public class CMicSpeaker implements IMicThread, ISpeakerThread
{
	private static CMicSpeaker m_cInstance = null;

	/**
	 * stateStoppingStarting means Stop has been requested and a later Start is waiting for the old
	 * thread's Stopped callback before new threads are built.
	 */
	enum EMyState {stateIdle, stateRunning, stateStopping, stateStoppingStarting};
	EMyState m_eMyMicState = EMyState.stateIdle;
	EMyState m_eMySpkState = EMyState.stateIdle;
	
	CMicThread m_cMicThread;
	CMicPacketQueueAndSchedule m_cMicScheduler;
	CSpeakerThread m_cSpeakerThread;
	CSpkPacketQueueAndSchedule m_cSpkScheduler;

	int m_iMicSampleRateHz;
	int m_iSpkSampleRateHz;
	/**
	 * Shared by both directions, so a deferred restart of either one uses the context from the
	 * most recent deferred Start.
	 */
	Context m_cContext = null;

	public static CMicSpeaker Instance()
	{
		if (null == m_cInstance) m_cInstance = new CMicSpeaker();
		return m_cInstance;
	}
	
	private CMicSpeaker()
	{
		
	}
	
	/**
	 * Calls made while a direction is running or already waiting to restart change nothing for
	 * that direction. A direction that is stopping only records the rate and context.
	 */
	public void Start(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, Context cContext)
	{
		switch (m_eMyMicState)
		{
			case stateIdle:
			{
				m_cMicThread = new CMicThread(iMicrophoneSampleRateHz, cContext, this);
				m_cMicScheduler = new CMicPacketQueueAndSchedule(iMicrophoneSampleRateHz / 50);
				Thread cThread_1 = new Thread(m_cMicThread);
				cThread_1.setPriority(Thread.MAX_PRIORITY);
				cThread_1.start();
				Thread cThread_2 = new Thread(m_cMicScheduler);
				cThread_2.setPriority(Thread.MAX_PRIORITY);
				cThread_2.start();
				m_eMyMicState = EMyState.stateRunning; 
				break;
			}
			case stateStopping:
			{
				m_iMicSampleRateHz = iMicrophoneSampleRateHz;
				m_cContext = cContext;
				m_eMyMicState = EMyState.stateStoppingStarting;
				break;
			}
		}
		switch (m_eMySpkState)
		{
			case stateIdle:
			{
				// The scheduler must be built first, because the speaker thread reads from the
				// queue it owns through GetQueueRef.
				m_cSpkScheduler = new CSpkPacketQueueAndSchedule(iSpeakerSampleRateHz / 50, iSpeakerSampleRateHz);
				m_cSpeakerThread = new CSpeakerThread(iSpeakerSampleRateHz, m_cSpkScheduler.GetQueueRef(), cContext, this);
				Thread cThread_1 = new Thread(m_cSpkScheduler);
				cThread_1.setPriority(Thread.MAX_PRIORITY);
				cThread_1.start();
				Thread cThread_2 = new Thread(m_cSpeakerThread);
				cThread_2.setPriority(Thread.MAX_PRIORITY);
				cThread_2.start();
				m_eMySpkState = EMyState.stateRunning; 
				break;
			}
			case stateStopping:
			{
				m_iSpkSampleRateHz = iSpeakerSampleRateHz;
				m_cContext = cContext;
				m_eMySpkState = EMyState.stateStoppingStarting;
				break;
			}
		}
	}

	/**
	 * Only the worker threads report back through the Stopped callbacks, so each direction stays
	 * in stateStopping until its thread's run loop actually ends. Calls while idle or already
	 * stopping do nothing.
	 */
	public void Stop()
	{
	    //Cancel threads
	    switch (m_eMyMicState)
	    {
	        case stateRunning:
	        {
	            m_cMicThread.Stop();
	            m_cMicScheduler.Cancel();
	            m_eMyMicState = EMyState.stateStopping;
	            break;
	        }
	        case stateStoppingStarting:
	        {
	            m_eMyMicState = EMyState.stateStopping;
	            break;
	        }
	    }
	    switch (m_eMySpkState)
	    {
	        case stateRunning:
	        {
	            m_cSpkScheduler.Cancel();
	            m_cSpeakerThread.Stop();
	            m_eMySpkState = EMyState.stateStopping;
	            break;
	        }
	        case stateStoppingStarting:
	        {
	            m_eMySpkState = EMyState.stateStopping;
	            break;
	        }
	    }
	}
	
	/**
	 * Runs on the finished mic thread while it holds the GarleLin.CLock lock. A pending restart
	 * builds a fresh thread and scheduler, because the old objects have already left their run
	 * loops.
	 */
	public void IMicThread_Stopped()
	{
		switch (m_eMyMicState)
		{
			case stateRunning:
			{
				m_eMyMicState = EMyState.stateIdle;
				break;
			}
			case stateStopping:
			{
				m_eMyMicState = EMyState.stateIdle;
				break;
			}
			case stateStoppingStarting:
			{
				m_cMicThread = new CMicThread(m_iMicSampleRateHz, m_cContext, this);
				m_cMicScheduler = new CMicPacketQueueAndSchedule(m_iMicSampleRateHz / 50);
				Thread cThread_1 = new Thread(m_cMicThread);
				cThread_1.setPriority(Thread.MAX_PRIORITY);
				cThread_1.start();
				Thread cThread_2 = new Thread(m_cMicScheduler);
				cThread_2.setPriority(Thread.MAX_PRIORITY);
				cThread_2.start();
				m_eMyMicState = EMyState.stateRunning;
				break;
			}
		}
	}

	/**
	 * Mirrors IMicThread_Stopped for playback, with the same order of construction as Start.
	 */
	public void ISpeakerThread_Stopped()
	{
		switch (m_eMySpkState)
		{
			case stateRunning:
			{
				m_eMySpkState = EMyState.stateIdle;
				break;
			}
			case stateStopping:
			{
				m_eMySpkState = EMyState.stateIdle;
				break;
			}
			case stateStoppingStarting:
			{
				m_cSpkScheduler = new CSpkPacketQueueAndSchedule(m_iSpkSampleRateHz / 50, m_iSpkSampleRateHz);
				m_cSpeakerThread = new CSpeakerThread(m_iSpkSampleRateHz, m_cSpkScheduler.GetQueueRef(), m_cContext, this);
				Thread cThread_1 = new Thread(m_cSpkScheduler);
				cThread_1.setPriority(Thread.MAX_PRIORITY);
				cThread_1.start();
				Thread cThread_2 = new Thread(m_cSpeakerThread);
				cThread_2.setPriority(Thread.MAX_PRIORITY);
				cThread_2.start();
				m_eMySpkState = EMyState.stateRunning;
				break;
			}
		}
	}

	/**
	 * Called on the mic thread with an array that the recorder reuses. The frame queue copies the
	 * samples, so later reads cannot overwrite data that is already queued.
	 */
	public void IMicThread_Data(short[] MicSample)
	{
		m_cMicScheduler.Write(MicSample);
	}
}
