/*
 * State of a report request: pending until its result is generated.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics.request;

public enum ReportStatus {
    PENDING, COMPLETED
}
