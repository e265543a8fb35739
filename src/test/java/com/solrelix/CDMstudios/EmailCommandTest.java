/*
 * Each test starts a GreenMail SMTP server on a free port, writes a config.yml pointing the plugin
 * at it and boots a Host that loads and enables the plugin. Tests then type command lines and read
 * the replies from the said queue. Mail the plugin sends is read back from GreenMail to pull out
 * the six-digit verification code and check subjects, bodies and reply-to addresses. Teardown
 * stops the Host before GreenMail so sends still running can finish.
 */
package com.solrelix.CDMstudios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Runs /email on the stand-in host, with GreenMail as the SMTP server that config.yml names. */
class EmailCommandTest {

    /**
     * Every line the Host prints, already prefixed with the receiving sender's name; run consumes
     * it in order.
     */
    private final BlockingQueue<String> said = new LinkedBlockingQueue<>();
    /**
     * A dynamic port keeps runs from clashing over a fixed SMTP port.
     */
    private final GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    @TempDir
    Path plugins;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        mail.start();
        Files.createDirectories(plugins.resolve("SMTPEmail"));
        // Written before the Host exists, so saveDefaultConfig finds a file and keeps this one
        // instead of the packaged default.
        writeConfig(mail.getSmtp().getPort(), "server@example.com");
        host = new Host(plugins.toFile(), said::add);
    }

    @AfterEach
    void stop() throws Exception {
        // Host first: its stop waits for async tasks, which may still be talking to GreenMail.
        host.stop();
        mail.stop();
    }

    private void writeConfig(int port, String from) throws Exception {
        // No username and no starttls key, so the session uses neither authentication nor
        // STARTTLS.
        Files.writeString(plugins.resolve("SMTPEmail/config.yml"),
                "smtp:\n  host: localhost\n  port: " + port + "\n  from: " + from + "\n");
    }

    /** Types the line; returns all that was said until its sender is told the expected text. */
    private String run(String line, String expected) throws InterruptedException {
        host.dispatch(line);
        // The trailing space makes "Alice " match only Alice's lines, not those of a player whose
        // name merely starts with Alice.
        String sender = line.split(" ")[0] + " ";
        StringBuilder told = new StringBuilder();
        // Each wait lasts up to ten seconds; lines for other senders are kept in the transcript
        // rather than discarded.
        for (String message; (message = said.poll(10, TimeUnit.SECONDS)) != null; ) {
            told.append(message).append('\n');
            if (message.startsWith(sender) && message.contains(expected)) {
                return told.toString();
            }
        }
        // fail always throws; returning its value only satisfies the compiler.
        return fail(told + sender + "was not told: " + expected);
    }

    private MimeMessage mailTo(String address) throws Exception {
        MimeMessage last = null;
        for (MimeMessage message : mail.getReceivedMessages()) {
            // A later match replaces an earlier one, so after repeated registrations the newest
            // mail and code are used.
            if (message.getAllRecipients()[0].toString().equals(address)) {
                last = message;
            }
        }
        return last;
    }

    private String codeFor(String address) throws Exception {
        // A standalone run of exactly six digits in the body is taken as the code.
        Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher(GreenMailUtil.getBody(mailTo(address)));
        assertTrue(code.find());
        return code.group();
    }

    private void registerAndVerify(String player, String address) throws Exception {
        run(player + " email register " + address, "Verification email sent");
        run(player + " email verify " + codeFor(address), "verified and registered");
    }

    @Test
    void startsAndGivesPlayersTheUsage(@TempDir Path fresh) throws Exception {
        // Not awaited: the server thread runs lines in order, so Alice's usage lines are already
        // in the transcript when the console's reply arrives.
        host.dispatch("Alice email");
        String told = run("console email unregister", "Only players can use");
        assertTrue(told.contains("Alice §e/email send <player> <subject...> -- <message...>"));
        // Alice lacks the reload permission, so her usage must not list it.
        assertFalse(told.contains("/email reload"));
        run("Alice email reload", "You do not have permission");
        assertTrue(Files.exists(plugins.resolve("SMTPEmail/emails.db")));

        // A fresh folder has no config.yml, so enabling copies the packaged default, whose sender
        // is checked next.
        new Host(fresh.toFile(), said::add).stop();
        assertTrue(Files.readString(fresh.resolve("SMTPEmail/config.yml")).contains("from: minecraft@example.com"));
    }

    @Test
    void registerMailsASixDigitCode() throws Exception {
        run("Alice email register alice@example.com", "Verification email sent");
        assertEquals("Verify your Minecraft email", mailTo("alice@example.com").getSubject());
        assertEquals(6, codeFor("alice@example.com").length());
    }

    @Test
    void verifyStoresTheRegistrationAndAnAddressBelongsToOnePlayer() throws Exception {
        registerAndVerify("Alice", "alice@example.com");
        run("Bob email register alice@example.com", "Verification email sent");
        // Bob's code is valid, but the address already belongs to Alice, so storing it fails.
        run("Bob email verify " + codeFor("alice@example.com"), "The email may already be in use.");
    }

    @Test
    void fiveWrongCodesEndThePendingRegistration() throws Exception {
        run("Alice email register alice@example.com", "Verification email sent");
        String code = codeFor("alice@example.com");
        // Any six-digit value other than the real code counts as wrong.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // Four wrong tries are answered as incorrect; the fifth ends the pending code, so even the
        // right one is no longer accepted.
        for (int i = 0; i < 4; i++) {
            run("Alice email verify " + wrong, "incorrect");
        }
        run("Alice email verify " + wrong, "Too many incorrect codes.");
        run("Alice email verify " + code, "You have no active verification code.");
    }

    @Test
    void unregisterRemovesTheRegistration() throws Exception {
        registerAndVerify("Alice", "alice@example.com");
        run("Alice email unregister", "has been removed");
        run("Alice email unregister", "do not have a registered email");
    }

    @Test
    void sendMailsTheRecipientWhateverTheCaseOfTheName() throws Exception {
        registerAndVerify("Alice", "alice@example.com");
        registerAndVerify("Bob", "bob@example.com");
        // The reply echoes the name as typed while the mail must still reach Bob's address.
        run("Alice email send bOB Meet up -- At spawn at noon", "Email sent to bOB.");
        MimeMessage message = mailTo("bob@example.com");
        assertEquals("Meet up", message.getSubject());
        assertEquals("alice@example.com", ((InternetAddress) message.getReplyTo()[0]).getAddress());
        // The body arrives with CRLF line ends, hence the \r\n pairs.
        assertTrue(GreenMailUtil.getBody(message).contains("Email from Minecraft player Alice:\r\n\r\nAt spawn at noon"));
    }

    @Test
    void secondRegisterOrSendInsideTheMinuteMustWait() throws Exception {
        run("Alice email register alice@example.com", "Verification email sent");
        // The first send is refused because Alice is unverified; the second, still inside the
        // minute, is told to wait instead.
        run("Alice email register alice@example.com", "Please wait before requesting");
        run("Alice email send Bob Hi -- there", "Register and verify your email first");
        run("Alice email send Bob Hi -- there", "seconds before sending");
    }

    @Test
    void badInputIsRefused() throws Exception {
        run("Alice email send Bob no separator here", "Usage: /email send");
        run("Alice email send alice Hi -- there", "You cannot email yourself.");
        // 151 characters is one over the limit.
        run("Alice email send Bob " + "s".repeat(151) + " -- there", "Subject limit is 150 characters");
        run("Alice email send Bob Hi -- " + "b".repeat(4001), "Subject limit is 150 characters");
        run("Alice email register not-an-address", "Email is not a valid email address");
    }

    @Test
    void reloadValidatesTheSettings() throws Exception {
        // The console passes every permission check on the Host.
        run("console email reload", "SMTP settings reloaded and validated.");
        writeConfig(0, "server@example.com");
        // Port 0 fails createSession's range check, and reload reports its message.
        run("console email reload", "are invalid: smtp.port must be between 1 and 65535.");
        writeConfig(25, "not-an-address");
        run("console email reload", "are invalid: smtp.from is not a valid email address");
    }

    @Test
    void testMailsTheGivenAddress() throws Exception {
        // The console can mail any address without registering.
        run("console email test admin@example.com", "accepted the test email");
        assertEquals("SMTPEmail test message", mailTo("admin@example.com").getSubject());
    }
}
