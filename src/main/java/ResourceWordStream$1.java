/**
 * Thread that runs the stream's findChunks() scan off the caller's thread.
 */
class ResourceWordStream$1 extends Thread {
	
	private final ResourceWordStream stream;
	ResourceWordStream$1(ResourceWordStream aStream){
		stream = aStream;
	}
	
	public void run() { stream.findChunks(); }
}
