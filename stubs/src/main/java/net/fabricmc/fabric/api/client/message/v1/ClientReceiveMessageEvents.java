// Stand-in for Fabric API's ClientReceiveMessageEvents: a message is shown only if every ALLOW listener says so.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/**
 * Only the two ALLOW events exist here; Fabric API also has MODIFY_GAME, GAME, CHAT and the
 * canceled events.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(listeners -> (message, overlay) -> {
        for (AllowGame listener : listeners) if (!listener.allowReceiveGameMessage(message, overlay)) return false;
        return true;
    });

    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> (message, signed, sender, params, at) -> {
        for (AllowChat listener : listeners) {
            if (!listener.allowReceiveChatMessage(message, signed, sender, params, at)) return false;
        }
        return true;
    });

    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }

    public interface AllowChat {
        boolean allowReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender,
                                        class_2556.class_7602 params, Instant receptionTimestamp);
    }
}
