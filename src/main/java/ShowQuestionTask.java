/*
 * Timer task that builds an AnswerLoader from the learner's first book index, answer group and
 * book data, stores it on the learner, clears its text and starts it.
 */
import java.util.TimerTask;

final class ShowQuestionTask extends TimerTask {
    private final Learner learner;

    ShowQuestionTask(Learner learner) {
        this.learner = learner;
    }

    public final void run() {
        Learner.setQuestionThread(learner, new AnswerLoader(
                Learner.getFirstBookIndex(learner),
                Learner.getAnswerGroup(learner),
                Learner.getBookData(learner)));
        Learner.getQuestionThread(learner).text = null;
        Learner.getQuestionThread(learner).start();
    }
}
