/**
 * Thread that loads chunk preFetchId through getChunk() under preFetchLock, so setStream() cannot
 * reset the stream in the middle of the load.
 */
class ResourceWordStream$2 extends Thread {
	
	private final ResourceWordStream stream;
	ResourceWordStream$2(ResourceWordStream aStream){
		stream = aStream;
	}
	public void run() { 
		stream.preFetchLock.lock();
		try { stream.getChunk(stream.preFetchId); }
		finally { stream.preFetchLock.unlock(); }
	}

}
