package com.alrotia.engine;

import java.io.File;

/*
 * Mails one attachment from App.emailId through SMTP_HOST:SMTP_PORT.
 */
public class GMailSender {

    private static final String SMTP_HOST = "smtp.gmail.com";
    private static final String SMTP_PORT = "587";

    private String to;
    private String subject;
    private File attachment;

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    // fileName is the base name of filePath in every call, and the mail uses that name.
    public void addAttachment(String fileName, String filePath) {
        attachment = new File(filePath);
    }

    public boolean send() throws Exception {
        EmailAttachmentSender.sendEmailWithAttachments(SMTP_HOST, SMTP_PORT, App.emailId, App.mailPassword,
                to, subject, "", attachment);
        return true;
    }
}
