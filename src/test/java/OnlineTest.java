/*
 * Plays the online score mode against ScoreServer, which starts once for the class on port 8765
 * and stops after the last test. The instance initializer sets Harness's jad before any test
 * starts the game, so each test runs the online build. Helpers read Renderer's title, items and
 * text by reflection and chain menu steps: openHighScores, then openAccountMenu, createAccount,
 * openNamePrompt and login, each ending on a known screen for the next. Server accounts last for
 * the whole class, so each test uses its own name.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The online mode of sand-online.jad against the score server's stand-in, started here on the
 * port that the .jad names.
 */
public class OnlineTest extends Harness {
	private static ScoreServer server;

	{
		// Instance initializers run for every test object before its test method, so every test
		// gets this jad.
		jad = "target/sand-online.jad";
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = ScoreServer.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		// stop(0) ends the server without waiting for open exchanges.
		server.server.stop(0);
	}

	private static String title() {
		return (String) field(Renderer.class, "title");
	}

	/** The text page now shown, its runs of spaces made one. */
	private static String text() {
		// Makes multi-line pages comparable as one line: "Unsent points:   30" becomes "Unsent
		// points: 30".
		return boxText().replaceAll(" +", " ");
	}

	private static String[] items() {
		return (String[]) field(Renderer.class, "items");
	}

	private void waitForTitle(String title) {
		waitFor(() -> title.equals(title()));
	}

	/** Waits for a text page that starts with start. */
	private void waitForText(String start) {
		waitFor(() -> boxText() != null && boxText().startsWith(start));
	}

	/** Waits for a menu whose item i is text. */
	private void waitForItem(int i, String text) {
		waitFor(() -> items() != null && text.equals(items()[i]));
	}

	private void type(String text) {
		for (char c : text.toCharArray())
			key(c);
	}

	/** From the main menu to the High scores menu of the online mode. */
	private void openHighScores() {
		choose(2);
		// State 5 alone is not enough; the first item shows that the online High scores menu is
		// drawn.
		waitFor(() -> Storage.getState() == 5 && items() != null && "Scores on this phone".equals(items()[0]));
	}

	/** From the High scores menu, without an account, to the new or existing account menu. */
	private void openAccountMenu() {
		choose(1);
		waitForText("You need an online account");
		key(SOFT_LEFT);
		waitForItem(1, "Existing account");
	}

	/** New account from the High scores menu; back on it afterwards. */
	private void createAccount(String name) {
		openAccountMenu();
		choose(0);
		waitForTitle("Online account");
		key(SOFT_LEFT);
		waitForTitle("Choose a name");
		type(name);
		key(SOFT_LEFT);
		waitForTitle("Phone number");
		// The number field starts with "+44" and a trailing "_" cursor; the typed digits join it,
		// and the server then stores "+447700900".
		assertEquals("+44_", boxText());
		type("7700900");
		key(SOFT_LEFT);
		waitForText("Account " + name + " is created");
		key(SOFT_LEFT);
		waitForItem(1, "Online scores");
	}

	/** Existing account from the High scores menu, up to its name prompt, which holds name. */
	private void openNamePrompt(String name) {
		openAccountMenu();
		choose(1);
		waitForText("Enter your name");
		key(SOFT_LEFT);
		waitForTitle("Your name");
		assertEquals(name + "_", boxText());
	}

	/** Existing account from the High scores menu, up to the password's OK. */
	private void login(String name, String password) {
		openNamePrompt(name);
		key(SOFT_LEFT);
		waitForTitle("Your password");
		type(password);
		key(SOFT_LEFT);
	}

	private void waitForLeaderboard() {
		// The leaderboard menu has four items, the third being Top players; the plain High scores
		// menu has three.
		waitFor(() -> items() != null && items().length == 4 && "Top players".equals(items()[2]));
	}

	@Test
	public void highScoresOpensTheOnlineMenuWithLocalViewAndAbout() {
		startToMenu();
		// Table 1 gets a best of 40 and table -1 gets unsent points of 30; the Challenge page
		// shows both.
		Scores.submit(1, new int[] { 40 }, null);
		Scores.submit(-1, new int[] { 30 }, null);
		openHighScores();
		assertArrayEquals(new String[] { "Scores on this phone", "Online scores", "About" }, items());
		choose(0);
		waitForItem(1, "Challenge");
		choose(1);
		waitForTitle("Challenge");
		assertEquals(" 40 Unsent points: 30", text());
		key(SOFT_RIGHT);
		waitForItem(0, "Story total");
		key(SOFT_RIGHT);
		waitForItem(2, "About");
		choose(2);
		waitForTitle("About");
		assertTrue(boxText().startsWith("Sand online scores"));
		key(SOFT_RIGHT);
		waitForItem(2, "About");
		key(SOFT_RIGHT);
		waitFor(() -> Storage.getState() == 4);
	}

	@Test
	public void newAccountThenLoginReportsAndShowsTheLeaderboard() {
		startToMenu();
		Scores.submit(1, new int[] { 55 }, null);
		Scores.submit(-1, new int[] { 30 }, null);
		Scores.submit(-1, new int[] { 12 }, null);
		openHighScores();
		createAccount("Ann");
		ScoreServer.Account account = server.accounts.get("Ann");
		assertEquals("+447700900", account.phone);
		login("Ann", account.password);
		waitForLeaderboard();
		// The two unsent submissions, 30 and 12, are reported as 2 games worth 42 points; table 1
		// arrives as the row [55], and the local unsent total drops to 0.
		assertEquals(2, account.games);
		assertEquals(42, account.total);
		assertArrayEquals(new int[] { 55 }, account.rows.get(1));
		assertEquals(0, Scores.get(-1, 0)[0]);
		choose(1);
		waitForTitle("Challenge");
		// Numbered entries up to Ann's 55, then her place.
		assertTrue(boxText(), boxText().matches("(\\d\\. \\w+: \\d+ )*\\d\\. Ann: 55 .*Your place: \\d\\..*"));
		key(SOFT_LEFT);
		waitForTitle("Top players");
		assertTrue(boxText(), boxText().contains("Ann: 42"));
		key(SOFT_LEFT);
		waitForTitle("Your account");
		assertTrue(text(), text().startsWith("Name: Ann Sand games reported: 2 Players: "));
		key(SOFT_LEFT);
		waitForTitle("Story total");
		key(SOFT_RIGHT);
		waitForLeaderboard();
	}

	@Test
	public void withATokenSavedOnlineScoresGoesStraightToTheLeaderboard() {
		startToMenu();
		openHighScores();
		createAccount("Bea");
		login("Bea", server.accounts.get("Bea").password);
		waitForLeaderboard();
		restart();
		startToMenu();
		Scores.submit(-1, new int[] { 25 }, null);
		openHighScores();
		// The token survived the restart: item 2 names the account, and Online scores skips the
		// login while it reports the new 25 points.
		assertEquals("Change account (Bea)", items()[2]);
		choose(1);
		waitForLeaderboard();
		assertEquals(25, server.accounts.get("Bea").total);
	}

	@Test
	public void cancelDropsTheRequestAndItsLateAnswerWhileKeysAreOff() {
		startToMenu();
		openHighScores();
		createAccount("Cid");
		GameScreen canvas = (GameScreen) field("canvas");
		// ScoreServer.handle locks the same object, so the login request waits until this block
		// ends; meanwhile the test sees Please wait with input off and cancels with soft right.
		synchronized (server) {
			login("Cid", server.accounts.get("Cid").password);
			waitForTitle("Please wait");
			assertFalse((boolean) field(canvas, "inputEnabled"));
			key(SOFT_RIGHT);
			waitForItem(1, "Online scores");
		}
		waitFor(() -> (boolean) field(canvas, "inputEnabled"));
		// Gives the late login answer time to arrive; the menu still has three items and Online
		// scores asks for an account, so the answer was dropped.
		sleep(300);
		assertEquals(3, items().length);
		choose(1);
		waitForText("You need an online account");
	}

	@Test
	public void serverErrorsShowTheirMessageAndAnUnknownTokenIsForgotten() {
		startToMenu();
		openHighScores();
		createAccount("Dan");
		// Server passwords run from 1000 to 9999, so "1" never matches.
		login("Dan", "1");
		waitForTitle("Error");
		assertEquals("The request failed. Wrong name or password.", text());
		key(SOFT_RIGHT);
		waitForItem(1, "Online scores");
		login("Dan", server.accounts.get("Dan").password);
		waitForLeaderboard();
		// Clearing the server's tokens makes the saved one unknown; the error page follows, and
		// after it the token is forgotten, leaving three items.
		server.tokens.clear();
		key(SOFT_RIGHT);
		waitFor(() -> items() != null && items().length == 4 && "Online scores".equals(items()[1]));
		choose(1);
		waitForTitle("Error");
		assertEquals("The request failed. Unknown account. Please log in again.", text());
		key(SOFT_RIGHT);
		waitFor(() -> items() != null && items().length == 3);
		choose(1);
		waitForText("You need an online account");
	}

	@Test
	public void cancelDeletesThePrefilledNameSoAnotherNameLogsIn() {
		startToMenu();
		openHighScores();
		createAccount("Fay");
		// Gus is put straight into the server's accounts, with no createAccount request.
		ScoreServer.Account gus = new ScoreServer.Account();
		gus.name = "Gus";
		gus.password = "1234";
		server.accounts.put("Gus", gus);
		openNamePrompt("Fay");
		GameScreen canvas = (GameScreen) field("canvas");
		// Each soft right erases one letter of the prefilled "Fay"; with the field empty the right
		// command reads Back, and once text is typed it reads Cancel.
		key(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
		assertEquals("_", boxText());
		assertEquals("Back", ((Command) field(canvas, "rightCommand")).getLabel());
		type("Gus");
		assertEquals("Cancel", ((Command) field(canvas, "rightCommand")).getLabel());
		key(SOFT_LEFT);
		waitForTitle("Your password");
		type("1234");
		key(SOFT_LEFT);
		waitForLeaderboard();
		// The issued token belongs to Gus, not to the prefilled Fay.
		assertTrue(server.tokens.containsValue(gus));
	}

	@Test
	public void changeAccountForgetsTheToken() {
		startToMenu();
		openHighScores();
		createAccount("Eve");
		login("Eve", server.accounts.get("Eve").password);
		waitForLeaderboard();
		key(SOFT_RIGHT);
		waitFor(() -> items() != null && items().length == 4);
		choose(2);
		waitForTitle("Change account");
		key(SOFT_LEFT);
		// Confirming the change leaves three items, and after the restart there are still three,
		// so the saved token is gone.
		waitFor(() -> items() != null && items().length == 3 && "About".equals(items()[2]));
		restart();
		startToMenu();
		openHighScores();
		assertEquals(3, items().length);
	}

	@Test
	public void scoresRankOnlyAboveTheBestAndReportAsTheTablesJson() throws Exception {
		startToMenu();
		// submit answers a rank: an equal 40 ranks 2, while table -1 adds up, 7 and 8 giving 15,
		// each ranked 1.
		assertEquals(1, Scores.submit(1, new int[] { 40 }, null));
		assertEquals(2, Scores.submit(1, new int[] { 40 }, null));
		assertEquals(1, Scores.submit(-1, new int[] { 7 }, null));
		assertEquals(1, Scores.submit(-1, new int[] { 8 }, null));
		assertEquals(15, Scores.get(-1, 0)[0]);
		// buildScoreJson is private, so it is called by reflection on Scores.listener; the JSON
		// holds tables 0 and 1 only, each with one column, key column 0 and order d.
		Method json = GameController.class.getDeclaredMethod("buildScoreJson");
		json.setAccessible(true);
		assertEquals("{\"T-0\":{\"key\":\"T-0-C-0\",\"order\":\"d\",\"table\":[{\"T-0-C-0\":[0]}]},"
				+ "\"T-1\":{\"key\":\"T-1-C-0\",\"order\":\"d\",\"table\":[{\"T-1-C-0\":[40]}]}}",
				json.invoke(Scores.listener));
	}
}
