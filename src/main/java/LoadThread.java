/**
 * Background thread that runs PagedText.scanPages for the given text, started by load.
 */
final class LoadThread
 extends Thread
 {
  private final PagedText text;

  LoadThread( final PagedText text )
  {
   this.text = text;    
   }
  
  public final void run()
  {
   PagedText.scanPages(text);    
   }
  }
