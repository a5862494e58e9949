/*
 * Kinds of statistics report; each generator bean handles one.
 */
package pl.edu.sybeto.cocos.services.api.model.statistics;

public enum ReportType {
    QUERIES, USERS, QUOTES
}
