import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-by-word text display canvas.
 */
public final class DelayCanvas
 extends Canvas
 {
  private String header;
  private PageSource source;
  private int size;
  private int index;
  private String currentText;
  private String previousText;

  /**
   * Static, so the chosen speed is shared by every canvas; UP and DOWN keep it within 40..500 ms.
   */
  private static int intervalMs = 220;

  /**
   * Current per-word delay; in mode 0, tick moves it toward intervalMs in steps of 60.
   */
  private int stepDelay;
  private int extraDelay;
  private int mode; // 0 = accel, 1 = deccel, 2 = paused
  /**
   * Set on the first press and cleared on release, so key repeats change speed or mode only once
   * per press.
   */
  private boolean keyHeld;
  private Timer timer;

  public DelayCanvas( final PageSource ds )
  {
   this.source = ds;
   
   size = 0;
   index = 0;  
   extraDelay = 0;   
   stepDelay = 0; 
   keyHeld = false;
   
   // Default is to have the listener pause.
   mode = 2;

   // Starts paused (mode 2), so no timer runs until FIRE.
   reload(true); 
   
   ds.attach(this);
   }

  /**
   * Ends the pending step and its Timer thread; mode is unchanged, so resume restarts it.
   */
  public final void cancelTimer()
  {
   if( timer != null )
    timer.cancel();
   }

  /**
   * Does nothing while paused (mode 2).
   */
  public final void resume()
  {
   // Turn off the pause.
   scheduleTimer();
   }

  protected final void keyPressed( int nk )
  {
   // Move the scroller.
   int ga = getGameAction(nk);

   switch( mode )
    {
     case 0: // accelerating
      switch( ga )
       {
        case UP:
        if( keyHeld )
         return;

        keyHeld = true;
        
        intervalMs -= 20;

        if( intervalMs < 40 )
         intervalMs = 40;
         
        break;

        case LEFT:
         // If the user hits left arrow in accelerating mode then we set them back for a bit.
         seekTo(index-(2500/stepDelay)); 
         break;

        case DOWN:
        if( keyHeld )
         return;

        keyHeld = true;

        intervalMs += 20;

        if( intervalMs > 500 )
         intervalMs = 500;  

        break;

        case FIRE:
         if( keyHeld )
          return;

         keyHeld = true;

         // Start slowing down.
         mode = 1;

         scheduleTimer();
         break;
        }

      break;

     case 2: // pause
      switch( ga )
       {
        case UP:
         // Jumps 5% of the text; with fewer than 20 words size/20 is 0 and nothing moves.
         seekTo(index-(size/20));
         break;
       
        case LEFT:
         seekTo(index-1);
         break;
       
        case RIGHT:
         seekTo(index+1);
         break;
       
        case DOWN:
         seekTo(index+(size/20)); 
         break;
       
        case FIRE:
         if( keyHeld )
          return;
     
         keyHeld = true;
     
         // We are unpausing, start from 500ms (360ms for short intervals), then go.
         mode = 0;
         
         // Start slow and let tick speed up toward intervalMs, e.g. 500, 440, 380, 320, 260, then
         // 220.
         stepDelay = 500;         
         
         if( intervalMs <= 360 )
          stepDelay = 360;
         
         scheduleTimer();
         break;     
        }

       break;

     case 1: // slowing
      // A repeat of the FIRE press that started the slowdown is ignored.
      if( ga != FIRE || keyHeld )
       break;

      keyHeld = true;

      // Restore pause mode.
      mode = 2;

      // mode is 2, so this only cancels the pending step.
      scheduleTimer();
      break;
     }
   }

  protected final void keyRepeated( int nk )
  {
   // Repeats act as presses; keyHeld blocks the ones that must act once.
   keyPressed(nk);
   }

  protected final void keyReleased( int nk )
  {
   keyHeld = false;  
   }

  public final void reload( final boolean force )
  {
   boolean retreat = force;

   int nsize = source.getSize();

   // A shorter document may no longer hold the current index.
   if( nsize < size )
    retreat = true;
    
   size = nsize;
        
   // Load the header text.
   header = source.getTitle();

   // Initialize the page position.
   if( retreat || currentText == null )
    seekTo(0);
  
   repaint();
   }

  /**
   * Clamps sr into 0..size-1 and returns false if it had to clamp or the text is empty; tick
   * pauses on false.
   */
  private boolean seekTo( int sr )
  {
   if( size == 0 )
    {
     index = 0;
     previousText = null;
     currentText = null;

     return false;
     }
  
   boolean result = true; 
  
   if( sr < 0 )
    {
     index = 0;
     result = false;
     }
   else if( sr >= size ) 
    {
     index = size - 1;
     result = false;
     }
   else
    {
     result = true;   
     index = sr;
     }
  
   // Load the text.
   if( index == 0 )
    previousText = null;
   else  
    previousText = source.getLine(index-1);
    
   currentText = source.getLine(index);

   // Modulate the delay (longer for longer words).
   extraDelay = 0;
    
   // Uses the stepDelay in force before tick adjusts it for this step.
   if( currentText != null )
    {
     final String ct = currentText;
     
     int l;

     // Each char past 4 adds 8% of stepDelay: a 9-char word at 250 ms adds 40*250/100 = 100 ms.
     if( ( l = ct.length() ) > 4 )
      extraDelay += ( ( l - 4 ) << 3 ) * stepDelay / 100;

     if( ct.indexOf('.') != -1 || ct.indexOf(',') != -1 || ct.indexOf('!') != -1 ||
         ct.indexOf('?') != -1 || ct.indexOf(':') != -1 || ct.indexOf(';') != -1 ||
         ct.indexOf('\'') != -1 || ct.indexOf('"') != -1 || ct.indexOf('(') != -1 ||
         ct.indexOf(')') != -1 || ct.indexOf('{') != -1 || ct.indexOf('}') != -1 )
      {    
       // Add a full step delay for punctuation.
       extraDelay += 100 * stepDelay / 100;
      }

     if( index > 0 && ( l = previousText.length() ) > 0 )
      {
       final char c = previousText.charAt(l-1);

       // A previous word ending a clause adds 75%, e.g. 150 ms at 200 ms.
       if( c == '.' || c == ':' || c == ';' )
        extraDelay += 75 * stepDelay / 100;
       }
     }
        
   repaint(); 
      
   return result;
   }

  public final void tick()
  {
   switch( mode )
    {
     case 0: // accelerate
      if( seekTo(index+1) )
       {
        // Move stepDelay 60 ms toward intervalMs per word, never past it.
        if( stepDelay > intervalMs )
         {
          stepDelay -= 60;

          if( stepDelay < intervalMs )
           stepDelay = intervalMs;
           
          break;
          }
                
         if( stepDelay < intervalMs ) // interval was raised while reading
          {
           stepDelay += 60;

           if( stepDelay > intervalMs )
            stepDelay = intervalMs; 
            
           break;
           }
       
          break;
          }

      // seekTo failed at the last word, so stop there.
      mode = 2; // pause at end of text
      break;

     case 1: // slow to 500 ms
      if( seekTo(index+1) )
       {
        // Each word doubles the delay; from 120 it runs at 240 and 480, then pauses at 960.
        stepDelay <<= 1;

        if( stepDelay <= 500 )
         break;
         
        }

      mode = 2; // pause

      break;

     default:
      // pause
      break;
     }

   // Schedule the next step.
   scheduleTimer();
   }

  private synchronized void scheduleTimer()
  {
   // A cancelled java.util.Timer cannot schedule again, so each step gets a new Timer and thread.
   if( timer != null )
    timer.cancel();

   // Paused: nothing is scheduled; this is how tick and FIRE stop the run.
   if( mode == 2 )
    return;
    
   // Step again after the current word's delay.
   timer = new Timer();
   timer.schedule(new StepTask(this),stepDelay+extraDelay);
   }

  protected final void paint( Graphics g )
  {
   final int dw = getWidth();
   final int dh = getHeight();
   
   // Clean the area.
   g.setGrayScale(255);
   g.fillRect(0,0,dw,dh);
   
   // Draw the text.
   g.setGrayScale(0);
   
   if( header != null )
    g.drawString(header,1,0,Graphics.TOP|Graphics.LEFT);
    
   if( currentText != null )
    g.drawString(currentText,dw/2,dh/2,Graphics.HCENTER|Graphics.BASELINE);

   // Draw the index.
   g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
   g.drawString(Integer.toString(intervalMs)+"ms",0,dh-5,Graphics.BOTTOM|Graphics.LEFT);
   g.drawString((mode==2)?"<=>":">>>",dw/2,dh-5,Graphics.BOTTOM|Graphics.HCENTER);
   g.drawString(Integer.toString(index+1),dw,dh-5,Graphics.BOTTOM|Graphics.RIGHT);
      
   // Draw the index graph.
   int gi = 0;

   if( size != 0 )
    gi = ( ( index + 1 ) * dw ) / size;
   
   g.fillRect(0,dh-5,gi,5);
   g.setGrayScale(200);
   g.fillRect(gi,dh-5,dw-gi,5); 
   }
  }
