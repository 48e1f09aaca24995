/*
 * Timer task that calls tick on its TimingCanvas each run.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask {

  private final TimingCanvas canvas;

  TickTask(TimingCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    canvas.tick();
  }

}
