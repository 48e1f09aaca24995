/**
 * Thread that loads the owner's pending block into its cache, holding the owner's index lock so it
 * waits while open resets the deck.
 */
final class BlockPrefetcher extends Thread {
    private final BookData owner;

    BlockPrefetcher(BookData owner) {
        this.owner = owner;
    }

    public final void run() {
        BookData.getIndexLock(owner).acquire();
        try {
            BookData.loadBlockOf(owner,
                    BookData.getPendingBlock(owner));
        } finally {
            BookData.getIndexLock(owner).release();
        }
    }
}
