import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Text split into pages of 800 entries, one per word or blank-line run; pages are rebuilt from the
 * resource on demand, five kept cached.
 */
final class PagedText
 implements PageSource
 {
  private String title;
  private String resourcePath;
  /**
   * 256 chars mapping each file byte, read unsigned, to one char, so char offsets equal byte
   * offsets.
   */
  String charTable = null;
  
  private Monitor readLock = new Monitor(); // ensures atomic text location reads
  private Monitor indexLock = new Monitor(); // ensures atomic text location index reads/writes 
  private Monitor cacheLock = new Monitor(); // ensures atomic page cache reads
  private Monitor loadLock = new Monitor(); // ensures atomic load thread reads
  private volatile boolean cancelled = false; // tells load thread that another load has canceled it
  
  private Monitor pageLock = new Monitor(); // ensures atomic page loads
  private Monitor lineLock = new Monitor(); // ensures atomic line reads

  private int lineCount;
  private int pageCount;
  private int charCount;

  // Listener has the actual position of the text location at the moment.
  private DelayCanvas listener;

  private int prefetchPage = -1;
  private int[] pageOffsets; // initial char offsets of pages
  
  // Char data buffer.
  private char[] charBuffer = new char[64];
  private byte[] byteBuffer = new byte[64]; // for reading from interim buffer
  private int bufferStart; // first offset in buffer of chars
  private int bufferEnd; // last offset in buffer of chars
   
  // Text input stream.
  private DataInputStream stream;
  private int streamPos; // last position in stream
  private TextPage[] pageCache; // last five pages accessed

  public PagedText( final String title, final String resourcePath )
  {
   // Attempt to load UTF-8 lookup table.
   InputStreamReader tableStream = null;
   
   boolean ok = true;
    
   try { tableStream = new InputStreamReader(getClass().getResourceAsStream("/utf8.abc"),"UTF-8"); }
   catch( IOException ie ) { ok = false; }
  
   if( !ok )
    {
     charTable = null;
     }
   else
    {
     char[] chars = new char[256];     
      
     try { for( int n = 0, r; n < 256 && ( r = tableStream.read(chars,n,256-n) ) > 0; n += r ); }
     catch( IOException ie ) { }
  
     try { tableStream.close(); }
     catch( IOException ie ) { }
    
     charTable = new String(chars);
     }
     
   load(title,resourcePath);      
   }

  public final void load( final String title, final String resourcePath )
  {
   // Lock order is loadLock, then readLock, then cacheLock; getLine holds readLock while building
   // pages, so this waits for reads in progress.

   // Stop any existing loaders.
   cancelled = true;
   // Waits until a running scan sees cancelled and releases loadLock, before taking readLock, which
   // the scan's listener needs; it stays taken for the new scan, which releases it when done.
   loadLock.acquire();
   cancelled = false;

   readLock.acquire();
   cacheLock.acquire();

   // Store the parameters.
   this.title = title;
   this.resourcePath = resourcePath;

   // Initialize variables for loader.
   lineCount = 0;
   charCount = 0;
   pageCount = 0;
  
   pageCache = new TextPage[5];
   pageOffsets = new int[0];
   bufferStart = -1;
   bufferEnd = -1;

   // Close the old resource's stream, so the next readChar opens the new one.
   if( stream != null )
    {
     try { stream.close(); } catch( IOException e ) { }

     stream = null;
     }

   // The old cache and offsets were dropped above, so their memory can be reclaimed before the new
   // scan.
   System.gc();

   new LoadThread(this).start();

   cacheLock.release();
   readLock.release();

   // Both read locks are released first: reload calls getSize and getLine, which take readLock,
   // and a Monitor is not reentrant.
   indexLock.acquire();  
   
   if( listener != null )
    listener.reload(true);
  
   indexLock.release();      
   }

  public final void attach( final DelayCanvas dc )
  {
   indexLock.acquire();
      
   // Set under indexLock, the lock every reload call is made under.
   listener = dc;
   
   indexLock.release();
   }
    
  public final String getTitle()
  {
   readLock.acquire();
   
   String result = title;
    
   readLock.release();
   
   return result;  
   }

  public final int getSize()
  {
   readLock.acquire();
   
   int result = lineCount;
    
   readLock.release();
   
   return result;
   }

  public final String getLine( final int lineIndex )
  {
   readLock.acquire();

   if( lineIndex < 0 || lineIndex >= lineCount )
    {
     readLock.release();
    
     return null;
     }
   
   // Obtain the page (which might be acquired already).

   final int pi = lineIndex / 800;

   // E.g. line 1750 is slot 150 of page 2.
   int li = lineIndex - pi * 800;
   
   String result = getPage(pi).lines[li];

   // Initiate prefetcher near the end of the page.
   
   if( li >= 750 )
    {
     // Try to prefetch the next page.  
     int pfi = pi + 1;
   
     // Within the last 50 entries of a page; prefetchPage keeps the same page from being started
     // twice in a row.
     if( pfi < pageCount && pfi != prefetchPage )
      {
       prefetchPage = pfi;   
       
       // The thread reads prefetchPage when it runs, not the value set here.
       new PrefetchThread(this).start();
       }
     }

   readLock.release();

   return result;
   }

  /**
   * offset is a byte position in the resource; a 64-byte block aligned to 64 is cached, e.g.
   * offset 130 loads 128..191.
   */
  private char readChar( int offset )
  {
   // If the char is not in cache, load the block.
  
   if( offset < bufferStart || offset > bufferEnd )
    {
     // 64 byte boundary (next 63 chars).
     bufferStart = ( offset / 64 ) << 6;
     bufferEnd = bufferStart + 64 - 1;
  
     if( bufferEnd >= charCount )
      bufferEnd = charCount - 1;

     // Check cached input stream
     // so that we don't open the input stream more than we have to.
     
     if( stream == null || bufferStart < streamPos )
      {
       // The seek position is before what we have allowed cached.
       // Close, reopen.

       if( stream != null )
        {
         try { stream.close(); } catch( IOException e ) { }

         stream = null;
         }

       // The stream only skips forward, so an earlier block reopens the resource from byte 0.
       stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));

       streamPos = 0;
       }

     // Fill buffer.
     try
      {
       // Skip up to  the desired offset.
       for( long n = bufferStart - streamPos, k; n > 0 && ( k = stream.skip(n) ) > 0; n -= k );

       // Fill allowed buffer space.
       stream.readFully(byteBuffer,0,bufferEnd-bufferStart+1);
      
       // Translate bytes to chars.
       for( int bi = 0; bi < bufferEnd - bufferStart + 1; bi++ )
        {
         // Bytes are signed; adding 256 to negative ones gives the unsigned 128..255 index.
         if( byteBuffer[bi] >= 0 )
          charBuffer[bi] = charTable.charAt(byteBuffer[bi]);
         else
          charBuffer[bi] = charTable.charAt(256+byteBuffer[bi]);
         }
      
       // Store new stream position.
       streamPos = bufferEnd + 1;
       }      
      catch( IOException e ) { } 
      }   

   // Fetch char offset from buffer.
   return charBuffer[offset-bufferStart]; 
   }

  /**
   * Cache check, then pageLock, then a second check: a prefetch may have built this page while we
   * waited.
   */
  private TextPage getPage( final int pi )
  {
   // Check for the page in the cache (and reorder the cache if we have it).

   TextPage result = findCachedPage(pi);
  
   if( result != null )
    return result;

   // We have to start acquiring pages so get a lock.

   pageLock.acquire();

   // In case we waited on a page lock to no avail we will hit the cache again.
  
   if( ( result = findCachedPage(pi) ) != null )
    {
     pageLock.release();
    
     return result;
     }

   // Time to load the page
  
   String[] nl = new String[800]; // max number of lines
   StringBuffer buffer = null;

   int newlineCount = 0; // consecutive newlines seen
   // Entries in this page; shadows the lineCount field.
   int lineCount = 0;

   boolean inWord = false;   

   // Read in chars until we hit the line limit or the end of the page.
   int c;

   int offset = pageOffsets[pi];
   // The last page ends at charCount, which stays at the start of the newest page until the scan
   // ends.
   int end = pi + 1 < pageCount ? pageOffsets[pi+1] : charCount;

   // The rules here must match scanPages exactly, so every page but the last holds exactly 800
   // entries.
   while( offset < end && lineCount < 800 )
    {
     c = readChar(offset++);

     if( !inWord ) // looking for word characters
      {
       switch( c )
        {
         // Digits outside a word are skipped, so "12abc" yields "abc" but "a12" stays whole.
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
          break;

         case '\n': // newline
          // A word ended by '\n' counts as the first newline, so "word\n\n" adds an empty entry;
          // longer runs still add only one.
          if( ++newlineCount == 2 )
           {
            // Two newlines in a row, make an empty string.
            nl[lineCount++] = "";          
            }
          break;

         case ' ':
         case '\t': // tab
         case '\r': // mixed newline, just space it.
          break;

         default: // found word char                       
          // Add non space non 0-9 chars to new string.
          buffer = new StringBuffer();

          buffer.append((char)c);

          // Look for end of word from here on.
          inWord = true;
          break;
         }
        }
     else
      {
       switch( c )
        {
         case '\n': // newline
         case ' ':
         case '\t': // tab
         case '\r': // mixed newline, just space it.
          newlineCount = c == '\n' ? 1 : 0;

           // Add the word we built to the collection.
          nl[lineCount++] = buffer.toString();

          buffer = null;

          // Stop accumulating word chars.
          inWord = false;
          break;

         default: // add anything else
          buffer.append((char)c);
          break;
         }
       }

     // Yields periodically so other threads get time during a page load.
     if( lineCount % 10 == 9 )
      {
       Thread.yield();          
      }
     }

   // Keeps a final word that has no trailing whitespace.
   if( buffer != null )
    nl[lineCount++] = buffer.toString();

   TextPage tp = new TextPage(this);

   tp.pageIndex = pi;
   tp.lines = nl;

   // Cache the page.  
   cachePage(tp);

   pageLock.release();

   return tp;
   }

  /**
   * Move-to-front lookup: a hit becomes pageCache[0].
   */
  private TextPage findCachedPage( final int pageIndex )
  {
   lineLock.acquire();

   // Find a cached page that matches the requested page index.

   TextPage page = null;

   int pageAt = -1;

   for( int i = 0; i < 5; i++ )
    if( ( page = pageCache[i] ) != null && page.pageIndex == pageIndex )
     {
      pageAt = i;

      break; // found it
      }

   if( pageAt == -1 )
    page = null;
   else if( pageAt > 0 )
    {
     // Shift cache page order.
     for( ; pageAt > 0; pageAt-- )
      pageCache[pageAt] = pageCache[pageAt-1];

     pageCache[0] = page;
     }

   lineLock.release();

   return page; // null if not found or cache is empty
   }

  /**
   * Inserts at the front; the fifth, least recently used page drops out.
   */
  private void cachePage( final TextPage tp )
  {
   lineLock.acquire();

   // Shift cache page order.
   for( int i = 4; i > 0; i-- )
    pageCache[i] = pageCache[i-1];

   pageCache[0] = tp;  

   lineLock.release();
   }

  /**
   * Counts entries with the same rules as getPage and records each page's start offset.
   */
  static void scanPages( final PagedText pt )
  {
   // load locked the loader for this scan, so that the areas of this class that it accesses are
   // not dirty.
  
   // Load the file, updating the total positions and page offsets.

   int c = -1;

   int offset = 0;
  
   boolean newEntry = false;
   boolean inWord= false; // looking for word characters

   int indexAt = 0;

   int endedIndex = 0;

   int pageCount = 1; // assume 1 page

   int newlineCount = 0;
  
   // Mark the offset of initial page.
   pt.pageOffsets = new int[1];    
   // The first 4 bytes of the resource are a header skipped here and never read as text.
   pt.pageOffsets[0] = 4;

   DataInputStream fileStream = new DataInputStream(pt.getClass().getResourceAsStream(pt.resourcePath));

   // Eat the first 4 bytes.

   try { fileStream.skip(4); offset += 4; } 
   catch( IOException ie ) { }

   while( true )
    {
     try { byte b = fileStream.readByte(); if( b >= 0 ) c = pt.charTable.charAt(b); else c = pt.charTable.charAt(256+b); offset++; }
     catch( IOException ie ) { c = -1; }

     if( c == -1 )
      break;

     // Check for cancel loop.
     if( pt.cancelled )
      {
       // Releasing loadLock lets the waiting load continue.
       try { fileStream.close(); } catch( IOException ie ) { }
       pt.loadLock.release();
          
       return;
       }

     if( inWord )
      {
       switch( c )
        {
         case '\n': // newline
         case ' ':
         case '\t': // tab
         case '\r': // mixed newline, just space it.
          // Word done, find next.
          newlineCount = c == '\n' ? 1 : 0;
              
          endedIndex = offset - 1;
          inWord = false;
          break;
         }
       }
      else
       {
        switch( c )
         {
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
           break;

          case '\n': // newline
           if( ++newlineCount == 2 )
            {
             // Two newlines in a row count as a line.
             newEntry = true;
             }
            break;

         case ' ':
         case '\t': // tab
         case '\r': // mixed newline, just space it.
          break;

         // endedIndex becomes this byte's position, since offset already counts it.
         default: // found word char                       
          // Found word char, mark start and get end.
          endedIndex = offset - 1;
              
          newEntry = true;
          inWord = true;
          break;
         }
       }

      // Adjust page offset index array and initiate page update.

      if( newEntry )
       {
        indexAt++;        

        // Entries 801, 1601, ... each open a new page at the offset of their word, e.g. entry 801
        // opens page 1.
        if( indexAt > 1 && indexAt % 800 == 1 )
         {
          pageCount++;

          int[] offsets = new int[pageCount];          

          for( int i = pageCount - 2; i >= 0; i-- )
           offsets[i] = pt.pageOffsets[i];

          offsets[pageCount-1] = endedIndex;

          pt.pageOffsets = offsets;

          // Update page location before resuming loop.

          // Update variables.
          pt.charCount = endedIndex;
          // Only completed pages are published, so readers see 800 lines per finished page while
          // the newest stays open.
          pt.pageCount = pageCount - 1;
          pt.lineCount = pt.pageCount * 800;

          // Update reader's view of text location.

          pt.indexLock.acquire();
          
          // reload(false) keeps the reading position unless the text shrank.
          if( pt.listener != null )
           pt.listener.reload(false);
          
          pt.indexLock.release();
          }

        newEntry = false;
        }

       // Allow other threads to proceed.

    if( indexAt % 10 == 9 )
     {
      Thread.yield();
      }
    }

  // Close reader early.

  try { fileStream.close(); } catch( IOException ie ) { }

  // Update variables.
  pt.charCount = offset;
  // Final totals include the last, possibly partial page; charCount also counts the 4 header
  // bytes.
  pt.pageCount = pageCount;
  pt.lineCount = indexAt;

  // Update reader's view of text location.

  pt.indexLock.acquire();
 
  if( pt.listener != null )
   pt.listener.reload(false);

  pt.indexLock.release();
 
  // Release the loader.

  pt.loadLock.release();
  }
  
  static Monitor getCacheLock( final PagedText pt )
  {
   // Hands out cacheLock, the lock load holds while resetting pages.
   return pt.cacheLock;
   }

  static int getPrefetchPage( final PagedText pt )
  {
   return pt.prefetchPage;  
   }

  /**
   * Runs on the caller's thread, through the same cache and pageLock as getLine.
   */
  static TextPage fetchPage( final PagedText pt, final int page )
  {
   return pt.getPage(page);
   }
  }
