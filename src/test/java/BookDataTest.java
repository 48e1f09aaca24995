/*
 * Checks BookData, whose line count grows after construction, so each test first polls the count
 * through indexed and only then reads lines by index. Chapter files come from Phone.resource, and
 * Phone.word gives distinct letter-only words, so an expected line is simply Phone.word(i). The
 * last test checks Monitor alone: a thread interrupted while waiting for a held monitor must keep
 * waiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chapter reader that the word-by-word screen runs on. */
public class BookDataTest {

    /**
     * Polls every 20 ms for up to ten seconds and stops early on a match; the final assertEquals
     * reports the real count if the deadline passed, and the deck is returned so the call wraps a
     * constructor.
     */
    static BookData indexed(BookData deck, int lines) {
        long end = System.currentTimeMillis() + 10000;
        while (deck.getCount() != lines && System.currentTimeMillis() < end) {
            Phone.pause(20);
        }
        assertEquals(lines, deck.getCount());
        return deck;
    }

    @Test
    public void wordsSkipDigitsAndSpacesAndASecondNewlineGivesAnEmptyLine() throws Exception {
        // Verse numbers and tabs split words away, and a blank line gives one empty line whether
        // it ends in \r\n or \n; the three \n before 17 still give only one empty line, so seven
        // lines in all.
        BookData deck = indexed(new BookData("t",
                Phone.resource("rule.txt", "1 ab cd\r\n\r\n2 ef\tgh\n\n\n17 ij")), 7);
        String[] lines = { "ab", "cd", "", "ef", "gh", "", "ij" };
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], deck.getLine(i));
        }
    }

    @Test
    public void aLongTextIsReadAcrossTheBlockBoundary() throws Exception {
        // 800 words fill the first block; the second one starts with an empty line
        BookData deck = indexed(new BookData("t", Phone.resource("long.txt",
                Phone.words(800).trim() + "\n\n" + Phone.words(1700).substring(Phone.words(801).length()))), 1700);
        assertEquals(Phone.word(799), deck.getLine(799));
        assertEquals("", deck.getLine(800));
        assertEquals(Phone.word(801), deck.getLine(801));
        assertEquals(Phone.word(1699), deck.getLine(1699));
        // Reading an early line after lines of the second block means going back to the first
        // block.
        assertEquals(Phone.word(5), deck.getLine(5));
    }

    @Test
    public void theLineAtTheCountIsNoneWhenTheWordsFillWholeBlocks() throws Exception {
        BookData deck = indexed(new BookData("t", Phone.resource("blocks.txt", Phone.words(1600))), 1600);
        // 1600 words are exactly two blocks of 800, and the line at the count gives null rather
        // than an error.
        assertNull(deck.getLine(1600));
        assertEquals(Phone.word(1599), deck.getLine(1599));
    }

    @Test
    public void openSwitchesToAnotherChapter() throws Exception {
        BookData deck = indexed(new BookData("От Матфея 1", Phone.resource("first.txt", "1 ab cd")), 2);
        assertEquals("ab", deck.getLine(0));
        deck.open("От Марка 2", Phone.resource("second.txt", "1 ef\r\n2 " + Phone.words(1600)));
        indexed(deck, 1601);
        assertEquals("От Марка 2", deck.getName());
        // the second block lies past the end of the first chapter's file, which was read last
        assertEquals(Phone.word(799), deck.getLine(800));
        assertEquals("ef", deck.getLine(0));
    }

    @Test
    public void anInterruptedWaitDoesNotTakeAHeldMonitor() throws Exception {
        final Monitor lock = new Monitor();
        final boolean[] taken = { false };
        lock.acquire();
        Thread waiter = new Thread() {
            public void run() {
                lock.acquire();
                taken[0] = true;
            }
        };
        waiter.start();
        // The waiter must be in WAITING, not BLOCKED, so the test knows it sits inside
        // Monitor.acquire before it is interrupted.
        while (waiter.getState() != Thread.State.WAITING) {
            Phone.pause(5);
        }
        waiter.interrupt();
        waiter.join(200);
        // join gives the waiter 200 ms; the interrupt alone must not hand it the monitor the main
        // thread still holds.
        assertFalse(taken[0]);
        lock.release();
        waiter.join(2000);
        // Only after release may the waiter take the monitor; join also makes its write to taken
        // visible here.
        assertTrue(taken[0]);
    }
}
