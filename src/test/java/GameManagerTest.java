/*
 * Drives the game screen in MicroEmulator without a window: setup waits for the GameManager to
 * become current, and tests then press keys or fire commands on it directly. The board, commands
 * and result flags are private fields read by reflection. Positions are set up by repeating replay
 * until the opening X lands on a wanted cell, or by writing cells straight into the game's table
 * array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

// Plays MainMIDlet in MicroEmulator's headless host. Boards are strings of cells 0 to 8 (keys 1 to 9): X, O, or . for empty.
public class GameManagerTest
{
	/**
	 * JUnit builds a new instance per test, so this starts null and setup fills it.
	 */
	private GameManager game;

	@Before
	public void start() throws Exception
	{
		// The MIDlet stays current between tests, so it is launched only when another one, such as
		// the launcher after the exit test, is running.
		if(!(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet))
			Headless.main(new String[]{"--appclassloader", "system", "MainMIDlet"});

		// Polls up to 100 times 50 ms, about five seconds, since the game may become current only
		// after launch returns.
		for(int i=0; i<100 && game == null; i++)
		{
			Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if(current instanceof GameManager) game = (GameManager) current;
			else Thread.sleep(50);
		}
		assertNotNull("MainMIDlet shows its GameManager", game);
	}

	@Test
	public void startShowsHALsOpeningOnTheGrid() throws Exception
	{
		assertOneOpeningX();

		int w = game.getWidth();
		int[] rgb = new int[w*game.getHeight()];
		Image image = Image.createImage(w, game.getHeight());
		game.paint(image.getGraphics());
		image.getRGB(rgb, 0, w, 0, 0, w, game.getHeight());
		// Row 1, column (w-1)/3, e.g. 79 when w is 240, should lie on the first vertical grid
		// line; the mask drops the alpha byte.
		assertEquals("grid line", 0x000000, rgb[w + (w-1)/3] & 0xFFFFFF);
		boolean blue = false;
		for(int k=0; k<rgb.length; k++) blue |= (rgb[k] & 0xFFFFFF) == 0x0000FF;
		assertTrue("X drawn", blue);
	}

	@Test
	public void keyPutsOAndHALAnswersAtOnce() throws Exception
	{
		open(4);
		keys(1);
		assertEquals("OX..X....", board());

		// A taken cell or another key changes nothing, and HAL does not move
		keys(1);
		game.keyPressed(Canvas.KEY_POUND);
		assertEquals("OX..X....", board());
	}

	@Test
	public void eachResultCanBeReached() throws Exception
	{
		open(4);
		keys(2, 3);
		// X holds 0, 4 and 8, a diagonal.
		assertEquals("XOO.X...X", board());
		assertResult(true, false, false);

		// After the end a key on an empty cell changes nothing
		keys(4);
		assertEquals("XOO.X...X", board());

		open(4);
		keys(1, 8, 6, 7);
		// All nine cells are filled with no line of three.
		assertEquals("OXXXXOOOX", board());
		assertResult(false, false, true);

		// HAL makes no move after O has won
		open(2);
		keys(2, 9, 5, 8);
		// O holds the middle column 1, 4, 7; cell 6 stays empty.
		assertEquals("XOXXOX.OO", board());
		assertResult(false, true, false);
	}

	@Test
	public void replayClearsTheGameAndHALOpensAgain() throws Exception
	{
		open(4);
		keys(2, 3);
		game.commandAction((Command) field("replayCommand"), game);
		assertResult(false, false, false);
		assertOneOpeningX();
	}

	@Test
	public void exitEndsTheMIDletAndReturnsToTheLauncher() throws Exception
	{
		game.commandAction((Command) field("exitCommand"), game);
		for(int i=0; i<100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) Thread.sleep(50);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void halWinsBeforeItBlocks() throws Exception
	{
		// O's key takes cell 4 and threatens 5, but HAL completes its own row on cell 2.
		assertEquals("XXXOO....", answer("XX.O.....", 5));
		assertEquals("XXXOO....", answer("X.XO.....", 5));
		assertEquals("XXXOO....", answer(".XXO.....", 5));
		assertResult(true, false, false);
	}

	@Test
	public void halBlocksBeforeItBuildsALine() throws Exception
	{
		// O on 0 and 1 threatens 2, so HAL takes 2.
		assertEquals("OOX.X....", answer("O...X....", 2));
		assertEquals("OXO.X....", answer("O...X....", 3));
		assertEquals("XOO.X....", answer(".O..X....", 3));
	}

	@Test
	public void halTakesACornerOrTheCentreElseTheFirstEmptyCell() throws Exception
	{
		String after = answer("OX.......", 8);
		// With no threat after O takes cell 7, X must land on corner 2, 6 or 8 or the centre.
		assertTrue(after, after.matches("OX(X\\.{4}O\\.|\\.\\.X\\.\\.O\\.|\\.{4}XO\\.|\\.{5}OX)"));

		// Only cell 7 is left once O fills 8.
		assertEquals("XXOOOXXXO", answer("XXOOOXX..", 9));
		assertResult(false, false, true);
	}

	//###################################################################
	private Object field(String name) throws Exception
	{
		Field f = GameManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	private String board() throws Exception
	{
		StringBuffer s = new StringBuffer();
		// Cell values 0, 1 and 2 index "OX." as O, X and empty.
		int[] table = (int[]) field("table");
		for(int k=0; k<table.length; k++) s.append("OX.".charAt(table[k]));
		return s.toString();
	}

	private void keys(int... keys)
	{
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so adding the digit yields that key.
		for(int k=0; k<keys.length; k++) game.keyPressed(Canvas.KEY_NUM0 + keys[k]);
	}

	// REPLAY until HAL opens on the given cell
	private void open(int cell) throws Exception
	{
		// i == 0 forces one replay even if X already holds the cell; 1000 tries bound the loop.
		for(int i=0; i<1000 && (i == 0 || board().charAt(cell) != 'X'); i++)
			game.commandAction((Command) field("replayCommand"), game);
		assertEquals('X', board().charAt(cell));
	}

	// HAL's answer to the key on a board where O is to play
	private String answer(String before, int key) throws Exception
	{
		open(4);
		// Reflection returns the game's own array, so writing into it changes the live board.
		int[] table = (int[]) field("table");
		for(int k=0; k<table.length; k++) table[k] = "OX.".indexOf(before.charAt(k));
		keys(key);
		return board();
	}

	private void assertOneOpeningX() throws Exception
	{
		// Exactly one X, on a corner or the centre.
		assertTrue(board(), board().matches("X\\.{8}|\\.{2}X\\.{6}|\\.{4}X\\.{4}|\\.{6}X\\.{2}|\\.{8}X"));
	}

	private void assertResult(boolean winnerX, boolean winnerO, boolean draw) throws Exception
	{
		assertEquals(winnerX, field("winnerX"));
		assertEquals(winnerO, field("winnerO"));
		assertEquals(draw, field("draw"));
	}
}
