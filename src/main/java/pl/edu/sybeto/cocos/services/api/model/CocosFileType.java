/*
 * A file format a result can be written in; the formats are the constants of
 * CocosQueryResultFileType, which the converters report.
 */
package pl.edu.sybeto.cocos.services.api.model;

public interface CocosFileType {

    String name();

    /**
     * File name suffix with its dot, e.g. ".csv".
     */
    String getExtension();
}
