/*
 * Stand-in for the maze program, which can't be had here. It is not part of the Maven build:
 * start it with `java stubs/MazeServer.java stubs/maze.txt`.
 *
 * The maze is a text file, one row a line: '#' a wall, ' ' open, 'S' the start, 'E' an exit.
 * Commands "[a,b]" come in on port 5399 (a sideways, negative left; b up-down, negative up;
 * only the signs count) and answers go out on port 5398 as frames of one code byte, a
 * two-byte big-endian length and the message. The rover keeps going with the last command,
 * one step every quarter second on each moving axis, x first: 20 moved, 40 or 30 a wall on
 * the x or y axis (once per wall and cell), 10 after a step onto an exit. Each line typed on
 * standard input goes to the client as a 50 message.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MazeServer
{
	/** The ports that the client's Client.connect opens: commands in, responses out. */
	private static final int CONTROL_PORT = 5399;
	private static final int RESPONSE_PORT = 5398;

	private static List<String> maze;
	private static int x, y, vx, vy;
	/** Walls pushed from the current cell, as "dx,dy": a second push answers nothing. */
	private static Set<String> against = new HashSet<>();
	/** The connected client's response stream, null when none is connected. */
	private static OutputStream out;

	public static void main(String[] args) throws Exception
	{
		maze = Files.readAllLines(Paths.get(args[0]));
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket commandServer = new ServerSocket(CONTROL_PORT, 1, local);
		ServerSocket responseServer = new ServerSocket(RESPONSE_PORT, 1, local);

		Thread typed = new Thread(() -> {
			try
			{
				BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while((line = console.readLine()) != null)
					send(50, line);
			}
			catch(IOException e)
			{
			}
		});
		typed.setDaemon(true);
		typed.start();

		Thread clock = new Thread(() -> {
			while(true)
			{
				try
				{
					Thread.sleep(250);
				}
				catch(InterruptedException e)
				{
					return;
				}
				tick();
			}
		});
		clock.setDaemon(true);
		clock.start();

		System.out.println("Maze stand-in listening on 127.0.0.1:" + CONTROL_PORT + " and " + RESPONSE_PORT);
		while(true)
		{
			try(Socket commandSocket = commandServer.accept(); Socket responseSocket = responseServer.accept())
			{
				synchronized(MazeServer.class)
				{
					for(y = 0; y < maze.size() && maze.get(y).indexOf('S') < 0; y++);
					x = maze.get(y).indexOf('S');
					vx = vy = 0;
					against.clear();
					out = responseSocket.getOutputStream();
				}
				System.out.println("Client connected, rover at " + x + "," + y);
				BufferedReader commands = new BufferedReader(new InputStreamReader(commandSocket.getInputStream(), StandardCharsets.ISO_8859_1));
				String line;
				while((line = commands.readLine()) != null)
					command(line);
			}
			catch(IOException e)
			{
				System.out.println("Connection failed: " + e.getMessage());
			}
			synchronized(MazeServer.class)
			{
				out = null;
			}
			System.out.println("Client gone, waiting for the next");
		}
	}

	private static synchronized void command(String line)
	{
		System.out.println("Command " + line);
		String[] parts = line.trim().replace("[", "").replace("]", "").split(",");
		try
		{
			vx = Integer.signum(Integer.parseInt(parts[0].trim()));
			vy = Integer.signum(Integer.parseInt(parts[1].trim()));
		}
		catch(RuntimeException e)
		{
			System.out.println("Not a command, ignored");
		}
	}

	private static synchronized void tick()
	{
		if(out == null)
			return;
		if(vx != 0)
			step(vx, 0);
		if(vy != 0)
			step(0, vy);
	}

	/** One step of the rover on one axis. */
	private static void step(int dx, int dy)
	{
		int nx = x + dx, ny = y + dy;
		char cell = ny >= 0 && ny < maze.size() && nx >= 0 && nx < maze.get(ny).length() ? maze.get(ny).charAt(nx) : '#';
		if(cell == '#')
		{
			if(dx != 0)
				vx = 0;
			else
				vy = 0;
			if(against.add(dx + "," + dy))
				send(dx != 0 ? 40 : 30, "");
			return;
		}
		x = nx;
		y = ny;
		against.clear();
		System.out.println("Rover at " + x + "," + y);
		send(20, "");
		if(cell == 'E')
		{
			vx = vy = 0;
			send(10, "");
		}
	}

	/** Writes one response frame to the connected client. */
	private static synchronized void send(int code, String message)
	{
		if(out == null)
		{
			System.out.println("No client for " + code + " " + message);
			return;
		}
		byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
		try
		{
			out.write(new byte[] { (byte)code, (byte)(bytes.length >> 8), (byte)bytes.length });
			out.write(bytes);
			out.flush();
			System.out.println("Answer " + code + (message.isEmpty() ? "" : " " + message));
		}
		catch(IOException e)
		{
			System.out.println("Could not answer: " + e.getMessage());
		}
	}
}
