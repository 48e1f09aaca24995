final class Monitor {
  private boolean busy = false;
  public Monitor() {}

  public final synchronized void acquire() {

    while (busy)
      try {
        wait();
      } catch (InterruptedException e) {
        break;
      }
    
    busy = true;

  }

  public final synchronized void release() {
    
    busy = false;
    notify();

  }
}
