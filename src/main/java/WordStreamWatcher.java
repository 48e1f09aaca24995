/**
 * Callback run when a word stream grows or is replaced, as marked by the flag.
 */
public interface WordStreamWatcher {
	void streamChange(boolean changeSpeed);
}
