// Stands in for the maker's framework (br.com.ralronex.core): one e-mail to send.
package br.com.ralronex.core.mail.impl;

public class MailParams {

    private final String to;
    private final String subject;
    private final String content;
    private final boolean multipart;
    private final boolean html;

    private MailParams(Builder builder) {
        this.to = builder.to;
        this.subject = builder.subject;
        this.content = builder.content;
        this.multipart = builder.multipart;
        this.html = builder.html;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public boolean isHtml() {
        return html;
    }

    public static class Builder {
        private String to;
        private String subject;
        private String content;
        private boolean multipart;
        private boolean html;

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder multipart(boolean multipart) {
            this.multipart = multipart;
            return this;
        }

        public Builder html(boolean html) {
            this.html = html;
            return this;
        }

        public MailParams build() {
            return new MailParams(this);
        }
    }
}
