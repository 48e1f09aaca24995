/*
 * Drives TimingCanvas directly, calling its key and pointer handlers on the test thread, over a
 * 100-word chapter written once for the class. open builds a canvas on a new BookData and waits
 * until the first word shows and all 100 lines are counted, and stop cancels the timer after each
 * test so no ticks reach the next one. The canvas's index, count, mode and shown word are read by
 * reflection, and getDelay gives the current delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The word-by-word screen's keys, speed and touch regions, over a text of 100 words. */
public class TimingCanvasTest {

    private static String text;
    private TimingCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        // The canvas needs a running host with a display, so the MIDlet is started once before any
        // canvas is built.
        Phone.start(true);
        text = Phone.resource("hundred.txt", Phone.words(100));
    }

    private void open(int delay) {
        canvas = new TimingCanvas(new BookData("t", text), delay);
        long end = System.currentTimeMillis() + 10000;
        // All three must hold: index at 0, word "a" shown, and the scan finished with 100 lines.
        while (index() != 0 || !"a".equals(Phone.field(canvas, "cardText")) || count() != 100) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.pause(20);
        }
    }

    @After
    public void stop() {
        canvas.cancelTimer();
    }

    private int index() {
        return ((Integer) Phone.field(canvas, "index")).intValue();
    }

    private int count() {
        return ((Integer) Phone.field(canvas, "count")).intValue();
    }

    /** 0 playing, 1 slowing, 2 stopped. */
    private int mode() {
        return ((Integer) Phone.field(canvas, "mode")).intValue();
    }

    private void key(int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    @Test
    public void playingSpeedStepsFivePercentWithin40And500() {
        open(220);
        // FIRE starts playback first, because UP and DOWN change the speed only while playing;
        // stopped, they move by words.
        key(Canvas.FIRE);
        key(Canvas.UP);
        // 220 less 5% is 209, and 209 plus 5% is 219.45, kept as 219.
        assertEquals(209, TimingCanvas.getDelay());
        key(Canvas.DOWN);
        assertEquals(219, TimingCanvas.getDelay());
        // The old canvas's timer is stopped before open replaces it.
        canvas.cancelTimer();
        open(41);
        key(Canvas.FIRE);
        key(Canvas.UP);
        // 41 less 5% is 38.95, held at the floor of 40; below, 490 plus 5% is 514.5, held at the
        // ceiling of 500.
        assertEquals(40, TimingCanvas.getDelay());
        canvas.cancelTimer();
        open(490);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        assertEquals(500, TimingCanvas.getDelay());
    }

    @Test(timeout = 20000)
    public void fireStartsAndFireAgainSlowsToAStopWhileLeftJumpsBack() {
        open(220);
        key(Canvas.FIRE);
        while (index() < 12) {
            Phone.pause(20);
        }
        key(Canvas.LEFT);
        // Moving back during playback goes at least 2500 / 360 = 6 words, so from 12 the index is
        // at most 6.
        assertTrue(index() <= 12 - 2500 / 360);
        int slowing = index();
        // A second FIRE makes the canvas slow down; the loop allows five seconds to reach mode 2.
        key(Canvas.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (mode() != 2 && System.currentTimeMillis() < end) {
            Phone.pause(20);
        }
        int stopped = index();
        // While slowing, the words still advance before the stop.
        assertTrue(stopped > slowing);
        Phone.pause(1000);
        // Once stopped, the index stays put for a full second.
        assertEquals(stopped, index());
    }

    @Test
    public void movesByOneAndByFivePercentStopAtBothEnds() {
        open(220);
        key(Canvas.LEFT);
        key(Canvas.UP);
        // At the start, LEFT and UP both stay at 0.
        assertEquals(0, index());
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        // RIGHT gives 1, then DOWN moves 5% of 100 words, reaching 6.
        assertEquals(6, index());
        assertEquals(Phone.word(6), Phone.field(canvas, "cardText"));
        for (int i = 0; i < 20; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.RIGHT);
        // Twenty DOWNs would pass 99, so the index holds at the last word and RIGHT cannot go
        // further.
        assertEquals(99, index());
        key(Canvas.UP);
        assertEquals(94, index());
    }

    @Test
    public void tapsOnTheEdgesAndCentreActAsKeys() {
        open(220);
        int w = canvas.getWidth(), h = canvas.getHeight();
        // A tap at the right edge acts as RIGHT, at the bottom as DOWN, at the top as UP, at the
        // left as LEFT, so the index goes 1, 6, 1, 0.
        canvas.pointerReleased(w - 1, h / 2);
        assertEquals(1, index());
        canvas.pointerReleased(w / 2, h - 1);
        assertEquals(6, index());
        canvas.pointerReleased(w / 2, 0);
        assertEquals(1, index());
        canvas.pointerReleased(0, h / 2);
        assertEquals(0, index());
        canvas.pointerReleased(w / 2, h / 2);
        // A tap in the centre acts as FIRE and starts playback.
        assertEquals(0, mode());
    }

    @Test
    public void openWaitsForAScanWhoseCanvasReadsTheDeck() throws Exception {
        BookData deck = new BookData("a", text);
        BookDataTest.indexed(deck, 100);
        canvas = new TimingCanvas(deck, 220);
        // Holding the deck's listenerLock keeps the next scan from telling the canvas about its
        // first block.
        Monitor listenerLock = (Monitor) Phone.field(deck, "listenerLock");
        listenerLock.acquire();
        // the scan of a long chapter waits to tell the canvas of its first block
        openOnItsOwnThread(deck, "b", Phone.resource("blocks.txt", Phone.words(1600)));
        // The scan of the 1600-word chapter counts its first 800 lines and then waits on the held
        // lock.
        BookDataTest.indexed(deck, 800);
        Thread next = openOnItsOwnThread(deck, "c", Phone.resource("short.txt", "1 ef"));
        // The second open is waited for until it blocks behind the stalled scan.
        while (next.getState() != Thread.State.WAITING) {
            Phone.pause(5);
        }
        listenerLock.release();
        next.join(5000);
        // After the lock is released, the second open must end within five seconds and take over
        // the deck with its one line.
        assertFalse("open hangs", next.isAlive());
        assertEquals("c", deck.getName());
        BookDataTest.indexed(deck, 1);
    }

    /**
     * open may block, so each call runs on a thread of its own, which is returned for its state
     * and join.
     */
    private static Thread openOnItsOwnThread(final BookData deck, final String name, final String path) {
        Thread opening = new Thread() {
            public void run() {
                deck.open(name, path);
            }
        };
        opening.start();
        return opening;
    }
}
