/*
 * Callback interface through which playout code reports that it has stopped.
 */
package shared.Media.Private;

/**
 * Receives the notice that playout stopped.
 */
public interface ISpeakerThread {
    public void ISpeakerThread_Stopped();
}
