/**
 * Non-reentrant: a second lock() by the same thread waits for its own unlock().
 */
final class SpinLock{

	private boolean isLocked=false;
	
	public SpinLock() {
	}
 
	public synchronized void lock()
	{
		    boolean interrupted = false; // raised again once the lock is held
		    while(isLocked)
		    {
		      try
		      {
		        wait();     // Wait until lock is released
		      }
		      catch(InterruptedException e)
		      {
		         interrupted = true;
		      }
		    }
		    
		    isLocked = true;
		    if(interrupted)
		      Thread.currentThread().interrupt();
	}
	
	public synchronized void unlock(){
		isLocked = false;
		notify();
	}
	
}
