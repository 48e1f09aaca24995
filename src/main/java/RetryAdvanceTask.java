/*
 * When the timer fires, this task calls showNextQuestion on its Learner.
 */
import java.util.TimerTask;

final class RetryAdvanceTask extends TimerTask {

  private final Learner learner;

  RetryAdvanceTask(Learner learner) {
    this.learner = learner;
  }

  public final void run() {
    learner.showNextQuestion();
  }

}
