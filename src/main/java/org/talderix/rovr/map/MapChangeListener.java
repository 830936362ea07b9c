package org.talderix.rovr.map;

/**
 * Listener object for receiving notification when the mapper changes.
 *
 */
public interface MapChangeListener
{
	/**
	 * Notification that a mapper has changed.
	 */
	public void mapChanged();
}
