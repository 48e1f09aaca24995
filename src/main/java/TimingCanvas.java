/*
 * Shows the lines of a QuestionDeck one at a time, advancing on a timer. Keys and taps become game
 * actions for handleAction, which switches between playing, slowing and paused modes or changes
 * speed and position. Each tick moves forward one card, adjusts the interval and calls
 * scheduleTick, which fires a new TickTask after intervalMs plus extraMs. moveTo picks the card
 * and its extra time; paint draws it with a footer and progress bar.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimingCanvas extends Canvas {

  private String header;

  private int count;
  private int index;
  private String cardText;
  private String previousText;

  /**
   * Time added to the next tick for the current card, recomputed by moveTo from its length and
   * punctuation.
   */
  private int extraMs;

  private QuestionDeck deck;

  private int mode;

  private static final int SLOWING = 1;
  private static final int PLAYING = 0;
  private static final int PAUSED = 2;

  private Timer timer;

  /**
   * Target interval between cards, kept within 40 to 500 by UP and DOWN; being static, each
   * constructor call overwrites it for every instance.
   */
  private static int delayMs = 220;
  /**
   * Interval used for the next tick; it starts at 360 or 500 when playing begins and ramps toward
   * delayMs.
   */
  private int intervalMs;

  public TimingCanvas(QuestionDeck questionDeck, int ms) {

    deck = questionDeck;
    count = 0;
    index = 0;

    extraMs = 0;
    intervalMs = 0;
    delayMs = ms;

    mode = PAUSED;

    reload(true);

    deck.setListener(this);

  }

  public final void cancelTimer() {
    if (timer != null)
      timer.cancel();
  }

  public final void resume() {
    scheduleTick();
  }

  public static int getDelay() {
    return delayMs;
  }

  protected final void pointerPressed(int x, int y) {}

  /**
   * Edge strips are a tenth of the size: with width 240, x up to 24 is LEFT and from 216 RIGHT;
   * sides are tested first, so corners count as sides.
   */
  protected final void pointerReleased(int x, int y) {

    if (x <= getWidth() / 10) {

      handleAction(Canvas.LEFT);
      return;

    } else if (x >= getWidth() / 10 * 9) {

      handleAction(Canvas.RIGHT);
      return;

    } else if (y <= getHeight() / 10) {

      handleAction(Canvas.UP);
      return;

    } else if (y >= getHeight() / 10 * 9) {

      handleAction(Canvas.DOWN);
      return;

    } else {

      handleAction(Canvas.FIRE);
      return;

    }

  }

  private void handleAction(int action) {
    switch (mode) {

      case PLAYING:

        switch (action) {
          case Canvas.FIRE:
            mode = SLOWING;
            scheduleTick();
            break;
          case Canvas.UP:

            // Speed up by 5 percent, rounded down: 220 becomes 209; anything below 40 is set to
            // 40.
            if (delayMs - delayMs * 5 / 100 < 40) {

              delayMs = 40;

            } else {

              delayMs -= delayMs * 5 / 100;

            }

            break;

          case Canvas.DOWN:

            if (delayMs + delayMs * 5 / 100 > 500) {

              delayMs = 500;

            } else {

              delayMs += delayMs * 5 / 100;

            }

            break;

          case Canvas.RIGHT:
            break;
          case Canvas.LEFT:

            // Jump back about 2.5 seconds worth of cards
            moveTo(index - 2500 / intervalMs);

            break;

        }

        break;

      case PAUSED:

        switch (action) {
          case Canvas.FIRE:
            mode = PLAYING;
            // Playing starts slower than the target and tick ramps down 15 ms per card: with
            // delayMs 220, 360 reaches 220 after ten cards.
            intervalMs = delayMs <= 360 ? 360 : 500;
            scheduleTick();
            break;
          case Canvas.LEFT:
            moveTo(index - 1);
            break;
          case Canvas.RIGHT:
            moveTo(index + 1);
            break;
          case Canvas.UP:
            // Jump by a twentieth of the deck, 5 cards of 100; decks under 20 cards do not move.
            moveTo(index - count / 20);
            break;
          case Canvas.DOWN:
            moveTo(index + count / 20);
            break;
        }

        break;

      case SLOWING:

        switch (action) {
          // FIRE while slowing pauses at once, since scheduleTick cancels the pending tick.
          case Canvas.FIRE:
            mode = PAUSED;
            scheduleTick();
            break;
        }

        break;

    }

  }

  protected final void keyPressed(int keyCode) {
    handleAction(getGameAction(keyCode));
  }

  protected final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {}

  public final void reload(boolean move) {

    int n = deck.getCount();

    // Check for reduced collection.
    if (n < count)
      move = true;

    count = n;

    header = deck.getName();

    if (move || cardText == null)
      moveTo(0);

    repaint();

  }

  /**
   * Clamps cardIndex into the deck and returns true only if it was in range; tick uses false to
   * pause at the end.
   */
  private boolean moveTo(int cardIndex) {

    if (count == 0) {

      index = 0;
      previousText = null;
      cardText = null;
      return false;

    } else {

      boolean moved;

      if (cardIndex < 0) {

        index = 0;
        moved = false;

      } else if (cardIndex >= count) {

        index = count - 1;
        moved = false;

      } else {

        index = cardIndex;
        moved = true;

      }

      previousText = index == 0 ? null : deck.getLine(index - 1);
      cardText = deck.getLine(index);

      // Extra display time for long words and punctuation.
      extraMs = 0;

      if (cardText != null) {

        int l = cardText.length();

        // Each character beyond four adds 8 percent of intervalMs: 10 characters at 300 ms give 6
        // * 8 * 300 / 100 = 144 ms.
        if (l > 4)
          extraMs += (l - 4) * 8 * intervalMs / 100;

        if (cardText.indexOf('.') != -1 ||
          cardText.indexOf(',') != -1 ||
          cardText.indexOf('!') != -1 ||
          cardText.indexOf('?') != -1 ||
          cardText.indexOf(':') != -1 ||
          cardText.indexOf(';') != -1 ||
          cardText.indexOf('\'') != -1 ||
          cardText.indexOf('"') != -1 ||
          cardText.indexOf('(') != -1 ||
          cardText.indexOf(')') != -1 ||
          cardText.indexOf('{') != -1 ||
          cardText.indexOf('}') != -1) {

          extraMs += 100 * intervalMs / 100;

        }

        // A card after one ending in a full stop, colon or semicolon gets 75 percent more, 225 ms
        // at 300 ms.
        if (index > 0) {
          l = previousText.length();
          if (l > 0) {
            char c = previousText.charAt(l - 1);
            if (c == '.' || c == ':' || c == ';')
              extraMs += 75 * intervalMs / 100;
          }
        }

      }


      repaint();

      return moved;

    }

  }

  public final void tick() {

    switch (mode) {

      case PLAYING:

        if (moveTo(index + 1)) {

          if (intervalMs > delayMs) {

            intervalMs -= 15;
            if (intervalMs < delayMs)
              intervalMs = delayMs;

          } else if (intervalMs < delayMs) {

            intervalMs += 15;
            if (intervalMs > delayMs)
              intervalMs = delayMs;

          }

        } else {

          mode = PAUSED;

        }

        break;

      case SLOWING:

        if (moveTo(index + 1)) {

          // While slowing, each card doubles the interval, 220 to 440 to 880, pausing once it
          // passes 500.
          intervalMs <<= 1;

          if (intervalMs > 500)
            mode = PAUSED;

        } else {

          mode = PAUSED;

        }

        break;

    }

    scheduleTick();

  }

  /**
   * Cancelling the old Timer first leaves one pending tick per canvas; when PAUSED nothing is
   * rescheduled, so resume does nothing then.
   */
  private synchronized void scheduleTick() {

    if (timer != null)
      timer.cancel();

    if (mode == PAUSED)
      return;

    timer = new Timer();
    timer.schedule(new TickTask(this), intervalMs + extraMs);

  }

  protected final void paint(Graphics g) {

    int w = getWidth();
    int h = getHeight();

    g.setGrayScale(0xff);
    g.fillRect(0, 0, w, h);

    g.setGrayScale(0);

    if (header != null)
      g.drawString(header, 1, 0, Graphics.LEFT | Graphics.TOP);

    if (cardText != null)
      g.drawString(cardText, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(Integer.toString(delayMs) + "ms", 0, h - 5, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(mode == PAUSED ? "<=>" : ">>>", w / 2, h - 5, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawString(Integer.toString(index + 1), w, h - 5, Graphics.BOTTOM | Graphics.RIGHT);

    int x;

    // Card 50 of 100 on a 240 wide screen fills 120 pixels.
    if (count != 0)
      x = (index + 1) * w / count;
    else
      x = 0;

    g.fillRect(0, h - 5, x, 5);
    g.setGrayScale(200);
    g.fillRect(x, h - 5, w - x, 5);

  }

}
