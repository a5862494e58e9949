/*
 * Leaves hidden tables, columns and functions out of catalogue metadata.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosFunction;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosTable;

/**
 * Both methods take the simulation along with the list and return a list of the same element type.
 */
public interface CocosMetadataFilterService {

    List<CocosTable> filterTables(List<CocosTable> tables, CocosSimulation simulation);

    List<CocosFunction> filterFunctions(List<CocosFunction> functions, CocosSimulation simulation);
}
