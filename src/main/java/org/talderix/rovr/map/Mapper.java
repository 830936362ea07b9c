package org.talderix.rovr.map;

import java.util.Iterator;
import java.util.Vector;

import org.talderix.rovr.net.Client;
import org.talderix.rovr.net.MovementListener;

/**
 * Mapper object that keeps track of the current (relative) map position that
 * this robot believes a wall is in to the north, east, south, or west.
 *
 */
public class Mapper implements MovementListener
{
	/** Walls and exits on this map. */
	public char[][] grid;
	/** Current relative position of the player. */
	public int posx, posy;
	/** Minimum map position range. */
	public int minx, miny;
	/** Maximum map position range. */
	public int maxx, maxy;
	/** Current relative view direction of the robot to map. */
	public int direction;

	private Vector listeners = new Vector();

	public Mapper()
	{
		clear();
	}

	/**
	 * Reset the map, set the player to the center of the grid, and remove
	 * all exits and walls.
	 */
	public void clear()
	{
		// Indices run 0 to 499, so from the centre (250) the player has 250 steps up or left and
		// 249 down or right before leaving the array.
		grid = new char[500][500];
		posx = posy = 250;
		// Bounds start as the single centre cell and only grow through calcMax.
		minx = maxx = maxy = miny = 250;
		direction = Client.COMMAND_DOWN;

		notifyListeners();
	}

	/**
	 * Reset the player to the center of the map.  Do not remove any exits or
	 * walls.
	 */
	public void recenter()
	{
		// Keeps the grid and the min/max bounds, so earlier marks stay where they were.
		posx = posy = 250;
		direction = Client.COMMAND_DOWN;

		notifyListeners();
	}

	

	/**
	 * Calculate the minimum and maximum position range on the map, based on the
	 * posx and posy values passed in.
	 * @param x  X position.
	 * @param y  Y position.
	 */
	private void calcMax(int x, int y)
	{
		minx = Math.min(minx, x);
		maxx = Math.max(maxx, x);
		miny = Math.min(miny, y);
		maxy = Math.max(maxy, y);			
	}
	
	/**
	 * Mark the cell next to the player in the given direction, and move the
	 * player there if it was a successful move.
	 * @param direction  Direction of movement.                                  
	 * @param wall  Wall or exit code to place in the map.
	 */
	private void moveset(int direction, char wall)
	{
		// A direction outside the four commands leaves newx and newy unchanged, so the player's
		// own cell gets marked.
		int newx = posx, newy = posy;

		switch(direction)
		{
		   // y grows downward: DOWN increments y and UP decrements it.
		   case Client.COMMAND_DOWN:
		   	newy++;
		   	break;
		   	case Client.COMMAND_UP:
		   	newy--;
		   	break;
		   	case Client.COMMAND_RIGHT:
		   	newx++;
		   	break;
		   	case Client.COMMAND_LEFT:
			newx--;
		}

		//A cell beyond the grid's edge is not kept, and the player stays at the edge.
		if(newx < 0 || newy < 0 || newx >= grid.length || newy >= grid[newx].length)
			return;

		//Adjust the map.
		grid[newx][newy] = wall;
		// Bounds include wall cells as well as visited ones.
		calcMax(newx, newy);
		
		//Fix the player position to account for movements and exits
		if(wall == 2)
		{
			// Only an open cell (2) moves the player. A wall (1) is marked but the position stays.
			// Untouched cells remain 0.
			posx = newx;
			posy = newy;
		}
		
		notifyListeners();			
	}

	/**
	 * Register a listener that will be notified when this mapper changes in any
	 * way.
	 *
	 * @param listener  Listener object to notify.
	 */
	public void addMapChangeListener(MapChangeListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Unregister a listener for this mapper thingie.
	 *
	 * @param listener  Listener object.
	 */
	public void removeMapChangeListener(MapChangeListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Iterate over the listeners and notify them that something has changed with
	 * this mapper object.
	 */
	private void notifyListeners()
	{
		Iterator i = listeners.iterator();

		while(i.hasNext())
		{
			((MapChangeListener)i.next()).mapChanged();
		}
	}
	
	/**
	 * Map event received from robot server.
	 *
	 * @param responseCode  Server response code.
	 * @param message  Server message.
	 */
	public void movementResponse(int responseCode, String message)
	{
		switch(responseCode)
		{
			// Moved marks open (2), either hit marks wall (1), and every other code leaves the map
			// alone.
			case Client.RESPONSE_MOVED:  moveset(direction, (char)2); break;
			case Client.RESPONSE_HIT_LEFT_RIGHT:  moveset(direction, (char)1); break;
			case Client.RESPONSE_HIT_UP_DOWN:  moveset(direction, (char)1); break;
		}
	}
}
