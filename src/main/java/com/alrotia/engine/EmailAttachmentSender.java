/*
 * Builds and sends a two-part MIME mail: a plain-text body followed by one file attachment, sent
 * from the same user address it authenticates with. The SMTP session is configured per call from a
 * fresh Properties map, so nothing is kept between sends.
 */
package com.alrotia.engine;

import android.preference.PreferenceManager;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailAttachmentSender {

    // Sends one mail with one attachment by authenticated SMTP, using STARTTLS when offered; throws on failure.
    // The MailServer setting (host:port), when set, replaces host and port.
    public static void sendEmailWithAttachments(String host, String port, String user, String password,
            String to, String subject, String body, File attachment) throws Exception {
        String server = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(STR.MAIL_SERVER, "").trim();
        if (!server.equals("")) {
            // A MailServer value such as host:465 splits into host and 465, and any part after a
            // second colon is dropped; only the whole value is trimmed, not its two parts.
            host = server.split(":")[0];
            port = server.split(":")[1];
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress(user));
        // InternetAddress.parse accepts a comma-separated list, so to may name several recipients.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject);
        msg.setSentDate(new Date());

        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        MimeBodyPart file = new MimeBodyPart();
        file.attachFile(attachment);
        msg.setContent(new MimeMultipart(text, file));

        // Transport.send with user and password connects, authenticates and closes for this one
        // message; the Session has no Authenticator of its own.
        Transport.send(msg, user, password);
    }
}
