/*
 * Callback pair: one receives arrays of 16-bit samples, the other signals a stop.
 */
package shared.Media.Private;

public interface IMicThread {
    public void IMicThread_Data(short[] asSamples);

    public void IMicThread_Stopped();
}
