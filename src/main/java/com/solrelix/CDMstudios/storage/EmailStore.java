/*
 * Keeps one row per player (UUID, name, address) in a SQLite table created on construction, over a
 * single JDBC connection that every public method shares under the object's lock. Lookups go
 * through findEmail and every statement through prepare, which binds its values as strings.
 */
package com.solrelix.CDMstudios.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/** Verified email registrations in a SQLite file; one address belongs to one player. */
public class EmailStore {

    private final Connection connection;

    public EmailStore(File file) throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
        try (Statement statement = connection.createStatement()) {
            // PRIMARY KEY on player_id and UNIQUE on email make register throw SQLException for a
            // player already stored or an address another player holds; NOCASE lets name lookups
            // ignore case, so "bOB" finds "Bob".
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS registrations ("
                    + "player_id TEXT PRIMARY KEY, "
                    + "player_name TEXT NOT NULL COLLATE NOCASE, "
                    + "email TEXT NOT NULL UNIQUE)");
        }
    }

    public synchronized boolean isRegistered(UUID playerId) throws SQLException {
        return getEmail(playerId) != null;
    }

    public synchronized void register(UUID playerId, String playerName, String email) throws SQLException {
        try (PreparedStatement statement = prepare(
                "INSERT INTO registrations (player_id, player_name, email) VALUES (?, ?, ?)",
                playerId.toString(), playerName, email)) {
            statement.executeUpdate();
        }
    }

    public synchronized boolean unregister(UUID playerId) throws SQLException {
        try (PreparedStatement statement = prepare("DELETE FROM registrations WHERE player_id = ?", playerId.toString())) {
            // True only when a row existed; an unknown player gives false.
            return statement.executeUpdate() > 0;
        }
    }

    public synchronized String getEmail(UUID playerId) throws SQLException {
        return findEmail("player_id", playerId.toString());
    }

    public synchronized String getEmailForPlayer(String playerName) throws SQLException {
        return findEmail("player_name", playerName);
    }

    public synchronized void close() throws SQLException {
        connection.close();
    }

    /**
     * The column name is pasted into the SQL while the value is bound, so this is only called with
     * the fixed names player_id and player_name.
     */
    private String findEmail(String column, String value) throws SQLException {
        try (PreparedStatement statement = prepare("SELECT email FROM registrations WHERE " + column + " = ?", value);
             ResultSet result = statement.executeQuery()) {
            // Player names are not unique, so with several matching rows the first one returned
            // wins; no row gives null.
            return result.next() ? result.getString(1) : null;
        }
    }

    /**
     * Binds the values in order to placeholders 1, 2, and so on; the caller must close the
     * returned statement.
     */
    private PreparedStatement prepare(String sql, String... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setString(i + 1, values[i]);
        }
        return statement;
    }
}
