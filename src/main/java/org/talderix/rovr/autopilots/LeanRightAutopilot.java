package org.talderix.rovr.autopilots;

import org.talderix.rovr.map.Mapper;
import org.talderix.rovr.net.Client;

/**
 * Autopilot module that goes down corridors while leaning to one side, 
 * and basically doesn't do much more but walk down someone's assigned section
 * of hallway.
 *
 */
public class LeanRightAutopilot extends BaseAutopilot
{
	/** Autopilot action direction. */
	protected int currentDirection = Client.COMMAND_DOWN;

	protected int state;

	public LeanRightAutopilot()
	{
		moduleName = "Lean Right";
		moduleAuthor = "Alex Doe";
		moduleDescription = "Goes down corridors while leaning right, doesn't handle mapping properly.";
	}

	/**
	 * @see BaseAutopilot#setObjects(org.talderix.rovr.autopilots.AutopilotStatus, org.talderix.rovr.net.Client, org.talderix.rovr.map.Mapper)
	 */
	public void setObjects(
		AutopilotStatus status,
		Client client,
		Mapper mapper)
	{
		super.setObjects(status, client, mapper);
	}

	/**
	 * @see BaseAutopilot#initialize()
	 */
	protected void initialize() throws Exception
	{
		// The lean is left on (direction 1, factor 15), so plain sendCommand calls in state 1
		// lean.
		client.sendCommand(Client.COMMAND_STOP);
		client.setMoveFactor(15);
		client.setLean(1, 15);
	}

	/**
	 * Main autopilot state machine.
	 *
	 * @see BaseAutopilot#doState(int)
	 */
	protected int doState(int state) throws Exception
	{
		int responseCode = -1;

		System.out.println("Current state is: "+state);
		switch(state)
		{
			//Move down
			case 0:
				// sendCommand reads the lean at send time. Zeroing it around the call sends this
				// command straight, and restoring it afterwards leaves later commands leaning.
				client.setLean(0, 0);
				client.sendCommand(currentDirection);
				client.setLean(1, 15);
				responseCode = waitForCodeOrTimeout(10);
				// No response within a second turns right and retries in state 0. Any response
				// moves on to state 1.
				if(responseCode == -1)
				{
					//Timeout, turn right.
					currentDirection = turnRight(currentDirection);
					return 0;
				}
				else
					return 1;
			//Drop shoes again, check what was hit
			case 1:
				client.sendCommand(currentDirection);
				mapper.direction = currentDirection;
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == Client.RESPONSE_MOVED)
					return 1;
				else if(isWallHit(responseCode))
					return 2;
				else if(responseCode == -1)
					//timeout
					return 2;
				// Other codes restart at state 0.
				break;
			//Try moving again after adjusting ourselves again
			case 2:
				// Re-sends straight until a quiet second, then turns in state 3.
				client.setLean(0, 0);
				client.sendCommand(currentDirection);
				client.setLean(1, 15);
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == -1)
					//timeout
					return 3;
				else
					return 2;
			//Turn right
			case 3:
				currentDirection = turnRight(currentDirection);
				mapper.direction = currentDirection;
				client.setLean(0, 0);
				client.sendCommand(currentDirection);
				client.setLean(1, 15);
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == Client.RESPONSE_MOVED)
					return 1;
				else
				{
					// Two lefts reverse the failed right turn. From DOWN, right gives LEFT, and
					// reversed this is RIGHT.
					currentDirection = turnLeft(currentDirection);
					currentDirection = turnLeft(currentDirection);
					return 4;
				}
			//Turn around and go a bit
			case 4:
			    client.setLean(0, 0);                                        
                client.sendCommand(currentDirection);
				client.setLean(1, 15);
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == -1)
				{
					// Both branches continue in state 1. A timeout also turns one more step left
					// first.
					currentDirection = turnLeft(currentDirection);
					return 1;
				}
				return 1;
		}

		return 0;
	}
}
