/*
 * Registers the client command "mt totals", which sums transaction amounts for the detected server
 * and sends four lines: combined earnings, earnings from the sell list, spending, and net change.
 * Ordinary earnings and spending come from the general list filtered by type. Every non-null entry
 * of the sell list counts as earned, whatever its type. Server id and data are read from
 * MoneyTrackerClient on each run.
 */
package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class TotalsCommand {
    /**
     * Shares the "mt" root with TopSourcesCommand, because brigadier merges literal nodes that
     * have the same name.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("totals")
                        .executes(TotalsCommand::run)));
    }

    private static int run(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        String serverId = MoneyTrackerClient.getCurrentServerId();
        MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();

        // A missing id or missing data ends the command with an error and result 0.
        if (serverData == null || serverId == null) {
            source.sendError(class_2561.method_43470("§cNot connected or server not detected."));
            return 0;
        }

        List<MoneyTrackerConfig.Transaction> allTransactions = serverData.allTransactions;
        List<MoneyTrackerConfig.Transaction> sellTransactions = serverData.sellAllTransactions;

        // A null list is treated as empty, so the emptiness check and the streams below are safe.
        if (allTransactions == null) allTransactions = new ArrayList<>();
        if (sellTransactions == null) sellTransactions = new ArrayList<>();

        // A list holding only null entries passes this check, and the command then prints totals
        // of zero.
        if(allTransactions.isEmpty() && sellTransactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e to calculate totals."));
            return 1;
        }

        // General-list entries whose type is neither "Earned" nor "Spent" are counted in none of
        // these sums.
        double totalEarnedOther = allTransactions.stream().filter(tx -> tx != null && "Earned".equals(tx.type)).mapToDouble(tx -> tx.amount).sum();
        double totalSpent = allTransactions.stream().filter(tx -> tx != null && "Spent".equals(tx.type)).mapToDouble(tx -> tx.amount).sum();
        // The sell list has no type filter, so any non-null entry adds its amount.
        double totalFromSelling = sellTransactions.stream().filter(tx -> tx != null).mapToDouble(tx -> tx.amount).sum();
        double totalEarnedCombined = totalEarnedOther + totalFromSelling;
        // For example, earned 100 plus sold 50 minus spent 30 gives a net of 120.
        double netChange = totalEarnedCombined - totalSpent;

        source.sendFeedback(class_2561.method_43470("--- Totals for ").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" ---").method_27692(class_124.field_1054)));
        source.sendFeedback(class_2561.method_43470("Total Earned (All): ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.format("$%,.2f", totalEarnedCombined)).method_27692(class_124.field_1060)));
        source.sendFeedback(class_2561.method_43470("Total Earned (Sell): ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.format("$%,.2f", totalFromSelling)).method_27692(class_124.field_1060)));
        source.sendFeedback(class_2561.method_43470("Total Spent: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.format("$%,.2f", totalSpent)).method_27692(class_124.field_1061)));
        // Zero counts as non-negative and gets the "+" prefix. The format string begins with a
        // space, so 120 prints as "+ $120.00" and -30 prints as " $-30.00".
        class_124 netColor = netChange >= 0 ? class_124.field_1060 : class_124.field_1061;
        String netPrefix = netChange >= 0 ? "+" : "";
        source.sendFeedback(class_2561.method_43470("Net Change: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(netPrefix + String.format(" $%,.2f", netChange)).method_27692(netColor)));
        return 1;
    }
}
