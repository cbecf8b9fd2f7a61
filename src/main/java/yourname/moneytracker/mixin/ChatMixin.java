/*
 * Reads every incoming game and chat message at the start of the network handler's two message
 * methods and turns recognized economy messages into transaction records on the current server's
 * data, which is then saved through AutoConfig. A message that is exactly a balance line updates
 * lastKnownBalance and completes flows left pending by flags on MoneyTrackerClient: an
 * auction-house purchase priced as the drop between two balances, and a rejoin check that reports
 * the change in chat. Those replies cancel the handler. Every other message is deduplicated
 * through a shared time-stamped cache, classified by a first-match chain of patterns and substring
 * tests, given an amount and a source or destination, then logged directly or through the sell
 * batch on MoneyTrackerClient.
 */
package yourname.moneytracker.mixin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7438;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yourname.moneytracker.MoneyTrackerClient;
import yourname.moneytracker.config.MoneyTrackerConfig;

@Mixin(class_634.class)
public abstract class ChatMixin {

	/**
	 * Captures a dollar amount with comma-grouped thousands, for example "$1,234.50" gives
	 * "1,234.50". Callers strip the commas before parsing and use find(), so the first such amount
	 * in the message wins.
	 */
	@Unique
	private static final Pattern MONEY_AMOUNT_PATTERN = Pattern.compile("\\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)");
	/**
	 * Allows digits, commas and spaces in any order after "$", so "$12 345.67" gives "12 345.67".
	 * A trailing space can also be captured, as in "$500 for" giving "500 ". The sell paths remove
	 * both commas and spaces before parsing.
	 */
	@Unique
	private static final Pattern FLEXIBLE_MONEY_AMOUNT_PATTERN = Pattern.compile("\\$([\\d, ]+(?:\\.\\d+)?)");
	/**
	 * The dollar sign follows the number here, so "(For 2,500$." captures "2,500".
	 */
	@Unique
	private static final Pattern PLOT_PRICE_PATTERN = Pattern.compile("\\(For (\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\$\\.");
	/**
	 * Leading count, with an optional x, followed by whitespace. "16x Iron" and "16 Iron" both
	 * give "16", and end() points past the space so the rest is the item name.
	 */
	@Unique
	private static final Pattern QUANTITY_PATTERN = Pattern.compile("^(\\d+)(?:x|X)?\\s");
	/**
	 * Group 1 is the optional count after "x", group 2 is the item (lazy, so trailing spaces go to
	 * \s+), and group 3 is a price of digits and spaces. For example "[Auctionhouse] You just put
	 * x4 Stone on sale for $1 000." gives "4", "Stone" and "1 000".
	 */
	@Unique
	private static final Pattern AH_LIST_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just put (?:x(\\d+)\\s)?(.*?)\\s+on sale for \\$([\\d ]+(?:\\.\\d+)?)\\.$");
	/**
	 * Group 1 is the item that was taken off sale.
	 */
	@Unique
	private static final Pattern AH_DELIST_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just removed (.*?)\\s+from the sales\\.$");
	/**
	 * Group 1 is the item and group 2 the whole-number point cost. Either "point" or "points" is
	 * accepted.
	 */
	@Unique
	private static final Pattern VOTE_SHOP_BUY_PATTERN = Pattern.compile("^Shop > You bought (.*?)\\s+for (\\d+)\\s+points?\\.$");

	/**
	 * Accepts an optional "[System]" or "[System] [CHAT]" prefix. Group 1 holds the vote points
	 * and group 2 the dollar amount.
	 */
	@Unique
	private static final Pattern VOTE_BASE_REWARD_PATTERN = Pattern.compile("^(?:\\[System\\](?: \\[CHAT\\])?\\s*)?Vote >> Thank you for voting! You gained (\\d+) vote point(?:s?).*?, \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?).*$");
	/**
	 * Differs from the MVP pattern only in the rank word at the end, so at most one of the two
	 * matches a given message.
	 */
	@Unique
	private static final Pattern VOTE_SUPPORTER_BONUS_PATTERN = Pattern.compile("^(?:\\[System\\](?: \\[CHAT\\])?\\s*)?Vote >> You gained an additional.*?, and \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?).*? Supporter rank!$");
	@Unique
	private static final Pattern VOTE_MVP_BONUS_PATTERN = Pattern.compile("^(?:\\[System\\](?: \\[CHAT\\])?\\s*)?Vote >> You gained an additional.*?, and \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?).*? MVP rank!$");

	/**
	 * Whole-message match for "You received $X. Balance: ..." with the amount in group 1.
	 */
	@Unique
	private static final Pattern GENERIC_RECEIVE_BALANCE_PATTERN = Pattern.compile("^You received \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\.\\s+Balance:.*$");

	/**
	 * The purchase line carries no price. Group 1 is the item, and the price is worked out later
	 * from a balance reply.
	 */
	@Unique
	private static final Pattern AH_PURCHASE_NO_PRICE_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just purchased (.*?)\\.$");
	/**
	 * The trimmed message must be exactly "Balance: $X". This is what routes a message into the
	 * balance branch instead of transaction matching.
	 */
	@Unique
	private static final Pattern BALANCE_PATTERN = Pattern.compile("^Balance: \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)$");

	// Pattern for HeadDB Buy (detection)
	@Unique
	private static final Pattern HEAD_DB_BUY_PATTERN = Pattern.compile("^HeadDB> You bought (.*?) for (\\d+(?:\\.\\d+)?)\\s\\$$");


	/**
	 * At most this many distinct message texts are remembered for deduplication.
	 */
	@Unique
	private static final int MESSAGE_CACHE_SIZE = 15;
	/**
	 * An identical text arriving within this many milliseconds of its recorded time is dropped.
	 */
	@Unique
	private static final long MESSAGE_CACHE_EXPIRY_MS = 600;
	/**
	 * The third constructor argument true makes the map access-ordered, so get() refreshes an
	 * entry's position. The synchronized wrapper locks on the map itself, which is the same lock
	 * the explicit synchronized block below takes.
	 */
	@Unique
	private static final Map<String, Long> recentMessageCache = Collections.synchronizedMap(new LinkedHashMap<String, Long>(16, 0.75f, true) {
		// Runs after each put. When a 16th text is added, the least recently accessed one is
		// evicted, keeping 15.
		@Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) { return size() > MESSAGE_CACHE_SIZE; }
	});


	/**
	 * Balance lines are handled first and always return. Everything else goes through dedup, the
	 * connection check, classification, amount parsing, source extraction and logging, in that
	 * order. ci is passed in so balance replies the mod asked for can be cancelled.
	 */
	@Unique
	private void processChatMessage(String rawMessageString, String packetType, CallbackInfo ci) {
		// The injectors pass null when the packet carries no text, so this also covers that case.
		if (rawMessageString == null || rawMessageString.isBlank()) { return; }
		if (!class_310.method_1551().method_18854()) { return; } // network thread: the game reruns the packet on the client thread
		// Matching uses the trimmed text. The raw string is kept as the cache key, as the stored
		// transaction detail, and as the input for the amount and source extractors.
		String trimmedRaw = rawMessageString.trim();

		// This runs before the dedup cache, so repeated identical balance replies within 600 ms
		// are still processed.
		Matcher balanceMatcher = BALANCE_PATTERN.matcher(trimmedRaw);
		if (balanceMatcher.matches()) {
			String currentServerId = MoneyTrackerClient.getCurrentServerId();
			// A balance line with no server ID returns without touching any pending flag or stored
			// balance.
			if (currentServerId == null || currentServerId.isBlank()) {
				// If server ID is null, we can't process balance data for any server
				System.err.println("[MoneyTracker] Balance message received, but currentServerId is null. Ignoring.");
				return;
			}

			try {
				// For example "1,234.50" becomes "1234.50", which parses to 1234.5.
				String balanceStr = balanceMatcher.group(1).replace(",", "");
				double currentBalance = Double.parseDouble(balanceStr);

				MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
				if (serverData == null) {
					// This should ideally not happen if currentServerId is not null
					System.err.println("[MoneyTracker] CRITICAL Error: ServerData is null for detected server ID: " + currentServerId + ". Cannot process balance.");
					MoneyTrackerClient.resetBalanceCheckState(); // Reset flags
					return; // Exit processing
				}

				// The decision is collected here and applied only after the standard update below,
				// so hidden login and focus replies still refresh lastKnownBalance.
				boolean cancelMessage = false;

				// AH Sequence Completion
				if (MoneyTrackerClient.awaitingSilentBalResponseForAH) {
					// This branch returns on its own, so it updates lastKnownBalance itself and
					// never reaches the standard update or the cancelMessage check below.
					cancelMessage = true; // Always cancel this message in this sequence

					// Set together with the silent flag by the AH purchase branch further down in
					// this method, while handling an earlier message.
					if (MoneyTrackerClient.awaitingAHBuyPriceCalculation) {
						// This is the second part: We received the balance *after* sending /bal for price calc
						System.out.println("[MoneyTracker] Received balance response for AH price calculation.");
						// Read before anything overwrites it. A value of -1.0 means no balance has
						// been stored yet.
						double balanceBefore = serverData.lastKnownBalance;

						if (balanceBefore != -1.0 && MoneyTrackerClient.itemNameAwaitingPrice != null) {
							// For example, 5,000.00 stored before and 4,250.00 now gives a price
							// of 750.00, logged as Spent. A result of zero or less falls to the
							// else branch and is logged with amount 0.0.
							double price = balanceBefore - currentBalance;
							if (price > 0) {
								String sourceDest = "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice;
								MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(System.currentTimeMillis(), "Spent", price, sourceDest, "Purchased: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price calculated: " + String.format("%.2f)", price) );
								// Any open sell batch is finalized first, so it lands in the list
								// ahead of this purchase.
								if (MoneyTrackerClient.currentSellAllBatchAmount > 0) {
									MoneyTrackerClient.finalizeSellAllBatch(serverData, MoneyTrackerConfig.get().maxLogSize);
								}
								MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
								System.out.println("[MoneyTracker] Logged AH Purchase " + tx.type + ": " + String.format("%.2f", tx.amount) + " | Src/Dest: " + tx.sourceDest);
								// Saved here because this path returns before the save at the end
								// of the method.
								AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
							} else {
								// Price calculation failed, log with unknown price
								System.err.println("[MoneyTracker] Calculated AH price was not positive (" + price + "). Logging purchase with unknown price.");
								// The detail stored is the balance line, not the purchase message.
								MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(System.currentTimeMillis(), "Spent", 0.0, "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price Calc Failed)", rawMessageString);
								MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
								AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
							}
						} else {
							// Required data missing, log with unknown price
							System.err.println("[MoneyTracker] Error: Missing last known balance (" + balanceBefore + ") or item name (" + MoneyTrackerClient.itemNameAwaitingPrice + ") during price calculation.");
							// When the item name is also missing, nothing is logged.
							if (MoneyTrackerClient.itemNameAwaitingPrice != null) {
								MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(System.currentTimeMillis(), "Spent", 0.0, "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price Calc Failed - No Bal/Item)", rawMessageString);
								MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
								AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
							}
						}
						// Update lastKnownBalance AFTER processing the transaction
						if (serverData.lastKnownBalance != currentBalance) {
							serverData.lastKnownBalance = currentBalance;
							System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (after AH calc attempt)");
						}
						// Called after all three outcomes of the price calculation.
						MoneyTrackerClient.resetAHState(); // Reset AH state after processing price calc

					} else {
						// This wasn't a price calculation, it was a balance response after an AH command
						System.out.println("[MoneyTracker] Received balance response after /ah command.");
						// A balance reply that the silent flag expected, but with no price
						// calculation pending.
						if (serverData.lastKnownBalance != currentBalance) {
							serverData.lastKnownBalance = currentBalance;
							System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (after /ah command)");
							AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
						} else {
							System.out.println("[MoneyTracker] Balance unchanged after /ah command.");
						}
						// The price flag is already false in this branch, so only the silent flag
						// needs clearing.
						MoneyTrackerClient.awaitingSilentBalResponseForAH = false; // Reset the specific flag
					}
					ci.cancel(); // Cancel original message for both cases
					return; // Exit processing for this message if handled by AH logic
				}

				// Rejoin Check Sequence
				else if (MoneyTrackerClient.awaitingUnfocusedBalResponse) {
					// The reply is hidden and the flag cleared. The new balance is then stored by
					// the standard update below.
					cancelMessage = true; MoneyTrackerClient.awaitingUnfocusedBalResponse = false;
				} else if (MoneyTrackerClient.awaitingBalResponse && "LOGIN".equals(MoneyTrackerClient.balanceCheckType)) {
					// A login reply is hidden and compared with the stored balance before the
					// standard update below replaces it.
					cancelMessage = true;
					double previousBalance = serverData.lastKnownBalance;
					if (previousBalance != -1.0) {
						// For example, 10,000.00 stored and 10,250.50 now gives +250.50. With
						// %,.2f a change of 1500 shows as "1,500.00". A negative difference
						// already carries its own "-", so sign stays empty. Zero shows "+0.00".
						double difference = currentBalance - previousBalance;
						class_124 color; String sign;
						if (difference > 0) { color = class_124.field_1060; sign = "+"; }
						else if (difference < 0) { color = class_124.field_1061; sign = ""; }
						else { color = class_124.field_1080; sign = "+"; }
						String diffString = String.format("%,.2f", difference);
						// The character from method_36145 is placed after § so the difference
						// shows in the chosen formatting. The other § codes are fixed.
						String message = String.format("§e[MoneyTracker] Rejoin balance change on §b%s§e: §%c%s%s", currentServerId, color.method_36145(), sign, diffString);
						class_310 client = class_310.method_1551();
						// The local chat line is only sent when both the client and its field_1724
						// are present. Otherwise the change goes to the console alone.
						if (client != null && client.field_1724 != null) {
							client.field_1724.method_7353(class_2561.method_43470(message), false);
						}
						System.out.println("[MoneyTracker] Calculated rejoin change for " + currentServerId + ": " + sign + diffString);
					} else { // First join
						System.out.println("[MoneyTracker] First LOGIN balance received for " + currentServerId + ".");
						class_310 client = class_310.method_1551();
						if (client != null && client.field_1724 != null) {
							client.field_1724.method_7353(class_2561.method_43470("§e[MoneyTracker] Stored initial balance for §b" + currentServerId + "§e."), false);
						}
					}
					// Both are cleared so the next balance reply is not treated as a login check.
					MoneyTrackerClient.awaitingBalResponse = false; MoneyTrackerClient.balanceCheckType = "NONE";
				}

				// Standard Balance Update Logic
				if (serverData.lastKnownBalance != currentBalance && !MoneyTrackerClient.awaitingAHBuyPriceCalculation) {
					// Only update if not waiting for AH price calc (which handles its own update)
					serverData.lastKnownBalance = currentBalance;
					// Saving only on change avoids rewriting the config for every reply that
					// repeats the same balance.
					System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (standard/periodic/login check)");
					AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
				}

				// Only the focus and login replies are hidden. Any other balance line passes
				// through to normal handling.
				if (cancelMessage) {
					ci.cancel();
				}
				// A balance line never reaches transaction matching, whether it was cancelled or
				// not.
				return;
			} catch (NumberFormatException e) {
				System.err.println("[MoneyTracker] Error parsing balance number from message: " + rawMessageString + " | Exception: " + e.getMessage());
				// On a parse failure the pending balance-check state is reset and the message is
				// dropped.
				MoneyTrackerClient.resetBalanceCheckState();
				return;
			}
		}

		// --- Standard Transaction / Deduplication / Recording Logic ---
		long now = System.currentTimeMillis();
		// Get-then-put runs under one lock, so two threads cannot both pass the check. A skipped
		// repeat returns before put, so its time is not refreshed. For example, with a text first
		// seen at 1000 ms, a repeat at 1400 ms is dropped (400 < 600) and one at 1700 ms is
		// processed (700 ≥ 600).
		synchronized (recentMessageCache) {
			Long lastProcessedTime = recentMessageCache.get(rawMessageString);
			if (lastProcessedTime != null && now - lastProcessedTime < MESSAGE_CACHE_EXPIRY_MS) return;
			recentMessageCache.put(rawMessageString, now);
		}

		// Check if connected at all
		if (!MoneyTrackerClient.isConnectedToTrackedServer()) {
			return; // Not connected to a known server, ignore transactions
		}

		MoneyTrackerConfig config = MoneyTrackerConfig.get(); // Needed for maxLogSize
		MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
		if (serverData == null) {
			return; // Cannot record if serverData is somehow null
		}

		// sourceDest stays "Unknown" unless a branch sets it, and that value is what later
		// triggers extractSourceDestSimple.
		String typeToLog = null; double amountToLog = 0.0; String sourceDest = "Unknown";
		boolean saveNeeded = false; boolean isSellType = trimmedRaw.contains("Shop > You sold") || trimmedRaw.contains("SellChests »");
		// shouldLog means the message was recognized, amountParsed means amountToLog holds a real
		// value, and isSellAllType routes logging through the sell batch.
		boolean shouldLog = false; boolean isSellAllType = false; boolean amountParsed = false;
		// This tag decides which of the later parsing, extraction and logging blocks run for the
		// message.
		String amountExtractType = null;

		// Pattern Matching & Preliminary Parsing
		Matcher ahPurchaseMatcher = AH_PURCHASE_NO_PRICE_PATTERN.matcher(trimmedRaw);
		Matcher baseVoteMatcher = VOTE_BASE_REWARD_PATTERN.matcher(trimmedRaw);
		Matcher supporterBonusMatcher = VOTE_SUPPORTER_BONUS_PATTERN.matcher(trimmedRaw);
		Matcher mvpBonusMatcher = VOTE_MVP_BONUS_PATTERN.matcher(trimmedRaw);
		Matcher ahListMatcher = AH_LIST_PATTERN.matcher(trimmedRaw);
		Matcher ahDelistMatcher = AH_DELIST_PATTERN.matcher(trimmedRaw);
		Matcher voteShopBuyMatcher = VOTE_SHOP_BUY_PATTERN.matcher(trimmedRaw);
		Matcher genericReceiveMatcher = GENERIC_RECEIVE_BALANCE_PATTERN.matcher(trimmedRaw);
		Matcher headDbBuyMatcher = HEAD_DB_BUY_PATTERN.matcher(trimmedRaw);

		// The chain below is first-match, so order decides overlaps. For example, a vote shop line
		// ends in "points" and is caught by its pattern, while a server shop line needs " for $"
		// and only reaches the later substring test.
		if (ahPurchaseMatcher.matches()) {
			System.out.println("[MoneyTracker] Detected AH purchase message.");
			// A price can only be derived from a known earlier balance. Otherwise the purchase is
			// logged at 0.0 with "Price Unknown".
			if (serverData.lastKnownBalance != -1.0) {
				String item = (ahPurchaseMatcher.group(1) != null) ? ahPurchaseMatcher.group(1).trim() : "Unknown Item";
				// These values are left on MoneyTrackerClient for the balance branch at the top of
				// this method to pick up when the reply arrives.
				MoneyTrackerClient.itemNameAwaitingPrice = item;
				MoneyTrackerClient.awaitingAHBuyPriceCalculation = true;
				MoneyTrackerClient.awaitingSilentBalResponseForAH = true;
				System.out.println("[MoneyTracker] Stored item '" + item + "', triggering /bal for price calculation.");
				class_310 client = class_310.method_1551();
				MoneyTrackerClient.sendBalCommand(client, "AH_PURCHASE_TRIGGER");
				// A null type and the pending tag make the logging block skip this message. The
				// purchase is written when the balance reply arrives.
				shouldLog = true; amountParsed = true; typeToLog = null;
				amountExtractType = "AHBuyPriceCalcPending";
			} else {
				System.err.println("[MoneyTracker] Last known balance unavailable. Logging AH purchase with unknown price.");
				typeToLog = "Spent"; shouldLog = true; amountToLog = 0.0; amountParsed = true;
				String item = (ahPurchaseMatcher.group(1) != null) ? ahPurchaseMatcher.group(1).trim() : "?";
				sourceDest = "AH Item: " + item + " (Price Unknown)";
				// sourceDest is already set and this tag is excluded from extraction, so the text
				// above is what gets stored.
				amountExtractType = "AHBuyFail";
			}
		}
		else if (headDbBuyMatcher.matches()) {
			// The price comes after "for" and before " $" and has no commas, so "for 250.5 $"
			// gives 250.5.
			typeToLog = "Spent";
			try {
				String item = headDbBuyMatcher.group(1).trim();
				amountToLog = Double.parseDouble(headDbBuyMatcher.group(2));
				sourceDest = "HeadDB: " + item;
				shouldLog = true; amountParsed = true;
				amountExtractType = "HeadDBBuy";
				System.out.println("[MoneyTracker] Matched HeadDB Buy: Item='" + item + "', Amount=" + amountToLog);
			} catch (Exception e) {
				System.err.println("[MoneyTracker] Failed HeadDB amount/item parse/access: " + e.getMessage() + " from message: " + trimmedRaw);
				// Any failure here leaves the message unlogged.
				e.printStackTrace(); shouldLog = false; typeToLog = null;
			}
		}
		else if (baseVoteMatcher.matches()) {
			// Log the base VP count
			MoneyTrackerConfig.Transaction vTx = new MoneyTrackerConfig.Transaction(now, "VotePointEarn", 1.0, "Vote Reward", rawMessageString);
			// A base vote writes two transactions here with fixed amounts: 1 vote point and 1000.0
			// Earned, both stamped with now.
			MoneyTrackerClient.addTransactionToList(serverData.allTransactions, vTx, config.maxLogSize);
			System.out.println("[MoneyTracker] Logged " + vTx.type + ": " + String.format("%.0f VP", vTx.amount) + " | Src/Dest: " + vTx.sourceDest);
			// The actual write happens at the end of the method, unless an AH price calculation is
			// pending.
			saveNeeded = true; // Mark save needed

			// Log the standard money reward
			MoneyTrackerConfig.Transaction mTx = new MoneyTrackerConfig.Transaction(now, "Earned", 1000.0, "Vote Reward (Standard)", rawMessageString);
			MoneyTrackerClient.addTransactionToList(serverData.allTransactions, mTx, config.maxLogSize);
			System.out.println("[MoneyTracker] Logged " + mTx.type + ": " + String.format("%.2f", mTx.amount) + " | Src/Dest: " + mTx.sourceDest);

			shouldLog = true;
			amountParsed = true; // Considered parsed
			typeToLog = null;
			// With this tag the later blocks skip the message, so it is not logged a third time.
			amountExtractType = "VoteBase"; // Use a distinct type so the main logging block skips it
		}

		//
		// --- Bonus Vote Logging ---
		//
		else if (supporterBonusMatcher.matches()) {
			// Fixed amounts: 1000.0 for the Supporter bonus and 3000.0 for MVP. The amount in the
			// message is not parsed.
			typeToLog = "Earned"; amountToLog = 1000.0; shouldLog = true; amountParsed = true; sourceDest = "Vote Reward (Supporter)";
			amountExtractType = "VoteSupporter";
		}
		else if (mvpBonusMatcher.matches()) {
			typeToLog = "Earned"; amountToLog = 3000.0; shouldLog = true; amountParsed = true; sourceDest = "Vote Reward (MVP)";
			amountExtractType = "VoteMVP";
		}
		//
		// --- Other Transaction Loggers ---
		//
		else if (ahListMatcher.matches()) {
			// A price of "1 000" becomes 1000.0. If parsing fails, the listing is still logged,
			// with amount 0.0.
			typeToLog = "Listed";
			try {
				String amountStr = ahListMatcher.group(3).replace(",", "").replace(" ", "");
				amountToLog = Double.parseDouble(amountStr); amountParsed = true;
			} catch (Exception e) {
				System.err.println("[MoneyTracker] Failed to parse AH list amount: " + e.getMessage() + " from group: " + (ahListMatcher.groupCount() >= 3 ? ahListMatcher.group(3) : "N/A"));
				amountToLog = 0.0; amountParsed = true;
			}
			// For example, a count of 4 gives the prefix "Qty: 4 ".
			String quantityPrefix = (ahListMatcher.group(1) != null) ? "Qty: " + ahListMatcher.group(1) + " " : "";
			String item = (ahListMatcher.group(2) != null) ? ahListMatcher.group(2).trim() : "?";
			sourceDest = "AH List: " + quantityPrefix + item; shouldLog = true;
			amountExtractType = "AHList";
		}
		else if (ahDelistMatcher.matches()) {
			typeToLog = "Delisted"; amountToLog = 0.0; amountParsed = true;
			String itemDesc = (ahDelistMatcher.group(1) != null) ? ahDelistMatcher.group(1).trim() : "?";
			sourceDest = "AH Delist: " + itemDesc; shouldLog = true;
			amountExtractType = "AHDelist";
		}
		else if (voteShopBuyMatcher.matches()) {
			// The amount is in vote points. If parsing fails, amountParsed stays false and this
			// tag is excluded from the amount block, so the logging block skips the message.
			typeToLog = "VoteShopBuy"; shouldLog = true;
			try { amountToLog = Double.parseDouble(voteShopBuyMatcher.group(2)); amountParsed = true; }
			catch (NumberFormatException e) { amountParsed = false; }
			String item = (voteShopBuyMatcher.group(1) != null) ? voteShopBuyMatcher.group(1).trim() : "?";
			sourceDest = "Vote Shop: " + item;
			amountExtractType = "VoteShopBuy";
		}
		else if (trimmedRaw.contains("[Shop] You sold ") && trimmedRaw.contains(" to ") && trimmedRaw.contains(" for $")) {
			typeToLog = "Earned"; shouldLog = true; amountExtractType = "PShopSale";
		}
		else if (trimmedRaw.contains("[Shop] You bought ") && trimmedRaw.contains(" from ") && trimmedRaw.contains(" for $")) {
			typeToLog = "Spent"; shouldLog = true; amountExtractType = "PShopBuy";
		}
		else if (trimmedRaw.contains("You got $") && trimmedRaw.contains(" from ")) {
			typeToLog = "Earned"; shouldLog = true; amountExtractType = "PayReceive";
		}
		else if (trimmedRaw.contains("You have sent $") && trimmedRaw.contains(" to ")) {
			typeToLog = "Spent"; shouldLog = true; amountExtractType = "PaySend";
		}
		else if (trimmedRaw.contains("Shop > You bought ") && trimmedRaw.contains(" for $")) {
			typeToLog = "Spent"; shouldLog = true; amountExtractType = "ServerShopBuy";
		}
		else if (trimmedRaw.contains("[ARM] Region extended")) {
			// Setting sourceDest here skips the extractor. The amount comes from
			// PLOT_PRICE_PATTERN.
			typeToLog = "Spent"; shouldLog = true; amountExtractType = "PlotRent"; sourceDest = "Shop Plot Rent/Extend";
		}
		else if (trimmedRaw.contains("Shop > You sold") && trimmedRaw.contains(" for a total of $")) {
			// All three sell kinds use type SellAll and are sent to the batch logic instead of
			// being logged directly.
			typeToLog = "SellAll"; amountExtractType = "SellAll"; isSellAllType = true; shouldLog = true;
			sourceDest = "Sell All";
		}
		else if (trimmedRaw.contains("Shop > You sold") && trimmedRaw.contains(" x ") && trimmedRaw.contains(" for $")) {
			typeToLog = "SellAll"; amountExtractType = "SellHand"; isSellAllType = true; shouldLog = true;
		}
		else if (trimmedRaw.contains("SellChests »") && trimmedRaw.contains(" made $")) {
			typeToLog = "SellAll"; amountExtractType = "SellChest"; isSellAllType = true; shouldLog = true;
			sourceDest = "Sell Chest Plugin";
		}
		else if (genericReceiveMatcher.matches()) {
			// Tested last, after every substring rule, so more specific message kinds win.
			typeToLog = "Earned"; amountExtractType = "GenericReceiveBalance";
			try { amountToLog = Double.parseDouble(genericReceiveMatcher.group(1).replace(",", "")); amountParsed = true; }
			catch (NumberFormatException e) { amountParsed = false; }
			sourceDest = "Unknown/System"; shouldLog = true;
		}

		// Amount Parsing (if needed) & Source/Dest Extraction
		if (shouldLog && !amountParsed && amountExtractType != null && !amountExtractType.equals("AHDelist") && !amountExtractType.equals("VoteBase") && !amountExtractType.equals("VotePointEarn") && !amountExtractType.equals("VoteShopBuy") && !amountExtractType.equals("VoteSupporter") && !amountExtractType.equals("VoteMVP") && !amountExtractType.equals("AHList") && !amountExtractType.equals("GenericReceiveBalance") && !amountExtractType.equals("AHBuyPriceCalcPending") && !amountExtractType.equals("AHBuyFail") && !amountExtractType.equals("HeadDBBuy")) {
			// In practice this reaches only tags whose branch did not parse an amount: the player
			// shop, pay, server shop, plot rent and three sell kinds. Each uses find() on the raw
			// message, so the first match counts.
			Matcher amountMatcher = null;
			if ("PlotRent".equals(amountExtractType)) {
				amountMatcher = PLOT_PRICE_PATTERN.matcher(rawMessageString);
				// A failed plot parse leaves amountParsed false, so the message is later skipped
				// with an error.
				if (amountMatcher.find()) { try { amountToLog = Double.parseDouble(amountMatcher.group(1).replace(",", "")); amountParsed = true; } catch (Exception e) { /* Ignore */ } }
			} else if ("SellAll".equals(amountExtractType) || "SellHand".equals(amountExtractType) || "SellChest".equals(amountExtractType)) {
				// For example "for a total of $12 345.5" gives "12 345.5", which parses to
				// 12345.5.
				amountMatcher = FLEXIBLE_MONEY_AMOUNT_PATTERN.matcher(rawMessageString);
				if (amountMatcher.find()) {
					try { String amountStr = amountMatcher.group(1).replace(",", "").replace(" ", ""); amountToLog = Double.parseDouble(amountStr); amountParsed = true; }
					catch (Exception e) { System.err.println("[MoneyTracker] Failed Sell amount parse: " + e.getMessage() + " for type " + amountExtractType + " from group: " + (amountMatcher.groupCount() >= 1 ? amountMatcher.group(1) : "N/A")); }
				}
			} else {
				// For example "You have sent $1,250.00 to a player." gives 1250.0.
				amountMatcher = MONEY_AMOUNT_PATTERN.matcher(rawMessageString);
				if (amountMatcher.find()) {
					try { amountToLog = Double.parseDouble(amountMatcher.group(1).replace(",", "")); amountParsed = true; }
					catch (Exception e) { System.err.println("[MoneyTracker] Failed standard amount parse: " + e.getMessage() + " for type " + amountExtractType + " from group: " + (amountMatcher.groupCount() >= 1 ? amountMatcher.group(1) : "N/A"));}
				}
			}
		}
		// After the exclusions, only PShopSale, PShopBuy, PayReceive, PaySend and ServerShopBuy
		// can reach the extractor, and only when no branch set sourceDest.
		if (shouldLog && sourceDest.equals("Unknown") && amountExtractType != null && !amountExtractType.equals("VoteBase") && !amountExtractType.equals("VoteSupporter") && !amountExtractType.equals("VoteMVP") && !amountExtractType.equals("SellAll") && !amountExtractType.equals("SellChest") && !amountExtractType.equals("SellHand") && !amountExtractType.equals("AHList") && !amountExtractType.equals("AHDelist") && !amountExtractType.equals("VoteShopBuy") && !amountExtractType.equals("PlotRent") && !amountExtractType.equals("GenericReceiveBalance") && !amountExtractType.equals("AHBuyPriceCalcPending") && !amountExtractType.equals("AHBuyFail") && !amountExtractType.equals("HeadDBBuy")) {
			sourceDest = extractSourceDestSimple(rawMessageString, amountExtractType);
		}

		// Logging the Transaction
		if (shouldLog && amountExtractType != null && !amountExtractType.equals("VoteBase") && !amountExtractType.equals("VotePointEarn") && !amountExtractType.equals("AHBuyPriceCalcPending")) {
			// Messages whose amount could not be parsed are reported on stderr instead of logged.
			boolean loggableAmount = amountParsed || amountExtractType.equals("Delisted");
			if (loggableAmount) {
				// An open batch is one with a positive amount. It is closed before any non-sell
				// entry so it lands first.
				if (MoneyTrackerClient.currentSellAllBatchAmount > 0 && !isSellAllType) {
					MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize);
				}
				if (isSellAllType) {
					if (amountParsed) {
						// Batch state is overwritten with this single amount and description, for
						// example "Sell All (1234.50)", then finalized at once. Each sell message
						// therefore ends up as its own finalized batch.
						MoneyTrackerClient.currentSellAllBatchAmount = amountToLog;
						MoneyTrackerClient.currentSellAllBatchDescriptions.clear();
						MoneyTrackerClient.currentSellAllBatchDescriptions.add(sourceDest + " (" + String.format("%.2f", amountToLog) + ")");
						MoneyTrackerClient.isCurrentBatchMixedOrSellHand = "SellHand".equals(amountExtractType);
						MoneyTrackerClient.lastSellAllTime = now;
						MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize);
					} else { System.err.println("[MoneyTracker] Sell message detected but amount parse failed: " + rawMessageString); }
				} else {
					MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, typeToLog, amountToLog, sourceDest, rawMessageString);
					MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, config.maxLogSize);
					// An AH listing at 0.0 counts as a failed parse unless the message itself
					// shows " $0.". This only changes the console text.
					boolean ahListParseFailed = "AHList".equals(amountExtractType) && amountToLog == 0.0 && !rawMessageString.contains(" $0.");
					String logAmountString;
					if (ahListParseFailed) { logAmountString = "N/A (Parse Failed)"; }
					else if ("VoteShopBuy".equals(typeToLog)) { logAmountString = String.format("%.0f VP", tx.amount); }
					else if ("Delisted".equals(typeToLog)) { logAmountString = "0"; }
					else { logAmountString = String.format("%.2f", tx.amount); }
					System.out.println("[MoneyTracker] Logged " + tx.type + ": " + logAmountString + " | Src/Dest: " + sourceDest);
					saveNeeded = true;
				}
			} else if (!loggableAmount && amountExtractType != null) { System.err.println("[MoneyTracker] Transaction detected (" + amountExtractType + ") but amount parsing failed / amountFound=false. Skipping log for: " + rawMessageString); }
		}

		// Save (Respects price calc pending, but handles base vote save)
		if (saveNeeded && !MoneyTrackerClient.awaitingAHBuyPriceCalculation) {
			// Skipped while an AH price calculation is pending. For example, a vote arriving
			// during that wait is added to the list but written only by a later save.
			AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
		}
	} // End processChatMessage

	// Simplified Source/Dest Extractor
	@Unique
	private String extractSourceDestSimple(String rawMessage, String type) {
		// Offsets come from indexOf plus the marker length, so a missing marker (-1) yields a
		// small start that the guards reject. Any substring that still goes out of range throws,
		// is caught below, and returns "Unknown".
		try {
			// The name runs from after " from " up to ". Balance:", or to the end of the text when
			// that part is absent. For example, "from Trader. Balance: $9" gives "Player: Trader".
			if (type.equals("PayReceive")) { int i = rawMessage.indexOf(" from ") + 6; int e = rawMessage.indexOf(". Balance:"); if(e == -1) e = rawMessage.length(); return (i >= 6 && i < e) ? "Player: " + rawMessage.substring(i, e).trim() : "Unknown"; }
			// Everything after " to " is taken and every period removed, so "to Trader." gives
			// "Player: Trader".
			if (type.equals("PaySend")) { int i = rawMessage.indexOf(" to ") + 4; return (i >= 4) ? "Player: " + rawMessage.substring(i).trim().replace(".", "") : "Unknown"; }
			// The item sits between " sold " and " to ", and the player between " to " and " for
			// $". The three markers must appear in that order. A leading count is split off, so
			// "16x Iron to Trader" gives "PShop Sale: Qty: 16 Iron to Trader".
			if (type.equals("PShopSale")) { int itemStart=rawMessage.indexOf(" sold ")+6, toIndex=rawMessage.indexOf(" to "), forIndex=rawMessage.indexOf(" for $"); if(itemStart<toIndex&&toIndex<forIndex){String itemPart=rawMessage.substring(itemStart,toIndex).trim(),player=rawMessage.substring(toIndex+4,forIndex).trim(), quantityPrefix=""; Matcher quantityMatcher=QUANTITY_PATTERN.matcher(itemPart); if(quantityMatcher.find()){quantityPrefix="Qty: "+quantityMatcher.group(1)+" ";itemPart=itemPart.substring(quantityMatcher.end()).trim();} return "PShop Sale: "+quantityPrefix+itemPart+" to "+player;} return "Player Shop Sale"; }
			// Same as the sale case, using " bought " and " from " as the markers.
			if (type.equals("PShopBuy")) { int itemStart=rawMessage.indexOf(" bought ")+8, fromIndex=rawMessage.indexOf(" from "), forIndex=rawMessage.indexOf(" for $"); if(itemStart<fromIndex&&fromIndex<forIndex){String itemPart=rawMessage.substring(itemStart,fromIndex).trim(),player=rawMessage.substring(fromIndex+6,forIndex).trim(), quantityPrefix=""; Matcher quantityMatcher=QUANTITY_PATTERN.matcher(itemPart); if(quantityMatcher.find()){quantityPrefix="Qty: "+quantityMatcher.group(1)+" ";itemPart=itemPart.substring(quantityMatcher.end()).trim();} return "PShop Buy: "+quantityPrefix+itemPart+" from "+player;} return "Player Shop Purchase"; }
			if (type.equals("ServerShopBuy")) { int i = rawMessage.indexOf(" bought ") + 8; int e = rawMessage.indexOf(" for $"); return (i >= 8 && i < e) ? "Server Shop: " + rawMessage.substring(i, e).trim() : "Server Shop Purchase"; }
			// The count is read from the digits at the start of the text between " sold " and " x
			// ". For example, "You sold 64 x Cobblestone for $32." gives "Sell Hand: 64x
			// Cobblestone".
			if (type.equals("SellHand")) { if(rawMessage.contains(" x ")){int i=rawMessage.indexOf(" x ")+3,e=rawMessage.indexOf(" for $"); if(i<e&&i>=3){String prefix=rawMessage.substring(rawMessage.indexOf(" sold ")+6, rawMessage.indexOf(" x ")); Matcher quantityMatcher=Pattern.compile("^(\\d+)").matcher(prefix); String qty=quantityMatcher.find()?quantityMatcher.group(1)+"x ":""; return "Sell Hand: "+qty+rawMessage.substring(i,e).trim();}} return "Sell Hand"; }
			// Everything after " purchased " is taken, with every period removed.
			if (type.equals("AHBuyFail")) { return "AH Item: " + rawMessage.substring(rawMessage.indexOf(" purchased ") + 11).replace(".", "").trim(); } // Keep this for failed calc
			return "Unknown";
		} catch (Exception e) { System.err.println("[MoneyTracker] Error extracting source/dest: " + e.getMessage()); return "Unknown"; }
	}


	// --- Mixin Injection Points ---
	@Inject(method = "onGameMessage(Lnet/minecraft/network/packet/s2c/play/GameMessageS2CPacket;)V", at = @At("HEAD"), cancellable = true)
	private void moneytracker_onGameMessage(class_7439 packet, CallbackInfo ci) {
		// getString flattens the text to a plain String, so the patterns never see styling. Null
		// text is passed on as null and ignored.
		class_2561 messageText = packet.comp_763();
		String contentStr = messageText != null ? messageText.getString() : null;
		// Injected at HEAD with cancellable set, so ci.cancel() in the balance branch stops the
		// handler before its normal processing.
		processChatMessage(contentStr, "GAME_PACKET", ci);
	}

	@Inject(method = "onChatMessage", at = @At("HEAD"), cancellable = true)
	private void moneytracker_onChatMessage(class_7438 packet, CallbackInfo ci) {
		class_2561 messageText = packet.comp_1103(); // a body alone is a player's own words, no server message
		String contentStr = messageText != null ? messageText.getString() : null;
		processChatMessage(contentStr, "CHAT_PACKET", ci);
	}

} // End of ChatMixin class
