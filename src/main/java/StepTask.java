/*
 * Timer task calling DelayCanvas.tick; scheduleTimer schedules a new one for each word step.
 */
import java.util.TimerTask;

final class StepTask
 extends TimerTask
 {
  private final DelayCanvas canvas;
  
  StepTask( final DelayCanvas canvas )
  {
   this.canvas = canvas;    
   }
  
  public final void run()
  {
   canvas.tick();     
   }
  }
