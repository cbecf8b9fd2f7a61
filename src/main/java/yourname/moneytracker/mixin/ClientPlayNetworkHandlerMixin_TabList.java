/*
 * Reads each player-list header/footer packet and matches the footer text against three fixed
 * server footers. It stores the matching id ("phoenix", "lynx" or "wyvern"), or null, in the
 * shared MoneyTrackerClient.detectedServerName. When a stored id is replaced or cleared, it
 * finalizes any pending sell-all batch for the old server's config data and clears the pending
 * unfocused balance flag.
 */
package yourname.moneytracker.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_2772;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yourname.moneytracker.MoneyTrackerClient;
import yourname.moneytracker.config.MoneyTrackerConfig;

@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin_TabList {

    /**
     * Matched with contains on the footer's plain string, so other footer text around them does
     * not stop detection.
     */
    private static final String WYVERN_FOOTER_STR = "§fServer: §3§lW§b§lyvern";
    private static final String LYNX_FOOTER_STR = "§fServer: §4§lL§c§lynx";
    private static final String PHOENIX_FOOTER_STR = "§fServer: §6§lP§e§lh§6§lo§e§le§6§ln§e§li§6§l§e§l§6§lx";

    /**
     * Injected at HEAD, so it runs before the handler's own processing of the packet.
     */
    @Inject(method = "onPlayerListHeader(Lnet/minecraft/network/packet/s2c/play/PlayerListHeaderS2CPacket;)V", at = @At("HEAD"))
    private void moneytracker_detectServerUpdate(class_2772 packet, CallbackInfo ci) {
        if (!class_310.method_1551().method_18854()) return; // network thread: the game reruns the packet on the client thread
        class_2561 footer = packet.comp_2283();
        String newDetectedServerId = null;
        String oldServerId = MoneyTrackerClient.detectedServerName;

        if (footer != null) {
            String rawFooterString = footer.getString();
            if (rawFooterString != null && !rawFooterString.isBlank()) {
                // Checked in a fixed order and the first match wins; a footer with none of the
                // three leaves the id null, which later counts as leaving the old server.
                if (rawFooterString.contains(PHOENIX_FOOTER_STR)) {
                    newDetectedServerId = "phoenix";
                } else if (rawFooterString.contains(LYNX_FOOTER_STR)) {
                    newDetectedServerId = "lynx";
                } else if (rawFooterString.contains(WYVERN_FOOTER_STR)) {
                    newDetectedServerId = "wyvern";
                }
            }
        }

        class_310 client = class_310.method_1551();
        boolean isConnected = client != null &&
                client.field_1687 != null &&
                !client.method_1496() &&
                client.method_1562() != null;

        // Any failed connection check forces null, so a footer seen while not connected clears the
        // stored server instead of setting it.
        if (!isConnected) {
            newDetectedServerId = null;
        }

        // Example: old "lynx" and new "lynx" is no change; old "lynx" and new null or "wyvern" is
        // a change; old null and new null is no change.
        boolean stateChanged = false;
        if (oldServerId == null) {
            if (newDetectedServerId != null) stateChanged = true;
        } else {
            if (newDetectedServerId == null || !oldServerId.equals(newDetectedServerId)) {
                stateChanged = true;
            }
        }

        if (stateChanged) {
            MoneyTrackerClient.detectedServerName = newDetectedServerId;

            System.out.println("[MoneyTracker] Server detection state UPDATED via TabList: "
                    + (oldServerId != null ? oldServerId : "None") + " -> "
                    + (newDetectedServerId != null ? newDetectedServerId : "None/Disconnected"));

            // When a change happened and an old id existed, this is always true, so cleanup runs
            // only when leaving a known server and not on first detection.
            if (oldServerId != null && (newDetectedServerId == null || !newDetectedServerId.equals(oldServerId))) {
                MoneyTrackerConfig config = MoneyTrackerConfig.get();
                // oldData is null when the map or its entry for the old id is missing, and is
                // passed on as is.
                MoneyTrackerConfig.ServerData oldData = (config.serverTransactions != null) ? config.serverTransactions.get(oldServerId) : null;
                MoneyTrackerClient.finalizeSellAllBatchIfNeeded(oldData);

                if (MoneyTrackerClient.awaitingUnfocusedBalResponse) {
                    System.out.println("[MoneyTracker] Server changed/disconnected while waiting for unfocused balance response. Resetting balance check state.");
                    MoneyTrackerClient.awaitingUnfocusedBalResponse = false;
                }
            }
        }
    }
}
