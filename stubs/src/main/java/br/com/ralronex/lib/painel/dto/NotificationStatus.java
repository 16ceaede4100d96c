// Stands in for the maker's user panel library (br.com.ralronex.lib.painel): the state a notice
// about a task reports.
package br.com.ralronex.lib.painel.dto;

public enum NotificationStatus {
    STARTED,
    PROGRESS,
    COMPLETED,
    SUCCESS,
    FAILED,
    ERROR
}
