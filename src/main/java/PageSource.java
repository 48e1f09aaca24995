/**
 * Words are addressed by line index; PagedText grows getSize while loading and calls reload on the
 * attached canvas.
 */
public interface PageSource
 {
  /**
   * Obtains the text location header (title/location text for current location).
   *
   * @return header text, may be null if no header available
   */
  public String getTitle();

  /**
   * Gets the document size in lines.
   *
   * @return size in lines
   */
  public int getSize();

  /**
   * Gets the text for the given line index.
   *
   * @param lineIndex line index
   * @return text for line
   */
  public String getLine( final int lineIndex );

  /**
   * Attach text location handler, so we can notify it on changes in document size.
   *
   * @param dc text location handler & receiver of document size
   */
  public void attach( final DelayCanvas dc );
  }
