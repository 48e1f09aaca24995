/*
 * Timer task that asks its Learner to show the next question when run.
 */
import java.util.TimerTask;

final class DelayedAdvanceTask extends TimerTask {

  private final Learner learner;

  DelayedAdvanceTask(Learner learner) {
    this.learner = learner;
  }

  public final void run() {
    learner.showNextQuestion();
  }

}
