// A named, numbered sequence of text lines.
public interface QuestionDeck {
    // Get the name of the deck.
    public String getName();

    // Get the number of lines currently known in the deck.
    public int getCount();

    // Get a specified line.  The first line is zero.
    public String getLine(int i);

    // Set the listener whose method <code>reload</code> is fired
    // when the deck's content is (re)loaded.
    public void setListener(TimingCanvas l);
}
