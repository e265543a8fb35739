/*
 * Turns the plugin's smtp.* settings into a JavaMail Session and sends plain-text UTF-8 messages
 * through it. createSession checks host, port and sender first and throws IllegalArgumentException
 * naming the bad key, so settings can be reported as invalid before any connection is tried.
 * validateEmail does the strict address check, while send parses its addresses leniently and then
 * blocks in Transport.send until the server answers.
 */
package com.solrelix.CDMstudios.utils;

import com.solrelix.CDMstudios.SMTPEmail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bukkit.configuration.file.FileConfiguration;

public final class SMTPMailer {

    private SMTPMailer() {
    }

    /** Builds a mail session from the smtp.* settings; it does not connect. */
    public static Session createSession(SMTPEmail plugin) throws MessagingException {
        FileConfiguration config = plugin.getConfig();
        String host = config.getString("smtp.host");
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("smtp.host is not set in config.yml.");
        }
        // A missing or non-numeric port reads as 0 and fails this check, as does 0 itself.
        int port = config.getInt("smtp.port");
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("smtp.port must be between 1 and 65535.");
        }
        // The sender is only validated here; send receives it again as its own argument.
        validateEmail(config.getString("smtp.from"), "smtp.from");

        Properties properties = new Properties();
        properties.put("mail.smtp.host", host.trim());
        properties.put("mail.smtp.port", String.valueOf(port));
        // One flag both enables and requires STARTTLS, so with true a server that does not offer
        // it fails the send; an unset key reads as false.
        String starttls = String.valueOf(config.getBoolean("smtp.starttls"));
        properties.put("mail.smtp.starttls.enable", starttls);
        properties.put("mail.smtp.starttls.required", starttls);

        String username = config.getString("smtp.username");
        // Without a username the session has no authenticator and mail.smtp.auth stays unset.
        if (username == null || username.isBlank()) {
            return Session.getInstance(properties);
        }
        String password = config.getString("smtp.password");
        properties.put("mail.smtp.auth", "true");
        // The authenticator captures the credentials read now, so changed settings need a new
        // session.
        return Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
    }

    public static void validateEmail(String address, String label) {
        if (address == null || address.isBlank()) {
            throw new IllegalArgumentException(label + " must not be empty.");
        }
        try {
            // Strict parsing after trimming; "not-an-address" with label smtp.from becomes
            // "smtp.from is not a valid email address: not-an-address".
            new InternetAddress(address.trim(), true).validate();
        } catch (AddressException exception) {
            throw new IllegalArgumentException(label + " is not a valid email address: " + address);
        }
    }

    public static void send(Session session, String from, String to, String replyTo, String subject, String body)
            throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        // Addresses are parsed here without strict checks or trimming; replyTo goes through
        // InternetAddress.parse, so it may hold several comma-separated addresses.
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setReplyTo(InternetAddress.parse(replyTo));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        // Connects with the session's host, port, STARTTLS and credentials, and throws
        // MessagingException if the server refuses or cannot be reached.
        Transport.send(message);
    }
}
