/**
 * Thread that runs BookData.buildIndex once for its owner; BookData.open starts it.
 */
final class IndexBuilder extends Thread {
    private final BookData owner;

    IndexBuilder(BookData owner) {
        this.owner = owner;
    }

    public final void run() {
        BookData.buildIndex(owner);
    }
}
