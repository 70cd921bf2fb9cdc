import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that draws the soft-key labels itself and routes the two soft keys to the
 * left and right commands. Its shown, skip and refresh flags coordinate with the platform's show
 * and hide callbacks.
 */
public final class GameScreen extends GameCanvas implements CommandListener
{
	// The MIDlet
	public GameMIDlet midlet = null;
	
	// Whether to skip the "show" method
	private boolean skipShow = false;
	
	// Whether the MIDlet is exiting
	private boolean exiting = false;
	
	// Whether to re-layout the GUI
	private boolean needsRefresh;
	
	// Soft command left
	private Command leftCommand = null;
	
	// Soft command right
	private Command rightCommand = null;
	
	// Soft command left icon
	private Image leftIcon = null;
	
	// Soft command right icon
	private Image rightIcon = null;
	
	// The font for the soft keys
	private Font font;
	
	// Whether keys are taken; dropped while disabled
	private boolean inputEnabled = true;
	
	// Class constructor
	public GameScreen()
	{
		// Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased, which
		// the soft keys and game input rely on.
		super(false);
		
		// Go full screen
		setFullScreenMode(true);
		
		// Initialize the font
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	// Paint
	public final void paint(Graphics g)
	{
		// Draw
		try
		{
			// Draw
			midlet.draw(g);
			
			// Draw software keys
			drawSoftKeys(g);
		}
		catch(Throwable e) { }

		// If the GUI needs to be refreshed
		if(needsRefresh)
		{
			// Go full screen
			setFullScreenMode(true);
			
			// Update the size
			midlet.refreshScreen();
			
			// Don't refresh anymore
			needsRefresh = false;
		}
	}	
	
	// Key pressed
	protected final void keyPressed(int key)
	{
		// Key -6 fires the left command and -7 the right one, each only if one is set. Every other
		// key goes to the MIDlet. Exceptions are discarded so input handling never propagates
		// them.
		try
		{
			// If this is the left soft key
			if(key == -6)
			{
				// If there is a current soft command
				if(leftCommand != null)
				{
					// Call the command handler
					midlet.handleCommand(leftCommand);
				}
			}
			else if(key == -7)
			{
				// If there is a current soft command
				if(rightCommand != null)
				{
					// Call the command handler
					midlet.handleCommand(rightCommand);
				}
			}
			// Forward to the MIDlet unless input is disabled; the soft keys stay, so a request
			// can be cancelled
			else if(inputEnabled)
				midlet.onKeyPressed(key);
		}
		catch(Throwable e) { }
	}
	
	// Key repeated
	protected final void keyRepeated(int key)
	{
		// Drop keys while input is disabled
		if(!inputEnabled)
			return;
		
		// Repeats of the two soft keys are consumed here and never reach the MIDlet.
		try
		{
			// If this is the left soft key
			if(key == -6)
			{
			}
			else if(key == -7)
			{
			}
			else
				// Forward to the MIDlet
				midlet.onKeyRepeated(key);
		}
		catch(Throwable e) { }
	}
	
	// Key released
	protected final void keyReleased(int key)
	{
		// Drop keys while input is disabled
		if(!inputEnabled)
			return;
		
		// Releases of the two soft keys are consumed here, matching keyPressed, so the MIDlet
		// never sees half of a soft-key press.
		try
		{
			// If this is the left soft key
			if(key == -6)
			{
			}
			else if(key == -7)
			{
			}
			else
				// Forward to the MIDlet
				midlet.onKeyReleased(key);
		}
		catch(Throwable e) { }
	}
	
	// Hide notify
	protected final void hideNotify()
	{
		// setShown(false) sets exiting first, so hiding the canvas on the way out does not also
		// pause the MIDlet.
		try
		{
			// Pause unless exiting
			if(exiting == false)
				midlet.pauseApp();
		}
		catch(Throwable e) { }
	}
	
	// Show notify
	protected final void showNotify()
	{
		// The show caused by setShown(true) is skipped once. Its refresh is deferred to the first
		// paint through needsRefresh.
		try
		{
			// If we should skip
			if(skipShow)
			{
				// Don't skip anymore
				skipShow = false;
			}
			else
			{
				// Update the screen size
				midlet.refreshScreen();
			}
		}
		catch(Throwable e) { }
	}
	
	// Set shown
	public final void setShown(boolean shown)
	{
		// If we should show
		if(shown)
		{
			// Not exiting
			exiting = false;
			
			// Don't do show
			skipShow = true;
			
			// Show
			Display.getDisplay(midlet).setCurrent(this);
			
			// Update after painting
			needsRefresh = true;
		}
		else
		{
			// Exiting
			exiting = true;

			// Not full screen
			setFullScreenMode(false);
		}
	}
	
	// Enable or disable key input
	public final void setInputEnabled(boolean enabled)
	{
		inputEnabled = enabled;
	}
	
	// Set soft command
	public final void setSoftCommand(Command command, Image icon)
	{
		// Action based on type
		switch(command.getCommandType())
		{
			// Each side holds one command. Setting another command of the same side replaces the
			// previous one and its icon.
			case Command.HELP:
			case Command.ITEM:
			case Command.OK:
			case Command.SCREEN:
			{
				// Set left command
				leftCommand = command;
				
				// Set icon
				leftIcon = icon;
				
				// Done
				break;
			}

			// These types go to the right soft key.
			case Command.BACK: 
			case Command.CANCEL: 
			case Command.EXIT:
			case Command.STOP:
			{
				// Set right command
				rightCommand = command;

				// Set icon
				rightIcon = icon;
				
				// Done
				break;
			}
		}
	}
	
	// Remove soft command
	public final void removeSoftCommand(Command command)
	{
		// Action based on type
		switch(command.getCommandType())
		{
			// The whole side is cleared by type, even if the given command is not the one
			// currently shown there.
			case Command.HELP:
			case Command.ITEM:
			case Command.OK:
			case Command.SCREEN:
			{
				// Clear left command
				leftCommand = null;
				
				// Clear icon
				leftIcon = null;
				
				// Done
				break;
			}

			case Command.BACK: 
			case Command.CANCEL: 
			case Command.EXIT:
			case Command.STOP:
			{
				// Clear right command
				rightCommand = null;

				// Clear icon
				rightIcon = null;
				
				// Done
				break;
			}
		}
	}
	
	// Draw soft keys
	private void drawSoftKeys(Graphics g)
	{
		// The position
		int y = GameMIDlet.screenHeight - 2;
		
		// Shadow color
		int shadowColor = 0;
		
		// Text color
		int textColor = 0xFFFFFF;
		
		// Set the clip
		g.setClip(0, GameMIDlet.screenHeight - (font.getHeight() + 2 + 4), GameMIDlet.screenWidth, font.getHeight() + 2 + 4);
		
		// Set font
		g.setFont(font);
		
		// Alignment
		final int SoftkeyAlign = Graphics.BOTTOM | Graphics.LEFT;
		// Right-anchored, so labels and icons end 2 pixels from the right edge.
		final int SoftkeyRightAlign = Graphics.BOTTOM | Graphics.RIGHT;
		
		// Left command
		if(leftCommand != null)
		{
			// If there is an icon
			if(leftIcon != null)
			{
				// Draw the icon
				g.drawImage(leftIcon, 2, y, SoftkeyAlign);
			}
			else
			{
				// Outlined text
				// Set color
				g.setColor(shadowColor);
				
				// Four shadow copies offset left, up, right and down around the text position
				// (x 3, y-1) form a 1-pixel outline.
				g.drawString(leftCommand.getLabel(), 2, y - 1, SoftkeyAlign);
				g.drawString(leftCommand.getLabel(), 2 + 1, y - 1 - 1, SoftkeyAlign);
				g.drawString(leftCommand.getLabel(), 2 + 2, y - 1, SoftkeyAlign);
				g.drawString(leftCommand.getLabel(), 2 + 1, y - 1 + 1, SoftkeyAlign);
				
				// White color
				g.setColor(textColor);
				
				// Draw
				g.drawString(leftCommand.getLabel(), 2 + 1, y - 1, SoftkeyAlign);
			}
		}

		// Right command
		if(rightCommand != null)
		{
			// If there is an icon
			if(rightIcon != null)
			{
				// Draw the icon
				g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, y, SoftkeyRightAlign);
			}
			else
			{
				// Get the right point
				int right = GameMIDlet.screenWidth - 2;
				
				// Outlined text
				// Set color
				g.setColor(shadowColor);
				
				// Same outline as the left label, centred on the right anchor.
				g.drawString(rightCommand.getLabel(), right - 1, y - 1, SoftkeyRightAlign);
				g.drawString(rightCommand.getLabel(), right, y - 1 - 1, SoftkeyRightAlign);
				g.drawString(rightCommand.getLabel(), right + 1, y - 1, SoftkeyRightAlign);
				g.drawString(rightCommand.getLabel(), right, y - 1 + 1, SoftkeyRightAlign);

				// White color
				g.setColor(textColor);
				
				// Draw
				g.drawString(rightCommand.getLabel(), right, y - 1, SoftkeyRightAlign);
			}
		}
	}
	
	// Action
	public final void commandAction(Command c, Displayable d)
	{
		// Pass it to the handler
		midlet.handleCommand(c);
	}
}
