/*
 * A Canvas subclass whose paint method draws nothing at all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {

  protected final synchronized void paint(Graphics g) { }

}
