package org.talderix.rovr.autopilots;

import java.util.LinkedList;

import org.talderix.rovr.map.Mapper;
import org.talderix.rovr.net.Client;
import org.talderix.rovr.net.MovementListener;

/**
 * Base Autopilot module.  This should take care of pretty much all the gruntwork
 * for you.  Subclasses only need to implement their planning and reaction to
 * movement reponses.
 *
 */
public abstract class BaseAutopilot implements MovementListener, Runnable
{
	/** Mapping/status callback object. */
	protected AutopilotStatus status;
	/** Client used to interact with the robot. */
	protected Client client;
	/** Mapper used to track our position.  This may be removed in subclasses. */
	protected Mapper mapper;
	/** A list of messages that we have received from the server, which will be
	 * processed by the subclass to make planning decisions. */
	protected LinkedList responseQueue = new LinkedList();

	/**
	 * Cute friendly name for the user.
	 */
	public String moduleName = "Unknown";

	/**
	 * Module author.
	 */
	public String moduleAuthor = "Unknown";

	/**
	 * Long description of the module.
	 */
	public String moduleDescription = "";

	/**
	 * Set the running state of this autopilot instance. This can be set by the
	 * server, or by the client (if it is known that an exit message has been
	 * received).
	 */
	public boolean running = true;

	/**
	 * Set the important client/mapper/status objects that the subclass needs to
	 * do its thing.
	 *
	 * @param status   Autopilot status and lifecycle callbacks.
	 * @param client   Movement client.
	 * @param mapper   Room mapper.
	 */
	public void setObjects(AutopilotStatus status, Client client, Mapper mapper)
	{
		this.status = status;
		this.client = client;
		this.mapper = mapper;
		// Registering here is what fills responseQueue. Without it, every waitForCodeOrTimeout
		// call times out.
		client.addMovementListener(this);
	}

	/**
	 * Return a new direction from a relative turned-right position, given the
	 * current direction.
	 * @param direction  Current direction to use as a reference.
	 * @return  New direction, relative to the current direction, turned to the right.
	 */
	public static int turnRight(int direction)
	{
		// Starts as the input, so a code that is not one of the four directions (such as
		// COMMAND_STOP) comes back unchanged.
		int result = direction;
		switch(direction)
		{
				case Client.COMMAND_UP:
					result = Client.COMMAND_RIGHT;
					break;
				case Client.COMMAND_DOWN:
					result = Client.COMMAND_LEFT;
					break;
				case Client.COMMAND_LEFT:
					result = Client.COMMAND_UP;
					break;
				case Client.COMMAND_RIGHT:
					result = Client.COMMAND_DOWN;
					break;
		}

		return result;
	}

	/**
	 * Return a new direction from a relative turned-left position, given the
	 * current direction.
	 * @param direction  Current direction to use as a reference.
	 * @return  New direction, relative to the current direction, turned to the left.
	 */
	public static int turnLeft(int direction)
	{
		int result = direction;
		switch(direction)
		{
				case Client.COMMAND_UP:
					result = Client.COMMAND_LEFT;
					break;
				case Client.COMMAND_DOWN:
					result = Client.COMMAND_RIGHT;
					break;
				case Client.COMMAND_LEFT:
					result = Client.COMMAND_DOWN;
					break;
				case Client.COMMAND_RIGHT:
					result = Client.COMMAND_UP;
					break;
		}

		return result;
	}

	/**
	 * Was the provided response code the result of the robot hitting a wall.
	 * @param code  Response code that was received from the robot.
	 * @return  Was the robot hitting a wall?
	 */
	public static boolean isWallHit(int code)
	{
		// Both axis-specific hit codes count as a wall.
		return (code == Client.RESPONSE_HIT_LEFT_RIGHT ||
				code == Client.RESPONSE_HIT_UP_DOWN);
	}

	/**
	 * Wait until a server message has been received, or a timeout has been hit.
	 * @param tenthsOfSeconds  Number of 10ths of a second to wait.
	 * @return   Server message or -1 on timeout.
	 */
	protected int waitForCodeOrTimeout(int tenthsOfSeconds)
	{
		// Each loop pass sleeps 100 ms, so 10 means about one second. Codes queued before this
		// call are discarded by the clear below, so only later arrivals count.

		//Clear the queue.
		// responseQueue is filled on the client's response thread, so each use holds its lock.
		synchronized(responseQueue)
		{
			responseQueue.clear();
		}

		//Wait
		for(int i=0; i<tenthsOfSeconds; i++)
		{
			synchronized(responseQueue)
			{
				if(responseQueue.size() > 0)
				{
					// Only the first queued code is taken. Any others stay queued until the next wait
					// clears them or getNextCode reads them.
					int rc = ((Integer)responseQueue.removeFirst()).intValue();
					System.out.println("Queue returning "+rc);
					return rc;
				}
			}
			try
			{
				Thread.sleep(100);
			}
			catch(Throwable t){}
		}

		//Timed out.
		System.out.println("Queue timeout");

		// -1 cannot clash with a real code, because codes are read as single bytes (0 to 255).
		return -1;
	}

	/**
	 * Instantly get the next code that has been sent from the server, or
	 * return -1 if nothing is in the queue.
	 * @return Next code (or -1)
	 */
	protected int getNextCode()
	{
		synchronized(responseQueue)
		{
			if(responseQueue.size() > 0)
			{
				int rc = ((Integer)responseQueue.removeFirst()).intValue();
				System.out.println("Queue returning "+rc);
				return rc;
			}
			else
			{
				System.out.println("Nothing in queue");
				return -1;
			}
		}
	}

	/**
	 * Main autopilot thread.  Start up the autopilot and cycle through prescribed
	 * actions and do not return until bumpers are activated or an exit message
	 * is received from the server.
	 */
	public void run()
	{
		// Every subclass state machine starts at state 0.
		int state = 0;

		System.out.println("Starting autopilot \""+moduleName+"\" by "+moduleAuthor);
		try
		{
			initialize();
			// running is cleared by movementResponse on another thread. It is checked only between
			// doState calls, so the current state always finishes first.
			while(running)
				state = doState(state);

			//turn everything off
			client.sendCommand(Client.COMMAND_STOP);
		}
		catch(Throwable t)
		{
			// The robot is stopped here too, then the listener removal and the finished callback
			// below run.
			t.printStackTrace();
			try
			{
				client.sendCommand(Client.COMMAND_STOP);
			}
			catch(Throwable e){}
		}

		//autopilot done!
		client.removeMovementListener(this);
		System.out.println("Autopilot \""+moduleName+"\" has finished");
		// Always called, whether the loop ended normally or by exception. setObjects must have run
		// before run(), or status and client are null.
		status.autopilotFinished();
	}

	/**
	 * Initialize the autopilot.  Subclasses should use this to turn on the lean
	 * and set the initial robot speed - which is what you're likely to want to
	 * do.
	 *
	 * @throws Exception  May the gods have mercy on our souls.
	 */
	protected abstract void initialize() throws Exception;

	/**
	 * Perform an autopilot state check.  This is where subclasses do most of
	 * their work.
	 *
	 * @param state  Current autopilot state.
	 * @return  New autopilot state.
	 * @throws Exception   May the gods have mercy on our souls.
	 */
	protected abstract int doState(int state) throws Exception;

	/**
	 * Place the message code into our queue to be processed later.
	 *
	 * @param responseCode Response code.
	 * @param message  Server message.
	 */
	public void movementResponse(int responseCode, String message)
	{
		System.out.println("Adding to queue"+responseCode);
		// Called on the client's response thread, not the autopilot thread.
		synchronized(responseQueue)
		{
			responseQueue.addLast(new Integer(responseCode));
		}
		
		//Exit messages deactivate the autopilot
		if( responseCode == Client.RESPONSE_EXIT ||
		    responseCode == Client.RESPONSE_MESSAGE)
		{
			// A text message ends the autopilot just as an exit does.
			running = false;
		}
	}
}
