/*
 * Runs once per client tick: it asks PriceApi to refresh if stale, then scans the price snapshot
 * only when PriceApi reports a new updatedAt value, so each data refresh is evaluated at most
 * once. Alerts need general notifications and market notifications on and streamer mode off. An
 * item alerts when its cheapest current listing is above median × thresholdPercent / 100, at most
 * once per 60 seconds per item key. sendAlert builds the coloured chat line and logs the same
 * alert.
 */
package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Items market: refreshes prices via {@link PriceApi} and posts an in-chat
 * alert when an item's cheapest current listing exceeds the configured
 * threshold percent of its market median. Alerts are rate-limited per item.
 */
@Environment(EnvType.CLIENT)
public final class MarketController {

    /** Per-item anti-spam for repeated alerts. */
    private static final long NOTIFY_COOLDOWN_MS = 60_000L;

    /** Alert palette: Donutils orange, gray body, highlighted item name. */
    private static final int ALERT_ORANGE = 0xFFA500;
    private static final int ALERT_GRAY = 0xAAAAAA;
    private static final int ALERT_HIGHLIGHT = 0x00FC88;
    private static final int ALERT_LIGHT_RED = 0xFF5555;

    /**
     * Item key to the wall-clock time of its last alert; entries are never removed, so a key keeps
     * its timestamp for the life of this instance.
     */
    private final Map<String, Long> lastAlertAt = new HashMap<>();
    /**
     * Null at start, so the first non-null updatedAt is always evaluated.
     */
    private String lastEvaluatedUpdatedAt = null;

    public void tick(class_310 client) {
        PriceApi.refreshIfStale(client);
        // Returns before updatedAt is recorded, so a refresh that lands with no player is still
        // evaluated on a later tick once a player exists.
        if (client.field_1724 == null) return;

        String updatedAt = PriceApi.updatedAt();
        if (updatedAt == null || updatedAt.equals(lastEvaluatedUpdatedAt)) return;
        // Marked as seen before the notification checks, so a refresh that arrives while alerts
        // are off is never evaluated, even if alerts are turned on later.
        lastEvaluatedUpdatedAt = updatedAt;

        if (!ChatTpConfig.get().generalNotifications || !MarketConfig.get().notificationsEnabled
                || ChatTpConfig.get().streamerMode) return;

        long now = System.currentTimeMillis();
        // Example: thresholdPercent 150 gives 1.5; with median 1000 an item alerts only when its
        // current price exceeds 1500.
        double thresholdMultiplier = MarketConfig.get().thresholdPercent / 100.0;

        for (PriceApi.Entry e : PriceApi.snapshot().values()) {
            Long current = e.currentMinPrice();
            Long median = e.median();
            // Items missing either price, or with a zero or negative median, are skipped and never
            // alert.
            if (current == null || median == null || median <= 0) continue;
            if (current <= median * thresholdMultiplier) continue;
            Long last = lastAlertAt.get(e.key());
            // Example: alert at t=0; a refresh at t=30s is suppressed for this key; one at t=60s
            // alerts again.
            if (last != null && now - last < NOTIFY_COOLDOWN_MS) continue;
            sendAlert(client, e.displayName(), current, median);
            lastAlertAt.put(e.key(), now);
        }
    }

    private void sendAlert(class_310 client, String itemName,
                           long price, long median) {
        class_5250 msg = class_2561.method_43473()
                .method_10852(class_2561.method_43470("[Donutils] ").method_54663(ALERT_ORANGE))
                .method_10852(class_2561.method_43470("Market item ").method_54663(ALERT_GRAY))
                .method_10852(class_2561.method_43470(itemName).method_54663(ALERT_HIGHLIGHT))
                .method_10852(class_2561.method_43470(" is priced at ").method_54663(ALERT_GRAY))
                .method_10852(class_2561.method_43470(BalanceManager.formatMoney(price)).method_54663(ALERT_HIGHLIGHT))
                .method_10852(class_2561.method_43470(" median ").method_54663(ALERT_GRAY))
                .method_10852(class_2561.method_43470(BalanceManager.formatMoney(median)).method_54663(ALERT_LIGHT_RED));
        client.field_1724.method_7353(msg, false);
        WelvaLin.LOGGER.info("[Donut Utilities] Market ALERT: {} at {} (median {})",
                itemName, BalanceManager.formatMoney(price),
                BalanceManager.formatMoney(median));
    }

}
