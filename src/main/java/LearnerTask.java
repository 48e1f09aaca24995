/*
 * Timer task whose run calls showNextQuestion on the Learner passed to its constructor.
 */
import java.util.TimerTask;

final class LearnerTask
 extends TimerTask
 {
  private final Learner learner;

  LearnerTask( final Learner learner )
  {
   this.learner = learner;    
   }
 
  public final void run()
  {
   learner.showNextQuestion();     
   }
  }
