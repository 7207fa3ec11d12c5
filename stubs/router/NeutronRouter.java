/*
 * A STAND-IN for Exit Games' Neutron router, the server that Motoraver's online
 * mode talked to. That server is not to be had, so this small plain HTTP server
 * on loopback does its part of the work for the game's own client (NetworkHub,
 * Packet): it reads Packet's binary format (header, invocation, kind, typed
 * parameters) and answers in it (error flag, typed results with the result code).
 *
 * What it keeps (in memory, for as long as it runs):
 *  - accounts: register (kind 49) refuses a taken name, login (47) checks the
 *    password; both answer the display name and an auth token;
 *  - tables of runs, one per name ("hts://motoraver-mp1".."4"), every uploaded
 *    run sorted by time, each with its player and replay bytes:
 *    create game (10) lists a table, join game (8) answers the replay of a run,
 *    file data (6) uploads a run; lists are written with the row format the
 *    client sends (NetworkHub.addEntry), e.g. "{i}$${p,2}.$${u}$${s}";
 *  - news for the ticker (ping, 20): the lines of the text file it was started
 *    with, else the newest runs.
 * Kind 5 (message) answers its parameters back as they came.
 *
 * Start: java -cp target/classes router.NeutronRouter [port, default 8780] [news.txt]
 */
package router;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class NeutronRouter implements HttpHandler {

	// parameter keys, numbered as the client's NetworkState and Protocol number them
	static final byte RESULT = 0, NAME = 2, PASSWORD = 3, DISPLAY_NAME = 4, AUTH_TOKEN = 9, GAME_ID = 10,
			LIMIT = 12, FORMAT = 13, LABEL = 14, SLOT = 15, FILE_ID = 16, FILE_DATA = 17,
			FILE_SIZE = 18, FILE_TAGS = 20, MESSAGE = 21;
	// result codes: done, refused (taken name, wrong password, no such run), bad request (not logged in, missing parts)
	static final int OK = 0, REFUSED = 1, BAD = 2;

	static final class Run {
		int id;
		String table;
		String player;
		long time;
		byte[] replay;
	}

	static final class Table {
		String scores = "";
		List<Run> runs = new ArrayList<>();
	}

	private final Map<String, String[]> accounts = new HashMap<>(); // lower-case name -> name, password
	private final Map<String, String> sessions = new HashMap<>(); // token -> name
	private final Map<String, Table> tables = new HashMap<>();
	private final List<Run> newest = new ArrayList<>();
	private final List<String> news;
	private final SecureRandom random = new SecureRandom();
	private int lastRunId = 0;

	public NeutronRouter(List<String> news) {
		this.news = news;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
		List<String> news = args.length > 1 ? Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8) : null;
		start(port, news);
		System.out.println("Neutron router stand-in on http://localhost:" + port + "/");
	}

	/** Starts a router on the loopback port (0: any free one); stop it with stop(0). */
	public static HttpServer start(int port, List<String> news) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new NeutronRouter(news));
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		try {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			byte[] header = new byte[15];
			in.readFully(header);
			if (header[0] != 'E' || header[1] != 'G' || header[2] != 'N') {
				throw new IOException("not a Neutron packet");
			}
			in.readShort(); // invocation
			in.readByte(); // 0xFF
			byte kind = in.readByte();
			Map<Byte, Object> params = new HashMap<>();
			for (int n = in.readShort(); n > 0; n--) {
				byte key = in.readByte();
				params.put(key, read(in, (char) in.readByte()));
			}
			Map<Byte, Object> results = new LinkedHashMap<>();
			results.put(RESULT, answer(kind, params, results));
			out.writeBoolean(false);
			out.writeShort(results.size());
			for (Map.Entry<Byte, Object> result : results.entrySet()) {
				out.writeByte(result.getKey());
				write(out, result.getValue(), true);
			}
		} catch (RuntimeException | IOException e) {
			answer.reset();
			out.writeBoolean(true);
			out.writeUTF(String.valueOf(e));
		}
		exchange.sendResponseHeaders(200, answer.size());
		exchange.getResponseBody().write(answer.toByteArray());
		exchange.close();
	}

	/** Does what a packet of this kind asks; puts the results and gives the result code. */
	private int answer(byte kind, Map<Byte, Object> p, Map<Byte, Object> results) {
		String user = sessions.get(p.get(AUTH_TOKEN));
		switch (kind) {
		case 49: // register
		case 47: // log in
			String name = (String) p.get(NAME);
			String password = (String) p.get(PASSWORD);
			if (name == null || password == null) {
				return BAD;
			}
			String[] account = accounts.get(name.toLowerCase());
			if (kind == 49) {
				if (account != null) {
					return REFUSED;
				}
				account = new String[] { name, password };
				accounts.put(name.toLowerCase(), account);
			} else if (account == null || !account[1].equals(password)) {
				return REFUSED;
			}
			String token = Long.toHexString(random.nextLong());
			sessions.put(token, account[0]);
			results.put(DISPLAY_NAME, account[0]);
			results.put(AUTH_TOKEN, token);
			return OK;
		case 10: // create game: open (or make) a table and list it
			if (user == null || p.get(NAME) == null) {
				return BAD;
			}
			Table table = table((String) p.get(NAME));
			table.scores = p.containsKey(LABEL) ? (String) p.get(LABEL) : table.scores;
			results.put(FILE_TAGS, list(table, p));
			return OK;
		case 8: // join game: the replay of a run
			Run run = null;
			for (Run r : newest) {
				run = r.id == (Integer) p.get(GAME_ID) ? r : run;
			}
			if (user == null) {
				return BAD;
			}
			if (run == null) {
				return REFUSED;
			}
			results.put(FILE_DATA, run.replay);
			results.put(FILE_TAGS, list(tables.get(run.table), p));
			return OK;
		case 6: // file data: upload a run
			String[] tags = (String[]) p.get(FILE_TAGS);
			byte[] replay = (byte[]) p.get(FILE_DATA);
			if (user == null || tags == null || tags.length == 0 || replay == null
					|| !Integer.valueOf(replay.length).equals(p.get(FILE_SIZE))) {
				return BAD;
			}
			run = new Run();
			run.id = ++lastRunId;
			run.table = tags[0];
			run.player = user;
			run.time = (Long) p.get(FILE_ID);
			run.replay = replay;
			table = table(run.table);
			int at = 0;
			while (at < table.runs.size() && table.runs.get(at).time <= run.time) {
				at++;
			}
			table.runs.add(at, run);
			newest.add(0, run);
			if (p.containsKey(FORMAT)) {
				results.put(FILE_TAGS, list(table, p));
			}
			return OK;
		case 20: // ping: the news
			List<String> lines = new ArrayList<>();
			if (news != null) {
				for (String line : news) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			}
			for (int i = 0; news == null && i < newest.size() && lines.size() < 5; i++) {
				Run r = newest.get(i);
				lines.add(r.player + " " + score(tables.get(r.table), r.time) + " @ " + r.table.substring(r.table.lastIndexOf('/') + 1));
			}
			results.put(MESSAGE, lines.toArray(new String[lines.size()]));
			return OK;
		case 5: // message: its parameters back
			results.putAll(p);
			return OK;
		default:
			return BAD;
		}
	}

	private Table table(String name) {
		if (!tables.containsKey(name)) {
			tables.put(name, new Table());
		}
		return tables.get(name);
	}

	/** A table's rows from the SLOT-th on, at most LIMIT, each written with FORMAT: {i} run id, {p} position, {u} player, {s} time; {x,n} pads to n. */
	private String[] list(Table table, Map<Byte, Object> p) {
		String format = p.containsKey(FORMAT) ? (String) p.get(FORMAT) : "{i}$${p,2}. {u} ({s})$${u}";
		int from = p.containsKey(SLOT) ? (Integer) p.get(SLOT) : 0;
		int limit = p.containsKey(LIMIT) ? (Integer) p.get(LIMIT) : 10;
		List<String> rows = new ArrayList<>();
		for (int i = from; i < table.runs.size() && rows.size() < limit; i++) {
			Run run = table.runs.get(i);
			StringBuilder row = new StringBuilder(format);
			for (int at = row.indexOf("{"); at >= 0; at = row.indexOf("{", at + 1)) {
				int end = row.indexOf("}", at);
				if (end < 0) {
					break;
				}
				String[] field = row.substring(at + 1, end).split(",");
				String value = field[0].equals("i") ? "" + run.id : field[0].equals("p") ? "" + (i + 1)
						: field[0].equals("u") ? run.player : field[0].equals("s") ? score(table, run.time) : null;
				if (value == null) {
					continue;
				}
				while (field.length > 1 && value.length() < Integer.parseInt(field[1].trim())) {
					value = " " + value;
				}
				row.replace(at, end + 1, value);
			}
			rows.add(row.toString());
		}
		return rows.toArray(new String[rows.size()]);
	}

	/** A score as the table writes it: "time" as m:ss.hh of milliseconds, else the number. */
	private static String score(Table table, long score) {
		if (!table.scores.equals("time")) {
			return "" + score;
		}
		return String.format("%d:%02d.%02d", score / 60000, score / 1000 % 60, score / 10 % 100);
	}

	private static Object read(DataInputStream in, char type) throws IOException {
		int n;
		switch (type) {
		case 's':
			return in.readUTF();
		case 'a':
			String[] strings = new String[in.readShort()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = in.readUTF();
			}
			return strings;
		case 'x':
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		case 'n':
			int[] ints = new int[in.readInt()];
			for (int i = 0; i < ints.length; i++) {
				ints[i] = in.readInt();
			}
			return ints;
		case 'i':
			return in.readInt();
		case 'h':
			Hashtable<Object, Object> hash = new Hashtable<>();
			for (n = in.readShort(); n > 0; n--) {
				hash.put(read(in, (char) in.readByte()), read(in, (char) in.readByte()));
			}
			return hash;
		case 'v':
			Vector<Object> vector = new Vector<>();
			n = in.readShort();
			char elements = n > 0 ? (char) in.readByte() : 0;
			for (; n > 0; n--) {
				vector.add(read(in, elements));
			}
			return vector;
		case 'o':
			return in.readBoolean();
		case 'k':
			return in.readShort();
		case 'l':
			return in.readLong();
		case 'b':
			return in.readByte();
		default:
			throw new IOException("unknown type " + type);
		}
	}

	private static void write(DataOutputStream out, Object value, boolean typed) throws IOException {
		char type = value instanceof String ? 's' : value instanceof String[] ? 'a' : value instanceof byte[] ? 'x'
				: value instanceof int[] ? 'n' : value instanceof Integer ? 'i' : value instanceof Hashtable ? 'h'
				: value instanceof Vector ? 'v' : value instanceof Boolean ? 'o' : value instanceof Short ? 'k'
				: value instanceof Long ? 'l' : 'b';
		if (typed) {
			out.writeByte(type);
		}
		switch (type) {
		case 's':
			out.writeUTF((String) value);
			break;
		case 'a':
			out.writeShort(((String[]) value).length);
			for (String s : (String[]) value) {
				out.writeUTF(s);
			}
			break;
		case 'x':
			out.writeInt(((byte[]) value).length);
			out.write((byte[]) value);
			break;
		case 'n':
			out.writeInt(((int[]) value).length);
			for (int i : (int[]) value) {
				out.writeInt(i);
			}
			break;
		case 'i':
			out.writeInt((Integer) value);
			break;
		case 'h':
			out.writeShort(((Hashtable<?, ?>) value).size());
			for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) value).entrySet()) {
				write(out, e.getKey(), true);
				write(out, e.getValue(), true);
			}
			break;
		case 'v':
			out.writeShort(((Vector<?>) value).size());
			boolean first = true;
			for (Object element : (Vector<?>) value) {
				write(out, element, first);
				first = false;
			}
			break;
		case 'o':
			out.writeBoolean((Boolean) value);
			break;
		case 'k':
			out.writeShort((Short) value);
			break;
		case 'l':
			out.writeLong((Long) value);
			break;
		default:
			out.writeByte((Byte) value);
		}
	}
}
