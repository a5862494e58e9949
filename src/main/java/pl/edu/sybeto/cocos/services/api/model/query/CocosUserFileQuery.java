/*
 * A user's query written to a zip file in the user's storage. The offset counts the rows
 * already written, so an ordered query can be resumed; fileSize is in bytes.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;

/**
 * Query written to a file in the user's storage. The file's name, type, size and written-row
 * offset are stored on the query row.
 */
@Entity
@DiscriminatorValue("CocosUserFileQuery")
public class CocosUserFileQuery extends CocosUserQueryBase {

    private static final long serialVersionUID = 1L;

    private String fileName;

    /**
     * Stored through FileTypeConverter as a constant name, not through default enum handling.
     */
    @Convert(converter = FileTypeConverter.class)
    private CocosFileType fileType;

    /**
     * Size in bytes; null until it is set.
     */
    private Long fileSize;

    /**
     * Mapped to the column fileOffset; a column named offset would clash with the SQL keyword
     * OFFSET in dialects that reserve it.
     */
    @Column(name = "fileOffset")
    private Long offset;

    /**
     * Primitive, so a new query is not resumable until set.
     */
    private boolean resumable;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public CocosFileType getFileType() {
        return fileType;
    }

    public void setFileType(CocosFileType fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    /**
     * Stores the file type by its constant name.
     */
    public static class FileTypeConverter implements AttributeConverter<CocosFileType, String> {

        /**
         * Writes the constant's name; null is stored as null.
         */
        @Override
        public String convertToDatabaseColumn(CocosFileType type) {
            return type == null ? null : type.name();
        }

        @Override
        public CocosFileType convertToEntityAttribute(String name) {
            // Reads back through CocosQueryResultFileType.valueOf, so a stored name must be one of
            // that enum's constants; any other name throws IllegalArgumentException on load.
            return name == null ? null : CocosQueryResultFileType.valueOf(name);
        }
    }
}
