package org.talderix.rovr.autopilots;

/**
 * Highly experimental callbacks that let Autopilots communicate info back to
 * the surface app.
 *
 */
public interface AutopilotStatus
{
	/**
	 * Informs the app that the Autopilot has done it's thang.  The callee will
	 * need to terminate the client and return the connection to MovementTestCase.
	 */
	public void autopilotFinished();
}
