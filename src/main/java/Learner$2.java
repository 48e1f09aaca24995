/*
 * Timer task that asks the held Learner to show its next question.
 */
import java.util.TimerTask;

class Learner$2 extends TimerTask {
	
	private final Learner learner;
	Learner$2(Learner aLearner){
		learner = aLearner;
	}
	
	public void run(){
		learner.showNextQuestion();
	}
}
