import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's online score server, not the real service. It answers the four
 * requests of GameController (createAccount, login, reportStats, getLeaderBoard) on 127.0.0.1 and
 * keeps accounts and reported scores in memory until it stops. The real service sends a new
 * account's password to the phone in a message; this one prints it on its console.
 * Start: java stubs/ScoreServer.java [port] (8765 by default, as target/sand-online.jad expects).
 */
public class ScoreServer implements HttpHandler {
	/** Result codes: 0 done, 1 refused, 100 unknown token, 200 wrong name or password. */
	static final int OK = 0, REFUSED = 1, UNKNOWN_TOKEN = 100, WRONG_LOGIN = 200;
	/** One cell of the reported tables: "T-table-C-column":[value]. */
	private static final Pattern CELL = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

	static class Account {
		String name, phone, password;
		int games, total;
		/** The reported row of each table; column 0 is its key, ranked highest first ("order":"d"). */
		final Map<Integer, int[]> rows = new HashMap<>();
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Account> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("Score server stand-in on http://127.0.0.1:" + port + "/");
	}

	static ScoreServer start(int port) throws IOException {
		ScoreServer stand = new ScoreServer();
		stand.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		stand.server.createContext("/services/hybrid/", stand);
		stand.server.start();
		return stand;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String service = exchange.getRequestURI().getPath().substring("/services/hybrid/".length());
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// Every request starts with the protocol number, the product id and the MIDlet version.
		in.readUTF();
		in.readUTF();
		in.readUTF();
		synchronized (this) {
			if (service.equals("createAccount"))
				createAccount(in, out);
			else if (service.equals("login"))
				login(in, out);
			else if (service.equals("reportStats"))
				reportStats(in, out);
			else if (service.equals("getLeaderBoard"))
				getLeaderBoard(in, out);
			else
				error(out, REFUSED, "Unknown service " + service + ".");
		}
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream response = exchange.getResponseBody()) {
			body.writeTo(response);
		}
	}

	/** Name, phone, language, locale, client id, "yes": a new account with a 4-digit password. */
	private void createAccount(DataInputStream in, DataOutputStream out) throws IOException {
		Account account = new Account();
		account.name = in.readUTF();
		account.phone = in.readUTF();
		if (account.name.length() == 0)
			error(out, REFUSED, "Please enter a name.");
		else if (accounts.containsKey(account.name))
			error(out, REFUSED, "The name " + account.name + " is taken.");
		else {
			account.password = String.valueOf(1000 + random.nextInt(9000));
			accounts.put(account.name, account);
			System.out.println("Message to " + account.phone + ": the password of " + account.name + " is "
					+ account.password);
			out.writeInt(OK);
		}
	}

	/** Name, password, client id: answers a new token. */
	private void login(DataInputStream in, DataOutputStream out) throws IOException {
		Account account = accounts.get(in.readUTF());
		if (account == null || !account.password.equals(in.readUTF()))
			error(out, WRONG_LOGIN, "Wrong name or password.");
		else {
			String token = Long.toHexString(random.nextLong());
			tokens.put(token, account);
			out.writeInt(OK);
			out.writeUTF(token);
		}
	}

	/** Token, report number, games, points, the JSON of the score tables. */
	private void reportStats(DataInputStream in, DataOutputStream out) throws IOException {
		Account account = tokens.get(in.readUTF());
		in.readInt();
		int games = in.readInt();
		int total = in.readInt();
		Matcher cell = CELL.matcher(in.readUTF());
		if (account == null) {
			error(out, UNKNOWN_TOKEN, "Unknown account. Please log in again.");
			return;
		}
		account.games += games;
		account.total += total;
		while (cell.find()) {
			int table = Integer.parseInt(cell.group(1));
			int column = Integer.parseInt(cell.group(2));
			int[] row = account.rows.getOrDefault(table, new int[0]);
			if (row.length <= column)
				row = Arrays.copyOf(row, column + 1);
			row[column] = Integer.parseInt(cell.group(3));
			account.rows.put(table, row);
		}
		out.writeInt(OK);
	}

	/**
	 * Token, entries, own entry (1 adds the player's place when it is not among them), first and
	 * last table: a row per table, then the players by reported points.
	 */
	private void getLeaderBoard(DataInputStream in, DataOutputStream out) throws IOException {
		Account account = tokens.get(in.readUTF());
		int top = in.readInt();
		boolean own = in.readInt() == 1;
		int from = in.readInt();
		int to = in.readInt();
		if (account == null) {
			error(out, UNKNOWN_TOKEN, "Unknown account. Please log in again.");
			return;
		}
		int games = 0;
		for (Account player : accounts.values())
			games += player.games;
		List<Account> players = ranked(-1);
		out.writeInt(OK);
		out.writeUTF("All players have reported " + games + " games.");
		out.writeInt(account.games);
		out.writeInt(accounts.size());
		out.writeInt(account.total);
		out.writeInt(players.indexOf(account) + 1);
		for (int table = from; table <= to; table++)
			writeRow(out, ranked(table), table, account, top, own);
		writeRow(out, players, -1, account, top, own);
		out.writeBoolean(false);
	}

	/** The accounts with a row in the table (-1: reported points), highest first. */
	private List<Account> ranked(int table) {
		List<Account> ranked = new ArrayList<>();
		for (Account player : accounts.values())
			if (values(player, table) != null)
				ranked.add(player);
		ranked.sort((a, b) -> Integer.compare(values(b, table)[0], values(a, table)[0]));
		return ranked;
	}

	private static int[] values(Account player, int table) {
		return table < 0 ? new int[] { player.total } : player.rows.get(table);
	}

	/** Entries, columns, the player's place, all entries; then place, name and values of each. */
	private void writeRow(DataOutputStream out, List<Account> ranked, int table, Account account, int top,
			boolean own) throws IOException {
		List<Account> shown = new ArrayList<>(ranked.subList(0, Math.min(top, ranked.size())));
		if (own && ranked.contains(account) && !shown.contains(account))
			shown.add(account);
		int columns = ranked.isEmpty() ? 2 : 2 + values(ranked.get(0), table).length;
		out.writeBoolean(true);
		out.writeInt(shown.size());
		out.writeInt(columns);
		out.writeInt(ranked.indexOf(account) + 1);
		out.writeInt(ranked.size());
		for (Account player : shown) {
			out.writeUTF(String.valueOf(ranked.indexOf(player) + 1));
			out.writeUTF(player.name);
			int[] values = values(player, table);
			for (int column = 2; column < columns; column++)
				out.writeUTF(column - 2 < values.length ? String.valueOf(values[column - 2]) : "");
		}
	}

	private static void error(DataOutputStream out, int code, String message) throws IOException {
		out.writeInt(code);
		out.writeUTF(message);
	}
}
