/*
 * Polls a remote vote site on a single background thread, records each vote in a VoteStore, and
 * delivers the reward commands the store queues. Each tick of the worker runs poll when its
 * deadline has passed, then flushGlobal, which runs both global and per-player pending rewards as
 * console commands. Server-side work goes through onGlobal and onPlayer, which use the Paper/Folia
 * region schedulers by reflection and fall back to the Bukkit scheduler only on servers that are
 * not regionized. The busy flags and the rewardBusy set keep at most one poll, one global batch
 * and one batch per player in flight. The same class also serves the one-row vote menu, its click
 * handling and the minevote command.
 */
package hu.obdarix.minevote;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class MineVotePlugin extends JavaPlugin implements CommandExecutor, Listener {
    /**
     * Volatile because loadFiles replaces all three while the worker thread and the server threads
     * read them.
     */
    private volatile FileConfiguration messages, party, menu;
    /**
     * Stays null only when the VoteStore constructor failed, and in that case onEnable disables
     * the plugin before registering anything that reads it.
     */
    private volatile VoteStore database;
    /**
     * Null while reconnect rebuilds the client or after the configuration was rejected, so poll
     * and the tick skip polling.
     */
    private volatile ObdaRixClient site;
    /**
     * A single thread runs the tick, every database query for rewards, and the join lookup one
     * after another, so a blocking call delays all of them. The daemon flag lets the JVM exit
     * without waiting for it.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MineVote-hatter");
        t.setDaemon(true);
        return t;
    });
    /**
     * busy stops a second poll from overlapping a running one, connected holds the outcome of the
     * last poll for the status command, and globalRewardsBusy allows one batch of global rewards
     * at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false), connected = new AtomicBoolean(false), globalRewardsBusy = new AtomicBoolean(false);
    /**
     * Epoch milliseconds of the earliest next poll, and 0 means the next tick polls.
     */
    private final AtomicLong nextPoll = new AtomicLong();
    private volatile String lastError = "";
    private ScheduledFuture<?> timer;
    /**
     * Lowercased names of players whose pending rewards are being fetched or dispatched, so the
     * same rows are not dispatched twice by overlapping joins and ticks.
     */
    private final Set<String> rewardBusy = ConcurrentHashMap.newKeySet();
    /**
     * Matches a case-insensitive #RRGGBB colour code.
     */
    private final Pattern hex = Pattern.compile("(?i)#[0-9a-f]{6}");

    @Override public void onEnable() {
        saveDefaultConfig();
        saveIfMissing("messages.yml"); saveIfMissing("voteparty.yml"); saveIfMissing("menu.yml");
        loadFiles();
        // If the store cannot start, the method returns before the command and listeners are
        // registered, so they never run with a null database.
        try { database = new VoteStore(this); }
        catch (Exception error) {
            getLogger().log(Level.SEVERE, "Nem sikerült elindítani az adatbázist. Ellenőrizd a H2/MySQL beállításokat.", error);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        Objects.requireNonNull(getCommand("minevote"), "Hiányzik a minevote parancs").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try { new MineVotePlaceholders(this).register(); getLogger().info("PlaceholderAPI-kiegészítés regisztrálva."); }
            catch (Throwable integrationError) {
                getLogger().warning("PlaceholderAPI-integráció nem indult: " + integrationError.getMessage());
            }
        }
        reconnect();
        // The first tick comes after 2 seconds and then 10 seconds after each one ends, so a poll
        // starts on the first tick past nextPoll. With a 30 second interval, a poll starts roughly
        // 30 to 40 seconds after the last one finished.
        timer = worker.scheduleWithFixedDelay(() -> {
            // Catching Throwable keeps the task alive, because an exception escaping a
            // scheduleWithFixedDelay task cancels all later runs.
            try {
                if (site != null && System.currentTimeMillis() >= nextPoll.get()) poll();
                // Rewards are flushed on every tick, not just after a poll, so rewards for players
                // who come online later are still picked up.
                onGlobal(this::flushGlobal);
            } catch (Throwable error) { getLogger().warning("Háttérfolyamat hibája: " + error.getMessage()); }
        }, 2, 10, TimeUnit.SECONDS);
        getLogger().info("MineVote elindult. Szerverváltozat: " + getServer().getVersion() + ".");
    }

    @Override public void onDisable() {
        // Cancelling with interruption and then shutdownNow stops both the repeating tick and any
        // queued reward or lookup tasks.
        if (timer != null) timer.cancel(true);
        worker.shutdownNow();
    }

    /**
     * The bundled file is written only when none exists, so edits made by the admin survive
     * restarts.
     */
    private void saveIfMissing(String name) { if (!new File(getDataFolder(), name).exists()) saveResource(name, false); }
    /**
     * Each file is parsed again, and a missing file yields an empty configuration, so every lookup
     * falls back to its default.
     */
    private void loadFiles() {
        reloadConfig();
        messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
        party = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "voteparty.yml"));
        menu = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "menu.yml"));
    }
    FileConfiguration partyConfig() { return party; }
    VoteStore store() { return database; }

    /**
     * Synchronized because both onEnable and the reload command call it. site is cleared first, so
     * if the constructor throws it stays null and the status command reports a configuration
     * error. On success the deadline is reset so the next tick polls at once.
     */
    private synchronized void reconnect() {
        site = null; connected.set(false); lastError = "";
        try {
            site = new ObdaRixClient(getConfig().getString("kapcsolat.weboldal", ""), getConfig().getString("kapcsolat.szerver-azonosito", ""), getConfig().getString("kapcsolat.api-kulcs", ""), getConfig().getInt("kapcsolat.idotullepes-masodperc", 8));
            nextPoll.set(0);
        } catch (Exception error) { lastError = error.getMessage(); getLogger().warning("ObdaRix kapcsolat nincs beállítva: " + lastError); }
    }

    /**
     * Each vote is stored on its own, and only the ids stored without an exception are passed to
     * acknowledge. Votes the store reports as not new are still acknowledged, but they send no
     * messages.
     */
    private void poll() {
        // Returns at once if another poll holds the flag. The finally block clears it, so an
        // exception cannot leave polling blocked.
        if (!busy.compareAndSet(false, true)) return;
        try {
            ObdaRixClient connection = site;
            if (connection == null) return;
            List<VoteStore.Vote> votes = connection.poll();
            connected.set(true); lastError = "";
            List<String> successful = new ArrayList<>();
            for (VoteStore.Vote vote : votes) {
                try {
                    // Read again for every vote because players may join or leave during a long
                    // batch. Each read can block the worker for up to 5 seconds.
                    List<String> online = onlineNames();
                    VoteStore.Result result = database.add(vote, online);
                    if (result.isNew()) {
                        String player = vote.name();
                        if (result.partyStarted()) {
                            if (party.getBoolean("voteparty.bejelentes", true)) broadcast("voteparty-indul", Map.of("cel", String.valueOf(result.partyGoal())));
                            for (String named : result.partyRecipients()) messageOnline(named, "voteparty-jutalom", Map.of());
                        }
                        messageOnline(player, "sikeres-szavazat", Map.of("jatekos", player, "streak", String.valueOf(result.streak())));
                        // Milestone keys are compared as text with the new streak. A streak of 7
                        // matches the key 7 but not 07, and a missing section means no milestones.
                        for (String step : getConfig().getConfigurationSection("streak.merfoldkovek") == null ? Set.<String>of() : getConfig().getConfigurationSection("streak.merfoldkovek").getKeys(false)) {
                            if (step.equals(String.valueOf(result.streak()))) messageOnline(player, "streak-merfoldko", Map.of("streak", step));
                        }
                    }
                    successful.add(vote.id());
                } catch (Exception error) { getLogger().warning("Szavazat mentése sikertelen: " + error.getMessage()); }
            }
            // Called even when the list is empty or when every save failed.
            connection.acknowledge(successful);
            // Runs the rewards that the votes just stored may have queued, without waiting for the
            // next tick.
            onGlobal(this::flushGlobal);
        } catch (Exception error) {
            connected.set(false); lastError = error.getMessage();
            getLogger().warning("ObdaRix kapcsolat: " + lastError);
        } finally {
            // Runs on every exit path. The configured interval is clamped to between 15 and 300
            // seconds, so 5 becomes 15, 600 becomes 300, and an unset value gives 30.
            nextPoll.set(System.currentTimeMillis() + Math.max(15, Math.min(300, getConfig().getInt("kapcsolat.lekerdezes-masodperc", 30))) * 1000L);
            busy.set(false);
        }
    }

    /**
     * The player list is read on the server's global thread while the worker blocks. A timeout, a
     * failure, or a refused schedule (the future never completes, so the wait times out after 5
     * seconds) all give an empty list.
     */
    private List<String> onlineNames() {
        CompletableFuture<List<String>> names = new CompletableFuture<>();
        onGlobal(() -> {
            try {
                List<String> list = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) list.add(player.getName());
                names.complete(list);
            } catch (Exception error) { names.completeExceptionally(error); }
        });
        try { return names.get(5, TimeUnit.SECONDS); }
        catch (Exception error) { getLogger().warning("Online játékosok lekérése: " + error.getMessage()); return List.of(); }
    }

    /**
     * Reflection lets the same code use Paper's global region scheduler where it exists without
     * compiling against it. It returns false only on a Folia or Canvas server whose scheduler
     * could not be reached, because the Bukkit scheduler must not be used there.
     */
    private boolean onGlobal(Runnable action) {
        try {
            Object scheduler = getServer().getClass().getMethod("getGlobalRegionScheduler").invoke(getServer());
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler")
                .getMethod("execute", Plugin.class, Runnable.class).invoke(scheduler, this, action);
            return true;
        } catch (ReflectiveOperationException | SecurityException error) {
            if (isRegionizedServer()) {
                getLogger().severe("A globális Folia/Canvas ütemező nem érhető el, a jutalmazás biztonsági okból nem fut: " + error.getMessage());
                return false;
            }
        }
        Bukkit.getScheduler().runTask(this, action);
        return true;
    }

    /**
     * Detection only looks for folia or canvas in the server name or version string.
     */
    private boolean isRegionizedServer() {
        String server = getServer().getName().toLowerCase(Locale.ROOT);
        String version = getServer().getVersion().toLowerCase(Locale.ROOT);
        return server.contains("folia") || server.contains("canvas")
            || version.contains("folia") || version.contains("canvas");
    }

    private boolean onPlayer(Player player, Runnable action) { return onPlayer(player, action, () -> {}); }
    /**
     * Runs the action on the player's own region scheduler one tick later. If the scheduler
     * refuses the task, retired is called here, so cleanup such as releasing rewardBusy happens
     * whether or not the task was accepted.
     */
    private boolean onPlayer(Player player, Runnable action, Runnable retired) {
        try {
            Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
            Object accepted = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler")
                .getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class)
                .invoke(scheduler, this, action, retired, 1L);
            if (Boolean.FALSE.equals(accepted)) { retired.run(); return false; }
            return true;
        } catch (ReflectiveOperationException | SecurityException error) {
            if (isRegionizedServer()) {
                getLogger().severe("A Folia/Canvas játékosütemező nem érhető el: " + error.getMessage());
                retired.run();
                return false;
            }
        }
        // On servers without region schedulers the action runs on the main thread, and retired is
        // never called.
        Bukkit.getScheduler().runTask(this, action);
        return true;
    }

    /**
     * Global rewards are stored under the name * and are read on the worker, then dispatched on
     * the global scheduler. The flag is released on every path: empty result, refused schedule,
     * exception, or after dispatch.
     */
    private void flushGlobal() {
        if (globalRewardsBusy.compareAndSet(false, true)) worker.execute(() -> {
            try {
                List<VoteStore.Reward> global = database.pending("*");
                if (global.isEmpty()) { globalRewardsBusy.set(false); return; }
                if (!onGlobal(() -> {
                    try { for (VoteStore.Reward reward : global) perform(reward); }
                    finally { globalRewardsBusy.set(false); }
                })) globalRewardsBusy.set(false);
            } catch (Exception error) {
                globalRewardsBusy.set(false);
                getLogger().warning("Globális jutalmak: " + error.getMessage());
            }
        });
        // Every online player then gets a per-player queue attempt, and each attempt returns early
        // if that player already has a batch in flight.
        for (Player player : Bukkit.getOnlinePlayers()) queueFor(player);
    }

    /**
     * The set key is lowercase, so Steve and steve share one in-flight slot, while the store is
     * queried with the name as the player has it. The work passes from the worker to the database,
     * then to the player's region, then to the global scheduler for dispatch, then back to the
     * player's region for the notice.
     */
    private void queueFor(Player player) {
        String name = player.getName();
        String key = name.toLowerCase(Locale.ROOT);
        // If add returns false, a batch for this player is already running, so this call does
        // nothing.
        if (!rewardBusy.add(key)) return;
        worker.execute(() -> {
            try {
                List<VoteStore.Reward> rewards = database.pending(name);
                if (rewards.isEmpty()) { rewardBusy.remove(key); return; }
                if (!onPlayer(player, () -> {
                    // The player left between the query and this task, so the rewards stay pending
                    // and are read again on a later flush or join.
                    if (!player.isOnline()) { rewardBusy.remove(key); return; }
                    // A játékos Folia-régiójából továbbra is globálisan futtat.
                    if (!onGlobal(() -> {
                        try {
                            boolean delivered = false;
                            // The non-short-circuit or-assignment makes every reward get
                            // attempted, even after one has already succeeded.
                            for (VoteStore.Reward reward : rewards) delivered |= perform(reward);
                            // The notice is sent only when at least one command was accepted.
                            if (delivered) onPlayer(player, () -> { if (player.isOnline()) player.sendMessage(msg("offline-jutalom", Map.of())); });
                        } finally {
                            rewardBusy.remove(key);
                        }
                    })) rewardBusy.remove(key);
                }, () -> rewardBusy.remove(key))) rewardBusy.remove(key);
            } catch (Exception error) {
                rewardBusy.remove(key);
                getLogger().warning("Jutalmazási sor: " + error.getMessage());
            }
        });
    }

    /**
     * A leading slash is stripped before dispatch. Blank commands and commands that contain a line
     * break are rejected. The reward is marked delivered only when the console dispatch returns
     * true, so a rejected or throwing command is left pending for a later flush.
     */
    private boolean perform(VoteStore.Reward reward) {
        try {
            String command = reward.command();
            if (command.startsWith("/")) command = command.substring(1);
            if (command.isBlank() || command.contains("\n") || command.contains("\r")) return false;
            if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) { database.delivered(reward.id()); return true; }
            else getLogger().warning("A jutalomparancsot a szerver elutasította: " + command);
        } catch (Throwable error) { getLogger().warning("A jutalom végrehajtása hibát jelzett: " + error.getMessage()); }
        return false;
    }

    /**
     * The lookup runs on the worker, and its return value and any SQLException are not used.
     * Pending rewards are then queued right away for the joining player.
     */
    @EventHandler public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        worker.execute(() -> { try { database.lookup(player.getName()); } catch (SQLException ignored) { } });
        queueFor(player);
    }

    private void broadcast(String key, Map<String, String> values) {
        // A globális ütemezőről indul, majd a játékosüzeneteket egyenként
        // a saját régiójuk ütemezőjén küldi.
        onGlobal(() -> {
            for (Player player : Bukkit.getOnlinePlayers())
                onPlayer(player, () -> player.sendMessage(msg(key, values)));
        });
    }
    /**
     * The player is found by exact name on the global thread. A player who is not online gets
     * nothing, and the message is not kept.
     */
    private void messageOnline(String name, String key, Map<String, String> values) {
        onGlobal(() -> {
            Player player = Bukkit.getPlayerExact(name);
            if (player != null) onPlayer(player, () -> player.sendMessage(msg(key, values)));
        });
    }
    /**
     * Hex codes are converted first. For example, #A1B2C3 becomes §x§A§1§B§2§C§3. Then & followed
     * by 0-9, a-f, k-o or r becomes a section-sign code.
     */
    private String colors(String text) {
        Matcher match = hex.matcher(text); StringBuffer out = new StringBuffer();
        while (match.find()) {
            String code = match.group().substring(1); StringBuilder replacement = new StringBuilder("§x");
            for (char digit : code.toCharArray()) replacement.append('§').append(digit);
            // quoteReplacement stops the built text from being read as a group reference by
            // appendReplacement.
            match.appendReplacement(out, Matcher.quoteReplacement(replacement.toString()));
        }
        match.appendTail(out);
        return out.toString().replaceAll("(?i)&([0-9a-fk-or])", "§$1");
    }
    /**
     * A missing key gives a red notice that names the key, instead of null. {prefix} is replaced
     * before the values, so a value that contains {prefix} stays literal, and colour codes are
     * applied after all replacements.
     */
    private String msg(String key, Map<String, String> values) {
        String text = messages.getString("uzenetek." + key, "&cHiányzó üzenet: " + key)
            .replace("{prefix}", messages.getString("prefix", "&5MineVote » "));
        for (var item : values.entrySet()) text = text.replace("{" + item.getKey() + "}", item.getValue());
        return colors(text);
    }

    /**
     * Lets click and drag events recognise this menu by its holder. The inventory is stored after
     * creation because createInventory needs the holder first.
     */
    private static final class VoteMenuHolder implements InventoryHolder {
        private Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }

    private String voteLink() {
        String site = getConfig().getString("kapcsolat.weboldal", "https://obdarix.hu").replaceAll("/+$", "");
        String server = getConfig().getString("kapcsolat.szerver-azonosito", "");
        return menu.getString("menu.kattintas.link", "{weboldal}/szerver.php?id={szerver-azonosito}")
            .replace("{weboldal}", site).replace("{szerver-azonosito}", server);
    }

    /**
     * {weboldal} is filled with the configured site as written, and {link} with the full vote link
     * from voteLink.
     */
    private String menuValue(String text) {
        return text.replace("{weboldal}", getConfig().getString("kapcsolat.weboldal", "https://obdarix.hu"))
            .replace("{szerver-azonosito}", getConfig().getString("kapcsolat.szerver-azonosito", ""))
            .replace("{link}", voteLink());
    }

    /**
     * An unknown material name logs a warning and uses the fallback, and this happens every time
     * the menu is built.
     */
    private Material menuMaterial(String path, Material fallback) {
        String name = menu.getString(path, fallback.name());
        try { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException | NullPointerException error) {
            getLogger().warning("Ismeretlen menüanyag: " + name + " – " + fallback.name() + " lesz használva.");
            return fallback;
        }
    }

    /**
     * Items without metadata are returned plain, without a name or lore.
     */
    private ItemStack menuItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(colors(menuValue(name)));
        List<String> colored = new ArrayList<>(); for (String line : lore) colored.add(colors(menuValue(line)));
        meta.setLore(colored); item.setItemMeta(meta); return item;
    }

    /**
     * Keeps the slot inside the nine-slot row, so 12 becomes 8 and -1 becomes 0.
     */
    private int voteSlot() { return Math.max(0, Math.min(8, menu.getInt("menu.ikon.hely", 4))); }

    /**
     * Built on the player's region scheduler. When the menu is disabled, the link is sent in chat
     * instead. The filler fills all nine slots first, then the icon overwrites its own slot.
     */
    private void openVoteMenu(Player player) {
        onPlayer(player, () -> {
            if (!player.isOnline()) return;
            if (!menu.getBoolean("menu.engedelyezve", true)) { sendVoteLink(player); return; }
            VoteMenuHolder holder = new VoteMenuHolder();
            Inventory inventory = Bukkit.createInventory(holder, 9, colors(menuValue(menu.getString("menu.cim", "&5ObdaRix &8| &fSzavazás"))));
            holder.inventory = inventory;
            if (menu.getBoolean("menu.kitoltes.engedelyezve", true)) {
                ItemStack filler = menuItem(menuMaterial("menu.kitoltes.anyag", Material.PURPLE_STAINED_GLASS_PANE), menu.getString("menu.kitoltes.nev", " "), List.of());
                for (int index = 0; index < 9; index++) inventory.setItem(index, filler);
            }
            ItemStack voteItem = menuItem(menuMaterial("menu.ikon.anyag", Material.AMETHYST_SHARD), menu.getString("menu.ikon.nev", "#B980FF&lObdaRix &f– Szavazás"), menu.getStringList("menu.ikon.leiras"));
            inventory.setItem(voteSlot(), voteItem);
            player.openInventory(inventory);
        });
    }

    /**
     * Uses the Adventure API by reflection, so clicking the message copies the link to the
     * clipboard. If the classes or methods are not there, the link is sent as plain text.
     */
    private void sendCopyableLink(Player player, String link) {
        try {
            Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
            Class<?> clickEventClass = Class.forName("net.kyori.adventure.text.event.ClickEvent");
            Object text = componentClass.getMethod("text", String.class).invoke(null, link);
            Object copy = clickEventClass.getMethod("copyToClipboard", String.class).invoke(null, link);
            Object clickable = componentClass.getMethod("clickEvent", clickEventClass).invoke(text, copy);
            player.getClass().getMethod("sendMessage", componentClass).invoke(player, clickable);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Adventure nélkül a link sima szövegként megy ki.
            player.sendMessage(link);
        }
    }

    /**
     * A line whose trimmed text is exactly {link} becomes the clickable copy link. Every other
     * line gets the prefix, menu placeholders and colours, so a {link} inside a longer line is
     * sent as plain text. An empty message list falls back to the built-in three lines.
     */
    private void sendVoteLink(Player player) {
        String link = voteLink();
        List<String> lines = messages.getStringList("uzenetek.vote-menu-kattintas");
        if (lines.isEmpty()) lines = List.of("{prefix}#FFFFFFSzavazz a MineListán!", "#B995FFKattints az alábbi linkre a másoláshoz:", "{link}");
        for (String line : lines) {
            String formatted = menuValue(line.replace("{prefix}", messages.getString("prefix", "&5MineVote » ")));
            if (line.trim().equals("{link}")) sendCopyableLink(player, link);
            else player.sendMessage(colors(formatted));
        }
    }

    @EventHandler
    public void onVoteMenuClick(InventoryClickEvent event) {
        // The menu is recognised by the holder of its top inventory, so every click while it is
        // open is cancelled, including clicks in the player's own inventory.
        if (!(event.getView().getTopInventory().getHolder() instanceof VoteMenuHolder)) return;
        event.setCancelled(true);
        // Raw slots 0 to 8 belong to the menu row and the player's inventory starts at 9, so only
        // a click on the icon itself sends the link.
        if (event.getRawSlot() == voteSlot() && event.getWhoClicked() instanceof Player player) {
            sendVoteLink(player);
            if (menu.getBoolean("menu.kattintas.bezaras", true)) onPlayer(player, player::closeInventory);
        }
    }

    @EventHandler
    public void onVoteMenuDrag(InventoryDragEvent event) {
        // Drags are cancelled too, so items cannot be dragged into or out of the menu.
        if (event.getView().getTopInventory().getHolder() instanceof VoteMenuHolder) event.setCancelled(true);
    }

    /**
     * An empty or missing help list sends nothing.
     */
    private void sendHelp(CommandSender sender) {
        for (String line : messages.getStringList("uzenetek.segitseg"))
            sender.sendMessage(colors(line.replace("{prefix}", messages.getString("prefix", ""))));
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Used with the vote label, the command opens the menu straight away and ignores any
        // arguments.
        if (label.equalsIgnoreCase("vote")) {
            if (sender instanceof Player player) openVoteMenu(player); else sender.sendMessage(msg("csak-jatekos", Map.of()));
            return true;
        }
        if (args.length == 0) { sendHelp(sender); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "szavazas", "vote" -> {
                if (sender instanceof Player player) openVoteMenu(player);
                else sender.sendMessage(msg("csak-jatekos", Map.of()));
                return true;
            }
            case "allapot" -> {
                if (!sender.hasPermission("minevote.admin")) { sender.sendMessage(msg("nincs-jogosultsag", Map.of())); return true; }
                // A null client reports a configuration error. Otherwise the result of the last
                // poll picks either the ok message or the error message, which is filled with
                // lastError.
                sender.sendMessage(msg(site == null ? "beallitas-hibas" : connected.get() ? "kapcsolat-ok" : "kapcsolat-hiba", Map.of("hiba", lastError)));
                return true;
            }
            case "ujratoltes" -> {
                if (!sender.hasPermission("minevote.admin")) { sender.sendMessage(msg("nincs-jogosultsag", Map.of())); return true; }
                // Files are reloaded before the goal is set so the new voteparty value is used,
                // and it is at least 1. The client is then rebuilt so the next tick polls with the
                // new settings.
                loadFiles(); database.setGoal(Math.max(1, party.getInt("voteparty.cel-szavazat", 50))); reconnect(); sender.sendMessage(msg("ujratoltve", Map.of()));
                return true;
            }
            case "party" -> {
                // No permission is checked here, so any sender can see the party's progress.
                sender.sendMessage(msg("voteparty-haladas", Map.of("szavazat", String.valueOf(database.partyCount()), "cel", String.valueOf(database.partyGoal())))); return true;
            }
            default -> { sender.sendMessage(msg("ismeretlen-parancs", Map.of())); return true; }
        }
    }
}
