/**
 * Non-reentrant: a second lock() by the same thread waits for its own unlock().
 */
final class SpinLock{

	private boolean isLocked=false;
	
	public SpinLock() {
	}
 
	public synchronized void lock()
	{
		    while(isLocked)
		    {
		      try
		      {
		        wait();     // Wait until lock is released
		      }
		      catch(InterruptedException e)
		      {
		         break;
		      }
		    }
		    
		    isLocked = true;
	}
	
	public synchronized void unlock(){
		isLocked = false;
		notify();
	}
	
}
