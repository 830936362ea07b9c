package org.talderix.rovr.autopilots;

import org.talderix.rovr.map.Mapper;
import org.talderix.rovr.net.Client;

/**
 * Autopilot module that goes down corridors, makes right turns,
 * and basically doesn't do much more but walk down someone's assigned section
 * of hallway.
 *
 */
public class CorridorAutopilot extends BaseAutopilot
{
	/** Autopilot action direction. */
	protected int currentDirection = Client.COMMAND_DOWN;

	protected int state;

	public CorridorAutopilot()
	{
		moduleName = "Corridor";
		moduleAuthor = "Alex Doe";
		moduleDescription = "Goes down corridors, makes right turns, doesn't handle side branches.";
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
		// Stop first, zero the lean so commands go straight, then set speed 15.
		client.sendCommand(Client.COMMAND_STOP);
		client.setLean(0, 0);
		client.setMoveFactor(15);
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
				client.sendCommand(currentDirection);
				// The Mapper places the result of the next response using this direction, so it
				// must be set before the response arrives.
				mapper.direction = currentDirection;
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == Client.RESPONSE_MOVED)
					return 0;
				else if(isWallHit(responseCode))
					return 1;
				else if(responseCode == -1)
					//timeout
					return 1;
				// Any other code, such as exit, falls through to state 0. The run loop then ends
				// because running is already false.
				break;
			//Drop shoes again, check what was hit
			case 1:
				// Keeps re-sending the same direction until a full second passes with no response.
				// Only then does it try turning.
				client.sendCommand(currentDirection);
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == -1)
					//timeout
					return 2;
				else
					return 1;
			//Turn right
			case 2:
				currentDirection = turnRight(currentDirection);
				mapper.direction = currentDirection;
				client.sendCommand(currentDirection);
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == Client.RESPONSE_MOVED)
					return 0;
				else
					return 3;
			//Turn around and go a bit
			case 3:
				// Two lefts face the opposite way from the failed right turn. Starting DOWN, state
				// 2 tried LEFT and this tries RIGHT.
				currentDirection = turnLeft(currentDirection);
				currentDirection = turnLeft(currentDirection);
				mapper.direction = currentDirection;
				client.sendCommand(currentDirection);
				responseCode = waitForCodeOrTimeout(10);
				if(responseCode == Client.RESPONSE_MOVED)
					return 0;
				// One more left after a failed reverse. From RIGHT this gives UP, the reverse of
				// the original DOWN.
				currentDirection = turnLeft(currentDirection);
				return 0;
		}

		return 0;
	}
}
