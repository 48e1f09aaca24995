/**
 * One parsed block: its block index and the lines read from it.
 */
final class CachedPage {
    public int blockIndex;
    public String[] lines;

    public CachedPage(BookData book) {
    }
}
