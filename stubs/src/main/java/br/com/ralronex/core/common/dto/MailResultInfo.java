// Stands in for the maker's framework (br.com.ralronex.core): the outcome of sending one e-mail.
package br.com.ralronex.core.common.dto;

public class MailResultInfo {

    private final boolean success;
    private final String message;

    public MailResultInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
