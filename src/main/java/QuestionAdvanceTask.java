/*
 * Timer task whose run simply calls showNextQuestion on its Learner.
 */
import java.util.TimerTask;

final class QuestionAdvanceTask extends TimerTask {

  private final Learner learner;

  QuestionAdvanceTask(Learner learner) {
    this.learner = learner;
  }

  public final void run() {
    learner.showNextQuestion();
  }

}
