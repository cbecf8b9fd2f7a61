/*
 * Registers a client-side "/mt sellall [page]" command that lists the current server's recorded
 * sell-all entries, ten per page, with the last stored entry first. The handler first needs
 * MoneyTrackerClient to report both a server id and server data. It then asks MoneyTrackerClient
 * to finalize any pending batch and reads serverData.sellAllTransactions, storing an empty list
 * there if the field was null. A reversed copy is paged and sent as a header, one line per entry,
 * and, when neighbouring pages exist, a footer whose entries carry the "/mt sellall N" text for
 * those pages.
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

public class SellAllCommand {

	private static final int PAGE_SIZE = 10;
	/**
	 * Month-day and hour:minute in the default time zone, with no year, so entries from different
	 * years can look alike.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * The bare form shows page 1; the page argument is limited to 1 or more by the argument type,
	 * so zero or negative numbers never reach run.
	 */
	public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
		dispatcher.register(ClientCommandManager.literal("mt")
				.then(ClientCommandManager.literal("sellall")
						.executes(ctx -> run(ctx, 1))
						.then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
								.executes(ctx -> run(ctx, IntegerArgumentType.getInteger(ctx, "page")))
						)
				)
		);
	}

	private static int run(CommandContext<FabricClientCommandSource> context, int requestedPage) throws CommandSyntaxException {
		FabricClientCommandSource source = context.getSource();
		String serverId = MoneyTrackerClient.getCurrentServerId();

		MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
		if (serverData == null || serverId == null) {
			source.sendError(class_2561.method_43470("§cNot connected or server not detected."));
			return 0;
		}

		// Runs before the list is read, so any change it makes to serverData shows up in this
		// listing.
		MoneyTrackerClient.finalizeSellAllBatchIfNeeded(serverData);

		List<MoneyTrackerConfig.Transaction> transactions = serverData.sellAllTransactions;
		// A null list is replaced and stored back, so this and later calls work on the same
		// non-null list.
		if (transactions == null) { transactions = new ArrayList<>(); serverData.sellAllTransactions = transactions; }
		if (transactions.isEmpty()) {
			source.sendFeedback(class_2561.method_43470("§eNo /sell all batches recorded for §b" + serverId + "§e."));
			return 1;
		}

		// Reversing a copy leaves the stored order untouched while the most recently stored entry
		// is shown first.
		List<MoneyTrackerConfig.Transaction> reversedView = new ArrayList<>(transactions);
		Collections.reverse(reversedView);
		int totalTransactions = reversedView.size();

		// The list is non-empty here, so totalPages is at least 1; for example 23 entries give
		// ceil(2.3) = 3 pages.
		int totalPages = (int) Math.ceil((double) totalTransactions / PAGE_SIZE);
		// Requests past the end are clamped to the last page: with 23 entries, page 7 becomes page
		// 3, giving startIndex 20 and endIndex 23.
		int currentPage = Math.max(1, Math.min(requestedPage, totalPages));
		int startIndex = (currentPage - 1) * PAGE_SIZE;
		int endIndex = Math.min(startIndex + PAGE_SIZE, totalTransactions);

		class_5250 header = class_2561.method_43470("--- Sell All Log on ").method_27692(class_124.field_1054)
				.method_10852(class_2561.method_43470(serverId).method_27692(class_124.field_1075))
				.method_10852(class_2561.method_43470(" (Page ").method_27692(class_124.field_1054))
				.method_10852(class_2561.method_43470(String.valueOf(currentPage)).method_27692(class_124.field_1068))
				.method_10852(class_2561.method_43470("/").method_27692(class_124.field_1054))
				.method_10852(class_2561.method_43470(String.valueOf(totalPages)).method_27692(class_124.field_1068))
				.method_10852(class_2561.method_43470(") ---").method_27692(class_124.field_1054));
		source.sendFeedback(header);


		if (startIndex >= totalTransactions) {
			source.sendFeedback(class_2561.method_43470("§7No transactions on this page.").method_27692(class_124.field_1080));
		} else {
			for (int i = startIndex; i < endIndex; i++) {
				MoneyTrackerConfig.Transaction tx = reversedView.get(i);

				// tx.timestamp is read as epoch milliseconds.
				class_5250 line = class_2561.method_43470("§7[" + DATE_FORMAT.format(new Date(tx.timestamp)) + "] ").method_27692(class_124.field_1080);
				// Every entry is shown with a leading "+", whatever the sign of its amount.
				line.method_10852(class_2561.method_43470("+").method_27692(class_124.field_1060));
				line.method_10852(class_2561.method_43470(String.format("%.2f", tx.amount)).method_27692(class_124.field_1060));
				line.method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080));
				// A missing sourceDest is labelled "Batch" rather than printed as "null".
				line.method_10852(class_2561.method_43470(tx.sourceDest != null ? tx.sourceDest : "Batch").method_27692(class_124.field_1068));

				// The description is attached to the line only when it has visible text; otherwise
				// the line carries no extra text.
				if (tx.description != null && !tx.description.isBlank()) {
				    line.method_27694(s -> s.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(tx.description))));
				}
				source.sendFeedback(line);
			}
		}

		// The footer starts as empty text, and the navigation pieces are appended to it.
		class_5250 footerNav = class_2561.method_43470("").method_27692(class_124.field_1080);
		boolean hasPrev = currentPage > 1;
		boolean hasNext = currentPage < totalPages;
		int prevPage = currentPage - 1;
		int nextPage = currentPage + 1;
		String commandBase = "/mt sellall ";

		if (hasPrev) {
			footerNav.method_10852(class_2561.method_43470("[<< Prev]").method_27692(class_124.field_1065)
					.method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, commandBase + prevPage))
							.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Go to page " + prevPage)))));
		}
		// The separator appears only when both links are present, as on a middle page.
		if (hasPrev && hasNext) { footerNav.method_10852(class_2561.method_43470(" - ").method_27692(class_124.field_1080)); }
		if (hasNext) {
			footerNav.method_10852(class_2561.method_43470("[Next >>]").method_27692(class_124.field_1065)
					.method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, commandBase + nextPage))
							.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Go to page " + nextPage)))));
		}
		// With a single page neither link exists, so the footer is not sent.
		if (hasPrev || hasNext) { source.sendFeedback(footerNav); }

		return 1;
	}
}
