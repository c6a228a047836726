/*
 * Starts the game: builds the canvas, which makes HAL's opening move, shows it on start, and ends
 * when asked.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
	private GameManager gameManager;

	public MainMIDlet()
	{
		gameManager = new GameManager(this, Display.getDisplay(this));
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(gameManager);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public void exitRequested()
	{
		destroyApp(false);
		// Tells the platform the MIDlet has finished.
		notifyDestroyed();
	}

}
