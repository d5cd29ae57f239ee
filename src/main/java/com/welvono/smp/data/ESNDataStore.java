/*
 * Keeps one long-lived SQLite connection with a single coins table keyed by the player's UUID as
 * text. Each synchronized method runs its own statements, so calls from different threads take
 * turns on that connection. SQL failures surface as IllegalStateException, which callers such as
 * the shop catch.
 */
package com.welvono.smp.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.entity.Player;

/**
 * ESN Coins per player, kept in esn-data.db (SQLite) in the plugin data folder. Every call
 * reads or writes the database at once, so balances survive a crash or restart.
 */
public final class ESNDataStore implements AutoCloseable {
    private final Connection db;

    public ESNDataStore(File folder) throws SQLException {
        // The SQLite driver creates esn-data.db on first connect when the file is absent.
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "esn-data.db"));
        try (Statement s = db.createStatement()) { s.execute("CREATE TABLE IF NOT EXISTS coins(uuid TEXT PRIMARY KEY, balance INTEGER NOT NULL DEFAULT 0)"); }
    }

    /**
     * A player with no row reads as 0, and no row is created.
     */
    public synchronized long getBalance(Player p) {
        try (PreparedStatement ps = db.prepareStatement("SELECT balance FROM coins WHERE uuid=?")) {
            ps.setString(1, p.getUniqueId().toString());
            try (ResultSet r = ps.executeQuery()) { return r.next() ? r.getLong(1) : 0L; }
        } catch (SQLException e) { throw new IllegalStateException("Balance lookup failed: " + e.getMessage(), e); }
    }

    public synchronized void deposit(Player p, long amount) {
        // This is an upsert. The first deposit inserts the amount as the balance and later ones
        // add to it: 100 plus a deposit of 50 stores 150, where excluded.balance is the 50.
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO coins(uuid, balance) VALUES(?, ?) ON CONFLICT(uuid) DO UPDATE SET balance = balance + excluded.balance")) {
            ps.setString(1, p.getUniqueId().toString());
            ps.setLong(2, amount);
            ps.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException("Deposit failed: " + e.getMessage(), e); }
    }

    /** Takes the coins only when the balance covers them; false changes nothing. */
    public synchronized boolean withdraw(Player p, long amount) {
        // The row is made first so the conditional UPDATE has something to match. The balance test
        // and the subtraction happen in one statement: with 1,000 stored and 1,500 requested, no
        // row matches and the method returns false.
        try (PreparedStatement add = db.prepareStatement("INSERT OR IGNORE INTO coins(uuid) VALUES(?)");
             PreparedStatement ps = db.prepareStatement("UPDATE coins SET balance = balance - ? WHERE uuid=? AND balance >= ?")) {
            add.setString(1, p.getUniqueId().toString());
            add.executeUpdate();
            ps.setLong(1, amount);
            ps.setString(2, p.getUniqueId().toString());
            ps.setLong(3, amount);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) { throw new IllegalStateException("Withdraw failed: " + e.getMessage(), e); }
    }

    @Override public synchronized void close() throws SQLException { db.close(); }
}
