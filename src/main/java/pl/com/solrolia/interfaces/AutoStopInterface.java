/*
 * Actions a broadcast receiver triggers to start, stop or report recording.
 */
package pl.com.solrolia.interfaces;

public interface AutoStopInterface {
    public void autoStopRecording();
    public void autoStartRecording();
    public void sendRecordingStatus();
}
