/*
 * Runs the whole mod through Knot.launch, feeding it a script of actions one per line (connect,
 * tab-list footers, game and player-chat messages, typed commands, ticks, focus and pause changes,
 * waits, mod menu input) and reading back every printed line. Each test then checks what was shown
 * in chat or sent to the server, the JSON the mod saved under config/moneytracker.json in the
 * per-test game directory, and sometimes that offClientThread stayed empty. The launch stream and
 * the swapped System.out both feed that shared list. Successive play calls in one test share the
 * directory, so a later launch loads what an earlier one saved.
 */
package yourname.moneytracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.launch.knot.Knot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the mod as the loader stand-in joins it: mixins woven, a fresh class loader each run, typed actions. */
class MoneyTrackerTest {
	/**
	 * The tests expect these footers to set the server key to wyvern, lynx and phoenix, and a
	 * footer like "footer Lobby" to clear it.
	 */
	private static final String WYVERN = "footer §fServer: §3§lW§b§lyvern";
	private static final String LYNX = "footer §fServer: §4§lL§c§lynx";
	private static final String PHOENIX = "footer §fServer: §6§lP§e§lh§6§lo§e§le§6§ln§e§li§6§l§e§l§6§lx";
	/**
	 * The reply each /mt command gets while no server is detected.
	 */
	private static final String NOT_DETECTED = "[chat] Not connected or server not detected.";

	/**
	 * JUnit makes a new directory for each test, so the config file is absent at the start unless
	 * the test writes one itself.
	 */
	@TempDir
	Path gameDir;

	/** What was shown, sent or logged from a thread other than the client's, which alone may touch the game and the mod. */
	private final List<String> offClientThread = Collections.synchronizedList(new ArrayList<>());

	/** Starts the client on these actions; returns what the player saw in chat and what went to the server. */
	private List<String> play(String... actions) throws Exception {
		// Holds what the launch prints to its output stream; only this, not the console, becomes
		// the return value.
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// The console is watched too, so lines the mod prints to System.out from another thread
		// still land in offClientThread; the finally restores the real stream even if the launch
		// throws.
		System.setOut(watched(console));
		try {
			// The actions become the launch's input, one action a line, in the order given.
			Knot.launch(gameDir, new BufferedReader(new StringReader(String.join("\n", actions))), watched(shown));
		} finally {
			System.setOut(console);
		}
		// Decoded as UTF-8 to match the PrintStream, so characters such as § come back intact.
		return shown.toString(StandardCharsets.UTF_8).lines().toList();
	}

	private PrintStream watched(OutputStream to) {
		// Captured when the stream is made, which is on the thread running play, so any other
		// thread that prints is recorded.
		Thread clientThread = Thread.currentThread();
		// Autoflush is on, so each println reaches the buffer before the launch returns.
		return new PrintStream(to, true, StandardCharsets.UTF_8) {
			@Override
			public void println(String line) {
				// Only println(String) is checked; the line is still printed either way.
				if (Thread.currentThread() != clientThread) offClientThread.add(line);
				super.println(line);
			}
		};
	}

	private JsonObject savedConfig() throws Exception {
		// Files.readString throws if the mod never saved a config.
		return JsonParser.parseString(Files.readString(gameDir.resolve("config/moneytracker.json"))).getAsJsonObject();
	}

	/** The saved log of a server, one "type amount source/destination" a transaction. */
	private List<String> savedLog(String server, String list) throws Exception {
		List<String> log = new ArrayList<>();
		// A server or list missing from the file makes a getAsJsonObject or getAsJsonArray call
		// return null, and the loop then fails with NullPointerException.
		for (JsonElement element : savedConfig().getAsJsonObject("serverTransactions").getAsJsonObject(server).getAsJsonArray(list)) {
			JsonObject tx = element.getAsJsonObject();
			// The amount is read as a double, so a saved 100 reads back as "Spent 100.0 Player:
			// Alex".
			log.add(tx.get("type").getAsString() + " " + tx.get("amount").getAsDouble() + " " + tx.get("sourceDest").getAsString());
		}
		return log;
	}

	@Test
	void startRegistersTheCommandsAndTheChatHooks() throws Exception {
		assertTrue(play("connect", WYVERN, "/mt totals").contains("[chat] No transactions recorded for wyvern to calculate totals."));
	}

	@Test
	void tabListFooterTellsTheServer() throws Exception {
		// Each footer switches the server between commands; the last answer shows a footer without
		// a known name leaves no server.
		List<String> shown = play("connect", LYNX, "/mt totals", PHOENIX, "/mt totals", "footer Lobby", "/mt totals");
		assertEquals(List.of("[chat] No transactions recorded for lynx to calculate totals.",
				"[chat] No transactions recorded for phoenix to calculate totals.", NOT_DETECTED), shown);
		assertEquals(List.of(), offClientThread);
	}

	@Test
	void moneyMessagesFromGameAndPlayerChatAreLoggedAndSaved() throws Exception {
		// Only the first two lines are expected to be logged: the later player-chat lines are
		// shown but add nothing, and no line here sets the balance, which stays at -1.0.
		List<String> shown = play("connect", WYVERN, "msg You have sent $100.00 to Alex.", "chat hi | You got $250.00 from Steve. Balance: $1,000.00",
				"chat You got $9.00 from Bob. Balance: $1.00", "chat Balance: $1.00");
		assertEquals(List.of("[chat] You have sent $100.00 to Alex.", "[chat] You got $250.00 from Steve. Balance: $1,000.00",
				"[chat] You got $9.00 from Bob. Balance: $1.00", "[chat] Balance: $1.00"), shown);
		assertEquals(List.of("Spent 100.0 Player: Alex", "Earned 250.0 Player: Steve"), savedLog("wyvern", "allTransactions"));
		assertEquals(-1.0, savedConfig().getAsJsonObject("serverTransactions").getAsJsonObject("wyvern").get("lastKnownBalance").getAsDouble());
		assertEquals(List.of(), offClientThread);
	}

	@Test
	void balanceLineStoresTheBalance() throws Exception {
		// A typed /bal goes to the server, and the game's Balance line sets lastKnownBalance to
		// 5,000.
		assertTrue(play("connect", WYVERN, "/bal", "msg Balance: $5,000.00").containsAll(List.of("[to server] /bal", "[chat] Balance: $5,000.00")));
		assertEquals(5000.0, savedConfig().getAsJsonObject("serverTransactions").getAsJsonObject("wyvern").get("lastKnownBalance").getAsDouble());
	}

	@Test
	void rejoinShowsTheBalanceChangeSilently() throws Exception {
		// After rejoining and waiting 3000 ms the mod sends /bal itself; the reply is hidden and
		// the change 4,500 - 5,000 = -500.00 is shown instead.
		List<String> shown = play("connect", WYVERN, "msg Balance: $5,000.00", "disconnect", "connect", WYVERN, "wait 3000", "msg Balance: $4,500.00");
		assertTrue(shown.contains("[to server] /bal"));
		assertEquals("[chat] [MoneyTracker] Rejoin balance change on wyvern: -500.00", shown.get(shown.size() - 1));
		assertFalse(shown.contains("[chat] Balance: $4,500.00"));
		assertEquals(List.of(), offClientThread);
	}

	@Test
	void inactiveGameChecksTheBalanceSilentlyEveryMinute() throws Exception {
		// Expected: one /bal on the first tick while unfocused, one more 1,200 ticks later (a
		// minute at 20 ticks a second), none on the tick after focus returns, one on the tick
		// after pausing, and no Balance reply shown.
		List<String> shown = play("connect", WYVERN, "focus off", "tick", "msg Balance: $10.00", "tick 1199", "tick",
				"msg Balance: $20.00", "focus on", "tick", "pause on", "tick", "msg Balance: $30.00");
		assertEquals(List.of("[to server] /bal", "[to server] /bal", "[to server] /bal"), shown);
	}

	@Test
	void auctionHousePurchaseIsPricedFromTheBalanceDrop() throws Exception {
		// The purchase is priced from the balance before and after it: 5,000 - 4,200 = 800.
		List<String> shown = play("connect", WYVERN, "/ah", "msg Balance: $5,000.00", "msg [Auctionhouse] You just purchased Diamond Sword.", "msg Balance: $4,200.00");
		assertEquals(List.of("[to server] /ah", "[to server] /bal", "[to server] /bal", "[chat] [Auctionhouse] You just purchased Diamond Sword."), shown);
		assertEquals(List.of("Spent 800.0 AH Item: Diamond Sword"), savedLog("wyvern", "allTransactions"));
	}

	@Test
	void auctionHousePriceUnknownWithoutBalanceOrDrop() throws Exception {
		// Apple comes before any known balance, so it is Price Unknown; Stick leaves the balance
		// at 100 both times, so with no drop it is Price Calc Failed.
		play("connect", WYVERN, "msg [Auctionhouse] You just purchased Apple.", "msg Balance: $100.00",
				"msg [Auctionhouse] You just purchased Stick.", "msg Balance: $100.00");
		assertEquals(List.of("Spent 0.0 AH Item: Apple (Price Unknown)", "Spent 0.0 AH Item: Stick (Price Calc Failed)"), savedLog("wyvern", "allTransactions"));
	}

	@Test
	void transactionsListsNewestFirst() throws Exception {
		// "$1 500.50" uses a space as the thousands separator and is expected to parse as 1500.50.
		List<String> shown = play("connect", WYVERN, "msg You have sent $100.00 to Alex.", "msg [Auctionhouse] You just put x2 Iron Sword on sale for $1 500.50.", "/mt transactions");
		assertEquals("[chat] --- Transactions on wyvern (Page 1/1) ---", shown.get(2));
		assertTrue(shown.get(3).endsWith("] >1500.50$ : AH List: Qty: 2 Iron Sword"), shown.get(3));
		assertTrue(shown.get(4).endsWith("] -100.00$ on Player: Alex"), shown.get(4));
	}

	@Test
	void transactionPagesAreClampedAndPageZeroRefused() throws Exception {
		// Eleven payments of $1 to $11, each to its own player.
		Stream<String> pays = IntStream.rangeClosed(1, 11).mapToObj(i -> "msg You have sent $" + i + ".00 to P" + i + ".");
		List<String> shown = play(Stream.of(Stream.of("connect", WYVERN), pays, Stream.of("/mt transactions", "/mt transactions 9", "/mt transactions 0", "/mt transactions x"))
				.flatMap(actions -> actions).toArray(String[]::new));
		// The first eleven lines are the echoed payments; the rest answer the four commands.
		List<String> answers = shown.subList(11, shown.size());
		assertEquals("[chat] --- Transactions on wyvern (Page 1/2) ---", answers.get(0));
		assertTrue(answers.get(1).endsWith("-11.00$ on Player: P11"));
		// Ten entries fit on page 1 (P11 down to P2), so the Next link is the twelfth answer.
		assertEquals("[chat] [Next >>]", answers.get(11));
		// Page 9 of 2 is clamped to the last page, which holds only P1.
		assertEquals("[chat] --- Transactions on wyvern (Page 2/2) ---", answers.get(12));
		assertTrue(answers.get(13).endsWith("-1.00$ on Player: P1"));
		// Page 0 fails the argument's minimum of 1 and "x" is not a number; neither command lists
		// anything.
		assertEquals(List.of("[chat] [<< Prev]", "[chat] Integer must not be less than 1, found 0", "[chat] Invalid integer 'x'"), answers.subList(14, 17));
	}

	@Test
	void sellAllListsSellBatches() throws Exception {
		// Both sale formats go to the sell-all log, the hand sale listed first as the newer.
		List<String> shown = play("connect", WYVERN, "msg Shop > You sold 64 items for a total of $1,234.50", "msg Shop > You sold 32 x Wheat for $64.00", "/mt sellall");
		assertEquals("[chat] --- Sell All Log on wyvern (Page 1/1) ---", shown.get(2));
		assertTrue(shown.get(3).endsWith("] +64.00 - Sell Hand Batch"));
		assertTrue(shown.get(4).endsWith("] +1234.50 - Sell All Batch"));
	}

	@Test
	void totalsAddEarningsAndSellingAgainstSpending() throws Exception {
		// The first two lines are echoes; net change is 1,234.50 earned - 100.00 spent = 1,134.50.
		List<String> shown = play("connect", WYVERN, "msg You have sent $100.00 to Alex.", "msg Shop > You sold 64 items for a total of $1,234.50", "/mt totals");
		assertEquals(List.of("[chat] --- Totals for wyvern ---", "[chat] Total Earned (All): $1,234.50", "[chat] Total Earned (Sell): $1,234.50",
				"[chat] Total Spent: $100.00", "[chat] Net Change: + $1,134.50"), shown.subList(2, 7));
	}

	@Test
	void statsCountLargestAndMostFrequent() throws Exception {
		// Alex is the destination of two of the three transactions, so he is the most frequent.
		List<String> shown = play("connect", WYVERN, "msg You have sent $100.00 to Alex.", "msg You have sent $50.00 to Alex.",
				"msg Shop > You sold 64 items for a total of $1,234.50", "/mt stats");
		assertEquals(List.of("[chat] --- Stats for wyvern ---", "[chat] Total Transactions Logged: 3",
				"[chat] Largest Transaction: $1,234.50 (Sell All Batch)", "[chat] Most Frequent Src/Dest: Player: Alex (2 times)"), shown.subList(3, 7));
	}

	@Test
	void topSourcesSumsAndKeepsTheTopThree() throws Exception {
		// Alex's two payments add up to 150; of the four destinations only Bob 200, Alex 150 and
		// Carl 10 are kept, and Dave's 5 is dropped.
		List<String> shown = play("connect", WYVERN, "msg You have sent $100.00 to Alex.", "msg You have sent $50.00 to Alex.", "msg You have sent $200.00 to Bob.",
				"msg You have sent $10.00 to Carl.", "msg You have sent $5.00 to Dave.", "/mt topsources");
		assertEquals(List.of("[chat] --- Top Sources/Destinations on wyvern ---", "[chat] Top Earned From:", "[chat]   (None Recorded)", "[chat] Top Spent On:",
				"[chat]   - Player: Bob: $200.00", "[chat]   - Player: Alex: $150.00", "[chat]   - Player: Carl: $10.00"), shown.subList(5, shown.size()));
	}

	@Test
	void modMenuScreenSetsBoundedSettingsThatTheLogsUse() throws Exception {
		// 10001 is above the 10,000 maximum and is refused, then 2 is saved; with a limit of 2 the
		// oldest payment, to A, is dropped.
		List<String> shown = play("modmenu", "modmenu maxLogSize 10001", "modmenu maxLogSize 2", "connect", WYVERN,
				"msg You have sent $1.00 to A.", "msg You have sent $2.00 to B.", "msg You have sent $3.00 to C.");
		assertEquals(List.of("[screen] maxLogSize = 1000 (0..10000)", "[screen] sellAllBatchTimeMs = 1000 (100..10000)",
				"[screen] maxLogSize: 10001 is outside 0..10000, not saved", "[screen] maxLogSize = 2 saved"), shown.subList(0, 4));
		assertEquals(2, savedConfig().get("maxLogSize").getAsInt());
		assertEquals(List.of("Spent 2.0 Player: B", "Spent 3.0 Player: C"), savedLog("wyvern", "allTransactions"));
	}

	@Test
	void logsSurviveARestart() throws Exception {
		play("connect", WYVERN, "msg You have sent $100.00 to Alex.");
		// The second launch reads the log the first one saved to the shared game directory.
		assertTrue(play("connect", WYVERN, "/mt totals").contains("[chat] Total Spent: $100.00"));
	}

	@Test
	void disconnectForgetsTheServer() throws Exception {
		// After disconnecting, a new connection with no footer has no server.
		assertEquals(List.of(NOT_DETECTED), play("connect", WYVERN, "disconnect", "connect", "/mt totals"));
	}

	@Test
	void onlyMoneyMessagesAreLoggedWithTheirSourceOrDestination() throws Exception {
		// "Welcome back!" and the amount-less "You got $ from nobody." are expected to add no
		// entry.
		play("connect", WYVERN, "msg Welcome back!", "msg You got $ from nobody.",
				"msg [Shop] You sold 16 Diamond to Steve for $320.00", "msg [Shop] You bought 2x Apple from Alex for $10.00",
				"msg Shop > You bought 64 Stone for $32.00", "msg [Auctionhouse] You just removed Iron Sword from the sales.",
				"msg Shop > You bought Vote Key for 5 points.", "msg [ARM] Region extended (For 1,500$.)",
				"msg HeadDB> You bought Creeper Head for 50 $", "msg You received $75.00. Balance: $2,000.00",
				"msg SellChests » Your chest made $1,000.00");
		assertEquals(List.of("Earned 320.0 PShop Sale: Qty: 16 Diamond to Steve", "Spent 10.0 PShop Buy: Qty: 2 Apple from Alex",
				"Spent 32.0 Server Shop: 64 Stone", "Delisted 0.0 AH Delist: Iron Sword", "VoteShopBuy 5.0 Vote Shop: Vote Key",
				"Spent 1500.0 Shop Plot Rent/Extend", "Spent 50.0 HeadDB: Creeper Head", "Earned 75.0 Unknown/System"), savedLog("wyvern", "allTransactions"));
		// The chest sale goes only to the sell-all list, not to allTransactions.
		assertEquals(List.of("SellAll 1000.0 Sell All Batch"), savedLog("wyvern", "sellAllTransactions"));
	}

	@Test
	void voteRewardsLogPointsAndMoney() throws Exception {
		play("connect", WYVERN, "msg Vote >> Thank you for voting! You gained 1 vote point, $1,000 and a key.",
				"msg Vote >> You gained an additional vote point, and $1,000 for your Supporter rank!",
				"msg Vote >> You gained an additional 2 vote points, and $3,000 for your MVP rank!");
		assertEquals(List.of("VotePointEarn 1.0 Vote Reward", "Earned 1000.0 Vote Reward (Standard)", "Earned 1000.0 Vote Reward (Supporter)",
				"Earned 3000.0 Vote Reward (MVP)"), savedLog("wyvern", "allTransactions"));
	}

	@Test
	void repeatWithin600MillisecondsIsIgnored() throws Exception {
		// The second copy comes straight after the first and is dropped; the third, 700 ms later,
		// is kept.
		play("connect", WYVERN, "msg You have sent $1.00 to A.", "msg You have sent $1.00 to A.", "wait 700", "msg You have sent $1.00 to A.");
		assertEquals(List.of("Spent 1.0 Player: A", "Spent 1.0 Player: A"), savedLog("wyvern", "allTransactions"));
	}

	@Test
	void eachServerKeepsItsOwnLog() throws Exception {
		// The lynx footer mid-session moves later transactions to lynx's log.
		play("connect", WYVERN, "msg You have sent $1.00 to A.", LYNX, "msg You have sent $2.00 to B.");
		assertEquals(List.of("Spent 1.0 Player: A"), savedLog("wyvern", "allTransactions"));
		assertEquals(List.of("Spent 2.0 Player: B"), savedLog("lynx", "allTransactions"));
	}

	@Test
	void logsArePrunedOnLoadUnlessTheLimitIsZero() throws Exception {
		String tx = "{\"timestamp\":1,\"type\":\"Spent\",\"amount\":%d,\"sourceDest\":\"Player: P%d\"}";
		// Three saved payments of 1, 2 and 3.
		String log = String.join(",", IntStream.rangeClosed(1, 3).mapToObj(i -> tx.formatted(i, i)).toList());
		Files.createDirectories(gameDir.resolve("config"));
		for (int limit : new int[] { 2, 0 }) {
			Files.writeString(gameDir.resolve("config/moneytracker.json"), "{\"maxLogSize\":" + limit + ",\"serverTransactions\":{\"wyvern\":{\"allTransactions\":[" + log + "]}}}");
			// Index 3 is the Total Spent line; a limit of 2 keeps the newest two (2 + 3 = 5),
			// while 0 keeps all three (1 + 2 + 3 = 6).
			assertEquals(limit == 2 ? "[chat] Total Spent: $5.00" : "[chat] Total Spent: $6.00", play("connect", WYVERN, "/mt totals").get(3));
		}
	}

	@Test
	void commandsNeedADetectedServer() throws Exception {
		// No footer is sent, so all five commands get the not-detected reply.
		assertEquals(List.of(NOT_DETECTED, NOT_DETECTED, NOT_DETECTED, NOT_DETECTED, NOT_DETECTED),
				play("connect", "/mt transactions", "/mt sellall", "/mt totals", "/mt stats", "/mt topsources"));
	}
}
