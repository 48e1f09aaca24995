final class Monitor {
  private boolean busy = false;
  public Monitor() {}

  public final synchronized void acquire() {

    // An interrupt does not end the wait, since the monitor is still held by another thread; it
    // is raised again once this thread holds it.
    boolean interrupted = false;

    while (busy)
      try {
        wait();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    
    busy = true;

    if (interrupted)
      Thread.currentThread().interrupt();

  }

  public final synchronized void release() {
    
    busy = false;
    notify();

  }
}
