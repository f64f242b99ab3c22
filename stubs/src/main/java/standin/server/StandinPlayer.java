/*
 * Stand-in for Paper's player: fixed vital values, permissions from the ops list and plugin.yml
 * defaults, and a client that prints what it is shown as "[Name] <what>: <component as JSON>".
 * getHandle() leads, as on Paper, through a ServerGamePacketListenerImpl and a Connection to a
 * netty channel (here an EmbeddedChannel with a "packet_handler"); chat and action bars are
 * written through it as packets, so that handlers on the pipeline see them.
 */
package standin.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * A player whose chat and action-bar output goes as content-free packets through an embedded netty
 * channel and is printed to standard output, with fixed vitals, location, game mode and ping.
 * Quitting detaches boss-bar listeners, leaves any open chest and closes the channel.
 */
public final class StandinPlayer implements Player {

    /** What getHandle() gives: the server's side of the player. */
    public static final class ServerPlayer {
        final ServerGamePacketListenerImpl connection;

        ServerPlayer(Channel channel) {
            connection = new ServerGamePacketListenerImpl(new Connection(channel));
        }
    }

    static final class ServerGamePacketListenerImpl {
        final Connection connection;

        ServerGamePacketListenerImpl(Connection connection) {
            this.connection = connection;
        }
    }

    static final class Connection {
        final Channel channel;

        Connection(Channel channel) {
            this.channel = channel;
        }
    }

    record ClientboundSetActionBarTextPacket() {}

    /** overlay is true for a message shown on the action bar. */
    record ClientboundSystemChatPacket(boolean overlay) {}

    private final Host host;
    private final String name;
    private final UUID id;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final ServerPlayer handle = new ServerPlayer(channel);
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private final AttributeInstance armour = () -> 0;
    private volatile boolean online = true;
    private volatile boolean resourcePack;
    private volatile Chest open;

    StandinPlayer(Host host, String name) {
        this.host = host;
        this.name = name;
        this.id = id(name);
        channel.pipeline().addLast("packet_handler", new ChannelDuplexHandler());
    }

    /** The same name always gives the same id. */
    static UUID id(String name) {
        // An offline-mode id; an online-mode Paper server gives the player's account id instead.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    /** Nothing shows once the player is offline. */
    private void print(String what) {
        if (online) System.out.println("[" + name + "] " + what);
    }

    /** Through the pipeline and then dropped, as if the client had it. */
    private void send(Object packet) {
        synchronized (channel) {
            channel.writeAndFlush(packet);
            channel.releaseOutbound();
        }
    }

    /** What the channel's event loop has queued, such as changes to the pipeline. */
    void runPendingTasks() {
        synchronized (channel) {
            channel.runPendingTasks();
        }
    }

    /** Off the server: no more packets, bars or inventory. */
    void quit() {
        online = false;
        bars.forEach((bar, listener) -> bar.removeListener(listener));
        bars.clear();
        Chest was = open;
        if (was != null) was.viewers.remove(this);
        open = null;
        synchronized (channel) {
            channel.close();
        }
    }

    void setHasResourcePack(boolean has) {
        resourcePack = has;
    }

    Chest openInventory() {
        return open;
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        send(new ClientboundSystemChatPacket(false));
        print("chat: " + Host.json(message));
    }

    @Override
    public void sendActionBar(Component message) {
        send(new ClientboundSetActionBarTextPacket());
        print("action bar: " + Host.json(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component before, Component now) {
                print("boss bar renamed: " + Host.json(now));
            }
        };
        if (bars.putIfAbsent(bar, listener) != null) return;
        bar.addListener(listener);
        print("boss bar shown: " + Host.json(bar.name()) + ", colour: "
                + bar.color().name().toLowerCase(Locale.ROOT) + ", progress: " + bar.progress());
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        print("boss bar hidden: " + Host.json(bar.name()));
    }

    @Override
    public void showTitle(Title title) {
        Title.Times times = title.times();
        print("title: " + Host.json(title.title()) + ", subtitle: " + Host.json(title.subtitle())
                + (times == null ? "" : ", times: " + ticks(times.fadeIn()) + "/" + ticks(times.stay())
                        + "/" + ticks(times.fadeOut()) + " ticks"));
    }

    private static long ticks(Duration duration) {
        return duration.toMillis() / 50;
    }

    @Override
    public void clearTitle() {
        print("title cleared");
    }

    @Override
    public void openInventory(Inventory inventory) {
        Chest was = open;
        if (was != null) was.viewers.remove(this);
        Chest chest = (Chest) inventory;
        chest.viewers.add(this);
        open = chest;
        print("inventory opened: " + Host.json(LegacyComponentSerializer.legacySection().deserialize(chest.title))
                + ", size: " + chest.getSize());
    }

    @Override
    public void closeInventory() {
        Chest was = open;
        if (was == null) return;
        was.viewers.remove(this);
        open = null;
        print("inventory closed");
    }

    @Override
    public void setResourcePack(UUID pack, String url, byte[] sha1, Component prompt, boolean force) {
        print("resource pack sent: " + Host.json(prompt) + ", url: " + url + ", sha1: "
                + (sha1 == null ? "none" : HexFormat.of().formatHex(sha1)));
    }

    @Override
    public boolean hasResourcePack() {
        return resourcePack;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only op status and plugin.yml defaults count here, unlike Bukkit: attachments are never
        // consulted, and ops pass every check, even for permissions that default to false.
        return host.isOp(name) || host.plugins.everyone(permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public double getHealth() {
        // Fixed at full health here, unlike Paper, where it tracks damage and healing.
        return 20;
    }

    @Override
    public double getMaxHealth() {
        return 20;
    }

    @Override
    public double getAbsorptionAmount() {
        return 0;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public float getSaturation() {
        return 5;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only armour has an instance, and it is zero; Paper also gives instances for other
        // attributes, such as max health.
        return attribute == Attribute.ARMOR ? armour : null;
    }

    @Override
    public int getRemainingAir() {
        return 300;
    }

    @Override
    public int getMaximumAir() {
        return 300;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public float getExp() {
        return 0;
    }

    @Override
    public int getTotalExperience() {
        return 0;
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public World getWorld() {
        return host.world;
    }

    @Override
    public Location getLocation() {
        // Always this spot, unlike Paper, which gives where the player stands.
        return new Location(0.5, 64, 0.5);
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }
}
