/*
 * Registers the client command "mt topsources", which merges the detected server's two stored
 * transaction lists, sums amounts per source or destination name, and sends the three largest
 * earning sources and the three largest spending destinations as feedback. register must run on
 * the dispatcher before the command exists. Each time run is called it reads the server id and
 * data from MoneyTrackerClient, so the output reflects whatever data is current then, and nothing
 * is cached between calls.
 */
package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class TopSourcesCommand {
    /**
     * Brigadier merges literal nodes that share a name, so this "mt" root can coexist with the one
     * TotalsCommand registers.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("topsources")
                        .executes(TopSourcesCommand::run)));
    }

    /**
     * Returns 0 only when no server is detected. It returns 1 otherwise, including when nothing
     * has been recorded.
     */
    private static int run(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        String serverId = MoneyTrackerClient.getCurrentServerId();
        MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
        // Both the id and the data must be present. If either is missing, the command ends with an
        // error message and result 0.
        if (serverData == null || serverId == null) {
            source.sendError(class_2561.method_43470("§cNot connected or server not detected."));
            return 0;
        }
        // A null list is treated as empty, so the stream concatenation below cannot fail.
        List<MoneyTrackerConfig.Transaction> allTransactions = serverData.allTransactions != null ? serverData.allTransactions : new ArrayList<>();
        List<MoneyTrackerConfig.Transaction> sellTransactions = serverData.sellAllTransactions != null ? serverData.sellAllTransactions : new ArrayList<>();
        // Null entries are dropped here, so the filters below can read tx.type without a null
        // check. Type alone decides which totals an entry joins, not the list it came from.
        List<MoneyTrackerConfig.Transaction> combinedList = Stream.concat(allTransactions.stream(), sellTransactions.stream())
                .filter(tx -> tx != null)
                .toList();

        // This is empty only when both lists held no non-null entries, and that case still counts
        // as success.
        if (combinedList.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e to calculate top sources."));
            return 1;
        }

        // Earned and SellAll entries share one map, so a name appearing under both is summed once.
        // For example, "Shop" with Earned 50 and SellAll 25 gives Shop = 75. Null names and the
        // placeholder names "Unknown" and "Earned Source" are excluded.
        Map<String, Double> earnedTotals = combinedList.stream()
                .filter(tx -> ("Earned".equals(tx.type) || "SellAll".equals(tx.type)) && tx.sourceDest != null && !tx.sourceDest.equals("Unknown") && !tx.sourceDest.equals("Earned Source"))
                .collect(Collectors.groupingBy(
                        tx -> tx.sourceDest,
                        Collectors.summingDouble(tx -> tx.amount)
                ));

        // Uses the same grouping for Spent entries and excludes the placeholder "Spent
        // Destination". Other types appear in neither map.
        Map<String, Double> spentTotals = combinedList.stream()
                .filter(tx -> "Spent".equals(tx.type) && tx.sourceDest != null && !tx.sourceDest.equals("Unknown") && !tx.sourceDest.equals("Spent Destination"))
                .collect(Collectors.groupingBy(
                        tx -> tx.sourceDest,
                        Collectors.summingDouble(tx -> tx.amount)
                ));

        source.sendFeedback(class_2561.method_43470("--- Top Sources/Destinations on ").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" ---").method_27692(class_124.field_1054)));

        source.sendFeedback(class_2561.method_43470("Top Earned From:").method_27692(class_124.field_1060));
        // The map can be empty even when transactions exist, if every entry was filtered out
        // above.
        if (earnedTotals.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("  (None Recorded)").method_27692(class_124.field_1080));
        } else {
            // Entries are ordered by summed amount, largest first, and cut to three. Amounts use
            // grouping separators and two decimals in the default locale, so 12345.6 shows as
            // $12,345.60.
            earnedTotals.entrySet().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .limit(3)
                    .forEach(entry -> source.sendFeedback(
                            class_2561.method_43470("  - ").method_27692(class_124.field_1080)
                                    .method_10852(class_2561.method_43470(entry.getKey()).method_27692(class_124.field_1068))
                                    .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1080))
                                    .method_10852(class_2561.method_43470(String.format("$%,.2f", entry.getValue())).method_27692(class_124.field_1060))
                    ));
        }

        source.sendFeedback(class_2561.method_43470("Top Spent On:").method_27692(class_124.field_1061));
        if (spentTotals.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("  (None Recorded)").method_27692(class_124.field_1080));
        } else {
            // Mirrors the earned listing, applied to the spending totals.
            spentTotals.entrySet().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .limit(3)
                    .forEach(entry -> source.sendFeedback(
                            class_2561.method_43470("  - ").method_27692(class_124.field_1080)
                                    .method_10852(class_2561.method_43470(entry.getKey()).method_27692(class_124.field_1068))
                                    .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1080))
                                    .method_10852(class_2561.method_43470(String.format("$%,.2f", entry.getValue())).method_27692(class_124.field_1061))
                    ));
        }
        return 1;
    }
}
