/*
 * Adds commands that copy one player's saved data (the playerdata .dat file, plus stats and
 * advancements JSON when enabled) onto another UUID, looked up by name or by UUID. A command
 * resolves both players through the online list or name caches built from usercache.json and the
 * playerdata folder, kicks an online target, then takes a lock on each UUID. Copies go into a temp
 * folder on worker threads with retries, are moved into place, and are rolled back from the backup
 * if a move fails. Locks are then released and the result reaches the sender through the server
 * scheduler. onEnable must detect the server type and version before loading config, since
 * scheduling and the advancements option depend on both.
 */
package top.selbenia.xtransfer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin is also its own command executor, tab completer and event listener; onEnable
 * registers all three against this instance.
 */
public class Main extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Caps the entries printed by both list commands and the cached names offered in tab
     * completion; listAll still reports the full file count in its header.
     */
    private static final int MAX_LIST = 20;
    /**
     * Seconds that acquireLocks waits for each single lock before giving up.
     */
    private static final int TIMEOUT = 5;
    /**
     * Serves twice: as the number of copy attempts per file in copyAllToTemp, and as the seconds
     * onDisable waits for pending copies.
     */
    private static final int RETRY = 3;
    /**
     * Counts only usercache entries that parsed, so malformed entries are skipped without using up
     * the limit.
     */
    private static final int MAX_CACHE_SIZE = 1000;      // 最大缓存限制
    private static final long CLEANUP_INTERVAL = 72000L; // 60分钟清理一次 (3600*20 ticks)
    private static final long RETRY_DELAY_MS = 500L;     // 重试延迟（非阻塞）
    private FileConfiguration config;
    private String worldName;
    private boolean transferStats;
    private boolean transferAdvancements;
    private boolean createBackups;
    private boolean kickOnlinePlayer;
    private boolean debug;
    private String backupSuffix;
    /**
     * Message key to colour-translated text for the chosen language, rebuilt on every loadConfig.
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * A null value marks a UUID known only from a playerdata file. A synchronized HashMap is used
     * because it accepts null values, which a ConcurrentHashMap would reject.
     */
    private final Map<UUID, String> uuidToName = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by lowercased name so lookups ignore case; a set because several cached UUIDs can
     * carry the same name. Derived from uuidToName in loadPlayerData.
     */
    private final Map<String, Set<UUID>> nameToUUIDs = new ConcurrentHashMap<>();
    /**
     * One single-permit semaphore per UUID, created lazily by getLock and removed on quit or by
     * the cleanup task.
     */
    private final Map<UUID, Semaphore> playerLocks = new ConcurrentHashMap<>();
    /**
     * Millisecond time of the last getLock call per UUID; the cleanup task drops entries older
     * than one hour and the locks with them.
     */
    private final Map<UUID, Long> lastAccess = new ConcurrentHashMap<>();

    /**
     * Two worker threads run every file copy and the temp-to-target move step, keeping that disk
     * work off the command thread.
     */
    private final java.util.concurrent.ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Used only to wait RETRY_DELAY_MS between copy attempts without occupying a worker thread.
     */
    private final java.util.concurrent.ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Futures of copies still running; trackTask removes each one as it finishes and onDisable
     * waits on what is left.
     */
    private final Set<CompletableFuture<?>> tasks = ConcurrentHashMap.newKeySet();
    private boolean isFolia;
    /**
     * Minor version number, e.g. 20 for a 1.20.x server; loadConfig reads it to decide whether
     * advancements can be transferred.
     */
    private int serverVersion;

    // 反射缓存
    private Object globalScheduler;
    /**
     * Both methods are resolved once in detectServer and stay null off Folia; schedule calls them
     * only when isFolia is true.
     */
    private java.lang.reflect.Method runMethod;
    private java.lang.reflect.Method runDelayedMethod;

    @Override
    public void onEnable() {
        // Detection runs first: schedule chooses its path from isFolia, and loadConfig turns
        // advancements off below version 13.
        detectServer();
        detectVersion();
        saveDefaultConfig();
        loadConfig();
        getServer().getPluginManager().registerEvents(this, this);
        Objects.requireNonNull(getCommand("xtransfer")).setExecutor(this);
        Objects.requireNonNull(getCommand("xtransfer")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("transfer")).setExecutor(this);
        // Starts the cleanup chain; each run reschedules itself in its finally block, so this one
        // call keeps it going.
        schedule(this::runCleanupTask, false, CLEANUP_INTERVAL);
        log(getVersionDisplay() + " &a&lEnabled");
    }

    @Override
    public void onDisable() {
        // Waits at most RETRY (3) seconds for pending copies; shutdownExecutor then gives each
        // executor up to four more seconds.
        if (!tasks.isEmpty()) {
            try {
                CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).get(RETRY, TimeUnit.SECONDS);
            } catch (Exception e) {
                debug("Timeout waiting for tasks: " + e.getMessage());
            }
        }
        shutdownExecutor(executor);
        shutdownExecutor(scheduler);
        clearMaps();
        log(getVersionDisplay() + " &c&lDisabled");
    }

    /**
     * Drops the name caches, locks and task set; a later enable rebuilds the name caches through
     * loadConfig.
     */
    private void clearMaps() {
        nameToUUIDs.clear();
        uuidToName.clear();
        playerLocks.clear();
        lastAccess.clear();
        tasks.clear();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the lock on quit means a later getLock creates a fresh semaphore. Kicking the
        // target in transfer fires this too, before the delayed executeTransfer takes its locks.
        UUID uuid = event.getPlayer().getUniqueId();
        playerLocks.remove(uuid);
        lastAccess.remove(uuid);
    }

    private void runCleanupTask() {
        try {
            long now = System.currentTimeMillis();
            // Example: an entry last touched 3,600,001 ms ago is removed, while one exactly
            // 3,600,000 ms old stays, because the test is strictly greater.
            lastAccess.entrySet().removeIf(e -> now - e.getValue() > 3600000); // 1小时
            // Drops every semaphore whose UUID just lost its lastAccess entry, keeping the two
            // maps in step.
            playerLocks.keySet().retainAll(lastAccess.keySet());
        } catch (Exception e) {
            debug("Cleanup task error: " + e.getMessage());
        } finally {
            // 重新调度，不断档
            schedule(this::runCleanupTask, false, CLEANUP_INTERVAL);
        }
    }

    /**
     * The RegionizedServer class marks Folia; the global region scheduler and its run and
     * runDelayed methods are then looked up by reflection. If any lookup throws, isFolia is reset
     * and the Bukkit scheduler is used instead.
     */
    private void detectServer() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            // 预缓存反射方法
            globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            runMethod = globalScheduler.getClass().getMethod("run", JavaPlugin.class, Runnable.class);
            runDelayedMethod = globalScheduler.getClass().getMethod("runDelayed", JavaPlugin.class, Runnable.class, long.class);
            debug("Folia detected");
        } catch (Exception e) {
            isFolia = false;
            debug("Folia not detected: " + e.getMessage());
        }
    }

    private void detectVersion() {
        try {
            // Example: "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4", splits into ["1","20","4"] and
            // yields 20. Values outside 8 to 21, or text that fails to parse, fall back to 13.
            String version = Bukkit.getBukkitVersion().split("-")[0];
            String[] parts = version.split("\\.");
            serverVersion = parts.length > 1 ? Integer.parseInt(parts[1]) : Integer.parseInt(parts[0]);
            if (serverVersion < 8 || serverVersion > 21) {
                serverVersion = 13;
            }
            debug("Server version: 1." + serverVersion);
        } catch (Exception e) {
            serverVersion = 13;
            warn("Failed to detect server version, using 1.13 compatibility: " + e.getMessage());
        }
    }

    /**
     * Delay is in ticks; 0 means run on the next tick. On Folia the cached reflective methods are
     * invoked; if invoking throws, control falls through to the Bukkit scheduler so the task still
     * runs.
     */
    private void schedule(Runnable task, boolean async, long delay) {
        if (isFolia) {
            try {
                if (delay > 0) {
                    runDelayedMethod.invoke(globalScheduler, this, task, delay);
                } else {
                    runMethod.invoke(globalScheduler, this, task);
                }
                return;
            } catch (Exception e) {
                debug("Folia scheduling failed: " + e.getMessage());
            }
        }
        if (delay > 0) {
            Bukkit.getScheduler().runTaskLater(this, task, delay);
        } else {
            Bukkit.getScheduler().runTask(this, task);
        }
    }

    private void sync(Runnable task) {
        schedule(task, false, 0);
    }

    private void async(Runnable task) {
        schedule(task, true, 0);
    }

    private void syncLater(Runnable task, long delay) {
        schedule(task, false, delay);
    }

    /**
     * Gives queued work three seconds to finish, then interrupts and waits one more second; an
     * interrupt during the wait forces shutdown and restores the thread's interrupt flag.
     */
    private void shutdownExecutor(java.util.concurrent.ExecutorService exec) {
        exec.shutdown();
        try {
            if (!exec.awaitTermination(3, TimeUnit.SECONDS)) {
                exec.shutdownNow();
                if (!exec.awaitTermination(1, TimeUnit.SECONDS)) {
                    debug("Executor did not terminate");
                }
            }
        } catch (InterruptedException e) {
            exec.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The completion hook removes the future once it finishes, so the set holds only work still
     * pending.
     */
    private void trackTask(CompletableFuture<?> future) {
        tasks.add(future);
        future.whenComplete((r, e) -> tasks.remove(future));
    }

    /**
     * Completes with false rather than exceptionally for a missing source, a parent folder that
     * cannot be made, or any I/O error, so callers only test the boolean. An existing destination
     * is written over from its start.
     */
    private CompletableFuture<Boolean> copyFile(File src, File dst) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        trackTask(future);
        executor.submit(() -> {
            try {
                if (!src.exists()) {
                    future.complete(false);
                    return;
                }
                File parent = dst.getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        future.complete(false);
                        return;
                    }
                }
                try (InputStream in = new BufferedInputStream(new FileInputStream(src));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(dst))) {
                    byte[] buf = new byte[8192];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                future.complete(true);
            } catch (Exception e) {
                debug("Copy failed: " + src.getName() + " - " + e.getMessage());
                future.complete(false);
            }
        });
        return future;
    }

    /**
     * Example with attempts 3: the first copy fails, after 500 ms a retry runs with 2, it fails,
     * after another 500 ms a retry runs with 1 and its result is final. Exceptions from the nested
     * attempt are passed on to result.
     */
    private CompletableFuture<Boolean> copyWithRetry(File src, File dst, int attempts) {
        return copyFile(src, dst).thenCompose(success -> {
            if (success) return CompletableFuture.completedFuture(true);
            if (attempts <= 1) return CompletableFuture.completedFuture(false);
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            scheduler.schedule(() -> {
                copyWithRetry(src, dst, attempts - 1).whenComplete((r, e) -> {
                    if (e != null) result.completeExceptionally(e);
                    else result.complete(r);
                });
            }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
            return result;
        });
    }

    private CompletableFuture<Boolean> transferAllFiles(UUID from, UUID to) {
        // Name is ".transfer_", the first eight characters of the source UUID, "_" and the current
        // millis, so repeated transfers from one source get separate folders. It lives under
        // playerdata, on the same file store as the main target, which ATOMIC_MOVE needs. The name
        // does not end in .dat, so the .dat listings skip it.
        String tempDirName = ".transfer_" + from.toString().substring(0, 8) + "_" + System.currentTimeMillis();
        File tempDir = new File(worldName + "/playerdata/", tempDirName);
        // mkdirs also returns false when the folder already exists, so a name clash aborts the
        // transfer here.
        if (!tempDir.mkdirs()) {
            debug("Failed to create temp directory: " + tempDir);
            return CompletableFuture.completedFuture(false);
        }

        List<FilePair> pairs = new ArrayList<>();
        File fromPlayer = new File(worldName + "/playerdata/", from + ".dat");
        File toPlayer = new File(worldName + "/playerdata/", to + ".dat");

        // With no source file the temp folder is removed and no target file is touched.
        if (!fromPlayer.exists()) {
            deleteDir(tempDir);
            return CompletableFuture.completedFuture(false);
        }

        // 备份原文件（移入 pairs 管理）
        if (createBackups && toPlayer.exists()) {
            // For this pair the temp destination is the backup file itself, beside the target, so
            // the copy phase writes the backup directly. Added first so the backup exists before
            // any move replaces the target.
            File backup = new File(worldName + "/playerdata/", to + ".dat" + backupSuffix);
            pairs.add(new FilePair(toPlayer, backup, "backup", true));
        }
        // The main pair is not optional, so its failed copy aborts the transfer. Its final
        // destination resolves to playerdata/<to>.dat because FilePair joins the source folder
        // with the temp file name.
        pairs.add(new FilePair(fromPlayer, new File(tempDir, to + ".dat"), "main", false));

        if (transferStats) {
            // Stats are stored as .json before 1.13 too. Stats and advancements are copied into
            // temp subfolders of their own, so no temp file overwrites another.
            File fromStats = new File(worldName + "/stats/", from + ".json");
            if (fromStats.exists()) {
                pairs.add(new FilePair(fromStats, new File(tempDir, "stats/" + to + ".json"), "stats", true));
            }
        }

        if (transferAdvancements) {
            File fromAdv = new File(worldName + "/advancements/", from + ".json");
            if (fromAdv.exists()) {
                pairs.add(new FilePair(fromAdv, new File(tempDir, "advancements/" + to + ".json"), "advancements", true));
            }
        }

        // 复制到 temp
        return copyAllToTemp(pairs, 0).thenCompose(success -> {
            if (!success) {
                deleteDir(tempDir);
                return CompletableFuture.completedFuture(false);
            }
            // 移动到目标
            return moveTempToTarget(pairs, tempDir).thenCompose(moveSuccess -> {
                if (!moveSuccess) {
                    // 回滚备份
                    rollbackBackup(pairs);
                    deleteDir(tempDir);
                    return CompletableFuture.completedFuture(false);
                }
                deleteDir(tempDir);
                return CompletableFuture.completedFuture(true);
            });
        });
    }

    /**
     * Copies one pair at a time in list order, recursing on the next index after each finishes. A
     * failed required copy ends the chain with false; a failed optional copy is logged and
     * skipped, leaving no temp file, so the move step passes it by.
     */
    private CompletableFuture<Boolean> copyAllToTemp(List<FilePair> pairs, int index) {
        if (index >= pairs.size()) return CompletableFuture.completedFuture(true);
        FilePair p = pairs.get(index);
        return copyWithRetry(p.src, p.tempDst, RETRY).thenCompose(success -> {
            if (!success && !p.optional) {
                debug("Critical file copy failed: " + p.label);
                return CompletableFuture.completedFuture(false);
            }
            if (!success) debug("Optional file copy failed, skipping: " + p.label);
            return copyAllToTemp(pairs, index + 1);
        });
    }

    /**
     * Runs on a worker thread and moves pairs in list order. The first exception stops the loop
     * and reports false, while moves already done stay in place. ATOMIC_MOVE makes each move
     * all-or-nothing; a file system that cannot move atomically throws, which also reports false.
     */
    private CompletableFuture<Boolean> moveTempToTarget(List<FilePair> pairs, File tempDir) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        executor.submit(() -> {
            try {
                for (FilePair p : pairs) {
                    if (!p.tempDst.exists()) continue;
                    File targetParent = p.finalDst.getParentFile();
                    if (targetParent != null && !targetParent.exists()) {
                        // If this mkdirs fails, the move below throws and the step reports false.
                        targetParent.mkdirs();
                    }
                    Files.move(p.tempDst.toPath(), p.finalDst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    debug("Moved: " + p.label + " -> " + p.finalDst.getPath());
                }
                future.complete(true);
            } catch (Exception e) {
                debug("Move failed: " + e.getMessage());
                future.complete(false);
            }
        });
        return future;
    }

    /**
     * Acts only on the backup pair: the backup file is moved back over the target's .dat, undoing
     * a main move that already happened. With backups off, or no prior target file, there is
     * nothing to restore.
     */
    private void rollbackBackup(List<FilePair> pairs) {
        for (FilePair p : pairs) {
            if (p.label.equals("backup") && p.finalDst.exists()) {
                try {
                    Files.move(p.finalDst.toPath(), p.src.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    debug("Rolled back backup for " + p.src.getName());
                } catch (IOException e) {
                    debug("Failed to rollback backup: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes depth first; listFiles returns null for a plain file, so files skip the loop and are
     * deleted directly.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            // Subfolders are deleted the same way; a plain file has no children and is deleted
            // below.
            for (File f : files) deleteDir(f);
        }
        dir.delete();
    }

    private static class FilePair {
        final File src, tempDst, finalDst;
        final String label;
        final boolean optional;

        /**
         * Example: source world/stats/<from>.json with temp file tempDir/stats/<to>.json gives
         * world/stats/<to>.json as the final destination.
         */
        FilePair(File src, File tempDst, String label, boolean optional) {
            this.src = src;
            this.tempDst = tempDst;
            // 目标：源文件所在目录 + 临时文件名
            this.finalDst = new File(src.getParentFile(), tempDst.getName());
            this.label = label;
            this.optional = optional;
        }
    }

    private void loadConfig() {
        reloadConfig();
        config = getConfig();
        fixConfig();
        // Auto-detect, on by default, takes the first loaded world's name; otherwise world.name is
        // used, defaulting to "world". File paths built from it are relative to the server's
        // working folder.
        worldName = config.getBoolean("world.auto-detect", true) ? Bukkit.getWorlds().get(0).getName() : config.getString("world.name", "world");
        transferStats = config.getBoolean("transfer.stats", true);
        // Forced off when the detected minor version is below 13, whatever the config says.
        transferAdvancements = config.getBoolean("transfer.advancements", true) && serverVersion >= 13;
        createBackups = config.getBoolean("transfer.backup.create", true);
        backupSuffix = config.getString("transfer.backup.suffix", ".old");
        kickOnlinePlayer = config.getBoolean("transfer.kick-online-player", true);
        debug = config.getBoolean("debug", false);
        loadMessages();
        // Runs after worldName is set, since it scans that world's playerdata folder.
        loadPlayerData();
    }

    /**
     * Copies every key from the bundled config.yml that the live config lacks, nested paths
     * included via getKeys(true), and saves the file only if something was added. Existing values
     * are never overwritten; any exception is only logged.
     */
    private void fixConfig() {
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(getResource("config.yml")))) {
            FileConfiguration def = YamlConfiguration.loadConfiguration(reader);
            boolean changed = false;
            for (String key : def.getKeys(true)) {
                if (!config.contains(key)) {
                    config.set(key, def.get(key));
                    changed = true;
                }
            }
            if (changed) {
                config.save(new File(getDataFolder(), "config.yml"));
                debug("Config updated with missing keys");
            }
        } catch (Exception e) {
            warn("Failed to fix config: " + e.getMessage());
        }
    }

    /**
     * Reads messages.<language>, falling back to messages.en; if neither exists the map stays
     * empty and msg returns its missing-key text. Only direct keys are read, and null strings are
     * skipped.
     */
    private void loadMessages() {
        messages.clear();
        String lang = config.getString("language", "en");
        ConfigurationSection sec = config.getConfigurationSection("messages." + lang);
        if (sec == null) sec = config.getConfigurationSection("messages.en");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String msg = sec.getString(key);
                if (msg != null) {
                    messages.put(key, ChatColor.translateAlternateColorCodes('&', msg));
                }
            }
            debug("Loaded " + messages.size() + " messages for language: " + lang);
        }
    }

    private void loadPlayerData() {
        long start = System.currentTimeMillis();
        nameToUUIDs.clear();
        uuidToName.clear();

        // 1. 从 usercache.json 加载（限制大小）
        File cacheFile = new File("usercache.json");
        int cacheLoaded = 0;
        if (cacheFile.exists()) {
            try (Reader reader = new FileReader(cacheFile)) {
                for (JsonElement el : JsonParser.parseReader(reader).getAsJsonArray()) {
                    if (cacheLoaded >= MAX_CACHE_SIZE) break;
                    try {
                        JsonObject obj = el.getAsJsonObject();
                        UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
                        String name = obj.get("name").getAsString();
                        uuidToName.put(uuid, name);
                        cacheLoaded++;
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                debug("Failed to load usercache: " + e.getMessage());
            }
        }

        // 2. 从 playerdata 补充 UUID（仅 UUID）
        File playerDir = new File(worldName + "/playerdata/");
        int dataLoaded = 0;
        if (playerDir.exists()) {
            // Only files whose name without ".dat" parses as a UUID are added, and names already
            // known from usercache are kept.
            File[] files = playerDir.listFiles((d, n) -> n.endsWith(".dat"));
            if (files != null) {
                for (File f : files) {
                    try {
                        UUID uuid = UUID.fromString(f.getName().replace(".dat", ""));
                        if (!uuidToName.containsKey(uuid)) {
                            uuidToName.put(uuid, null); // 空名称
                            dataLoaded++;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // 3. 构建反向映射
        for (Map.Entry<UUID, String> e : uuidToName.entrySet()) {
            if (e.getValue() != null) {
                nameToUUIDs.computeIfAbsent(e.getValue().toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(e.getKey());
            }
        }

        debug(String.format("Loaded %d usercache, %d playerdata, %d names in %dms", cacheLoaded, dataLoaded, nameToUUIDs.size(), System.currentTimeMillis() - start));
    }

    /**
     * Stamps lastAccess on each call so a lock still in use survives cleanup; computeIfAbsent
     * yields one semaphore per UUID even when two threads ask at once.
     */
    private Semaphore getLock(UUID uuid) {
        lastAccess.put(uuid, System.currentTimeMillis());
        return playerLocks.computeIfAbsent(uuid, k -> new Semaphore(1));
    }

    private boolean acquireLocks(UUID... uuids) {
        // distinct makes from == to take one lock; otherwise the second tryAcquire on the same
        // one-permit semaphore would wait out the timeout. Sorting by identity hash makes two
        // calls on the same pair take the locks in the same order.
        List<Semaphore> locks = Arrays.stream(uuids).filter(Objects::nonNull).distinct().map(this::getLock).sorted(Comparator.comparingInt(System::identityHashCode)).toList();
        List<Semaphore> held = new ArrayList<>();
        try {
            for (Semaphore lock : locks) {
                if (!lock.tryAcquire(TIMEOUT, TimeUnit.SECONDS)) {
                    // On a timeout, every lock this call already took is released before
                    // reporting failure.
                    held.forEach(Semaphore::release);
                    return false;
                }
                held.add(lock);
            }
            return true;
        } catch (InterruptedException e) {
            held.forEach(Semaphore::release);
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void releaseLocks(UUID... uuids) {
        Arrays.stream(uuids).filter(Objects::nonNull).distinct().forEach(uuid -> {
            Semaphore lock = playerLocks.get(uuid);
            // Only taken locks are released, so a lock that was never acquired gets no extra
            // permit. Any thread may release, as the copy threads do when a transfer ends.
            if (lock != null && lock.availablePermits() == 0) {
                lock.release();
            }
        });
    }

    /**
     * Example: "123e4567e89b12d3a456426614174000" has 32 characters and is rebuilt as
     * 123e4567-e89b-12d3-a456-426614174000. Other lengths are parsed as given; null is returned
     * when nothing parses.
     */
    private UUID parseUUID(String str) {
        if (str == null) return null;
        String clean = str.replace("-", "");
        if (clean.length() == 32) {
            try {
                return UUID.fromString(clean.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
            } catch (Exception ignored) {
            }
        }
        try {
            return UUID.fromString(str);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any subcommand, so every use of both commands needs xtransfer.manage.
        if (!sender.hasPermission("xtransfer.manage")) {
            sender.sendMessage(msg("no-permission"));
            return true;
        }

        // Reload rebuilds config, messages and name caches; the reply is sent only after
        // loadConfig returns.
        if (command.getName().equalsIgnoreCase("xtransfer") && args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            async(() -> {
                loadConfig();
                sync(() -> sender.sendMessage(msg("reload-success")));
            });
            return true;
        }

        // A bare /xtransfer shows the version banner; a bare /transfer reaches the help text
        // below.
        if (command.getName().equalsIgnoreCase("xtransfer") && args.length == 0) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', getVersionDisplay() + " &b&lRunning"));
            return true;
        }

        if (args.length < 1) {
            sendHelp(sender);
            return true;
        }

        // Both commands share these subcommands, matched case-insensitively: transfer resolves
        // player names, transferuuid parses UUIDs.
        switch (args[0].toLowerCase()) {
            case "transfer":
                if (args.length < 3) {
                    sender.sendMessage(msg("usage-transfer"));
                } else {
                    transfer(sender, args[1], args[2], false);
                }
                break;
            case "transferuuid":
                if (args.length < 3) {
                    sender.sendMessage(msg("usage-transferuuid"));
                } else {
                    transfer(sender, args[1], args[2], true);
                }
                break;
            case "list":
                if (args.length == 1) {
                    listAll(sender);
                } else {
                    listPlayer(sender, args[1]);
                }
                break;
            default:
                sendHelp(sender);
                break;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("xtransfer.manage")) return Collections.emptyList();

        // Subcommand suggestions for the first argument come only from xtransfer.
        if (command.getName().equalsIgnoreCase("xtransfer") && args.length == 1) {
            return Arrays.asList("transfer", "transferuuid", "list", "reload").stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        }

        // HashSet removes exact duplicates only; cached names are lowercase, so an online "Steve"
        // and a cached "steve" are both offered. The returned order is unspecified.
        if (args.length == 2 && (args[0].equalsIgnoreCase("transfer") || args[0].equalsIgnoreCase("list"))) {
            HashSet<String> names = new HashSet<>();
            // 在线玩家
            Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).forEach(names::add);
            // 缓存玩家补充（限制 20 个）
            nameToUUIDs.keySet().stream().filter(n -> n.startsWith(args[1].toLowerCase())).limit(MAX_LIST).forEach(names::add);
            return new ArrayList<>(names);
        }
        return Collections.emptyList();
    }

    /**
     * UUIDs are resolved by name or parsed directly; display names fall back to the typed input.
     * The source .dat must exist before any kick or lock.
     */
    private void transfer(CommandSender sender, String fromInput, String toInput, boolean uuid) {
        UUID from = uuid ? parseUUID(fromInput) : getUUID(fromInput);
        UUID to = uuid ? parseUUID(toInput) : getUUID(toInput);

        if (from == null) {
            sender.sendMessage(msg("uuid-not-found", Map.of("name", fromInput)));
            return;
        }
        if (to == null) {
            sender.sendMessage(msg("uuid-not-found", Map.of("name", toInput)));
            return;
        }

        String fromName = getName(from, fromInput);
        String toName = getName(to, toInput);

        File source = new File(worldName + "/playerdata/", from + ".dat");
        if (!source.exists()) {
            sender.sendMessage(msg("source-data-missing", Map.of("name", fromName)));
            return;
        }

        Player target = Bukkit.getPlayer(to);
        // A kicked target is followed by a 20-tick wait before executeTransfer runs; the kick also
        // fires onPlayerQuit, which drops the target's lock entry.
        if (target != null && target.isOnline() && kickOnlinePlayer) {
            target.kickPlayer(msg("kick-message"));
            sender.sendMessage(msg("player-kicked", Map.of("player", target.getName())));
            syncLater(() -> executeTransfer(sender, fromName, toName, from, to), 20L);  // 20 ticks
        } else {
            executeTransfer(sender, fromName, toName, from, to);
        }
    }

    /**
     * Locks are taken before any file work; the whenComplete hook releases them on success,
     * failure or exception alike.
     */
    private void executeTransfer(CommandSender sender, String fromName, String toName, UUID from, UUID to) {
        if (!acquireLocks(from, to)) {
            sender.sendMessage(msg("lock-timeout"));
            return;
        }
        try {
            sender.sendMessage(msg("transfer-start"));
            sender.sendMessage(msg("transfer-from", Map.of("name", fromName)));
            sender.sendMessage(msg("transfer-to", Map.of("name", toName)));

            // The locks are held until the files are moved. The result message is sent through
            // sync so it reaches the sender from a scheduled task, not the copy thread.
            transferAllFiles(from, to).whenComplete((r, e) -> releaseLocks(from, to)).thenAccept(success -> {
                         sync(() -> {
                             if (success) {
                                 sender.sendMessage(msg("transfer-success"));
                             } else {
                                 sender.sendMessage(msg("transfer-failed"));
                             }
                         });
                     })
                    .exceptionally(e -> {
                        debug("Transfer failed: " + e.getMessage());
                        sync(() -> sender.sendMessage(msg("transfer-failed")));
                        return null;
                    });
        } catch (RuntimeException e) {
            releaseLocks(from, to);
            throw e;
        }
    }

    /**
     * The header counts every .dat file, but entries stop at MAX_LIST. Example: 25 files print 20
     * entries and "list-more" with 5. A file whose name is not a UUID uses a slot yet prints
     * nothing.
     */
    private void listAll(CommandSender sender) {
        File dir = new File(worldName + "/playerdata/");
        if (!dir.exists()) {
            sender.sendMessage(msg("folder-not-found"));
            return;
        }

        File[] files = dir.listFiles((d, n) -> n.endsWith(".dat"));
        if (files == null || files.length == 0) {
            sender.sendMessage(msg("no-files"));
            return;
        }

        sender.sendMessage(msg("list-header", Map.of("count", String.valueOf(files.length))));

        int count = 0;
        for (File f : files) {
            if (count++ >= MAX_LIST) break;
            try {
                UUID uuid = UUID.fromString(f.getName().replace(".dat", ""));
                String name = getName(uuid);
                if (name != null) {
                    sender.sendMessage(msg("list-entry", Map.of("name", name)));
                } else {
                    sender.sendMessage(msg("list-unknown", Map.of("uuid", uuid.toString().substring(0, 8) + "...")));
                }
            } catch (Exception ignored) {
            }
        }

        if (files.length > MAX_LIST) {
            sender.sendMessage(msg("list-more", Map.of("count", String.valueOf(files.length - MAX_LIST))));
        }
    }

    /**
     * Case-insensitive lookup in the name cache; one line per UUID, with its current name or a
     * shortened UUID.
     */
    private void listPlayer(CommandSender sender, String name) {
        Set<UUID> uuids = nameToUUIDs.get(name.toLowerCase());
        if (uuids == null || uuids.isEmpty()) {
            sender.sendMessage(msg("uuid-not-found", Map.of("name", name)));
            return;
        }

        sender.sendMessage(msg("list-header", Map.of("count", String.valueOf(uuids.size()))));
        int count = 0;
        for (UUID uuid : uuids) {
            if (count++ >= MAX_LIST) break;
            String displayName = getName(uuid);
            if (displayName != null) {
                sender.sendMessage(msg("list-entry", Map.of("name", displayName)));
            } else {
                sender.sendMessage(msg("list-unknown", Map.of("uuid", uuid.toString().substring(0, 8) + "...")));
            }
        }
    }

    /**
     * An exact online match wins; otherwise the cache is used, and where a name maps to several
     * UUIDs the one returned is whichever the set iterates first.
     */
    private UUID getUUID(String name) {
        if (name == null) return null;
        Player p = Bukkit.getPlayerExact(name);
        if (p != null) return p.getUniqueId();
        Set<UUID> uuids = nameToUUIDs.get(name.toLowerCase());
        if (uuids != null && !uuids.isEmpty()) return uuids.iterator().next();
        return null;
    }

    private String getName(UUID uuid) {
        return getName(uuid, null);
    }

    /**
     * Order is online name, then cached name, then fallback; a UUID cached with a null name
     * returns the fallback.
     */
    private String getName(UUID uuid, String fallback) {
        if (uuid == null) return fallback;
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String cached = uuidToName.get(uuid);
        return cached != null ? cached : fallback;
    }

    private String msg(String key) {
        return msg(key, null);
    }

    /**
     * A missing key yields red "Missing: <key>" text. Every occurrence of each {key} is replaced,
     * e.g. "{name} moved" with name Steve gives "Steve moved".
     */
    private String msg(String key, Map<String, String> vars) {
        String msg = messages.getOrDefault(key, "§cMissing: " + key);
        if (vars != null) {
            for (Map.Entry<String, String> e : vars.entrySet()) {
                msg = msg.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        return msg;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(msg("usage-header"));
        sender.sendMessage(msg("usage-transfer"));
        sender.sendMessage(msg("usage-transferuuid"));
        sender.sendMessage(msg("usage-list"));
    }

    private void info(String msg) {
        getLogger().info(stripColor(msg));
    }

    private void warn(String msg) {
        getLogger().warning(stripColor(msg));
    }

    /**
     * The debug field is false until loadConfig first runs, so debug lines from detectServer and
     * detectVersion are not printed on enable.
     */
    private void debug(String msg) {
        if (debug) getLogger().info("[DEBUG] " + stripColor(msg));
    }

    private void log(String msg) {
        // Sends to the console with colours kept, whereas info, warn and debug strip them.
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }

    private String stripColor(String msg) {
        // & codes are translated first so stripColor also removes colours written with &.
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', msg));
    }

    /**
     * Example: "1.2.0-beta" gives number "1.2.0" and tag "beta" shown in gold; an alpha tag is
     * red, any other tag green, and a version with no tag drops the dash segment.
     */
    private String getVersionDisplay() {
        String version = getDescription().getVersion();
        String[] parts = version.split("-");
        String num = parts[0];
        String tag = parts.length > 1 ? parts[1] : "";
        String color = tag.contains("alpha") ? "&c&l" : tag.contains("beta") ? "&6&l" : "&a&l";
        String base = "&9&lX&f&lTransfer &f&lV&b&l" + num;
        return tag.isEmpty() ? base + " &8by &6&lExample_Dev" : base + "&8-&l" + color + tag + " &8by &6&lExample_Dev";
    }
}
