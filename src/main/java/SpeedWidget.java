/*
 * Displays a word stream one word at a time on a canvas and paces the words with a timer. The
 * widget registers as the stream's watcher, so streamChange() refreshes the size and title as the
 * stream grows or is replaced. Keys drive a three-state machine: SCANING steps or jumps through
 * words by hand, READING lets each tick() advance one word and ease current_delay toward
 * cruising_delay, and STOPPING doubles the delay for each word until it passes DMAX. Every tick
 * ends with rescheduleTick(), which arms a fresh timer for current_delay plus word_delay.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpeedWidget extends Canvas implements WordStreamWatcher{

	private static final int DSTEP		= 20; // ms

	private static final int DMIN		= 40; // cruising speed: 1500 wpm
	private static final int DMAX		= 500; // 120 wpm
	private static final int DDEFAULT	= 220; // default cruising delay

	private static final int PBONUS		= 100;// % bonus for punctuation marks
	private static final int CHANDICAP	= 4;  // word length above which CBONUS applies per char
	private static final int CBONUS		= 8;  // % penalty per char for word length
	
	private static final int FBONUS		= 75;   // % bonus for first word after punctuation :)

	private static final int SCROLLBAR_HEIGHT = 5;
	
	private String title;
	private WordStream ws;
	private int size;			
	private int position;	// position of 'word' within wordstream (zero is first word)
	private String word;	// the current word
	private String prev_word;// the preceding word
	/**
	 * Static, so the chosen speed is shared by all widgets and outlives any one of them.
	 */
	static int cruising_delay = DDEFAULT; // delay between words in ms
	
	/**
	 * current_delay is the pace actually used while reading and is eased toward cruising_delay;
	 * word_delay is the extra time for the current word and is rebuilt on every move.
	 */
	private int current_delay;
	private int word_delay;
	
	private int state;
	private static final int READING = 0;
	private static final int STOPPING = 1;
	private static final int SCANING = 2;
	
	/**
	 * Set on press and cleared on release, so keyRepeated() cannot repeat UP, DOWN or FIRE; LEFT
	 * and the scanning moves ignore it and do repeat.
	 */
	private boolean key_latch;
	
	private Timer timer;
	
	public SpeedWidget(WordStream _ws)
	{
		ws = _ws;
		size = 0;
		position = 0;

		word_delay = 0;
		current_delay = 0;
		key_latch = false;
		state = SCANING;

		// Loads the size, title and first word before the stream can call back.
		streamChange(true);
		ws.setWatcher(this);
	}

	
	public void kill()
	{
		pause();
		ws.setWatcher(null);
		ws = null;	
	}
	public void pause()
	{
		if(timer != null)
			timer.cancel();
	}
	public void unpause()
	{
		rescheduleTick();
	}


	protected void keyPressed(int keyCode)
	{
		
		int gameAction = getGameAction(keyCode);
		
		switch(state){
		case READING:
			switch(gameAction){
				case Canvas.UP:
					if(!key_latch){
						key_latch = true;
						cruising_delay -= DSTEP;
						if(cruising_delay < DMIN)
							cruising_delay = DMIN;
					}
				break;
				
				case Canvas.DOWN:
					if(!key_latch){
						key_latch = true;
						cruising_delay += DSTEP;
						if(cruising_delay > DMAX)
							cruising_delay = DMAX;
							
					}
				break;
				
				case Canvas.FIRE:
					if(!key_latch){
						key_latch = true;
						state = STOPPING;
						rescheduleTick();
					}
				break;
				
				case Canvas.LEFT:
					// Jumps back about 2.5 seconds of reading; at a current_delay of 250 that is
					// 10 words.
					changePosition(position-2500/current_delay);
				break;
				
			}
			break;

		///////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////
			case SCANING:	
				switch(gameAction){
					case Canvas.LEFT:
						changePosition(position-1);
					break;

					case Canvas.UP:
						// Jumps a twentieth of the stream; with 800 words that is 40, and with
						// fewer than 20 words it does not move.
						changePosition(position-size/20);
					break;
					
					case Canvas.RIGHT:
						changePosition(position+1);
					break;
					case Canvas.DOWN:
						changePosition(position+size/20);
					break;
					
					case Canvas.FIRE:
						if(!key_latch){
							key_latch = true;
							state = READING;
							// Reading starts slow, at 500 ms, or at 360 ms when the cruising speed
							// is that fast or faster, and tick() then speeds up; for a cruising
							// speed of 220 the delays go 360, 300, 240, 220.
							current_delay = DMAX;
							int transition_speed = 360;
							if(cruising_delay <= transition_speed)
								current_delay = transition_speed;
								
							rescheduleTick();						}
					break;					
				}
			break;
		///////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////
		case STOPPING:
			// rescheduleTick() only cancels the pending tick here, because the state is already
			// SCANING.
			if(gameAction == Canvas.FIRE && !key_latch){
				key_latch = true;
				state = SCANING;
				rescheduleTick();
			}
			break;
		}
	}

	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		key_latch = false;
	}


	/**
	 * A smaller size means the stream was replaced, so it is handled like a forced change and
	 * reading restarts at word 0; growth keeps the position.
	 */
	public void streamChange(boolean forced_change){
		
		int new_size = ws.getWordStreamSize();
		if(new_size < size)
			forced_change = true;
			
		size = new_size;
		title = ws.getWordStreamTitle();
		if(forced_change || word == null)
			changePosition(0);
		
		repaint();
	}
	
	
	// Moves to a new word and recalculates word_delay for it
	/// Returns false if position outside of range
	private boolean changePosition(int new_position)
	{
		// An empty stream clears both words and reports the move as out of range.
		if(size == 0)
		{
			position = 0;
			boolean ret = false;
			prev_word = null;
			word = null;
			return ret;
		}
	
		boolean ret = true;
	
		// Clamping returns false, which tick() uses to detect the end of the stream.
		if(new_position < 0){
			new_position = 0;
			ret = false;
		}else
		if(new_position >= size){
			new_position = size-1;
			ret = false;
		}
		position	= new_position;
		
		
		prev_word = (position == 0)?null:ws.getWordStreamWord(position-1);
		word = ws.getWordStreamWord(position);
		// Uses current_delay before tick() eases it, so the penalties scale with the previous
		// pace.
		recalulateWordDelay();
		repaint();
		return ret;
	}
	
	private void recalulateWordDelay(){

		word_delay = 0;

		if(word == null)
			return;
		
		int wl = word.length();
		
		// For a 7-letter word at 220 ms: (7-4)*8*220/100 adds 52 ms.
		if(wl > CHANDICAP)
			word_delay += (wl - CHANDICAP)*CBONUS*current_delay/100;
			
		//Punctuation marks
		if(	word.indexOf('.')	!= -1	||
			word.indexOf(',')	!= -1	||
			word.indexOf('!')	!= -1	||
			word.indexOf('?')	!= -1	||
			word.indexOf(':')	!= -1	||
			word.indexOf(';')	!= -1	||
			word.indexOf('\'')	!= -1	||
			word.indexOf('\"')	!= -1	||
			word.indexOf('(')	!= -1	||
			word.indexOf(')')	!= -1	||
			word.indexOf('{')	!= -1	||
			word.indexOf('}')	!= -1 ){

			// Any one of these marks anywhere in the word adds a full current_delay, for example
			// +220 ms.
			word_delay += PBONUS*current_delay/100;
		}
		
		//First word after sentence
		if(position > 0){
			// For a previous word ending in '.', ':' or ';', 75% is added, which is 165 ms at 220.
			int pwl = prev_word.length();
			if(	pwl > 0				&& (
				prev_word.charAt(pwl-1) == '.'	||
				prev_word.charAt(pwl-1) == ':'	||
				prev_word.charAt(pwl-1) == ';'  ))
			{	
				word_delay += FBONUS*current_delay/100;
			}	
		}
		
	}

	
	// timer alarm handler
	public void tick(){
		
		switch(state){
		case READING:
			//changePosition returns false at the end of the stream
			if(changePosition(position+1)){
				// changePosition recalculates word_delay
				if(current_delay > cruising_delay){
					// Moves the delay 60 ms per word without overshooting; from 500 toward 220 the
					// steps are 440, 380, 320, 260, 220.
					current_delay -= DSTEP*3;
					if(current_delay < cruising_delay)
						current_delay = cruising_delay;
				}else
				if(current_delay < cruising_delay){
					current_delay += DSTEP*3;
					if(current_delay > cruising_delay)
						current_delay = cruising_delay;
				}
			}else{
				state = SCANING;
			}
			break;
			
		case STOPPING:
			//slow down until DMAX is passed, then stop
			if(changePosition(position+1)){
				// From 220 the delay becomes 440 and then 880, which is above 500, so reading
				// stops after two more words.
				current_delay *= 2;
				if(current_delay > DMAX)
					state = SCANING;
			}else{
				state = SCANING;
			}
			break;
		}

		// In SCANING this only cancels the timer, so ticks stop.
		rescheduleTick();	
	}


	//schedule a tick after current_delay+word_delay
	public synchronized void rescheduleTick(){
		
		// cancel timer.tick() pending alarm
		if(timer != null){
			// A cancelled java.util.Timer cannot schedule again, so each reschedule drops the old
			// one and creates a new Timer.
			timer.cancel();
		}

		if(state == SCANING)
			return;

		SpeedWidget$1 tick_task = new SpeedWidget$1(this);
		timer = new Timer();

		// The next word appears after the base pace plus the penalties of the word shown now.
		timer.schedule(tick_task, current_delay+word_delay);
		
	}

	protected void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		
		
		g.setGrayScale(255);
		g.fillRect(0, 0, w, h);
		
		g.setGrayScale(0);
		
		if(title != null)
			g.drawString(title, 1, 0, Graphics.TOP | Graphics.LEFT);
		
		//draw current word centered
		if(word != null){
			g.drawString(word, w/2, h/2, Graphics.BASELINE | Graphics.HCENTER);
			
		}
			
		Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(font);
		
		g.drawString(Integer.toString(cruising_delay)+"ms", 0 , h -SCROLLBAR_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		String speed = (state == SCANING)?"<=>":">>>";
		g.drawString(speed, w/2 , h -SCROLLBAR_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
		// The position is shown counting from 1.
		g.drawString(Integer.toString(position+1), w , h -SCROLLBAR_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
		

		int part_w = 0;
		if(size != 0)
			part_w = (position+1) * w / size;
	
		g.fillRect(0 ,h - SCROLLBAR_HEIGHT , part_w , SCROLLBAR_HEIGHT);
		g.setGrayScale(200);
		g.fillRect(part_w ,h - SCROLLBAR_HEIGHT , w - part_w , SCROLLBAR_HEIGHT);
	}
	
}
