/**
 * Runs Learner.searchText for its learner on a separate thread.
 */
final class SearchThread extends Thread {
    private final Learner learner;

    SearchThread(Learner learner) {
        this.learner = learner;
    }

    public final void run() {
        Learner.searchText(learner);
    }
}
