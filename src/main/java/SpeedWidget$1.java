/*
 * Timer task whose run() advances the widget by calling tick().
 */
import java.util.TimerTask;

class SpeedWidget$1 extends TimerTask {
	
	private final SpeedWidget widget;
	SpeedWidget$1(SpeedWidget aWidget){
		widget = aWidget;
	}
	
	public void run() {
		widget.tick();
	}

}
