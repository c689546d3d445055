package com.welvalin.client;

import com.welvalin.WelvaLin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Sends the <em>usable</em> ChatTPHere phrases to chat on a loop, with a user-set
 * delay plus a little random jitter. Selection order:
 * <ol>
 *   <li>a random phrase distinct from the last <b>two</b> phrases sent;</li>
 *   <li>otherwise a random phrase distinct from the last phrase sent;</li>
 *   <li>otherwise the <b>first</b> usable phrase.</li>
 * </ol>
 * So with 3+ phrases no message repeats within two sends; with 2 phrases they
 * simply alternate; disabled phrases never appear.
 */
@Environment(EnvType.CLIENT)
public class ChatTpHereController
{
    private boolean active = false;
    /** Earliest System.currentTimeMillis() we may send the next phrase. */
    private long nextSendAt = 0L;
    private String lastPhrase = null;
    /** Second-most-recent phrase sent, for duplicate-avoidance. */
    private String prevPhrase = null;
    private int messagesSent = 0;

    private final Random random = new Random();

    public boolean isActive()
    { 
        return active;
    }

    /** Phrases fired since the last (re)activation — drives the Messages overlay count. */
    public int messagesSent()
    { 
        return messagesSent; 
    }

    /** Current per-message delay (seconds) — drives the Messages overlay delay. */
    public double delaySeconds()
    { 
        return ChatTpHereConfig.get().chatDelaySeconds;
    }

    public void toggle(class_310 client)
    {
        active = !active;
        if (active) 
        { 
            // The first phrase is sent one full delay after activation, not immediately.
            messagesSent = 0 ; lastPhrase = null; prevPhrase = null; nextSendAt = System.currentTimeMillis() + nextDelayMs();
            DonutNotify.statChecksPaused();
            }
        showStatus(client, active);
        WelvaLin.LOGGER.info("[Donut Utilities] {}", active ? "Activated" : "Deactivated");
    }

    /**
     * Death deactivation: turns ChatTPHere off when the player dies. No-op if it
     * is already off.
     */
    public void deactivateOnDeath(class_310 client)
    {
        if (!active) return;
        // Counters and phrase history are kept; the next toggle on resets them.
        active = false;
        showStatus(client, false);
        WelvaLin.LOGGER.info("[Donut Utilities] ChatTPHere disabled — player died.");
    }

    /** Park the loop on disconnect: reset all spam state. */
    public void onDisconnect()
    {
        active = false;
        messagesSent = 0;
        lastPhrase = null;
        prevPhrase = null;
        nextSendAt = 0L;
    }

    public void tick(class_310 client)
    {
        if (!active) return;
        // Only send while in a world with a connection.
        if (client.field_1724 == null || client.method_1562() == null) return;
        long now = System.currentTimeMillis();
        if (now < nextSendAt) return;

        String phrase = pickPhrase();
        if (phrase != null)
        {
            client.method_1562().method_45729(phrase);
            // Track up to the two most-recent phrases for the duplicate check in
            // pickPhrase (phrase ≠ previous(1) ≠ previous(2)).
            prevPhrase = lastPhrase;
            lastPhrase = phrase;
            messagesSent++;
            DonutNotify.sentMessage(phrase);
            WelvaLin.LOGGER.info("[Donut Utilities] Sent '{}' (#{})", phrase, messagesSent);
        }
        // Scheduled from now even when no phrase was usable, so an empty list is polled once per
        // delay. Late ticks never cause catch-up bursts.
        nextSendAt = now + nextDelayMs();
    }

    /** Base delay plus a single random jitter in [-500, +500] ms (seconds in config). */
    private long nextDelayMs()
    {
        long base = (long) (ChatTpHereConfig.get().chatDelaySeconds * 1000.0);
        // The bound is exclusive, so 501 makes +500 reachable. At 2.5 s the delay falls in
        // 2000–3000 ms.
        long jitter = random.nextLong(-500, 501);
        // Clamped to 0 for short delays. At 0.2 s the jitter can reach -300, which becomes 0 and
        // sends on the next tick.
        return Math.max(0L, base + jitter);
    }

    /**
     * Pick the next phrase: a random phrase distinct from the last two sent, else
     * one distinct from the last sent, else the first phrase.
     */
    private String pickPhrase()
    {
        List<String> usable = ChatTpHereConfig.get().usablePhrases();
        if (usable.isEmpty()) return null;
        // 1) a phrase equal to neither of the last two; picking at random from the
        //    distinct-from-both set spreads usage evenly.
        String pick = pickExcluding(usable, lastPhrase, prevPhrase);
        if (pick != null) return pick;
        // 2) fall back to just avoiding the immediate repeat.
        pick = pickExcluding(usable, lastPhrase, null);
        if (pick != null) return pick;
        // 3) everything sent recently (single phrase, etc.) → first phrase.
        return usable.get(0);
    }

    /** Random usable phrase not equal to {@code exclude1} or {@code exclude2}, or null if none. */
    private String pickExcluding(List<String> usable, String exclude1, String exclude2)
    {
        List<String> candidates = new ArrayList<>();
        for (String p : usable)
            if (!p.equals(exclude1) && !p.equals(exclude2) && !candidates.contains(p))
                candidates.add(p);
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }

    /** Action-bar HUD status: "ChatTPHere " + colored "Active"/"Inactive". */
    private void showStatus(class_310 client, boolean isActive)
    {
        // Skipped entirely in streamer mode, so no status appears on the action bar.
        if (client.field_1724 == null || ChatTpConfig.get().streamerMode) return;
        class_2561 status = class_2561.method_43470("ChatTPHere ")
                .method_10852(class_2561.method_43470(isActive ? "Active" : "Inactive")
                // green (active), red (inactive).
                        .method_27692(isActive ? class_124.field_1060 : class_124.field_1061));
        client.field_1724.method_7353(status, true);   // true → overlay (over hotbar)
    }
}
