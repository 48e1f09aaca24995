final class PrefetchThread
 extends Thread
 {
  private final PagedText text;
  
  PrefetchThread( final PagedText text )
  {
   this.text = text;    
   }
      
  public final void run()
  {       
   // Holding cacheLock makes a prefetch wait while load resets the cache.
   PagedText.getCacheLock(text).acquire();
   try { PagedText.fetchPage(text,PagedText.getPrefetchPage(text)); }
   finally { PagedText.getCacheLock(text).release(); }
   }
  }
