/*
 * Lists the stored transactions for the currently detected server as a paged chat listing, newest
 * first, through the client command "mt transactions" with an optional page number. The registered
 * handlers pass the page to run, which first gets the server id and data from MoneyTrackerClient.
 * It then reverses a copy of the list and slices one page. For each entry it builds a line from
 * the entry's type, amount, source or destination, and description. A footer holds Prev and Next
 * entries that carry the same command with the neighbouring page number.
 */
package yourname.moneytracker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class TransactionsCommand {
    /**
     * Entries per page, used both to count pages and to compute each page's slice bounds.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Formats timestamps as month-day and 24-hour time, without a year, in the JVM's default time
     * zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Adds two handlers. The bare form shows page 1, and the argument form reads the page, which
     * integer(1) rejects below 1 before run is reached.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mt")
                .then(ClientCommandManager.literal("transactions")
                        .executes(ctx -> run(ctx, 1))
                        .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> run(ctx, IntegerArgumentType.getInteger(ctx, "page"))))));
    }

    /**
     * Returns 0 only when no server is detected. Every other path, including an empty history,
     * returns 1.
     */
    private static int run(CommandContext<FabricClientCommandSource> context, int requestedPage) throws CommandSyntaxException {
        FabricClientCommandSource source = context.getSource();
        String serverId = MoneyTrackerClient.getCurrentServerId();
        MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();

        // Both values must be present, because serverId is shown in the output and serverData
        // supplies the list.
        if (serverData == null || serverId == null) {
            source.sendError(class_2561.method_43470("§cNot connected or server not detected."));
            return 0;
        }
        List<MoneyTrackerConfig.Transaction> transactions = serverData.allTransactions;
        // A missing list is replaced by an empty one and stored back, so later readers of
        // serverData find a list instead of null.
        if (transactions == null) {
            transactions = new ArrayList<>();
            serverData.allTransactions = transactions;
        }
        // Returning here guarantees at least one entry below, so totalPages is never 0.
        if(transactions.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§eNo transactions recorded for §b" + serverId + "§e."));
            return 1;
        }
        // Newest transactions first
        List<MoneyTrackerConfig.Transaction> reversedView = new ArrayList<>(transactions);
        // Only the copy is reversed, which leaves the stored list's order untouched.
        Collections.reverse(reversedView);
        int totalTransactions = reversedView.size();
        // For example, 23 entries gives ceil(2.3) = 3 pages.
        int totalPages = (int) Math.ceil((double) totalTransactions / PAGE_SIZE);
        // Clamps out-of-range requests, so asking for page 9 of 3 shows page 3.
        int currentPage = Math.max(1, Math.min(requestedPage, totalPages));
        // For page 3 of 23 entries, start is 20 and end is min(30, 23) = 23, so three lines are
        // shown.
        int startIndex = (currentPage - 1) * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalTransactions);
        class_5250 header = class_2561.method_43470("--- Transactions on ").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" (Page ").method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(String.valueOf(currentPage)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("/").method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(String.valueOf(totalPages)).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(") ---").method_27692(class_124.field_1054));
        source.sendFeedback(header);
        if(startIndex < totalTransactions) {
            for (int i = startIndex; i < endIndex; i++) {
                MoneyTrackerConfig.Transaction tx = reversedView.get(i);
                // The timestamp is read as epoch milliseconds by Date.
                class_5250 line = class_2561.method_43470("§7[" + DATE_FORMAT.format(new Date(tx.timestamp)) + "] ").method_27692(class_124.field_1080);
                // These defaults apply to any type not matched below: a "~" prefix, a "$" unit and
                // two decimals.
                class_124 amountColor = class_124.field_1068;
                String typePrefix = "~";
                class_124 typeColor = class_124.field_1054;
                String unit = "$";
                String amountFormat = "%.2f";
                if ("Earned".equals(tx.type) || "SellAll".equals(tx.type)) {
                    typePrefix = "+";
                    amountColor = class_124.field_1060;
                    typeColor = class_124.field_1060;
                } else if ("Spent".equals(tx.type)) {
                    typePrefix = "-";
                    amountColor = class_124.field_1061;
                    typeColor = class_124.field_1061;
                } else if ("Listed".equals(tx.type)) {
                    typePrefix = ">";
                    amountColor = class_124.field_1075;
                    typeColor = class_124.field_1075;
                } else if ("Delisted".equals(tx.type)) {
                    typePrefix = "<";
                    amountColor = class_124.field_1080;
                    typeColor = class_124.field_1080;
                    // The whole-number format is set, but the amount text for Delisted is fixed to
                    // "0" below anyway.
                    amountFormat = "%.0f";
                } else if ("VoteShopBuy".equals(tx.type)) {
                    // Vote-point types use a " VP" unit with no decimals, so 5.0 prints as "5 VP".
                    typePrefix = "-"; amountColor = class_124.field_1078; typeColor = class_124.field_1078; unit = " VP"; amountFormat = "%.0f";
                } else if ("VotePointEarn".equals(tx.type)) {
                    typePrefix = "+"; amountColor = class_124.field_1076; typeColor = class_124.field_1076; unit = " VP"; amountFormat = "%.0f";
                }
                line.method_10852(class_2561.method_43470(typePrefix).method_27692(typeColor));

                // A zero amount on a Listed entry, or on a Spent entry whose sourceDest starts
                // with "AH Item:", prints as "N/A". For example, Spent 0.0 on "Shop" still prints
                // "0.00$".
                boolean isLikelyFailedAHListOrBuy = (tx.amount == 0.0 &&
                        ("Listed".equals(tx.type) || ("Spent".equals(tx.type) && tx.sourceDest != null && tx.sourceDest.startsWith("AH Item:"))));
                String amountString;
                if (isLikelyFailedAHListOrBuy) amountString = "N/A";
                else if ("Delisted".equals(tx.type)) amountString = "0";
                else amountString = String.format(amountFormat, tx.amount) + unit;
                line.method_10852(class_2561.method_43470(amountString).method_27692(amountColor));

                // The source or destination is appended only when it is non-null, non-blank and
                // not the literal "Unknown".
                if(tx.sourceDest != null && !tx.sourceDest.equals("Unknown") && !tx.sourceDest.isBlank()) {
                    String preposition = " : ";
                    // Listed, Delisted and unrecognised types all keep the " : " default.
                    if ("Earned".equals(tx.type) || "SellAll".equals(tx.type) || "VotePointEarn".equals(tx.type)) preposition = " from ";
                    else if ("Spent".equals(tx.type) || "VoteShopBuy".equals(tx.type)) preposition = " on ";
                    else if ("Listed".equals(tx.type) || "Delisted".equals(tx.type)) preposition = " : ";

                    line.method_10852(class_2561.method_43470(preposition).method_27692(class_124.field_1080));
                    line.method_10852(class_2561.method_43470(tx.sourceDest).method_27692(class_124.field_1068));
                }
                if(tx.description != null && !tx.description.isBlank()) {
                    // The description is not appended to the visible text. It is wrapped in a
                    // class_2568 and set on the line's existing style.
                    line.method_10862(line.method_10866().method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(tx.description))));
                }
                source.sendFeedback(line);
            }
        } else {
            source.sendFeedback(class_2561.method_43470("§7No transactions on this page.").method_27692(class_124.field_1080));
        }
        class_5250 footerNav = class_2561.method_43470("").method_27692(class_124.field_1080);
        boolean hasPrev = currentPage > 1; boolean hasNext = currentPage < totalPages;
        int prevPage = currentPage - 1; int nextPage = currentPage + 1;
        // The trailing space lets a page number be appended directly, giving "/mt transactions 2".
        String commandBase = "/mt transactions ";
        if (hasPrev) {
            footerNav.method_10852(class_2561.method_43470("[<< Prev]").method_27692(class_124.field_1065)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, commandBase + prevPage))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Go to page " + prevPage)))));
        }
        // The separator appears only when both links exist.
        if (hasPrev && hasNext) footerNav.method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080));
        if (hasNext) {
            footerNav.method_10852(class_2561.method_43470("[Next >>]").method_27692(class_124.field_1065)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, commandBase + nextPage))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Go to page " + nextPage)))));
        }
        if (hasPrev || hasNext) {
            source.sendFeedback(footerNav);
        }
        // Reached after sending the header, the page lines and any footer.
        return 1;
    }
}
