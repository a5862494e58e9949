/*
 * The result file formats, each with its file name suffix.
 */
package pl.edu.sybeto.cocos.services.api.model;

public enum CocosQueryResultFileType implements CocosFileType {
    CSV(".csv"), VOTABLE(".vot"), HDF5(".h5"), GADGET(".hdf5");

    private final String extension;

    CocosQueryResultFileType(String extension) {
        this.extension = extension;
    }

    @Override
    public String getExtension() {
        return extension;
    }
}
