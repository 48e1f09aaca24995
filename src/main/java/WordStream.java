/**
 * Indexed sequence of words with a title and size, plus a way to register a watcher.
 */
public interface WordStream {
	String getWordStreamTitle();
	int getWordStreamSize();
	String getWordStreamWord(int index);
	void setWatcher(WordStreamWatcher Watcher);
}
