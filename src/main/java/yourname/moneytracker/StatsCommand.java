/*
 * Registers a client-side "/mt stats" command that summarizes every transaction stored for the
 * current server. Null allTransactions and sellAllTransactions lists are read as empty, and null
 * entries are dropped. Both lists are merged into one list. From that list the handler derives
 * three values: the total count, the entry with the largest absolute amount, and the most common
 * sourceDest once placeholder labels are excluded. Unlike the sellall command, it does not
 * finalize pending batches, and it does not store replacement lists back into serverData.
 */
package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class StatsCommand {

	public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
		dispatcher.register(ClientCommandManager.literal("mt")
				.then(ClientCommandManager.literal("stats")
						.executes(StatsCommand::run)
				)
		);
	}

	private static int run(CommandContext<FabricClientCommandSource> context) {
		FabricClientCommandSource source = context.getSource();
		String serverId = MoneyTrackerClient.getCurrentServerId();

		MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
		if (serverData == null || serverId == null) {
			source.sendError(class_2561.method_43470("§cNot connected or server not detected."));
			return 0;
		}

		// Null fields are treated as empty only for this call and are not written back.
		List<MoneyTrackerConfig.Transaction> allTransactions = (serverData.allTransactions != null) ? serverData.allTransactions : new ArrayList<>();
		List<MoneyTrackerConfig.Transaction> sellTransactions = (serverData.sellAllTransactions != null) ? serverData.sellAllTransactions : new ArrayList<>();

		// The allTransactions entries come first in the merged order, which decides the winner
		// when two amounts have the same magnitude.
		List<MoneyTrackerConfig.Transaction> combinedList = Stream.concat(
				allTransactions.stream(),
				sellTransactions.stream()
		).filter(tx -> tx != null).toList();

		if (combinedList.isEmpty()) {
			source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e to calculate stats."));
			return 1;
		}

		int totalCount = combinedList.size();
		// Comparing Math.abs values means an amount of -500 outranks +300; Stream.max keeps the
		// earlier entry on a tie.
		Optional<MoneyTrackerConfig.Transaction> largestTxOpt = combinedList.stream().max(Comparator.comparingDouble(tx -> Math.abs(tx.amount)));
		// Null labels are filtered out because groupingBy rejects null keys, and generic labels
		// such as "Unknown" or "Sell All Batch" are excluded so that they cannot win the count.
		Map<String, Long> frequencyMap = combinedList.stream()
				.filter(tx -> tx.sourceDest != null && !tx.sourceDest.equals("Unknown") && !tx.sourceDest.equals("Earned Source") && !tx.sourceDest.equals("Spent Destination") && !tx.sourceDest.equals("Sell All") && !tx.sourceDest.equals("Sell All Batch") && !tx.sourceDest.equals("Sell Hand Batch"))
				.collect(Collectors.groupingBy(tx -> tx.sourceDest, Collectors.counting()));
		// An empty map, such as when every label was excluded, leaves this empty and yields the
		// "N/A" line; ties between counts follow the map's iteration order, which is not defined.
		Optional<Map.Entry<String, Long>> mostFrequentOpt = frequencyMap.entrySet().stream().max(Map.Entry.comparingByValue());

		source.sendFeedback(class_2561.method_43470("--- Stats for ").method_27692(class_124.field_1054)
				.method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075))
				.method_10852(class_2561.method_43470(" ---").method_27692(class_124.field_1054)));

		source.sendFeedback(class_2561.method_43470("Total Transactions Logged: ").method_27692(class_124.field_1080)
				.method_10852(class_2561.method_43470(String.valueOf(totalCount)).method_27692(class_124.field_1068)));

		if (largestTxOpt.isPresent()) {
			MoneyTrackerConfig.Transaction largestTx = largestTxOpt.get();
			// A type of "Earned" or "SellAll" gets one colour, and any other type, including null,
			// gets the other.
			class_124 largestColor = ("Earned".equals(largestTx.type) || "SellAll".equals(largestTx.type)) ? class_124.field_1060 : class_124.field_1061;
			// "$%,.2f" turns 1234.5 into "$1,234.50", and a negative amount into "$-1,234.50".
			source.sendFeedback(class_2561.method_43470("Largest Transaction: ").method_27692(class_124.field_1080)
					.method_10852(class_2561.method_43470(String.format("$%,.2f", largestTx.amount)).method_27692(largestColor))
					.method_10852(class_2561.method_43470(" (" + largestTx.sourceDest + ")").method_27692(class_124.field_1080)));
		} else {
			source.sendFeedback(class_2561.method_43470("Largest Transaction: ").method_27692(class_124.field_1080)
					.method_10852(class_2561.method_43470("N/A").method_27692(class_124.field_1068)));
		}

		if (mostFrequentOpt.isPresent()) {
			Map.Entry<String, Long> mostFrequent = mostFrequentOpt.get();
			source.sendFeedback(class_2561.method_43470("Most Frequent Src/Dest: ").method_27692(class_124.field_1080)
					.method_10852(class_2561.method_43470(mostFrequent.getKey()).method_27692(class_124.field_1068))
					.method_10852(class_2561.method_43470(" (" + mostFrequent.getValue() + " times)").method_27692(class_124.field_1080)));
		} else {
			source.sendFeedback(class_2561.method_43470("Most Frequent Src/Dest: ").method_27692(class_124.field_1080)
					.method_10852(class_2561.method_43470("N/A").method_27692(class_124.field_1068)));
		}


		return 1;
	}
}
