/*
 * Paces playback: run() wakes every 20 ms, pulls one frame of samples from the media engine under
 * a global lock, and writes it into the frame queue exposed by GetQueueRef. The constructor
 * derives a cap on queue depth from the audio track's minimum buffer size, and fetching pauses
 * while the queue is above it. Cancel clears the run flag and wakes the pending wait so the loop
 * ends.
 */
package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CSpkPacketQueueAndSchedule implements Runnable {

    private Lock _cLock;
    private Condition _cCondition;
    private Date _cDeadline;

    private CFrameQueue _cQueue;

    private int _iSamplesPerFrame;
    private short[] _sSampleBuf;

    private int _iMaxQueueSize;

    private boolean _bKeepRunning;

    public CSpkPacketQueueAndSchedule(int iSamplesPerFrame, int iSampleFreq) {
        _cLock = new ReentrantLock();
        _cCondition = _cLock.newCondition();

        _cQueue = new CFrameQueue(iSamplesPerFrame, 50);

        _iSamplesPerFrame = iSamplesPerFrame;
        _sSampleBuf = new short[_iSamplesPerFrame];

        int iBufferSize = AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Rounds up to whole frames and adds a frame even when the size is already aligned: 1000
        // with 160-sample frames gives 1120, and so does 960.
        iBufferSize = ((iBufferSize + iSamplesPerFrame) / iSamplesPerFrame) * iSamplesPerFrame;

        int iMinBuffer = iSampleFreq*120/1000; // 120 ms of buffering

        if (iBufferSize < iMinBuffer) {
            iBufferSize = iMinBuffer;
        }

        // half the number of frames in buffer (based on 50% of AudioTracks buffer)
        _iMaxQueueSize = (iBufferSize/_iSamplesPerFrame)>>1;
        // With 8000 Hz and 160-sample frames, a 1120 buffer gives 7 frames, halved by the shift to
        // 3, plus one makes 4.
        _iMaxQueueSize++; // ensure buffer is never zero

        if (_iMaxQueueSize < 3) {
            _iMaxQueueSize = 3; // ensure enough buffering
        }

        _bKeepRunning = true;
    }

    public CFrameQueue GetQueueRef() {
        return _cQueue;
    }

    /**
     * The flag is cleared before signalling so the woken loop sees it and exits instead of waiting
     * another period.
     */
    public void Cancel() {
        _bKeepRunning = false;
        _cLock.lock();
        _cCondition.signal();
        _cLock.unlock();
    }

    @Override
    public void run() {
        _cDeadline = new Date();
        long i64EndTime = _cDeadline.getTime();

        try {
            do {
                // Each deadline is the previous one plus 20 ms, not the current time plus 20, so
                // time spent fetching does not make the schedule drift.
                i64EndTime += 20;
                _cDeadline.setTime(i64EndTime);

                int iQueueSize = _cQueue.GetNrOfFramesInQueue();

                int iFetchCount = 1;
                // Above the cap no frame is fetched this round, so the queue drains; after an
                // underrun, two frames are written per round to refill it.
                if (iQueueSize > _iMaxQueueSize) {
                    iFetchCount = 0;
                } else {

                    if (_cQueue.GetUnderRunCount() > 0) {
                        // cover initial underrun and the following buffer startup
                        iFetchCount = 2;
                    }
                }

                while (iFetchCount-- > 0) {
                    CLock.getInstance().myLock();
                    if (_bKeepRunning) {
                        Media.getInstance().GetSamplesForPlayer(_iSamplesPerFrame, _sSampleBuf);
                    }
                    CLock.getInstance().myUnlock();

                    _cQueue.Write(_sSampleBuf);
                }
                _cLock.lock();
                _cCondition.awaitUntil(_cDeadline);
                _cLock.unlock();
            } while (_bKeepRunning);
        } catch (java.lang.InterruptedException e) {
            // The wait took the lock back before it threw
            _cLock.unlock();
            System.out.println("interrupted!!");
        }
    }


}
