import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import router.NeutronRouter;

/** The online session (AppContext over NetworkHub, NetworkState, Packet) against the router stand-in. */
public class OnlineTest {
	private static HttpServer server;
	private static String url;
	/**
	 * A single session is shared by all tests, so each test calls init or disconnect before the
	 * next step.
	 */
	private static AppContext session;

	@BeforeClass
	public static void boot() throws Exception {
		server = NeutronRouter.start(0, null);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Emulator.start();
		session = (AppContext) Emulator.get(Emulator.view(), "appContext");
		NetworkState.hub.setRouterUrl(url);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Runs the session as the menu screen does each frame until its request is answered. */
	private static void settle() {
		// Nothing else runs the session here, so poll is called on every check.
		Emulator.await("the router's answer", () -> {
			session.poll();
			return !session.isLoading();
		});
		session.consume();
	}

	private static void expectError(int textId) {
		assertEquals(GameStorage.textTable.getString(textId), session.errorText);
		// A refusal leaves FLAG_SUBMIT and the error text set. init clears them for the next
		// attempt.
		assertEquals(AppContext.FLAG_SUBMIT, session.flags);
		session.init();
	}

	@Test
	public void registerThenLogIn() {
		session.init();
		session.register("al", "secret");
		settle();
		expectError(119);
		session.register("alice", "Alice");
		settle();
		expectError(120);
		session.register("alice", "pass1");
		settle();
		assertEquals(0, session.flags);
		session.disconnect();

		// ALICE is refused with text 41 while alice exists, so names are compared without case.
		session.register("ALICE", "other1");
		settle();
		expectError(41);
		session.login("alice", "wrong1");
		settle();
		expectError(42);
		session.login("alice", "pass1");
		settle();
		assertEquals(0, session.flags);
		assertTrue(session.loadServers("hts://motoraver-mp1", new TrackItem[10], null));
		session.disconnect();
	}

	/** A login through this router fails with the server error message. */
	private void loginFailsThrough(String routerUrl) {
		NetworkState.hub.setRouterUrl(routerUrl);
		try {
			session.init();
			session.login("alice", "pass1");
			settle();
			expectError(43);
		} finally {
			NetworkState.hub.setRouterUrl(url);
		}
	}

	@Test
	public void aRouterOutOfReachShowsItsMessage() {
		// Nothing normally listens on port 1, so the connection fails and gives the same text 43
		// as a bad reply.
		loginFailsThrough("http://127.0.0.1:1/");
	}

	/** A router that answers every packet with these bytes, each once released. */
	private static HttpServer answering(byte[] reply, CountDownLatch arrived, CountDownLatch release) throws Exception {
		HttpServer router = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		router.createContext("/", exchange -> {
			// Counted before blocking, so the test knows the first packet has reached the router.
			arrived.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		router.start();
		return router;
	}

	@Test
	public void aReplyWithAValueOfUnknownTypeIsAFailure() throws Exception {
		// display name "a", an auth token of unknown type 'z', result code 0
		byte[] reply = { 0, 0, 3, 4, 's', 0, 1, 'a', 9, 'z', 0, 'i', 0, 0, 0, 0 };
		// A release latch of 0 lets the answer go at once.
		HttpServer odd = answering(reply, new CountDownLatch(1), new CountDownLatch(0));
		try {
			loginFailsThrough("http://127.0.0.1:" + odd.getAddress().getPort() + "/");
		} finally {
			odd.stop(0);
		}
	}

	@Test
	public void aPacketQueuedWhileAnotherIsUnderWayIsSentToo() throws Exception {
		CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer slow = answering(new byte[] { 0, 0, 1, 0, 'i', 0, 0, 0, 7 }, arrived, release); // result code 7
		String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
		Packet first = new Packet(slowUrl, null, (byte) 5), second = new Packet(slowUrl, null, (byte) 5);
		PacketSender sender = new PacketSender(null);
		try {
			sender.sendPacket(first);
			assertTrue(arrived.await(10, TimeUnit.SECONDS));
			// The second packet is queued while the first is held at the router. Both must still
			// be answered, with status 7.
			sender.sendPacket(second);
			release.countDown();
			Emulator.await("the second packet's answer", () -> second.status == 7);
			assertEquals(7, first.status);
		} finally {
			sender.stop();
			slow.stop(0);
		}
	}

	@Test
	public void uploadedRunsAreListedByTimeAndTheirReplayPlaysAsAGhost() {
		Graphics g = Image.createImage(176, 208).getGraphics();
		TrackItem[] rows = new TrackItem[10];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new TrackItem("", g, null);
		}
		String table = "hts://motoraver-mp3";
		session.init();
		session.register("bob", "bobpw1");
		settle();
		assertTrue(session.loadServers(table, rows, null));
		settle();
		assertEquals(0, session.serverList.length);
		// An empty run id is Lonely Battle: connected at once, with no replay.
		session.connect("", table); // Lonely Battle: no ghost
		assertTrue(session.isConnected());
		assertNull(session.replayBytes);

		QuaternionRecorder run = new QuaternionRecorder(1, 600);
		run.writeHeader(2, 17, 80); // car, hue step, brightness
		// Two frames: position 4096, 0, 8192, then x moved to 5000.
		float[] m = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 4096, 0, 8192, 0, 0, 0, 0 };
		run.writeRotation(m);
		m[9] = 5000;
		run.writeRotation(m);
		byte[] replay = run.toBytes();
		session.uploadReplay(83450L, replay); // then the table again, as GameMenuScreen does
		session.loadServers(table, rows, null);
		settle();
		assertEquals(1, session.serverList.length);
		session.disconnect();
		session.register("dave", "davepw1");
		settle();
		// 61000 ms is 1:01.00, faster than bob's 83450 ms, so dave ranks first.
		session.uploadReplay(61000L, new byte[] { 1 });
		session.loadServers(table, rows, null);
		settle();
		assertEquals(2, session.serverList.length);
		assertEquals(" 1.|dave|1:01.00", rows[8].name + "|" + rows[8].playerName + "|" + rows[8].totalTime); // under Lonely Battle, rows[9]
		assertEquals(" 2.|bob|1:23.45", rows[7].name + "|" + rows[7].playerName + "|" + rows[7].totalTime);
		Emulator.await("the news", () -> {
			session.poll();
			session.consume();
			return session.hasMessage;
		});
		// Each upload also posts a news line "name time @ table".
		assertEquals("dave 1:01.00 @ motoraver-mp3|bob 1:23.45 @ motoraver-mp3", session.messages[0] + "|" + session.messages[1]);

		session.connect(rows[7].runId, table);
		settle();
		assertTrue(session.isConnected());
		assertArrayEquals(replay, session.replayBytes);
		QuaternionRecorder ghost = new QuaternionRecorder(20, 600); // as RaceScene plays it
		ghost.loadFrom(session.replayBytes);
		assertArrayEquals(new int[] { 2, 17, 80 }, ghost.readHeader(new int[3]));
		// Two steps still give the first frame's position. A third, past the end, sets y to -1000.
		ghost.interpolate(m);
		ghost.interpolate(m);
		assertEquals(4096f, m[9], 0.01f);
		assertEquals(8192f, m[11], 0.01f);
		ghost.interpolate(m);
		assertEquals("the run is over", -1000f, m[10], 0.01f);
		session.disconnect();
	}

	@Test
	public void aPacketCarriesEveryTypeThereAndBack() {
		Hashtable hash = new Hashtable();
		hash.put("ActorNr", new Integer(3));
		Vector vector = new Vector();
		vector.addElement(new Long(1));
		vector.addElement(new Long(-2));
		// This covers every value type, including non-ASCII text, an empty string, negative
		// numbers and a nested table and vector.
		Object[] values = { "Grüße", new String[] { "a", "" }, new byte[] { 1, -2 }, new int[] { 4, -5 }, hash, vector,
				Boolean.TRUE, new Byte((byte) -7), new Short((short) -300), new Integer(1 << 20), new Long(1L << 40) };
		Packet packet = new Packet(url, null, (byte) 5);
		for (int i = 0; i < values.length; i++) {
			packet.put(new Byte((byte) (40 + i)), values[i]);
		}
		assertEquals(0, packet.execute());
		for (int i = 0; i < values.length; i++) {
			assertTrue(i + ": " + values[i], Objects.deepEquals(values[i], packet.get(new Byte((byte) (40 + i)))));
		}
		// An unknown packet kind yields status 2 instead of 0.
		assertEquals("an unknown kind is refused", 2, new Packet(url, null, (byte) 99).execute());
	}
}
