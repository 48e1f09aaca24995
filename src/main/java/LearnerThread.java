/**
 * Runs Learner.searchText with the stored Learner on a separate thread once started.
 */
final class LearnerThread
 extends Thread
 {
  private final Learner learner;

  LearnerThread( final Learner learner )
  {
   this.learner = learner;
   
   }

  public final void run()
  {
   Learner.searchText(learner);     
   }
  }
