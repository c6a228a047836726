/*
 * Runs a tic-tac-toe game on a canvas. The computer side, HAL, opens as X, and the user answers
 * with the number keys. Every method shares the nine-cell board: keyPressed writes the user's
 * mark, HALsays picks the reply through Play2Win, checkWinner sets the end flags, and paint draws
 * the grid, the marks and any end message. After each accepted move the player and turn flags flip
 * together, so during play HAL answers only a key that filled an empty cell.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class GameManager extends Canvas implements CommandListener
{
	private final Display display;
	private final MainMIDlet midlet;

	private final Command exitCommand;
	private final Command replayCommand;

	private boolean player = true; // true when the HAL is to play
	private boolean turn   = true; // true plays X, false plays O

	private boolean winnerX = false;
	private boolean winnerO = false;
	private boolean draw    = false;

	/**
	 * Cell values are 2 for empty, 1 for X and 0 for O. Index k is row k/3, column k%3.
	 */
	private int table[] = {2,2,2,2,2,2,2,2,2};

	/**
	 * Selects HAL's strategy: 0 plays a random empty cell and 1 uses Play2Win.
	 */
	private int level = 1;

	/**
	 * Holds eight lines as consecutive triples, so the loops step k by 3 over the 24 entries.
	 */
	private final int[] WinConfiguration={0,1,2, 0,3,6, 0,4,8, 1,4,7, 3,4,5, 2,5,8, 2,4,6, 6,7,8}; //0 upper left, 1 upper center, 2 upper right, 3 left center, 4 middle(center), 5 right center, 6 lower left, 7 lower center, 8 lower right


	public GameManager(MainMIDlet midlet, Display display)
	{
		this.midlet = midlet;
		this.display = display;

		setCommandListener(this);

		exitCommand = new Command("Exit", Command.EXIT, 1);
		replayCommand = new Command("REPLAY", Command.SCREEN, 2);

		addCommand(exitCommand);
		addCommand(replayCommand);

		// If the HAL is to play on this turn
		if(player) HALsays();
	}


	public void paint(Graphics g)
	{

		// Subtracting one keeps the border from drawRect inside the canvas, because drawRect
		// covers width+1 pixels.
		int w = getWidth()-1;
		int h = getHeight()-1;

		g.setColor(255,255,255);
		g.fillRect(0,0, w, h);
		g.setColor(0,0,0);
		g.drawLine(w/3,0, w/3,h);
		g.drawLine(2*w/3,0, 2*w/3,h);
		g.drawLine(0,h/3, w,h/3);
		g.drawLine(0,2*h/3, w,2*h/3);
		g.drawRect(0,0,w,h);

		drawTable(g);

		// Check for a Winner
		if(winnerX)
		{
			g.setColor(0,0,0);

			// "X is the winner !!!" message in the center
			g.drawString("X is the winner !!!",w/2,h/2,Graphics.HCENTER | Graphics.TOP);
		}

		if(winnerO)
		{
			g.setColor(0,0,0);

			// "O is the winner !!!" message in the center
			g.drawString("O is the winner !!!",w/2,h/2,Graphics.HCENTER | Graphics.TOP);
		}

		if(draw)
		{
			g.setColor(0,0,0);

			// "Draw game !!!" message in the center
			g.drawString("Draw game !!!",w/2,h/2,Graphics.HCENTER | Graphics.TOP);
		}

	}

	//###################################################################
	private void drawTable(Graphics g)
	{
		int w = getWidth()-1;
		int h = getHeight()-1;

		// Each mark is a square sized to the smaller third, so it fits non-square cells, and the
		// margins centre it in its cell. With w=239 and h=299, cellSize=79, xMar=39-39=0 and
		// yMar=49-39=10.
		int cellSize = Math.min(w/3,h/3);
		int xMar = w/6 - cellSize/2;
		int yMar = h/6 - cellSize/2;

		for(int k=0; k<table.length; k++)
			switch(table[k])
			{
				case 0:
						g.setColor(255,155,0);
						// The cell origin is xMar+(k%3)*w/3, with the multiply done before the
						// divide, so k=5 on w=239 gives 478/3=159. An orange disc with a white
						// disc 2 pixels inside it leaves a ring.
						g.fillArc(xMar+k%3*w/3+2,yMar+k/3*h/3+2, cellSize-4,cellSize-4, 0,360);
						g.setColor(255,255,255);
						g.fillArc(xMar+k%3*w/3+4,yMar+k/3*h/3+4, cellSize-8,cellSize-8, 0,360);
						break;
				case 1:
						g.setColor(0,0,255);
						// Three parallel lines one pixel apart thicken each diagonal of the X.
						g.drawLine(xMar+k%3*w/3+5,yMar+k/3*h/3+5, xMar+k%3*w/3+cellSize-5,yMar+k/3*h/3+cellSize-5);
						g.drawLine(xMar+k%3*w/3+6,yMar+k/3*h/3+5, xMar+k%3*w/3+cellSize-4,yMar+k/3*h/3+cellSize-5);
						g.drawLine(xMar+k%3*w/3+7,yMar+k/3*h/3+5, xMar+k%3*w/3+cellSize-3,yMar+k/3*h/3+cellSize-5);

						g.drawLine(xMar+k%3*w/3+5,yMar+k/3*h/3+cellSize-5, xMar+k%3*w/3+cellSize-5,yMar+k/3*h/3+5);
						g.drawLine(xMar+k%3*w/3+6,yMar+k/3*h/3+cellSize-5, xMar+k%3*w/3+cellSize-4,yMar+k/3*h/3+5);
						g.drawLine(xMar+k%3*w/3+7,yMar+k/3*h/3+cellSize-5, xMar+k%3*w/3+cellSize-3,yMar+k/3*h/3+5);
						break;
			}
	}

	//###################################################################
	public void commandAction(Command c, Displayable s)
	{
		if(c == exitCommand)
		{
			midlet.exitRequested();
		}

		if(c == replayCommand)
		{
			// Restores the constructor's start: HAL to move as X, no end flags and an empty board.
			// HAL then makes the opening move before the repaint.
			player = true;
			turn   = true;

			draw    = false;
			winnerO = false;
			winnerX = false;

			for(int k=0; k<table.length; k++) table[k] = 2;

			if(player) HALsays();

			repaint();
		}

	}

	public void keyPressed(int keyCode) 
	{
		if(winnerX | winnerO) return;

		// KEY_NUM1 to KEY_NUM9 map to cells 0 to 8, row by row from the top left. A key on an
		// occupied cell, or any other key, changes nothing, so player stays false and HAL does not
		// answer.
		switch (keyCode) 
		{
			case KEY_NUM1:
				if(table[0] == 2)
				{
					table[0] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM2:
				if(table[1] == 2)
				{
					table[1] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM3:
				if(table[2] == 2)
				{
					table[2] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM4:
				if(table[3] == 2)
				{
					table[3] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM5:
				if(table[4] == 2)
				{
					table[4] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM6:
				if(table[5] == 2)
				{
					table[5] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM7:
				if(table[6] == 2)
				{
					table[6]= turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM8:
				if(table[7] == 2)
				{
					table[7] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			case KEY_NUM9:
				if(table[8] == 2)
				{
					table[8] = turn?1:0;
					turn = !turn;
					player = !player;
				}
				break;
			default:
		}
		// The board is checked after the user's move, so a winning move ends the game before HAL
		// is asked to play.
		checkWinner();
		repaint();

		// HAL replies only when the user's key placed a mark and the game is still open. The
		// second check and repaint then show HAL's move and any result.
		if(player & !winnerX & !winnerO & !draw) HALsays();
		checkWinner();
		repaint();
	}

	//###################################################################
	private void HALsays()
	{
		boolean moved = false;

		switch(level)
		{
			case 0:
				// Draws random indices until one hits an empty cell, then marks it for the side
				// whose turn it is.
				Random r = new Random();
				while(!moved)
				{
					int k = r.nextInt(table.length);
					if(table[k]==2)
					{
						table[k] = turn?1:0;
						turn = !turn;
						moved = true;
					}
				}
				break;

			case 1:
				// Play2Win writes only X marks, and only when turn is true, but the turn is
				// flipped here either way.
				Play2Win();
				turn = !turn;
				break;

			default:
		}
		player = !player;
	}

	//###################################################################
	private void checkWinner()
	{
		boolean found = false;

		// Stops at the first complete line. Both flags are recomputed for each triple, so after
		// the loop they describe that line, or are both false when there is none.
		for(int k=0; !found && k<WinConfiguration.length-2; k+=3)
		{
			// If There is a winner
			winnerX = ((table[ WinConfiguration[k] ]==1) &&
					   (table[ WinConfiguration[k+1] ]==1) &&
					   (table[ WinConfiguration[k+2] ]==1) );
			winnerO = ((table[ WinConfiguration[k] ]==0) &&
					   (table[ WinConfiguration[k+1] ]==0) &&
					   (table[ WinConfiguration[k+2] ]==0) );

			found = (winnerX || winnerO);
		}

		// If This is a draw
		if ((table[0]!=2) && (table[1]!=2) && (table[2]!=2) &&
			(table[3]!=2) && (table[4]!=2) && (table[5]!=2) &&
			(table[6]!=2) && (table[7]!=2) && (table[8]!=2) &&
			!winnerX && !winnerO)
			draw = true;
	}

	//###################################################################
	private void Play2Win()
	{
		// I only play if its my turn
		if(turn)
		{
			boolean found = false;

			// 1st priority If I can win, I do it
			for(int k=0; !found && k<WinConfiguration.length-2; k+=3)
				if( (table[ WinConfiguration[k ] ]==1) &&
					(table[ WinConfiguration[k+1] ]==1) &&
					(table[ WinConfiguration[k+2] ]==2) ||

					(table[ WinConfiguration[ k ] ]==1) &&
					(table[ WinConfiguration[k+1] ]==2) &&
					(table[ WinConfiguration[k+2] ]==1) ||

					(table[ WinConfiguration[ k ] ]==2) &&
					(table[ WinConfiguration[k+1] ]==1) &&
					(table[ WinConfiguration[k+2] ]==1)  )
				{
					// Since && binds tighter than ||, the test above matches three patterns of two
					// X marks and one gap. This fills the gap, checking the last cell first. For
					// example, triple 2,4,6 with X at 2 and 6 puts X at 4.
					if((table[ WinConfiguration[k+2] ]==2)) table[ WinConfiguration[k+2] ] = 1;
					else if((table[ WinConfiguration[k+1] ]==2)) table[ WinConfiguration[k+1] ] = 1;
							else table[ WinConfiguration[ k ] ] = 1;
					found = true;
				}

			// 2nd priority If my opponent is about to win, I disable it
			if(!found)
			{
				for(int k=0; !found && k<WinConfiguration.length-2; k+=3)
					if( (table[ WinConfiguration[ k ] ]==0) &&
						(table[ WinConfiguration[k+1] ]==0) &&
						(table[ WinConfiguration[k+2] ]==2) ||

						(table[ WinConfiguration[ k ] ]==0) &&
						(table[ WinConfiguration[k+1] ]==2) &&
						(table[ WinConfiguration[k+2] ]==0) ||

						(table[ WinConfiguration[ k ] ]==2) &&
						(table[ WinConfiguration[k+1] ]==0) &&
						(table[ WinConfiguration[k+2] ]==0))
					{
						// Uses the same gap search as above, but writes X to block two O marks.
						if((table[ WinConfiguration[k+2] ]==2)) table[ WinConfiguration[k+2] ] = 1;
						else if((table[ WinConfiguration[k+1] ]==2)) table[ WinConfiguration[k+1] ] = 1;
								else table[ WinConfiguration[ k ] ] = 1;
						found = true;
					}
			}

			// 3rd priority If a line has one of my marks and two empty cells, I add a second mark
			if(!found)
			{
				for(int k=0; !found && k<WinConfiguration.length-2; k+=3)
					if( (table[ WinConfiguration[ k ] ]==2) &&
						(table[ WinConfiguration[k+1] ]==2) &&
						(table[ WinConfiguration[k+2] ]==1) )
					{
						// Patterns empty,empty,X and empty,X,empty take the first cell of the
						// line, and X,empty,empty takes the middle one.
						table[ WinConfiguration[ k ] ] = 1;
						found = true;
					}
					else if( (table[ WinConfiguration[ k ] ]==1) &&
							 (table[ WinConfiguration[k+1] ]==2) &&
							 (table[ WinConfiguration[k+2] ]==2) )
					{
						table[ WinConfiguration[k+1] ] = 1;
						found = true;
					}
					else if( (table[ WinConfiguration[ k ] ]==2) &&
							 (table[ WinConfiguration[k+1] ]==1) &&
							 (table[ WinConfiguration[k+2] ]==2) )
					{
						table[ WinConfiguration[ k ] ] = 1;
						found = true;
					}
			}

			// 4th priority If I have an empty corner or the center, I take one at random
			if(!found)
			{
				// Packs the indices of free corners and the centre into the first j slots, then
				// picks one uniformly. Unused slots are never chosen, because nextInt(j) stays
				// below j.
				int[] availableCorners = new int[]{0,0,0,0,0};
				int cornersAndCenter[] = new int[]{0,2,4,6,8};

				int j=0;
				for(int k=0; k<cornersAndCenter.length; k++)
					if(table[cornersAndCenter[k]]==2)
					{
						availableCorners[j] = cornersAndCenter[k];
						j++;
					}

				if(j>0)
				{
					Random r = new Random();

					table[availableCorners[r.nextInt(j)]] = 1;
					found = true;
				}
			}

			// 5th priority If got this far, I play the first empty cell
			if(!found)
			{
				// Scans from cell 0 and takes the first empty cell. If none is free, the board is
				// unchanged.
				for(int k=0; !found && k<table.length; k++)
					if(table[k]==2)
					{
						found = true;
						table[k] = 1;
					}
			}
		}
	}
}
