package org.talderix.rovr;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.talderix.rovr.net.Client;

/**
 * Plays the maze program inside a test: a loopback ServerSocket pair on the client's ports that
 * records the command lines it reads and writes the response frames that the test names.
 */
public class FakeMaze
{
	private final ServerSocket commandServer;
	private final ServerSocket responseServer;
	private Socket commandSocket, responseSocket;
	private BufferedReader commands;
	private OutputStream responses;

	public FakeMaze() throws IOException
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		commandServer = new ServerSocket(Client.CONTROL_PORT, 1, local);
		responseServer = new ServerSocket(Client.RESPONSE_PORT, 1, local);
		commandServer.setSoTimeout(5000);
		responseServer.setSoTimeout(5000);
	}

	/** Takes the client's two connections, once. */
	public void accept() throws IOException
	{
		if(commands != null)
			return;
		commandSocket = commandServer.accept();
		responseSocket = responseServer.accept();
		commands = new BufferedReader(new InputStreamReader(commandSocket.getInputStream(), "ISO-8859-1"));
		responses = responseSocket.getOutputStream();
	}

	/** The next command line, or null when none comes within the timeout. */
	public String line(int millis) throws IOException
	{
		accept();
		commandSocket.setSoTimeout(millis);
		try
		{
			return commands.readLine();
		}
		catch(SocketTimeoutException e)
		{
			return null;
		}
	}

	public String line() throws IOException
	{
		return line(3000);
	}

	/** Writes one frame: the code byte, a two-byte big-endian length, then the message. */
	public void send(int code, String message) throws IOException
	{
		accept();
		byte[] bytes = message.getBytes("ISO-8859-1");
		responses.write(new byte[] { (byte)code, (byte)(bytes.length >> 8), (byte)bytes.length });
		responses.write(bytes);
		responses.flush();
	}

	public void close() throws IOException
	{
		for(Closeable c : new Closeable[] { commandSocket, responseSocket, commandServer, responseServer })
			if(c != null)
				c.close();
	}

	/** The lines of messages.txt in the working directory, none while it is missing. */
	public static List<String> logged()
	{
		try
		{
			return Files.readAllLines(Paths.get("messages.txt"), StandardCharsets.ISO_8859_1);
		}
		catch(IOException e)
		{
			return new ArrayList<String>();
		}
	}

	/** Waits up to five seconds for a condition that another thread makes true. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if(!condition.getAsBoolean())
			throw new AssertionError("condition not met in time");
	}
}
