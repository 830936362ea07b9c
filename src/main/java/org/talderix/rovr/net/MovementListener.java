package org.talderix.rovr.net;

/**
 * Event listener object interface that is used to receive detailed notification
 * of server messages that are received.
 *
 */
public interface MovementListener
{
	/**
	 * Called when a server message has been received.
	 *
	 * @param responseCode  Server response code (see Client.RESPONSE_*)
	 * @param message  Additional server message (may be blank).
	 */
	public void movementResponse(int responseCode, String message);
}
