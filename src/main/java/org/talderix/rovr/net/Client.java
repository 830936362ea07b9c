package org.talderix.rovr.net;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Robot client interface.  It handles communication to the robot server and also
 * provides useful command and response constants.
 *
 */
public class Client
{
	/**
	 * Commands and responses use two separate sockets: 5399 is write-only and 5398 is read-only.
	 */
	public static final int CONTROL_PORT = 5399;
	public static final int RESPONSE_PORT = 5398;

	public static final int COMMAND_UP = 8;
	public static final int COMMAND_DOWN = 2;
	public static final int COMMAND_LEFT = 4;
	public static final int COMMAND_RIGHT = 6;
	public static final int COMMAND_STOP = 5;

	public static final int RESPONSE_MOVED = 20;
	public static final int RESPONSE_HIT_UP_DOWN = 30;
	public static final int RESPONSE_HIT_LEFT_RIGHT = 40;
	public static final int RESPONSE_MESSAGE = 50;
	public static final int RESPONSE_EXIT = 10;

	private int moveFactor = 15;
	private int leanDirection = 0;
	private int leanFactor = 0;

	private String ipAddress = "127.0.0.1";

	private Socket commandSocket = null;
	private Socket responseSocket = null;
	private InputStream in = null;
	private OutputStream out = null;

	private Vector listeners = new Vector();

	private java.lang.Thread eventThread = null;

	public Client()
	{

	}

	public Client(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Connect to the shammelphone
	 *
	 * @throws UnknownHostException  Robot IP is wrong.
	 * @throws IOException IO Exception
	 */
	public void connect() throws UnknownHostException, IOException
	{
		commandSocket = new Socket(ipAddress, CONTROL_PORT);
		responseSocket = new Socket(ipAddress, RESPONSE_PORT);
		out = commandSocket.getOutputStream();
		in = responseSocket.getInputStream();

		// Responses are read on their own thread, so every MovementListener is called from that
		// thread.
		eventThread = new java.lang.Thread(new ResponseListener());
		eventThread.start();
	}

	/**
	 * Set move factor/speed.
	 * @param speed  Move speed.
	 */
	public void setMoveFactor(int speed)
	{
		System.out.println("Speed "+speed);
		this.moveFactor = speed;
	}

	/**
	 * Get the current movement factor/speed.
	 *
	 * @return  Move factor/speed.
	 */
	public int getMoveFactor()
	{
		return moveFactor;
	}

	/**
	 * Set the lean direction and factor.
	 *
	 * @param direction  Direction to lean.
	 * @param factor  Magnitude of lean.
	 */
	public void setLean(int direction, int factor)
	{
		leanDirection = direction;
		leanFactor = factor;
	}

	/**
	 * Send a command to the robot server.
	 *                       
	 * @param command  Command type.
	 * @throws IOException  IO Exception :)
	 */
	public void sendCommand(int command) throws IOException
	{
		String commandString = "";
		// The lean is signed by direction: negative flips it, zero drops it, positive keeps it.
		int leanValue = leanFactor;

		if(leanDirection < 0)
		  leanValue *= -1;
		
		if(leanDirection == 0) 
		   leanValue = 0;
		

		switch(command)
		{
			case COMMAND_UP:
			// Format is "[a,b]\n". With lean (1,15) and moveFactor 15, UP sends "[15,-15]" and
			// DOWN sends "[-15,15]". With no lean, DOWN sends "[0,15]" and LEFT sends "[-15,0]".
			commandString = "["+leanValue+","+(-1 * moveFactor)+"]\n";
			break;
			case COMMAND_DOWN:
			commandString = "["+(-1 * leanValue)+","+moveFactor+"]\n";
			break;
			case COMMAND_LEFT:
			commandString = "["+(-1 * moveFactor)+","+leanValue+"]\n";
			break;
			case COMMAND_RIGHT:
			commandString = "["+moveFactor+","+(-1 * leanValue)+"]\n";
			break;
			case COMMAND_STOP:
			commandString = "[0,0]\n";
			break;
		}

		// An unrecognised command sends nothing. out is set only by connect, so connect must run
		// first.
		if(commandString.length() > 0)
			out.write(commandString.getBytes());
	}

	/**
	 * Register a listener that will get notified when a message, event, or response code
	 * has been received from the robot server.
	 *
	 * @param listener  Listener object that wants to hear about movement events.
	 */
	public void addMovementListener(MovementListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Unregister a movement listener object.
	 *
	 * @param listener  Listener to unregister.
	 */
	public void removeMovementListener(MovementListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Notify all listeners that a server response has been received.
	 *
	 * @param code  Movement response code (see Client.RESPONSE_*)
	 * @param message   Message from the shammelphone.
	 */
	private void notifyListeners(int code, String message)
	{
	    // A copy, as autopilots add and remove themselves on other threads while this runs.
	    Iterator i = new Vector(listeners).iterator();

		while(i.hasNext())
		{
			((MovementListener)i.next()).movementResponse(code, message);
		}
	}

	/**
	 * Response listener thread.
	 */
	public class ResponseListener implements java.lang.Runnable
	{
		public void run()
		{
			try
			{
				while(true)
				{
					int ch = 0, len = 0;
					String message = "";

					// Frame layout: one code byte, a two-byte big-endian length, then that many
					// bytes, each taken as one char. For example, bytes 20,0,0 give code 20 with
					// an empty message, and length bytes 1,2 give 258.
					ch = in.read();
					if(ch != -1)
					{
						//Two-byte big-endian message length follows the code
						len = (in.read()<<8);
						len += in.read();

						for(int i=0; i<len; i++)
							message += (char)in.read();

						// Listeners are notified before the message is logged.
						notifyListeners(ch, message);

						if(message.length() > 0)
						{
							// Only non-empty messages are appended, one per line, to messages.txt
							// in the working directory. The file is opened and closed per message,
							// and a failure to write it does not end the reading of responses.
							try
							{
								FileOutputStream messageLog = new FileOutputStream("messages.txt", true);

								message += "\n";
								messageLog.write(message.getBytes());
								messageLog.close();
							}
							catch (IOException e)
							{
								System.out.println("Could not write messages.txt: "+e);
							}
						}
					}
					else
					{
						// End of stream ends this thread without notifying any listener.
						System.out.println("Remote closed connection");
						return;
					}
				}
			}
			catch (IOException e)
			{
				System.out.println("Remote closed connection");
			}
		}
	}
}
