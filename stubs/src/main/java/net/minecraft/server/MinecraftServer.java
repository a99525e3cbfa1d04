// Stand-in for Minecraft 1.21.1's MinecraftServer (the host is not served here): one overworld, the player list, a tick count and a task queue the host drives.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Built by the host with its game directory; the world lives in {@code <gameDir>/world}. The
 * thread that builds it is the server thread. The host calls {@link #tickServer()} once per tick
 * (and posts the tick events around it), {@link #saveAll()} to save and {@link #stop()} at the end.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private GameProfile singleplayerProfile;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
        this.playerList = new PlayerList(this);
        this.overworld = new ServerLevel(this, worldDir);
    }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return RegistryAccess.builtIn(); }

    public Commands getCommands() { return commands; }

    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public boolean isRunning() { return running; }

    // ── singleplayer: the local client's player owns the world ──

    public boolean isSingleplayer() { return singleplayerProfile != null; }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    /** Stand-in host hook: the local client's profile (the first player to join). */
    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    // ── server thread and tasks ──

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Stand-in host hook: makes the calling thread the server thread. */
    public void setServerThread(Thread thread) { this.serverThread = thread; }

    /** Queues a task; it runs on the server thread at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                f.complete(null);
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> f = new CompletableFuture<>();
        execute(() -> {
            try {
                f.complete(task.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    /** Stand-in host hook: runs every queued task (also those queued while running). */
    public void runPendingTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Stand-in host hook: one server tick: tick count, queued tasks, then the level (time and entities). */
    public void tickServer() {
        tickCount++;
        runPendingTasks();
        overworld.tick();
    }

    /** Stand-in host hook: saves players, saved data and level.dat. */
    public void saveAll() {
        playerList.saveAll();
        overworld.save();
    }

    /** Stand-in host hook: runs the queued tasks, saves everything and stops. */
    public void stop() {
        runPendingTasks();
        saveAll();
        running = false;
    }
}
