/*
 * Tracks money activity on a detected server by reacting to client events. It registers the client
 * commands and watches outgoing commands for a bare "ah". Each tick it compares window focus and
 * pause state with the previous tick, sending bal on each change to inactive and every minute
 * while inactive. Join and disconnect clear the shared state, and disconnect first finalizes any
 * pending sell batch. The public static fields are the shared state: bal is only ever sent while
 * detectedServerName is non-blank, and this class never sets that name, only clears it.
 */
package yourname.moneytracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;
import net.minecraft.class_433;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class MoneyTrackerClient implements ClientModInitializer {

	/**
	 * Null or blank means "not on a tracked server", which blocks every bal send and the tick
	 * logic. It is cleared on join and on disconnect.
	 */
	public static String detectedServerName = null;

	/**
	 * Sell batch accumulators: this time becomes the batch transaction's timestamp, and an amount
	 * above zero is what makes a batch worth finalizing.
	 */
	public static long lastSellAllTime = 0;
	public static double currentSellAllBatchAmount = 0;
	public static List<String> currentSellAllBatchDescriptions = new ArrayList<>();
	public static boolean isCurrentBatchMixedOrSellHand = false;

	/**
	 * Set to true with type "LOGIN" only by the delayed join check, and reset to false and "NONE"
	 * by resetBalanceCheckState.
	 */
	public static boolean awaitingBalResponse = false;
	public static String balanceCheckType = "NONE";

	/**
	 * Snapshot of the previous tick. The defaults mean "active", so the first inactive tick after
	 * a reset counts as a transition.
	 */
	private static boolean wasWindowFocused = true; 
	private static boolean wasGamePaused = false;  
	private static int unfocusedTickCounter = 0;
	/**
	 * 1200 ticks, which is one minute at the game's 20 ticks per second.
	 */
	private static final int UNFOCUSED_CHECK_INTERVAL_TICKS = 20 * 60;
	public static boolean awaitingUnfocusedBalResponse = false;

	public static String itemNameAwaitingPrice = null; 
	public static boolean awaitingSilentBalResponseForAH = false;
	public static boolean awaitingAHBuyPriceCalculation = false;


	@Override
	public void onInitializeClient() {
		// Registering with AutoConfig must come before any getConfigHolder call, such as the save
		// in finalizeSellAllBatch.
		AutoConfig.register(MoneyTrackerConfig.class, GsonConfigSerializer::new);

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			TransactionsCommand.register(dispatcher);
			SellAllCommand.register(dispatcher);
			TotalsCommand.register(dispatcher);
			StatsCommand.register(dispatcher);
			TopSourcesCommand.register(dispatcher);
		});

		ClientSendMessageEvents.COMMAND.register((command) -> {

            if (!isConnectedToTrackedServer()) return;

            // Fabric passes the command text without its slash. The match is exact apart from
            // case, so "ah sell" does not trigger the silent balance check.
            if (command.equalsIgnoreCase("ah")) {
                class_310 client = class_310.method_1551();
                if (client != null) {
                    System.out.println("[MoneyTracker] Detected /ah command via SendMessage event.");
                    resetAHState(); // Reset state before starting new AH interaction
                    awaitingSilentBalResponseForAH = true;
                    sendBalCommand(client, "AH_COMMAND_TRIGGER");
                }
            }

        });

		ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);

		// Clears leftovers from any earlier session before the server name can be detected again.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			detectedServerName = null;
			resetSellAllBatch();
			resetBalanceCheckState(); // Reset balance check state including unfocus state

			System.out.println("[MoneyTracker] Player joined server, state reset. Waiting for server detection...");

			// The task is handed to the client as executor after two seconds, giving detection
			// time to set detectedServerName. A lastKnownBalance of -1.0 is treated as "no balance
			// yet", so the LOGIN check is skipped on a first visit.
			CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS, client).execute(() -> {
				class_310 currentClient = class_310.method_1551();
				if (currentClient != null && currentClient.field_1724 != null && currentClient.method_1562() != null && !currentClient.method_1496()) {
					if (isConnectedToTrackedServer()) {
						MoneyTrackerConfig.ServerData serverData = getCurrentDetectedServerData();
						if (serverData != null && serverData.lastKnownBalance != -1.0) {
							System.out.println("[MoneyTracker] Sending LOGIN /bal check for: " + detectedServerName);
							awaitingBalResponse = true;
							balanceCheckType = "LOGIN";
							sendBalCommand(currentClient, "LOGIN_JOIN");
						} else {
							System.out.println("[MoneyTracker] No previous balance found for " + detectedServerName + ", skipping LOGIN /bal check.");
						}
					} else {
						System.out.println("[MoneyTracker] Server not detected after 2s delay, skipping LOGIN /bal check.");
					}
				} else {
					System.out.println("[MoneyTracker] No longer connected after 2s delay, skipping LOGIN /bal check.");
				}
			});
		});

		// The batch must be finalized before detectedServerName is cleared, because
		// getCurrentDetectedServerData returns null once the name is null.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			MoneyTrackerConfig.ServerData serverData = getCurrentDetectedServerData();
			finalizeSellAllBatchIfNeeded(serverData);
			System.out.println("[MoneyTracker] Disconnect event fired." + (detectedServerName != null ? " Was on tracked server: " + detectedServerName : " Was not on tracked server."));
			detectedServerName = null;
			resetSellAllBatch();
			resetBalanceCheckState(); // Reset balance check state, including flags and unfocus state
			System.out.println("[MoneyTracker] Disconnected, state reset.");
		});

		System.out.println("[MoneyTracker] Client Initialized.");
	}

	private void onClientTick(class_310 client) {
		// Off a tracked server the snapshot is forced back to "active". The reset only runs if the
		// snapshot is not already at those defaults.
		if (!isConnectedToTrackedServer() || client.field_1724 == null || client.method_1562() == null) {
			if (wasWindowFocused || !wasGamePaused) {
				resetUnfocusedState();
			}
			return; // Exit early if not fully connected/ready
		}

		boolean isFocusedNow = client.method_1569();
		// A screen of type class_433 is treated here as the paused state.
		boolean isPausedNow = client.field_1755 instanceof class_433;
        boolean isInactiveNow = !isFocusedNow || isPausedNow;
		boolean wasInactive = !wasWindowFocused || wasGamePaused;


		// While an AH exchange is pending, the snapshot still follows the window but nothing is
		// sent and the counter stays at 0. A focus change during AH therefore never fires a
		// transition bal later.
		if (awaitingSilentBalResponseForAH || awaitingAHBuyPriceCalculation) {
			unfocusedTickCounter = 0;
			wasWindowFocused = isFocusedNow;
			wasGamePaused = isPausedNow;
			return;
		}

        // For example, going from focused to paused gives wasInactive false and isInactiveNow
        // true, so bal is sent once. After 1200 more inactive ticks a periodic bal follows, and
        // one more every 1200 ticks after that.
        if (!wasInactive && isInactiveNow) {
            System.out.println("[MoneyTracker] Game became inactive (unfocused or paused). Sending /bal.");
            awaitingUnfocusedBalResponse = true;
            sendBalCommand(client, "INACTIVE_TRANSITION");
            unfocusedTickCounter = 0; // Reset counter for this new inactive period
        } else if (wasInactive && !isInactiveNow) {
            // Game became active
            System.out.println("[MoneyTracker] Game became active (focused and unpaused). Resetting unfocus state.");
            // No need to send /bal here, just reset.
			unfocusedTickCounter = 0;
        } else if (isInactiveNow) {
            // Game is still inactive, increment counter
            unfocusedTickCounter++;
            if (unfocusedTickCounter >= UNFOCUSED_CHECK_INTERVAL_TICKS) {
                System.out.println("[MoneyTracker] Still inactive for 1 min. Sending periodic /bal.");
                awaitingUnfocusedBalResponse = true;
                sendBalCommand(client, "INACTIVE_PERIODIC");
                unfocusedTickCounter = 0; // Reset for the next interval
            }
        }
        // If still active, wasInactive was false, and isInactiveNow is false -> do nothing, counter stays 0.

		wasWindowFocused = isFocusedNow;
		wasGamePaused = isPausedNow;
	}


	/**
	 * When sending fails, the flag tied to the reason is cleared so nothing waits for a reply that
	 * will not come. "INACTIVE" reasons clear the unfocused flag, and both AH reasons clear all AH
	 * state.
	 */
	public static void sendBalCommand(class_310 client, String reason) {
		if (client != null && client.field_1724 != null && client.method_1562() != null && isConnectedToTrackedServer()) {
			client.method_1562().method_45731("bal");
		} else {
			System.err.println("[MoneyTracker] Could not send /bal (" + reason + "): client/player/handler null or not connected to tracked server.");
			if (reason.startsWith("INACTIVE")) {
				awaitingUnfocusedBalResponse = false;
			}
			if (reason.equals("AH_COMMAND_TRIGGER") || reason.equals("AH_PURCHASE_TRIGGER")) {
				resetAHState();
			}
		}
	}

	private static void resetUnfocusedState() {
		wasWindowFocused = true;
		wasGamePaused = false;
		unfocusedTickCounter = 0;
	}

	public static void resetAHState() {
		itemNameAwaitingPrice = null;
		awaitingSilentBalResponseForAH = false;
		awaitingAHBuyPriceCalculation = false;
	}

	public static void resetBalanceCheckState() {
		resetUnfocusedState();
		resetAHState();
		awaitingBalResponse = false;
		balanceCheckType = "NONE";
		awaitingUnfocusedBalResponse = false; // Ensure this is reset on disconnect/full state reset
	}

	/**
	 * Creates and stores an empty ServerData for the server name if none exists, and replaces null
	 * lists with empty ones. It returns null only when no server name is set.
	 */
	public static MoneyTrackerConfig.ServerData getCurrentDetectedServerData() {
		if (detectedServerName == null || detectedServerName.isBlank()) return null;
		MoneyTrackerConfig config = MoneyTrackerConfig.get();
		if (config.serverTransactions == null) { config.serverTransactions = new HashMap<>(); }
		MoneyTrackerConfig.ServerData data = config.serverTransactions.computeIfAbsent(detectedServerName, k -> new MoneyTrackerConfig.ServerData());
		if (data != null) {
			if (data.allTransactions == null) { data.allTransactions = new ArrayList<>(); }
			if (data.sellAllTransactions == null) { data.sellAllTransactions = new ArrayList<>(); }
		}
		return data;
	}

	/**
	 * Both the connection checks and a non-blank detected name must hold.
	 */
	public static boolean isConnectedToTrackedServer() {
		class_310 client = class_310.method_1551();
		boolean connOk = client != null && client.field_1687 != null && !client.method_1496() && client.method_1562() != null;
		boolean serverOk = detectedServerName != null && !detectedServerName.isBlank();
		return connOk && serverOk;
	}

	public static String getCurrentServerId() {
		return detectedServerName;
	}

	public static void finalizeSellAllBatchIfNeeded(MoneyTrackerConfig.ServerData serverData) {
		if (serverData != null && currentSellAllBatchAmount > 0) {
			System.out.println("[MoneyTracker] Finalizing pending sell batch.");
			finalizeSellAllBatch(serverData, MoneyTrackerConfig.get().maxLogSize);
		}
	}

	/**
	 * Example: a batch of 150 with descriptions "A" and "B" becomes one "SellAll" transaction of
	 * 150 described "A | B". It is labelled "Sell Hand Batch" when the mixed flag is set, then the
	 * config is saved. The batch is reset even when nothing was recorded.
	 */
	public static void finalizeSellAllBatch(MoneyTrackerConfig.ServerData serverData, int maxLogSize) {
		if (serverData != null && currentSellAllBatchAmount > 0) {
			String descriptions = String.join(" | ", currentSellAllBatchDescriptions);
			String batchSourceDest = isCurrentBatchMixedOrSellHand ? "Sell Hand Batch" : "Sell All Batch";
			MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(lastSellAllTime, "SellAll", currentSellAllBatchAmount, batchSourceDest, descriptions);
			addTransactionToList(serverData.sellAllTransactions, tx, maxLogSize);
			System.out.println("[MoneyTracker] Finalized " + batchSourceDest + ": " + String.format("%.2f", tx.amount));
			AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
		}
		resetSellAllBatch();
	}

	/**
	 * Appends the transaction, then passes the list and maxSize to pruneList. A null list or
	 * transaction is ignored.
	 */
	public static void addTransactionToList(List<MoneyTrackerConfig.Transaction> list, MoneyTrackerConfig.Transaction tx, int maxSize) {
		if (list == null || tx == null) return;
		list.add(tx);
		MoneyTrackerConfig.pruneList(list, maxSize);
	}

	/**
	 * The description list is cleared in place and only rebuilt if it is null.
	 */
	private static void resetSellAllBatch() {
		currentSellAllBatchAmount = 0;
		if (currentSellAllBatchDescriptions != null) {
			currentSellAllBatchDescriptions.clear();
		} else {
			currentSellAllBatchDescriptions = new ArrayList<>();
		}
		lastSellAllTime = 0;
		isCurrentBatchMixedOrSellHand = false;
	}
}
