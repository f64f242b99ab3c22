/*
 * Counts action-bar packets that reach a player from somewhere other than the HUD by adding an
 * outbound netty handler just before the server's "packet_handler" in that player's pipeline. The
 * channel is found by reflection, following the player handle to its connection and then to the
 * network object's Channel field. Each written packet is passed on first and then classified. The
 * classification is worked out once per packet class and cached. A matching packet either uses up
 * one of the viewer's `own` sends or adds one to `foreign`. Pipeline edits run on the channel's
 * event loop, so `start` and `stop` only queue them.
 */
package dev.zenlenix.hud.hud;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Counts the action-bar packets sent to a player that the HUD did not send itself, by
 * watching the outgoing side of the player's network pipeline.
 */
final class ActionBarWatch {

    /**
     * Fixed name, so that start and stop can find this handler again; netty rejects a second
     * handler added under the same name.
     */
    private static final String HANDLER = "hyperhud_action_bar";
    private static final Object NEVER = new Object();
    private static final Object ALWAYS = new Object();
    /**
     * Cache keyed by packet class, holding ALWAYS, NEVER or the boolean Field to read. It is
     * concurrent because write runs on the event loop threads of many players at once.
     */
    private static final Map<Class<?>, Object> KINDS = new ConcurrentHashMap<>();

    private ActionBarWatch() {}

    /**
     * Puts the watch on the player's pipeline, ahead of the packet handler.
     *
     * @param viewer The player to watch.
     * @return Whether the player's channel could be found.
     */
    static boolean start(Viewer viewer) {
        try {
            // Reflective failures in the lookup are caught below, and start then returns false.
            Channel channel = channel(viewer.player);
            if (channel == null) return false;

            Watch watch = new Watch(viewer);
            // Both flags are set on the calling thread before the handler exists, so any leftover
            // own sends from an earlier watch are not spent against this one.
            viewer.own.set(0);
            viewer.watched = true;
            // This runs later on the event loop, so a true result means the change was queued, not
            // that the handler is already in place.
            channel.eventLoop().execute(() -> {
                try {
                    // An earlier watch is removed first, so addBefore does not fail on the
                    // duplicate name and packets are not counted twice.
                    if (channel.pipeline().get(HANDLER) != null) channel.pipeline().remove(HANDLER);
                    // Without a "packet_handler" nothing is added, and no error is reported.
                    if (channel.pipeline().get("packet_handler") != null)
                        channel.pipeline().addBefore("packet_handler", HANDLER, watch);
                } catch (RuntimeException ignored) {}
            });
            return true;
        } catch (RuntimeException | ReflectiveOperationException | LinkageError unsupported) {
            return false;
        }
    }

    /**
     * Leaves nothing behind on the pipeline.
     *
     * @param viewer The player that is going.
     */
    static void stop(Viewer viewer) {
        // Cleared at once on the calling thread. The handler itself can still see writes until the
        // queued removal runs.
        viewer.watched = false;
        viewer.own.set(0);
        try {
            Channel channel = channel(viewer.player);
            if (channel != null) channel.eventLoop().execute(() -> {
                try {
                    if (channel.pipeline().get(HANDLER) != null) channel.pipeline().remove(HANDLER);
                } catch (RuntimeException ignored) {}
            });
        } catch (RuntimeException | ReflectiveOperationException | LinkageError ignored) {}
    }

    /**
     * Reaches down through the player's connection to its netty channel.
     *
     * @param player The player.
     * @return The channel, or {@code null} when it cannot be found.
     * @throws ReflectiveOperationException When reflecting on the server fails.
     */
    private static Channel channel(Player player) throws ReflectiveOperationException {
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        // Either of two simple type names is accepted. The first non-null match wins, and a
        // missing connection ends the lookup with null.
        Object connection = field(handle, "ServerGamePacketListenerImpl", "PlayerConnection");
        Object network = connection == null ? null : field(connection, "Connection", "NetworkManager");
        if (network == null) return null;

        // The first field of Channel type found on the class or its superclasses is read and
        // returned, even when its value is null.
        for (Class<?> c = network.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (Channel) f.get(network);
                }

        return null;
    }

    private static Object field(Object of, String... types) throws ReflectiveOperationException {
        // Static fields are skipped and the walk stops before Object. A matching field holding
        // null is passed over so that the search can go on.
        for (Class<?> c = of.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                for (String type : types)
                    if (f.getType().getSimpleName().equals(type)) {
                        f.setAccessible(true);
                        Object value = f.get(of);
                        if (value != null) return value;
                    }
            }
        return null;
    }

    /**
     * {@code ClientboundSystemChatPacket} only says that it is an action-bar message, in
     * a boolean; {@code ClientboundSetActionBarTextPacket} always is one.
     *
     * @param packet The packet.
     * @return Whether the packet shows text on the action bar.
     */
    static boolean isActionBar(Object packet) {
        // The name check and field scan happen once per packet class; later packets of that class
        // only take the map lookup.
        Object kind = KINDS.computeIfAbsent(packet.getClass(), ActionBarWatch::kind);
        // For a cached Field, the flag is read from each packet on its own.
        if (kind instanceof Field f) try {
            return f.getBoolean(packet);
        } catch (IllegalAccessException ignored) {
            return false;
        }
        return kind == ALWAYS;
    }

    /**
     * The first non-static boolean field of the system chat packet is taken as its flag. A class
     * without such a field falls through to NEVER, and any other packet class is NEVER too.
     */
    private static Object kind(Class<?> c) {
        String name = c.getSimpleName();
        if (name.equals("ClientboundSetActionBarTextPacket")) return ALWAYS;
        if (name.equals("ClientboundSystemChatPacket"))
            for (Field f : c.getDeclaredFields())
                if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers()))
                    try {
                        f.setAccessible(true);
                        return f;
                    } catch (RuntimeException inaccessible) {
                        // The flag cannot be read, so the packet is never counted.
                        return NEVER;
                    }
        return NEVER;
    }

    /**
     * Sits on the pipeline and keeps count.
     */
    private static final class Watch extends ChannelOutboundHandlerAdapter {

        /**
         * Shared with the thread that calls start and stop, which resets the same counters.
         */
        private final Viewer viewer;

        /**
         * @param viewer The player whose packets are counted.
         */
        Watch(Viewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Because the packet is passed on before counting, counting never holds back or drops
            // a packet.
            super.write(ctx, msg, promise);
            if (isActionBar(msg)) {
                // With own at 2, this returns 2 and leaves 1, so foreign is untouched. With own at
                // 0, it stays 0, returns 0, and foreign goes up by one.
                int own = viewer.own.getAndUpdate(n -> Math.max(0, n - 1)); // own sends are used up first
                if (own == 0) viewer.foreign.incrementAndGet();
            }
        }
    }
}
