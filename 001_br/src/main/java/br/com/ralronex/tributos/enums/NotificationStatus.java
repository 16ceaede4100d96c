package br.com.ralronex.tributos.enums;

/**
 * Status of the notifications sent while the printing-house file of a calculation batch is built:
 * PROGRESS carries the percentage done, SUCCESS and ERROR close the run.
 */
public enum NotificationStatus {
    PROGRESS,
    SUCCESS,
    ERROR
}
