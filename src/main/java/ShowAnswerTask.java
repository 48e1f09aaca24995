/*
 * Loads a random answer on a new AnswerLoader thread, waits for it to finish, then shows the next
 * question.
 */
import java.util.TimerTask;

final class ShowAnswerTask extends TimerTask {

  private final Learner learner;

  ShowAnswerTask(Learner learner) {
    this.learner = learner;
  }

  public final void run() {

    Learner.setQuestionThread(learner, new AnswerLoader(Learner.getFirstBookIndex(learner), Learner.getAnswerGroup(learner), Learner.getBookData(learner)));

    long t = System.currentTimeMillis();

    Learner.getQuestionThread(learner).text = null;

    Learner.getQuestionThread(learner).start();

    try {
      Learner.getQuestionThread(learner).join();
    } catch (InterruptedException ex) { }

    // Spin until four seconds have passed since loading began, so the next question never comes
    // sooner, however fast the load was.
    while (System.currentTimeMillis() - t < 4000) {
    }

    // This brings up another question.
    learner.showNextQuestion();

  }

}
