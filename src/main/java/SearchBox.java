/*
 * Provides an on-screen keyboard for typing a short search string on a canvas. A key image split
 * into a 9-by-4 grid matches keyRows; game keys move a yellow cursor over it, FIRE types the key
 * under the cursor, and number keys type their digit. Moving past the top or bottom row switches
 * between the lower- and upper-case images. DELETE edits the text, OK shows returnScreen again,
 * and redraw resets cursor and case before each use while keeping the text.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SearchBox extends GameCanvas implements CommandListener{
	private int screenWidth;
	private int screenHeight;
	private Display display;
	private Displayable returnScreen;
	private Graphics graphics;
	/**
	 * Read by other classes as the entered string; it survives redraw, so earlier input is shown
	 * marked.
	 */
	String text;
	private int cursorColumn;
	private int cursorRow;
	/**
	 * Each row holds nine characters in image order, so cursorColumn runs 0..8 and cursorRow 0..3.
	 */
	private String[] keyRows;
	private Image keyImage;
	private Image shiftKeyImage;
	private int keyImageWidth;
	private int keyImageHeight;
	private int keyWidth;
	private int keyHeight;
	private int originX;
	private int originY;
	private Command deleteCommand;
	private Command okCommand;
	private boolean uppercase;
	/**
	 * Set by redraw, so the first DELETE clears the whole earlier text instead of one character.
	 */
	private boolean firstKeyPress;
	private String title;
	private int lineHeight;
	
	public SearchBox(Display display, Displayable returnScreen, String title) {
		super(false);
		keyRows = new String[]{
			"abcdefghi",
			"jklmnopqr",
			"stuvwxyz@",
			".,+-_:/Ä "
		};
		this.display = display;
		this.returnScreen = returnScreen;
		this.title = title;
		graphics = getGraphics();
		deleteCommand = new Command("DELETE", Command.EXIT, 0);
		okCommand = new Command("OK", Command.SCREEN, 1);
		addCommand(deleteCommand);
		addCommand(okCommand);
		setCommandListener(this);
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			keyImage = Image.createImage("/abck.png");
			keyImageWidth = keyImage.getWidth();
			keyImageHeight = keyImage.getHeight();
		} catch (IOException e) {
			keyImage = null;
		}
		try {
			shiftKeyImage = Image.createImage("/abcg.png");
		} catch (IOException e) {
			shiftKeyImage = null;
		}
		// Centres the image horizontally and splits it into key cells; for example, a 180 by 120
		// image gives 20 by 30 pixel keys. If the image failed to load, these sizes stay 0.
		originX = (screenWidth - keyImageWidth) / 2;
		keyWidth = keyImageWidth / 9;
		keyHeight = keyImageHeight / 4;
					
		text = "";
					
		lineHeight = Font.getDefaultFont().getHeight();
		// The keyboard starts one text line down, below the title.
		originY = lineHeight;
		redraw();
	}
	
	public final void redraw() {
		graphics.setColor(0x00000000);
		graphics.fillRect (0, 0, screenWidth, screenHeight);
		graphics.setColor(0x00FFFFFF);
		graphics.drawString(title,screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
					
		cursorRow = 0;
		cursorColumn = 0;
		uppercase = false;
		firstKeyPress = true;
		drawKeyImage();
		moveCursor(cursorColumn, cursorRow);
		drawMarkedText();
		flushGraphics();
	}
	
	private void drawKeyImage() {
		graphics.setColor(0);
		graphics.fillRect (originX, originY, keyImageWidth, keyImageHeight);
		if (uppercase) {
			graphics.drawImage(shiftKeyImage, originX, originY, Graphics.TOP|Graphics.LEFT);
		}
		else {
			graphics.drawImage(keyImage, originX, originY, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	// previous text is shown marked; the first DELETE clears it completely
	private void drawMarkedText() {
		graphics.setColor(0x00FFFFFF);
		// The text line lies directly under the keyboard image.
		graphics.fillRect(0, keyImageHeight + originY, screenWidth, lineHeight);
		int textWidth = graphics.getFont().stringWidth(text);
		graphics.setColor(0xFFFF00);
		graphics.fillRect(0, keyImageHeight + originY, textWidth, lineHeight);
		graphics.setColor(0);
		graphics.drawString(text, 0, keyImageHeight + originY, Graphics.TOP|Graphics.LEFT);
		flushGraphics();
	}
	
	private void drawText() {
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(0, keyImageHeight + originY, screenWidth, lineHeight);
		graphics.setColor(0);
		graphics.drawString(text, 0, keyImageHeight + originY, Graphics.TOP|Graphics.LEFT);
		flushGraphics();
	}
	
	public final void keyPressed(int code) {
		// Digit key codes equal their characters, so code - '0' gives 0..9 and that digit is
		// appended without moving the cursor.
		if (code >='0' & code <= '9') {
			int n = code - '0'; //Code for 0 := 48 e.g.
			String num = Integer.toString(n);
			char ch = num.charAt(0);
			appendChar(ch);
		} else {
			switch (getGameAction(code)) {
				case UP:
					moveCursor(cursorColumn,cursorRow - 1);
					flushGraphics();
					break;
				case DOWN:
			        moveCursor(cursorColumn,cursorRow + 1);
					flushGraphics();
					break;
				case LEFT:
					moveCursor(cursorColumn - 1,cursorRow);
					flushGraphics();
					break;
				case RIGHT:
					moveCursor(cursorColumn + 1,cursorRow);
					flushGraphics();
					break;
				case FIRE:
					char ch = keyRows[cursorRow].charAt(cursorColumn);
					if (ch == 'Ä') { // turns the last vowel into an umlaut
						if(text.length() == 0){
							return;
						}
						// A last character other than a, o, u, A, O or U leaves the text
						// unchanged.
						char last = text.charAt(text.length() - 1);
						int umlaut = 0;
						switch (last) {
						case 'a':
							umlaut = 228;
							break;
						case 'o':
							umlaut = 246;
							break;
						case 'u':
							umlaut = 252;
							break;
						case 'A': 
							umlaut = 196;
							break;
						case 'O' :
							umlaut = 214;
							break;
						case 'U' :
							umlaut = 220;
							break;
						default:
							return;
						}
						text = text.substring(0,text.length() - 1); 
						text += (char)umlaut;
						drawText();
						flushGraphics();
					} else { //standard character
						appendChar(ch);
					}
					break;
			}
		}
	}
	
	/**
	 * Commands are told apart by type and label. DELETE on empty text does nothing and leaves
	 * firstKeyPress set.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT
			&& command.getLabel().equals("DELETE") ) {
			if(text.length() == 0){
				return;
			}
			if(firstKeyPress) {
				text = "";
				firstKeyPress = false;
			}else {
				text = text.substring(0,text.length()-1);
			}
			drawText();
			flushGraphics();
		} 
		if (command.getCommandType() == Command.SCREEN
			&& command.getLabel().equals("OK") ) {
			// OK switches back without clearing text, so the caller can read it.
			display.setCurrent(returnScreen);
		} 
	}
	
	/**
	 * Drops the character if the text with it would reach the screen width. Otherwise it
	 * upper-cases the character when shift is on, resets case to lower, and redraws the keys and
	 * text line.
	 */
	private void appendChar(char ch) {
		// Character shall fit on screen in same font (or narrower)
		if(graphics.getFont().stringWidth(text+ch) >= screenWidth) {
			return;
		}
		if(uppercase)
			ch = Character.toUpperCase(ch);
			uppercase = false;
			
		// Redrawing the key image paints over the cursor, so it is drawn again at the same cell.
		drawKeyImage();
		moveCursor(cursorColumn,cursorRow);
		text += ch;
		drawText();
		flushGraphics();
	}
	
	/**
	 * Columns wrap, so -1 becomes 8 and 9 becomes 0. Rows stop at 0 and 3, and pushing past either
	 * end toggles upper case and redraws the image. The old cell outline is painted black before
	 * the new one is drawn in yellow; the callers flush the graphics.
	 */
	private void moveCursor(int c, int r) {
		if (c < 0) {
			c = 8;
		}
		if (c == 9) {
			c = 0;
		}
		if (r < 0)
		{ 
				r = 0;
				uppercase = !uppercase; 
				drawKeyImage();
				flushGraphics();
		}
		if (r == 4)
		{       
				r = 3;
				uppercase = !uppercase; 
				drawKeyImage();
				flushGraphics();
		}
		// remove cursor:
		int oldCursorX = cursorColumn * keyWidth;
		int oldCursorY = cursorRow * keyHeight;
		graphics.setColor(0);
		graphics.drawRect(oldCursorX + originX, oldCursorY + originY, keyWidth - 1, keyHeight - 1);
		cursorColumn = c;
		cursorRow = r;
		// draw cursor:
		int newCursorX = cursorColumn * keyWidth;
		int newCursorY = cursorRow * keyHeight;
		graphics.setColor(0xFFFF00);
		graphics.drawRect(newCursorX + originX, newCursorY + originY, keyWidth - 1, keyHeight - 1);
	}	
}
