/*
 * Plugin entry point: enabling copies the default config.yml if none exists, opens the SQLite
 * registration store in the data folder and gives the email command to EmailCommand, which reaches
 * the store through getEmailStore. Disabling closes the store and only logs a failure to close.
 */
package com.solrelix.CDMstudios;

import com.solrelix.CDMstudios.commands.EmailCommand;
import com.solrelix.CDMstudios.storage.EmailStore;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class SMTPEmail extends JavaPlugin {

    private EmailStore emailStore;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            emailStore = new EmailStore(new File(getDataFolder(), "emails.db"));
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not open the email registration database.", exception);
        }
        getCommand("email").setExecutor(new EmailCommand(this));
    }

    @Override
    public void onDisable() {
        // Null when opening the database failed, so there is nothing to close.
        if (emailStore == null) {
            return;
        }
        try {
            emailStore.close();
        } catch (SQLException exception) {
            getLogger().log(Level.WARNING, "Could not close the email registration database.", exception);
        }
    }

    public EmailStore getEmailStore() {
        return emailStore;
    }
}
