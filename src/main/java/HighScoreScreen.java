/*
 * Shows a high score list that scrolls slowly up the screen. The background thread fills `lines`
 * in a fixed order, then `paint` reads them back in that same order, so both must branch the same
 * way on `entryCount` and `lastLevel`. The text is drawn into a shared back buffer over a
 * background image. In score mode, the restart command sets `restartPending` and clears `thread`.
 * That ends the loop, and the ending thread then submits the score and switches to the game state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreScreen extends Canvas implements Runnable, CommandListener {
	GameMidlet game;	 	
	Image buffer;
	Image background;
	Font font;
	Font boldFont;
	Thread thread;
	String[] lines;
   	int width;
   	int height;
    int scrollY;
    /**
     * Starts at 10000 in `run` and is lowered by each `paint` to the height of the drawn text,
     * which sets the point where the scroll wraps.
     */
    int maxScroll;
    Command restartCommand;
    Command exitCommand;
    /**
     * Set by `commandAction` and handled by `run` after its loop ends, on that same thread.
     */
    boolean restartPending;

	public HighScoreScreen(GameMidlet game) {
		this.game = game;
		width = getWidth();
   		height = getHeight();
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Commands are created only in score mode; outside it any key returns through
		// `keyPressed`.
		if (game.isScoreMode())  {
			restartCommand = new Command(game.getText(19), Command.OK, 1);
			exitCommand = new Command(game.getText(12), Command.BACK, 2);
			addCommand(exitCommand);
			setCommandListener(this);
		}
		// Holds 3 header lines plus 3 per entry, so 25 slots fit up to 7 entries (3 + 21 = 24).
		lines = new String[25];
	}
	
	public void startThread() {
		if (game.isScoreMode())  {
			// The restart command is offered only when `newEntry` is false.
			if (!game.newEntry) addCommand(restartCommand);
			else removeCommand(restartCommand);
		}
		thread = new Thread(this);
		thread.start();
	}
	
	public void stopThread() {
		// Clearing `thread` ends the loop in `run` at its next check.
		thread = null;
	}
	
	public void loadImages() {
		// A failed load is swallowed and `background` stays null.
		try {background = game.loadCanvasImage(this, "/_hiscores.raw");} catch(Exception e) {}
		buffer = game.getBackBuffer(this);
	}
	
	public final void run() {
		scrollY = 0;
		maxScroll = 10000;
		int line = 0;
		
		lines[line++] = "" + game.maxLevel;
		
		if (game.entryCount != 0) {
			 if (game.lastLevel > 0) lines[line++] = game.getText(30) + " " + game.lastLevel;
			 lines[line++] = "TOP "+game.entryCount;
			 for (int i = 0; i < game.entryCount; i++) {
			 	lines[line++] = "" + (i+1);
			 	// Names over 12 characters are cut to 10 plus "..", so a 15-character name becomes
			 	// 12 characters.
			 	if (game.entryNames[i].length() > 12) {
			 		lines[line++] = game.entryNames[i].substring(0,10)+"..";
			 	} else {
			 		lines[line++] = game.entryNames[i];
			 	}
				lines[line++] = "" + game.entryScores[i];
			}
		} else {
			String text = game.getText(29);
			// Splits at the first space at or after the middle, e.g. a 20-character text is
			// searched from index 9. With no space, an empty second line keeps the two lines
			// `paint` expects.
			int i = text.indexOf(' ', text.length()/2-1);
			if (i != -1) {
				lines[line++] = text.substring(0,i);
				lines[line++] = text.substring(i+1);
			}else {
				lines[line++] = text;
				lines[line++] = "";
			}
		}

		// Loaded after the lines: paint draws them and the background once the buffer is set.
		loadImages();
		while (thread == Thread.currentThread()) {
			if (Display.getDisplay(game).getCurrent() == this) repaint();
			// Advances one pixel per 100 ms tick and restarts from the bottom once the text has
			// passed the whole screen height.
			if (scrollY < maxScroll+height) scrollY++;
			else scrollY = 0;
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}				
		}
		buffer = null;
		background = null;
		// The restart runs only after the loop ends, so the drawing thread is finished before the
		// state changes.
		if (restartPending) {
			restartPending = false;
			removeCommand(restartCommand);
			game.submitScore(game.maxLevel);
			game.setState(GameMidlet.STATE_GAME);
		}
	}
	
	public final void paint(Graphics g) {
		if (buffer == null) return;
		Graphics bg = buffer.getGraphics();

		int anchor = Graphics.BASELINE|Graphics.HCENTER;

		bg.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);			
		bg.setColor(0);
		int lh = font.getHeight();
		// Starts one line below the bottom edge and moves up as `scrollY` grows.
		int y = height-scrollY+lh;
		int line = 0;

		// The clip keeps text out of a 1-pixel border and the top 14 rows.
		bg.setClip(1, 14, width-2, height-15);
		
		bg.setFont(boldFont);
		bg.drawString(lines[line++], width/2, y, anchor);
		y += lh;
		bg.setFont(font);

		if (game.entryCount != 0) {
			 if (game.lastLevel > 0) {
				bg.drawString(lines[line++], width/2, y, anchor);
				y += lh;
			}
			// Adds a blank line before the "TOP" header.
			y += lh;
			bg.setFont(boldFont);
			bg.drawString(lines[line++], width/2, y, anchor);
			y += lh;

			for (int i = 0; i < game.entryCount; i++) {
				// The rank is right-aligned at x=12 and the name left-aligned at x=15 on the same
				// baseline; the score goes right-aligned on the next line.
				bg.drawString(lines[line++], 12, y, Graphics.BASELINE|Graphics.RIGHT);					
				bg.setFont(font);
				bg.drawString(lines[line++], 15, y, Graphics.BASELINE|Graphics.LEFT);	
				y += lh;
				bg.setFont(boldFont);
				bg.drawString(lines[line++], width-2, y, Graphics.BASELINE|Graphics.RIGHT);
				y += lh;
			}
		} else {
			y += lh;			
			bg.drawString(lines[line++], width/2, y, anchor);
			y += lh;			
			bg.drawString(lines[line++], width/2, y, anchor);
		}
		
		// The height of all drawn lines; only the smallest value is kept, so the first paint fixes
		// `maxScroll`.
		int scrolled = y-(height-scrollY+lh);
		if (scrolled < maxScroll) maxScroll = scrolled;

		bg.setClip(0,0,width,height);
		g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);			
	}	
	
	protected final void keyPressed(	int keyCode)	{
		if (!game.isScoreMode()) game.returnToPrevious();
	}
		
	public void commandAction(Command c, Displayable d) {
		if (c == restartCommand) {
			restartPending = true;
			thread = null;
		} else if (c == exitCommand) {
			game.returnToPrevious();
		}
	}
    
}
