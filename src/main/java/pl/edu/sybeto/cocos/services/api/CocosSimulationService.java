/*
 * The simulations.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.List;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;

/**
 * Takes no filter or paging and returns a plain list.
 */
public interface CocosSimulationService {

    List<CocosSimulation> getSimulations();
}
