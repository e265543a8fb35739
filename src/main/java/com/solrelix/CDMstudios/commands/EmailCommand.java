/*
 * Handles one chat command that lets players link a verified email address to their account and
 * mail other linked players, and lets admins reload and test the SMTP settings. onCommand routes
 * the first argument to a subcommand. Each subcommand checks its arguments and builds an SMTP
 * session on the server thread, then does database and SMTP work in an async scheduler task, and
 * reports back through reply on the server thread. Registration is two steps: register stores a
 * pending six-digit code and emails it, then verify compares the code and writes the address to
 * EmailStore. Cooldowns, pending codes and in-progress flags are held only in memory, in
 * concurrent maps keyed by player UUID.
 */
package com.solrelix.CDMstudios.commands;

import com.solrelix.CDMstudios.SMTPEmail;
import com.solrelix.CDMstudios.storage.EmailStore;
import com.solrelix.CDMstudios.utils.SMTPMailer;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.mail.Session;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EmailCommand implements CommandExecutor {

    /**
     * Minimum gap between two verification-email requests from the same player.
     */
    private static final long REGISTRATION_COOLDOWN_MILLIS = 60_000L;

    private static final long VERIFICATION_EXPIRY_MILLIS = 10 * 60_000L; // 10 minutes time limit for players

    /**
     * Minimum gap between two player-to-player emails from the same sender.
     */
    private static final long SEND_COOLDOWN_MILLIS = 60_000L;

    private static final int MAX_SUBJECT_LENGTH = 150;
    private static final int MAX_BODY_LENGTH = 4_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SMTPEmail plugin;
    private final EmailStore emailStore;

    /**
     * These maps are read and written both on the server thread and inside async tasks, so they
     * are concurrent maps. pendingRegistrations holds at most one outstanding code per player, and
     * a new register call replaces the old one.
     */
    private final Map<UUID, PendingRegistration> pendingRegistrations = new ConcurrentHashMap<>();
    private final Map<UUID, Long> registrationAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSentAt = new ConcurrentHashMap<>();
    /**
     * Marks players whose verify task is still running, so a second correct code cannot start a
     * second database write.
     */
    private final Map<UUID, Boolean> verifyingPlayers = new ConcurrentHashMap<>();

    public EmailCommand(SMTPEmail plugin) {
        this.plugin = plugin;
        this.emailStore = plugin.getEmailStore();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // reload and test are handled before the Player check so the console can run them; they
        // need only the admin permission.
        if (args.length > 0 && (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("test"))) {
            if (!sender.hasPermission("smtpemail.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to manage SMTP settings.");
                return true;
            }
            manageSmtp(sender, label, args);
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use player email commands.");
            return true;
        }

        if (!player.hasPermission("smtpemail.use")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use in-game email.");
            return true;
        }

        if (args.length == 0) {
            sendUsage(player, label);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "register" -> register(player, label, args);
            case "verify" -> verify(player, label, args);
            case "unregister" -> unregister(player, label, args);
            case "send" -> send(player, label, args);
            default -> sendUsage(player, label);
        }
        return true;
    }

    /**
     * For reload, building a session acts only as a check of the newly loaded config, and the
     * session is discarded. For test, the session is kept and used to send one message from a
     * background task.
     */
    private void manageSmtp(CommandSender sender, String label, String[] args) {
        if (args[0].equalsIgnoreCase("reload")) {
            if (args.length != 1) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " reload");
                return;
            }
            plugin.reloadConfig();
            try {
                SMTPMailer.createSession(plugin);
                sender.sendMessage(ChatColor.GREEN + "SMTP settings reloaded and validated. Use /"
                        + label + " test <email> to send a test message.");
            } catch (IllegalArgumentException | MessagingException exception) {
                sender.sendMessage(ChatColor.RED + "SMTP settings were reloaded but are invalid: "
                        + exception.getMessage());
            }
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " test <email>");
            return;
        }

        // The recipient is checked before the config is reloaded, so a bad address stops the test
        // without touching the settings.
        String recipient = args[1].trim();
        Session session;
        try {
            SMTPMailer.validateEmail(recipient, "Recipient");
            plugin.reloadConfig();
            session = SMTPMailer.createSession(plugin);
        } catch (IllegalArgumentException | MessagingException exception) {
            sender.sendMessage(ChatColor.RED + "SMTP test could not start: " + exception.getMessage());
            return;
        }

        String from = plugin.getConfig().getString("smtp.from").trim();
        sender.sendMessage(ChatColor.YELLOW + "SMTP settings reloaded. Sending a test email to " + recipient + "...");
        // SMTP delivery can block, so it runs off the server thread. Both outcomes are sent back
        // through runTask because the sender should be messaged on the server thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The configured from address is passed in both the third and fifth positions,
                // where player mail passes the sender's registered address in the fifth.
                SMTPMailer.send(session, from, recipient, from, "SMTPEmail test message",
                        "This test message confirms that the SMTP settings for this Minecraft server can send email.");
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ChatColor.GREEN + "SMTP server accepted the test email for " + recipient + "."));
            } catch (MessagingException exception) {
                plugin.getLogger().log(Level.WARNING, "SMTP test email could not be sent.", exception);
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ChatColor.RED + "SMTP test failed. Check the server log and SMTP settings."));
            }
        });
    }

    /**
     * The address and the SMTP session are checked before the cooldown, so a typo or a broken SMTP
     * config does not use up the player's one-minute window.
     */
    private void register(Player player, String label, String[] args) {
        if (args.length != 2) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " register <email>");
            return;
        }

        String email = args[1].trim();
        Session session;
        try {
            SMTPMailer.validateEmail(email, "Email");
            session = SMTPMailer.createSession(plugin);
        } catch (IllegalArgumentException | MessagingException exception) {
            player.sendMessage(ChatColor.RED + exception.getMessage());
            return;
        }

        UUID playerId = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastAttempt = registrationAttempts.get(playerId);
        if (lastAttempt != null && now - lastAttempt < REGISTRATION_COOLDOWN_MILLIS) {
            player.sendMessage(ChatColor.RED + "Please wait before requesting another verification email.");
            return;
        }
        // The cooldown starts when the request is accepted, not when the mail is delivered, so a
        // failed send still blocks a retry for a minute.
        registrationAttempts.put(playerId, now);

        // nextInt(1_000_000) gives 0 to 999999, and %06d zero-pads it; for example 42 becomes
        // "000042". That always gives the six digits that verify requires.
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        String from = plugin.getConfig().getString("smtp.from").trim();

        player.sendMessage(ChatColor.YELLOW + "Requesting email verification...");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The already-registered check needs the database, so it runs here in the async
                // task rather than before scheduling.
                if (emailStore.isRegistered(playerId)) {
                    reply(playerId, ChatColor.RED + "You already have an email registered. Unregister it first.");
                    return;
                }
                // Expiry is counted from when the task runs, not from when the command was typed.
                PendingRegistration pending = new PendingRegistration(email, code,
                        System.currentTimeMillis() + VERIFICATION_EXPIRY_MILLIS);
                // The pending code is stored before the mail is sent, so a quick verify can find
                // it. It is removed again if sending fails.
                pendingRegistrations.put(playerId, pending);
                SMTPMailer.send(session, from, email, from, "Verify your Minecraft email",
                        "Your verification code is " + code + ". It expires in 10 minutes.");
                reply(playerId, ChatColor.GREEN + "Verification email sent. Use /" + label + " verify <code> within 10 minutes.");
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not check the email registration database.", exception);
                reply(playerId, ChatColor.RED + "Could not access email registrations. Contact an administrator.");
            } catch (MessagingException exception) {
                pendingRegistrations.remove(playerId);
                plugin.getLogger().log(Level.WARNING, "Could not send an email verification message.", exception);
                reply(playerId, ChatColor.RED + "Could not send the verification email. Check the server SMTP settings.");
            }
        });
    }

    /**
     * Wrong codes, expiry and the failure limit are checked on the server thread; only the
     * database write runs async.
     */
    private void verify(Player player, String label, String[] args) {
        if (args.length != 2 || !args[1].matches("\\d{6}")) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " verify <six-digit-code>");
            return;
        }

        UUID playerId = player.getUniqueId();
        PendingRegistration pending = pendingRegistrations.get(playerId);
        // An expired entry is removed here, when the player next tries a code.
        if (pending == null || System.currentTimeMillis() > pending.expiresAt) {
            pendingRegistrations.remove(playerId);
            player.sendMessage(ChatColor.RED + "You have no active verification code. Register your email first.");
            return;
        }

        // Each wrong code counts against the same pending entry. The fourth wrong code still
        // leaves it usable, and the fifth deletes it, so a new register is needed.
        if (!pending.code.equals(args[1])) {
            pending.failedAttempts++;
            if (pending.failedAttempts >= 5) {
                // The two-argument remove deletes the entry only if it is still this same object,
                // so a newer registration made meanwhile is kept.
                pendingRegistrations.remove(playerId, pending);
                player.sendMessage(ChatColor.RED + "Too many incorrect codes. Request a new verification email.");
                return;
            }
            player.sendMessage(ChatColor.RED + "That verification code is incorrect.");
            return;
        }

        // putIfAbsent returns null only for the first caller, so only one verify task per player
        // can be running at a time.
        if (verifyingPlayers.putIfAbsent(playerId, Boolean.TRUE) != null) {
            player.sendMessage(ChatColor.YELLOW + "Your registration is already being verified.");
            return;
        }

        String playerName = player.getName();
        player.sendMessage(ChatColor.YELLOW + "Verifying your email...");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (emailStore.isRegistered(playerId)) {
                    pendingRegistrations.remove(playerId, pending);
                    reply(playerId, ChatColor.RED + "You already have an email registered.");
                    return;
                }
                // pending.email is the address the code was mailed to; a later register call does
                // not change this captured object.
                emailStore.register(playerId, playerName, pending.email);
                pendingRegistrations.remove(playerId, pending);
                reply(playerId, ChatColor.GREEN + "Your email has been verified and registered.");
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not save an email registration.", exception);
                // A failed write leaves the pending code in place, so the player can try verify
                // again before it expires.
                reply(playerId, ChatColor.RED + "Could not save your registration. The email may already be in use.");
            } finally {
                // Cleared in finally so that a database error does not leave the player stuck as
                // already verifying.
                verifyingPlayers.remove(playerId);
            }
        });
    }

    /**
     * Takes no arguments; anything extra only shows the usage line.
     */
    private void unregister(Player player, String label, String[] args) {
        if (args.length != 1) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " unregister");
            return;
        }

        UUID playerId = player.getUniqueId();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (emailStore.unregister(playerId)) {
                    // Once an address is removed, any outstanding code is dropped as well, so an
                    // old code cannot register again later.
                    pendingRegistrations.remove(playerId);
                    reply(playerId, ChatColor.GREEN + "Your email registration has been removed.");
                } else {
                    reply(playerId, ChatColor.YELLOW + "You do not have a registered email.");
                }
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not remove an email registration.", exception);
                reply(playerId, ChatColor.RED + "Could not remove your registration. Contact an administrator.");
            }
        });
    }

    /**
     * The search for the separator starts at index 3, so args[2] is always the first subject word,
     * even when it is "--". For example, send Alex Hi there -- see you gives separator 4, subject
     * "Hi there" and body "see you".
     */
    private void send(Player player, String label, String[] args) {
        int separator = -1;
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--")) {
                separator = i;
                break;
            }
        }

        // Five arguments is the smallest valid form: send, player, one subject word, "--", one
        // body word. separator <= 2 also covers -1, when no "--" is found. A "--" at the end means
        // there are no body words.
        if (args.length < 5 || separator <= 2 || separator == args.length - 1) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " send <player> <subject...> -- <message...>");
            return;
        }

        String recipientName = args[1];
        // The name is compared without case, so the sender's own name in any capitals is refused.
        if (recipientName.equalsIgnoreCase(player.getName())) {
            player.sendMessage(ChatColor.RED + "You cannot email yourself.");
            return;
        }

        String subject = join(args, 2, separator);
        String body = join(args, separator + 1, args.length);
        // The limits apply to the joined text, spaces included, before the sender's name is added
        // to the body.
        if (subject.length() > MAX_SUBJECT_LENGTH || body.length() > MAX_BODY_LENGTH) {
            player.sendMessage(ChatColor.RED + "Subject limit is 150 characters; message limit is 4000 characters.");
            return;
        }

        Session session;
        try {
            session = SMTPMailer.createSession(plugin);
        } catch (IllegalArgumentException | MessagingException exception) {
            player.sendMessage(ChatColor.RED + exception.getMessage());
            return;
        }

        String from = plugin.getConfig().getString("smtp.from").trim();

        UUID senderId = player.getUniqueId();
        String senderName = player.getName();
        long now = System.currentTimeMillis();
        Long previousSend = lastSentAt.get(senderId);
        // Ceiling division keeps the wait shown from reading 0 too early. For example, 15_500 ms
        // after the last send, (60_000 - 15_500 + 999) / 1_000 = 45 seconds.
        if (previousSend != null && now - previousSend < SEND_COOLDOWN_MILLIS) {
            long secondsRemaining = (SEND_COOLDOWN_MILLIS - (now - previousSend) + 999) / 1_000;
            player.sendMessage(ChatColor.RED + "Please wait " + secondsRemaining + " seconds before sending another email.");
            return;
        }
        // The time is recorded before the async lookups, so sends refused for no registration or
        // an unknown recipient still start the cooldown.
        lastSentAt.put(senderId, now);
        player.sendMessage(ChatColor.YELLOW + "Sending email to " + recipientName + "...");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // A null result means the sender has no registered address; sending needs the
                // sender to have one.
                String senderEmail = emailStore.getEmail(senderId);
                if (senderEmail == null) {
                    reply(senderId, ChatColor.RED + "Register and verify your email first with /" + label + " register <email>.");
                    return;
                }

                String recipientEmail = emailStore.getEmailForPlayer(recipientName);
                if (recipientEmail == null) {
                    reply(senderId, ChatColor.RED + "That player has not registered an email.");
                    return;
                }

                // The fixed prefix names the sending player, because the mail goes out from the
                // server's configured address.
                String messageBody = "Email from Minecraft player " + senderName + ":\n\n" + body;
                SMTPMailer.send(session, from, recipientEmail, senderEmail, subject, messageBody);
                reply(senderId, ChatColor.GREEN + "Email sent to " + recipientName + ".");
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not look up an email registration.", exception);
                reply(senderId, ChatColor.RED + "Could not access email registrations. Contact an administrator.");
            } catch (MessagingException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not deliver an in-game email.", exception);
                reply(senderId, ChatColor.RED + "Email delivery failed. Check the server SMTP settings.");
            }
        });
    }

    /**
     * Rebuilds words with single spaces from args[start] up to, not including, args[end]. It needs
     * start < end, because args[start] is read first; send's checks make sure of this for both
     * calls.
     */
    private String join(String[] args, int start, int end) {
        StringBuilder result = new StringBuilder(args[start]);
        for (int i = start + 1; i < end; i++) {
            result.append(' ').append(args[i]);
        }
        return result.toString();
    }

    /**
     * Looks the player up again by UUID on the server thread, since they may have logged off while
     * the async task ran; if they are offline, the message is dropped.
     */
    private void reply(UUID playerId, String message) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendMessage(message);
            }
        });
    }

    private void sendUsage(Player player, String label) {
        player.sendMessage(ChatColor.YELLOW + "Email commands:");
        player.sendMessage(ChatColor.YELLOW + "/" + label + " register <email>");
        player.sendMessage(ChatColor.YELLOW + "/" + label + " verify <six-digit-code>");
        player.sendMessage(ChatColor.YELLOW + "/" + label + " unregister");
        player.sendMessage(ChatColor.YELLOW + "/" + label + " send <player> <subject...> -- <message...>");
        // The admin lines are shown only to holders of the permission that onCommand checks for
        // reload and test.
        if (player.hasPermission("smtpemail.admin")) {
            player.sendMessage(ChatColor.YELLOW + "/" + label + " reload");
            player.sendMessage(ChatColor.YELLOW + "/" + label + " test <email>");
        }
    }

    /**
     * Data for one outstanding code. email, code and expiresAt are fixed. failedAttempts is the
     * only changing field, and only verify raises it.
     */
    private static final class PendingRegistration {
        private final String email;
        private final String code;
        private final long expiresAt;
        private int failedAttempts;

        private PendingRegistration(String email, String code, long expiresAt) {
            this.email = email;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }
}
