/*
 * Checks Client against a FakeMaze whose listening sockets are bound before connect, so the
 * client's two connections land on them. One test reads the command lines that the client writes.
 * The other feeds response frames and checks what the movement listeners hear and what reaches
 * messages.txt.
 */
package org.talderix.rovr.net;

import static org.junit.Assert.assertEquals;
import static org.talderix.rovr.FakeMaze.await;
import static org.talderix.rovr.FakeMaze.logged;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.talderix.rovr.FakeMaze;

public class ClientTest
{
	private FakeMaze maze;
	private Client client;

	@Before
	public void connect() throws Exception
	{
		maze = new FakeMaze();
		client = new Client();
		client.connect();
	}

	@After
	public void close() throws Exception
	{
		maze.close();
	}

	@Test
	public void leanIsMirroredGoingDownAndUnknownCommandsSendNothing() throws Exception
	{
		// With this lean, a move down carries a sideways part of -15 beside its 15 down.
		client.setLean(1, 15);
		client.sendCommand(Client.COMMAND_DOWN);
		assertEquals("[-15,15]", maze.line());
		// Command 7 must write no line: if it did, the next line read would not be the stop's
		// "[0,0]".
		client.sendCommand(7);
		client.sendCommand(Client.COMMAND_STOP);
		assertEquals("[0,0]", maze.line());
	}

	@Test
	public void framesWithTwoByteLengthsAreReadAndOnlyMessagesLogged() throws Exception
	{
		// A Vector, because the listener adds to it on another thread while the test reads it.
		List<String> heard = new Vector<String>();
		client.addMovementListener((code, message) -> heard.add(code + ":" + message));
		// The nanoTime suffix keeps this run's line apart from lines that earlier runs left in
		// messages.txt.
		String shortMessage = "short " + System.nanoTime();
		StringBuilder longMessage = new StringBuilder("long");
		// At 258 bytes the length needs both bytes: 258 >> 8 is 1 and the low byte is 2, so a
		// reader of only one length byte would fail here.
		while(longMessage.length() < 258)
			longMessage.append('x');
		maze.send(50, shortMessage);
		maze.send(20, "");
		maze.send(50, longMessage.toString());
		await(() -> heard.size() == 3);
		assertEquals("20:", heard.get(1));
		assertEquals("50:" + longMessage, heard.get(2));
		// A message is logged after its listeners hear it; the empty one between is not logged.
		await(() -> logged().contains(longMessage.toString()));
		List<String> lines = logged();
		// Only the last two lines are compared, since the file may hold lines from earlier tests
		// or runs.
		assertEquals(Arrays.asList(shortMessage, longMessage.toString()), lines.subList(lines.size() - 2, lines.size()));
	}
}
