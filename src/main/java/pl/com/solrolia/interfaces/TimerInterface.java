/*
 * Owner callbacks that RoadTimer invokes each tick, at the duration limit, and on write failure.
 */
package pl.com.solrolia.interfaces;

public interface TimerInterface {
	public boolean startRecording();
    public void runEverySecond(int totalSeconds, boolean stopRecording, int signalCurrentStatus);
    public void restartRecording();
	public void stopRecording();
}
