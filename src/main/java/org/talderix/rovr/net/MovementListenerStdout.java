package org.talderix.rovr.net;

/**
 * @see MovementListener
 */
public class MovementListenerStdout implements MovementListener
{
	/**
	 * Simply print off a message to stdout.
	 *
	 * @see MovementListener#movementResponse(int, String)
	 */
	public void movementResponse(int responseCode, String message)
	{
		System.out.print("Response: "+responseCode);
		// An empty message prints only the code.
		if(message.length() > 0)
			System.out.print(" \""+message+"\"");
		System.out.println();
	}
}
