package org.talderix.rovr.net;

import javax.swing.JTextField;

/**
 * @see MovementListener
 */
public class MovementListenerTextField implements MovementListener
{
	private JTextField textField = null;
	private int counter = 1;

	/**
	 * Private, so an instance always has a text field.
	 */
	private MovementListenerTextField(){}

	public MovementListenerTextField(JTextField textField)
	{
		this.textField = textField;
	}

	/**
	 * Simply print off a message to a text field.
	 *
	 * @param responseCode  Server response code.
	 * @param message  Server message.
	 */
	public void movementResponse(int responseCode, String message)
	{
		// Code 0 is neither shown nor counted. The counter numbers the displayed responses
		// starting from 1.
		if(responseCode != 0)
		{
			textField.setText("Response #"+(counter)+": "+responseCode+" "+message);
			counter++;
		}
	}
}
