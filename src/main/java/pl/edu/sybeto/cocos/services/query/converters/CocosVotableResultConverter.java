/*
 * Registers a Spring component that writes results as VOTABLE, the file type the base class uses
 * to find its writer.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;

@Component
public class CocosVotableResultConverter extends CocosStarTableResultConverter {

    @Override
    public CocosQueryResultFileType getSupportedFileType() {
        return CocosQueryResultFileType.VOTABLE;
    }

}
