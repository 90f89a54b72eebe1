/*
 * Each test starts a server on a fresh temporary plugins folder, loads the PlaceholderAPI plug-in
 * before MineVote and enables both on the scheduler's thread, then drives it with console verbs
 * and checks the text each sender collected. Some tests also start the ObdaRix site from
 * standin.ObdaRixSite over HTTPS; the last two call VoteStore directly. Effects that arrive later
 * are polled with await, and stop shuts down server and site after every test.
 */
package hu.obdarix.minevote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import standin.ObdaRixSite;

/** MineVote loaded and enabled on the stand-in server as the host does it, beside PlaceholderAPI. */
class MineVotePluginTest {
    /**
     * ID is 32 hex digits and KEY 64, the ID written twice; the wrong-key test uses 64 f's, the
     * same length.
     */
    static final String ID = "0123456789abcdef".repeat(2), KEY = ID.repeat(2);
    /**
     * Goal 2; replace(": 2", ": 1") matches only the cel-szavazat line, since the diamond count
     * follows a space, not a colon, so it gives goal 1.
     */
    static final String PARTY_OF_TWO = "voteparty:\n  cel-szavazat: 2\n  bejelentes: true\n  jutalmak: ['give {jatekos} diamond 2']\n  parancsok: ['say Vote party!']\n";
    @TempDir File plugins;
    Server server;
    HttpsServer site;
    MineVotePlugin plugin;

    /** Starts a server with the given files (name, text, ...) already in MineVote's data folder. */
    MineVotePlugin start(String... files) throws Exception {
        // Arguments come in name, text pairs; with none, the folder is not created here and the
        // plug-in writes its default files.
        for (int index = 0; index < files.length; index += 2) {
            new File(plugins, "MineVote").mkdirs();
            Files.writeString(new File(plugins, "MineVote/" + files[index]).toPath(), files[index + 1]);
        }
        server = new Server(plugins);
        ClassLoader loader = getClass().getClassLoader();
        // PlaceholderAPI is loaded first from the plugin.yml beside its class, MineVote from the
        // plugin.yml at the test classpath root.
        server.load(PlaceholderAPIPlugin.class.getResource("plugin.yml"), loader);
        plugin = (MineVotePlugin) server.load(loader.getResource("plugin.yml"), loader);
        server.getScheduler().call(() -> { server.getPluginManager().enablePlugins(); return null; });
        return plugin;
    }
    @AfterEach void stop() {
        if (server != null) server.stop();
        if (site != null) site.stop(0);
    }
    /** Starts the ObdaRix site stand-in; the config.yml it returns points at it with the given key. */
    String siteConfig(String key) throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back from the site's
        // address.
        site = ObdaRixSite.start(0, ID, KEY, new File("target"));
        return "kapcsolat:\n  weboldal: https://localhost:" + site.getAddress().getPort() + "\n  szerver-azonosito: " + ID + "\n  api-kulcs: " + key + "\n";
    }

    Player join(String line) { return (Player) server.console("join " + line); }
    static boolean got(Player player, String text) { return player.messages.stream().anyMatch(message -> message.contains(text)); }
    boolean console(String text) { return server.getConsoleSender().messages.stream().anyMatch(message -> message.contains(text)); }
    /**
     * Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so a
     * timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 300 && !condition.getAsBoolean(); tries++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
    static VoteStore.Vote vote(int id, String name, int day) {
        // vote(3, ...) gets an id of 31 zeros and a 3; the time is noon of a fixed day plus day
        // days in the system zone, the zone VoteStore counts days in, so day 1 is the next
        // calendar day.
        return new VoteStore.Vote("%032x".formatted(id), name, LocalDate.of(2026, 3, 1).plusDays(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
    }
    static List<String> commands(List<VoteStore.Reward> rewards) { return rewards.stream().map(VoteStore.Reward::command).toList(); }
    /** What /papi parse answers for Steve, read by a sender of its own. */
    String papi(String text) {
        // A separate reader, never joined, keeps the reply apart from Steve's messages, so its
        // first message is the /papi answer.
        Player reader = new Player("Reader", true);
        server.getScheduler().call(() -> server.dispatchCommand(reader, "papi parse Steve " + text));
        return reader.messages.get(0);
    }

    @Test void startWritesTheFilesOpensTheStoreAndRegisters() throws Exception {
        start();
        // minevote.mv.db shows the default H2 store was opened in the data folder.
        for (String name : List.of("config.yml", "messages.yml", "voteparty.yml", "menu.yml", "minevote.mv.db")) assertTrue(new File(plugins, "MineVote/" + name).exists(), name);
        server.console("minevote party");
        assertTrue(console("Vote party: 0/50 szavazat"));
        assertEquals("50", papi("%minevote_voteparty_cel%"));
    }

    @Test void aVoteOnTheSitePaysTheOnlineVoterOnceAndIsAcknowledged() throws Exception {
        String config = siteConfig(KEY), home = "https://localhost:" + site.getAddress().getPort();
        URI.create(home + "/szerver.php?id=" + ID + "&nev=Steve").toURL().openStream().close();
        // Goal 1, so this single vote starts a party.
        start("config.yml", config, "voteparty.yml", PARTY_OF_TWO.replace(": 2", ": 1"));
        Player steve = join("Steve");
        await(() -> got(steve, "Köszönjük a szavazatot, Steve!") && got(steve, "+1 DIAMOND") && got(steve, "Összegyűlt 1 szavazat") && got(steve, "vote party jutalmát"));
        server.console("minevote allapot");
        assertTrue(console("kapcsolat működik"));
        // A new client finding nothing to poll shows the vote was acknowledged on the site.
        assertTrue(new ObdaRixClient(home, ID, KEY, 5).poll().isEmpty());
        assertEquals(1, plugin.store().cached("Steve").total());
    }

    @Test void aWrongKeyLeavesTheStatusAtTheConnectionError() throws Exception {
        start("config.yml", siteConfig("f".repeat(64)));
        // The command is repeated inside the poll, since HTTP 401 is expected in the status only
        // some time after start.
        await(() -> { server.console("minevote allapot"); return console("HTTP 401"); });
    }

    @Test void aStoreThatCannotOpenLeavesThePluginDisabled() throws Exception {
        // The MySQL connection to port 1 is expected to fail, so the store cannot open.
        start("config.yml", "adatbazis:\n  tipus: mysql\n  cim: localhost\n  port: 1\n");
        assertFalse(plugin.isEnabled());
        // A disabled plug-in's command gives false from Command.execute, which console returns as
        // a Boolean.
        assertFalse((Boolean) server.console("minevote party"));
    }

    @Test void theVoteMenuOpensForPlayersAndItsIconSendsTheLink() throws Exception {
        start();
        Player steve = join("Steve");
        server.console("as Steve vote");
        await(() -> steve.getOpenInventory() != null);
        Inventory menu = steve.getOpenInventory().getTopInventory();
        assertEquals(9, menu.getSize());
        assertEquals(Material.PURPLE_STAINED_GLASS_PANE, menu.getItem(0).getType());
        assertEquals(Material.AMETHYST_SHARD, menu.getItem(4).getType());
        // Slot 0 holds a glass pane; neither this click nor the drag below may send the link.
        assertTrue(((InventoryClickEvent) server.console("click Steve 0")).isCancelled());
        InventoryDragEvent drag = new InventoryDragEvent(steve.getOpenInventory());
        server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled() && !got(steve, "szerver.php"));
        assertTrue(((InventoryClickEvent) server.console("click Steve 4")).isCancelled());
        assertTrue(steve.messages.contains("https://obdarix.hu/szerver.php?id="));
        // The menu is expected to close after the icon's click, so this is polled rather than
        // checked at once.
        await(() -> steve.getOpenInventory() == null);
        server.console("minevote szavazas");
        assertTrue(console("Ezt csak játékos használhatja."));
    }

    @Test void statusNeedsTheAdminPermission() throws Exception {
        start();
        join("Admin op"); Player steve = join("Steve");
        server.console("as Admin minevote allapot");
        server.console("as Steve minevote allapot");
        // The operator sees the status, here a config.yml error, since no site is configured.
        assertTrue(got(server.getPlayerExact("Admin"), "hibás a config.yml-ben"));
        assertTrue(got(steve, "Ehhez nincs jogosultságod."));
    }

    @Test void reloadReadsTheFilesAgain() throws Exception {
        start();
        Files.writeString(new File(plugins, "MineVote/voteparty.yml").toPath(), PARTY_OF_TWO);
        // With the menu disabled, /vote sends the link instead of opening an inventory, as the
        // last check confirms.
        Files.writeString(new File(plugins, "MineVote/menu.yml").toPath(), "menu:\n  engedelyezve: false\n");
        Player steve = join("Steve");
        server.console("minevote ujratoltes");
        server.console("minevote party");
        assertTrue(console("újratöltve") && console("Vote party: 0/2 szavazat"));
        server.console("as Steve vote");
        await(() -> steve.messages.contains("https://obdarix.hu/szerver.php?id="));
        assertNull(steve.getOpenInventory());
    }

    @Test void helpAloneAndUnknownWords() throws Exception {
        start();
        server.console("minevote");
        server.console("minevote valami");
        assertTrue(console("/minevote party - a vote party állása") && console("Ismeretlen parancs"));
    }

    @Test void rewardsRunForOnlinePlayersAndWaitForOfflineOnes() throws Exception {
        // nincsilyen is no command the test server knows, so that reward fails to run and stays
        // queued.
        start("voteparty.yml", PARTY_OF_TWO, "config.yml", "jutalmak: ['give {jatekos} diamond 1', 'nincsilyen {jatekos}']\n");
        Player steve = join("Steve");
        VoteStore store = plugin.store();
        // Alex is offline and his vote is the first of two toward the party, so his rewards wait.
        assertFalse(store.add(vote(1, "Alex", 0), List.of("Steve")).partyStarted());
        // Steve's vote makes two: the party starts and only Steve, the one name passed as online,
        // gets party rewards.
        VoteStore.Result party = store.add(vote(2, "Steve", 0), List.of("Steve"));
        assertTrue(party.isNew() && party.partyStarted());
        assertEquals(List.of("Steve"), party.partyRecipients());
        assertEquals(0, store.partyCount());
        // Steve sees the party's say, his own vote reward of 1 diamond and the party's 2.
        await(() -> got(steve, "[Server] Vote party!") && got(steve, "+1 DIAMOND") && got(steve, "+2 DIAMOND") && got(steve, "függő szavazási jutalmaidat"));
        Player alex = join("Alex");
        await(() -> got(alex, "+1 DIAMOND") && got(alex, "függő szavazási jutalmaidat"));
        server.console("quit Alex");
        Player again = join("Alex");
        // An absent message cannot be awaited, so a fixed two seconds pass before checking that
        // nothing new arrived.
        Thread.sleep(2000);
        assertFalse(got(again, "függő szavazási jutalmaidat"));
        // Only the failed command is left for Alex, and the party command under "*" was delivered.
        assertEquals(List.of("nincsilyen Alex"), commands(store.pending("alex")));
        assertTrue(store.pending("*").isEmpty());
    }

    @Test void placeholdersShowThePartyAndTheJoiningPlayersStats() throws Exception {
        start();
        plugin.store().add(vote(1, "Steve", 0), List.of());
        // Only the server stops; the next start reuses the same temporary folder and so the saved
        // H2 store.
        server.stop();
        start();
        join("Steve");
        // Steve's stats are expected to load after he joins, so the check polls.
        await(() -> papi("%minevote_osszszavazat% %minevote_streak%").equals("1 1"));
        // One vote of 50: 49 to go and 1/50 = 2 percent.
        assertEquals("1 50 49 2", papi("%minevote_voteparty_szavazatok% %minevote_voteparty_cel% %minevote_voteparty_hatravan% %minevote_voteparty_szazalek%"));
    }

    // The store's rules
    @Test void aVoteIsSavedOnceNamesIgnoreCaseAndRewardsWaitOldestFirst() throws Exception {
        VoteStore store = start().store();
        store.add(vote(1, "Steve", 0), List.of());
        // The same id again is not new and queues no second set of rewards, as the two pending
        // rows below show.
        assertFalse(store.add(vote(1, "Steve", 0), List.of()).isNew());
        List<VoteStore.Reward> rewards = store.pending("steve");
        // The two default rewards in queue order, with {jatekos} replaced by the name as given.
        assertEquals(List.of("give Steve diamond 1", "say Steve szavazott a szerverre, köszönjük!"), commands(rewards));
        store.delivered(rewards.get(0).id());
        // Marking the first delivered leaves only the second, and pending ignores the name's case.
        assertEquals(rewards.subList(1, 2), store.pending("Steve"));
        // STEVE is the same player: total 2 and, on the same day, streak 1; the duplicate was not
        // counted, so the party stands at 2.
        store.add(vote(2, "STEVE", 0), List.of());
        store.lookup("steve");
        assertEquals(new VoteStore.Stats(2, 1), store.cached("Steve"));
        assertEquals(2, store.partyCount());
    }

    @Test void theStreakFollowsCalendarDaysAndQueuesItsMilestone() throws Exception {
        VoteStore store = start("config.yml", "jutalmak: []\nstreak:\n  merfoldkovek:\n    2: ['say {jatekos} 2 napja szavaz']\n").store();
        // Days 0, 0, 1, 3 give streaks 1, 1, 2, 1: the same day keeps, the next day adds, a gap
        // resets.
        int[] days = {0, 0, 1, 3}, streaks = {1, 1, 2, 1};
        for (int index = 0; index < days.length; index++) assertEquals(streaks[index], store.add(vote(index, "Steve", days[index]), List.of()).streak());
        // With empty jutalmak only the milestone is queued, once, when the streak reached 2.
        assertEquals(List.of("say Steve 2 napja szavaz"), commands(store.pending("Steve")));
    }
}
