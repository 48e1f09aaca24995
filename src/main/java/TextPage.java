final class TextPage
 {
  public int pageIndex; // page index, lineIndex = pageIndex * 800
  /**
   * getPage always gives this 800 slots; slots past the page's last entry stay null.
   */
  public String[] lines;
 
  public TextPage( final PagedText src )
  {
   }   
  }
