package org.talderix.rovr.autopilots;

import static org.junit.Assert.assertEquals;
import static org.talderix.rovr.FakeMaze.await;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.talderix.rovr.FakeMaze;
import org.talderix.rovr.map.Mapper;
import org.talderix.rovr.net.Client;

/**
 * Each autopilot runs through BaseAutopilot.run against a FakeMaze, as RovrFrame starts it. A
 * line the test does not answer within a second is a timeout for the autopilot.
 */
public class AutopilotTest
{
	private FakeMaze maze;
	private Mapper mapper = new Mapper();
	private volatile boolean finished;

	@Before
	public void open() throws Exception
	{
		maze = new FakeMaze();
	}

	@After
	public void close() throws Exception
	{
		maze.close();
	}

	private void start(BaseAutopilot autopilot) throws Exception
	{
		Client client = new Client();
		client.connect();
		client.addMovementListener(mapper);
		autopilot.setObjects(() -> finished = true, client, mapper);
		new Thread(autopilot).start();
		assertEquals("[0,0]", maze.line());
	}

	/** Answers once the autopilot has sent its command and begun to wait. */
	private void answer(int code) throws Exception
	{
		Thread.sleep(100);
		maze.send(code, code == Client.RESPONSE_MESSAGE ? "stop" : "");
	}

	private void expect(String... lines) throws IOException
	{
		for(String line : lines)
			assertEquals(line, maze.line());
	}

	@Test
	public void corridorGoesOnWhenMovedTurnsRightAfterAHitThenBack() throws Exception
	{
		start(new CorridorAutopilot());
		expect("[0,15]");
		answer(Client.RESPONSE_MOVED);
		expect("[0,15]");
		answer(Client.RESPONSE_HIT_UP_DOWN);
		// Pushing the same wall again: the timeout turns right.
		expect("[0,15]", "[-15,0]");
		answer(Client.RESPONSE_HIT_LEFT_RIGHT);
		// Right failed, so the other way; that times out too, so back up.
		expect("[15,0]", "[0,-15]");
		answer(Client.RESPONSE_EXIT);
		expect("[0,0]");
		await(() -> finished);
		assertEquals(251, mapper.posy);
		assertEquals(1, mapper.grid[250][252]);
		assertEquals(1, mapper.grid[249][251]);
	}

	@Test
	public void leanRightLeansOnceMovingAndTurnsStraightAfterAHit() throws Exception
	{
		start(new LeanRightAutopilot());
		expect("[0,15]");
		answer(Client.RESPONSE_MOVED);
		expect("[-15,15]");
		answer(Client.RESPONSE_MOVED);
		expect("[-15,15]");
		answer(Client.RESPONSE_HIT_UP_DOWN);
		// Straight into the wall until a timeout, then right, which hits; so the other way.
		expect("[0,15]", "[-15,0]");
		answer(Client.RESPONSE_HIT_LEFT_RIGHT);
		// That times out too: one more left turn, leaning again.
		expect("[15,0]", "[15,-15]");
		answer(Client.RESPONSE_MESSAGE);
		expect("[0,0]");
		await(() -> finished);
		assertEquals(1, mapper.grid[250][253]);
	}
}
