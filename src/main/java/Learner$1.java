 /**
  * Runs Learner.searchText(learner) on this thread's own stack once started.
  */
 class Learner$1 extends Thread {
	
	private final Learner learner;
	Learner$1(Learner aLearner){
		learner = aLearner;
	}
	
	public void run(){
		Learner.searchText(learner);
	}
}
