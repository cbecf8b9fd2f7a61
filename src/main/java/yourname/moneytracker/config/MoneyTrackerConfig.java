/*
 * Keeps a per-server log of money transactions as an AutoConfig config saved to JSON through the
 * Gson serializer. The static block registers the config when the class is first used. Because
 * get() is a member of this class, calling it runs that registration before the holder is read.
 * After each load, validatePostLoad replaces null collections and trims each server's two lists to
 * maxLogSize through pruneList.
 */
package yourname.moneytracker.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.class_1269;

@Config(name = "moneytracker")
public class MoneyTrackerConfig implements ConfigData {

    public static class Transaction {
        public long timestamp;
        public String type;
        public double amount;
        public String sourceDest;
        public String description;

        /**
         * Lets Gson build an empty instance and then fill in the public fields.
         */
        public Transaction() {} // No-arg constructor

        public Transaction(long timestamp, String type, double amount, String sourceDest, String description) {
            this.timestamp = timestamp;
            this.type = type;
            this.amount = amount;
            this.sourceDest = sourceDest;
            this.description = description;
        }
        @Override
        public String toString() {
            // Prints the timestamp as a local date and time, the amount to two decimals, and at
            // most the first 50 characters of the description, or the word null.
            return String.format("[%s] %s %.2f - %s (%s)",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)),
                    type, amount, sourceDest,
                    description != null ? description.substring(0, Math.min(description.length(), 50)) + "..." : "null");
        }
    }

    public static class ServerData {
        public List<Transaction> allTransactions = new ArrayList<>();
        public List<Transaction> sellAllTransactions = new ArrayList<>();
        public double lastKnownBalance = -1.0;
    }

    @ConfigEntry.Gui.Excluded
    public Map<String, ServerData> serverTransactions = new HashMap<>();

    static {
        // Registration must happen before either getConfigHolder call, or those lookups have no
        // holder to return.
        AutoConfig.register(MoneyTrackerConfig.class, GsonConfigSerializer::new);
        AutoConfig.getConfigHolder(MoneyTrackerConfig.class).registerLoadListener((manager, data) -> {
            return class_1269.field_5811;
        });
        AutoConfig.getConfigHolder(MoneyTrackerConfig.class).registerSaveListener((manager, data) -> {
            return class_1269.field_5811;
        });
    }

    public static MoneyTrackerConfig get() {
        return AutoConfig.getConfigHolder(MoneyTrackerConfig.class).getConfig();
    }

    /**
     * A value of 0 turns off pruning, because validatePostLoad only prunes when this is above
     * zero.
     */
    @ConfigEntry.BoundedDiscrete(min = 0, max = 10000)
    public int maxLogSize = 1000;

    @ConfigEntry.BoundedDiscrete(min = 100, max = 10000)
    public int sellAllBatchTimeMs = 1000;

    @Override
    public void validatePostLoad() throws ValidationException {
        // A saved file can lack or null out the map, so it is rebuilt empty rather than left to
        // fail in the loop below.
        if (serverTransactions == null) {
            serverTransactions = new HashMap<>();
        }
        if (maxLogSize > 0) {
            for (ServerData data : serverTransactions.values()) {
                if (data != null) {
                    if (data.allTransactions == null) data.allTransactions = new ArrayList<>();
                    if (data.sellAllTransactions == null) data.sellAllTransactions = new ArrayList<>();
                    pruneList(data.allTransactions, maxLogSize);
                    pruneList(data.sellAllTransactions, maxLogSize);
                }
            }
        }
    }

    public static void pruneList(List<?> list, int maxSize) {
        if (list != null && maxSize > 0 && list.size() > maxSize) {
            // The oldest entries sit at the front, so with 1500 entries and a limit of 1000,
            // removeCount is 500 and indices 0 to 499 are cleared.
            int removeCount = list.size() - maxSize;
            if (removeCount > 0) {
                try {
                    list.subList(0, removeCount).clear();
                } catch (Exception e) {
                    System.err.println("[MoneyTracker] Error pruning list: " + e.getMessage());
                }
            }
        }
    }
}
