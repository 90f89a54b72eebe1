/*
 * The constructor opens the database, creates the four tables if absent and restores the party
 * count from the row with id 1. add turns one vote into a player-row update and undelivered reward
 * rows inside a single transaction; pending and delivered then read that queue oldest first and
 * mark rows done. Every method that uses the shared connection is synchronized, so add's
 * transaction cannot interleave with other calls, while cached and the party getters read memory
 * without the lock.
 */
package hu.obdarix.minevote;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Saved votes, each player's total and daily streak, the vote party count and the reward queue, in
 * an H2 file in the data folder or in MySQL, by config.yml. Player names are kept in lower case.
 */
final class VoteStore {
    /**
     * The id is the vote's primary key, at most 32 characters; timestamp is in epoch seconds, as
     * add converts it.
     */
    record Vote(String id, String name, long timestamp) {}
    /**
     * For a vote already saved, add returns isNew false, streak 0, no party and the current goal.
     */
    record Result(boolean isNew, int streak, boolean partyStarted, int partyGoal, List<String> partyRecipients) {}
    record Reward(long id, String command) {}
    record Stats(int total, int streak) {}

    private final MineVotePlugin plugin;
    private final Connection db;
    /**
     * Keyed by lower-case name; add and lookup write it, cached reads it without holding the lock.
     */
    private final Map<String, Stats> cache = new ConcurrentHashMap<>();
    /**
     * Volatile because the getters read them outside synchronized; partyCount mirrors the votes
     * column of the party row with id 1.
     */
    private volatile int partyCount, partyGoal;

    VoteStore(MineVotePlugin plugin) throws Exception {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        if (config.getString("adatbazis.tipus", "h2").equalsIgnoreCase("mysql"))
            db = DriverManager.getConnection("jdbc:mysql://" + config.getString("adatbazis.cim", "localhost") + ":" + config.getInt("adatbazis.port", 3306) + "/" + config.getString("adatbazis.nev", "minevote"),
                config.getString("adatbazis.felhasznalo", "minevote"), config.getString("adatbazis.jelszo", ""));
        else {
            // The H2 driver sits in the plug-in's own jar, where the driver manager does not look.
            Class.forName("org.h2.Driver");
            // H2 adds its own file extension to this path, which gives minevote.mv.db in the data
            // folder.
            db = DriverManager.getConnection("jdbc:h2:" + new File(plugin.getDataFolder(), "minevote").getAbsolutePath());
        }
        update("CREATE TABLE IF NOT EXISTS minevote_votes (id VARCHAR(32) PRIMARY KEY, name VARCHAR(16) NOT NULL, ts BIGINT NOT NULL)");
        update("CREATE TABLE IF NOT EXISTS minevote_players (name VARCHAR(16) PRIMARY KEY, total INT NOT NULL, streak INT NOT NULL, last_day BIGINT NOT NULL)");
        update("CREATE TABLE IF NOT EXISTS minevote_rewards (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(16) NOT NULL, command VARCHAR(1024) NOT NULL, delivered BOOLEAN NOT NULL)");
        update("CREATE TABLE IF NOT EXISTS minevote_party (id INT PRIMARY KEY, votes INT NOT NULL)");
        try (PreparedStatement read = prepare("SELECT votes FROM minevote_party WHERE id = ?", 1); ResultSet row = read.executeQuery()) {
            // A missing party row is created at 0 and partyCount keeps its default 0; an existing
            // row carries the count across restarts.
            if (row.next()) partyCount = row.getInt(1); else update("INSERT INTO minevote_party (id, votes) VALUES (?, ?)", 1, 0);
        }
        // A configured goal below 1 is raised to 1, so add never compares against a goal of zero
        // or less.
        setGoal(Math.max(1, plugin.partyConfig().getInt("voteparty.cel-szavazat", 50)));
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int index = 0; index < values.length; index++) statement.setObject(index + 1, values[index]);
        return statement;
    }
    private void update(String sql, Object... values) throws SQLException { try (PreparedStatement statement = prepare(sql, values)) { statement.executeUpdate(); } }
    /**
     * One row per command, in list order, which the ids and so pending keep; {jatekos} becomes
     * player while the row belongs to name, so a party command can name the voter and still be
     * owned by "*".
     */
    private void queue(String name, List<String> commands, String player) throws SQLException {
        for (String command : commands) update("INSERT INTO minevote_rewards (name, command, delivered) VALUES (?, ?, ?)", name.toLowerCase(Locale.ROOT), command.replace("{jatekos}", player), false);
    }

    /**
     * Saves a vote once, in one transaction: total and streak by calendar days in the server's time
     * zone, the vote and milestone rewards queued, the party counted and, at its goal, started.
     */
    synchronized Result add(Vote vote, List<String> online) throws SQLException {
        String key = vote.name().toLowerCase(Locale.ROOT);
        // Starts a transaction that commit or rollback ends; the finally block turns auto-commit
        // back on for every path.
        db.setAutoCommit(false);
        try {
            try (PreparedStatement seen = prepare("SELECT id FROM minevote_votes WHERE id = ?", vote.id()); ResultSet row = seen.executeQuery()) {
                // Nothing has been written yet, so this rollback only closes the transaction
                // before the early return.
                if (row.next()) { db.rollback(); return new Result(false, 0, false, partyGoal, List.of()); }
            }
            update("INSERT INTO minevote_votes (id, name, ts) VALUES (?, ?, ?)", vote.id(), vote.name(), vote.timestamp());
            // Two votes at noon and at six in the evening of one day give the same epoch day; a
            // vote at noon the next day gives one more.
            long day = Instant.ofEpochSecond(vote.timestamp()).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
            int total = 1, streak = 1;
            try (PreparedStatement read = prepare("SELECT total, streak, last_day FROM minevote_players WHERE name = ?", key); ResultSet row = read.executeQuery()) {
                if (row.next()) {
                    // With last day 100 and streak 3: a vote on day 100 or 99 keeps 3, day 101
                    // makes 4, day 103 resets to 1.
                    long last = row.getLong(3);
                    // A vote of the same day (or one that arrives late) keeps the streak; the next day adds one.
                    total = row.getInt(1) + 1; streak = day <= last ? row.getInt(2) : day == last + 1 ? row.getInt(2) + 1 : 1;
                    // Keeping the larger day stops a late vote from moving last_day back and
                    // breaking the next day's streak.
                    update("UPDATE minevote_players SET total = ?, streak = ?, last_day = ? WHERE name = ?", total, streak, Math.max(day, last), key);
                } else update("INSERT INTO minevote_players (name, total, streak, last_day) VALUES (?, ?, ?, ?)", key, total, streak, day);
            }
            FileConfiguration config = plugin.getConfig(), party = plugin.partyConfig();
            // Regular rewards on every new vote, then the list under the exact streak, such as
            // streak.merfoldkovek.2 at streak 2; an absent key gives an empty list and queues
            // nothing.
            queue(vote.name(), config.getStringList("jutalmak"), vote.name());
            queue(vote.name(), config.getStringList("streak.merfoldkovek." + streak), vote.name());
            // With goal 2 and one vote already counted, this vote makes count 2, starts the party
            // and stores 0.
            int count = partyCount + 1;
            boolean started = count >= partyGoal;
            List<String> recipients = started ? List.copyOf(online) : List.of();
            if (started) {
                count = 0;
                // Each online name gets the party rewards under its own name; the party commands
                // go once under "*", with {jatekos} as the voter.
                for (String name : recipients) queue(name, party.getStringList("voteparty.jutalmak"), name);
                queue("*", party.getStringList("voteparty.parancsok"), vote.name());
            }
            update("UPDATE minevote_party SET votes = ? WHERE id = ?", count, 1);
            // The in-memory count and cache change only after the commit, so a failed commit
            // leaves them at the last saved state.
            db.commit();
            partyCount = count;
            cache.put(key, new Stats(total, streak));
            return new Result(true, streak, started, partyGoal, recipients);
        } catch (SQLException error) {
            db.rollback();
            throw error;
        } finally { db.setAutoCommit(true); }
    }

    /** Undelivered rewards of a player (or of "*"), oldest first. */
    synchronized List<Reward> pending(String name) throws SQLException {
        List<Reward> rewards = new ArrayList<>();
        // Only rows not yet marked delivered; ordering by the auto-increment id gives insertion
        // order.
        try (PreparedStatement read = prepare("SELECT id, command FROM minevote_rewards WHERE name = ? AND delivered = ? ORDER BY id", name.toLowerCase(Locale.ROOT), false); ResultSet rows = read.executeQuery()) {
            while (rows.next()) rewards.add(new Reward(rows.getLong(1), rows.getString(2)));
        }
        return rewards;
    }
    synchronized void delivered(long id) throws SQLException { update("UPDATE minevote_rewards SET delivered = ? WHERE id = ?", true, id); }

    /** Loads a player's stats into the cache that the placeholders read. */
    synchronized void lookup(String name) throws SQLException {
        String key = name.toLowerCase(Locale.ROOT);
        try (PreparedStatement read = prepare("SELECT total, streak FROM minevote_players WHERE name = ?", key); ResultSet row = read.executeQuery()) {
            // A player with no row is cached as 0 and 0.
            cache.put(key, row.next() ? new Stats(row.getInt(1), row.getInt(2)) : new Stats(0, 0));
        }
    }
    /**
     * A name never loaded gives 0 and 0 without being stored.
     */
    Stats cached(String name) { return cache.getOrDefault(name.toLowerCase(Locale.ROOT), new Stats(0, 0)); }
    int partyCount() { return partyCount; }
    int partyGoal() { return partyGoal; }
    /**
     * The goal is taken as given here; only the constructor's call raises it to at least 1.
     */
    void setGoal(int goal) { partyGoal = goal; }
}
