package pl.edu.sybeto.cocos.services.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.CocosMetadataFilterService;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosColumn;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosFunction;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosTable;

/**
 * Implementation of {@link CocosMetadataFilterService} that filters metadata using
 * {@link CocosConfigurationService}. Tables, columns and functions listed in the hide
 * configuration for given simulation are left out of the result.
 */
@Component
public class CocosConfigurationMetadataFilterServiceImpl implements CocosMetadataFilterService {
    
    @Autowired
    private CocosConfigurationService configurationService;

    @Value("${cocos.metadata.hide.key}")
    private String metadataHideKey;

    @Override
    public List<CocosTable> filterTables(List<CocosTable> tables, CocosSimulation simulation) {
        List<CocosTable> filteredTables = new ArrayList<>();
        for (CocosTable table : tables) {
            List<String> metadataHide = fetchMetadataHideConfiguration(table.getName(), simulation);
            // no hidden columns for this table
            if (metadataHide == null) {
                filteredTables.add(table);
                continue;
            }
            // filter out columns set as hidden for this table
            if (!metadataHide.isEmpty()) {// otherwise all columns hidden so table omitted
                // A non-null but empty hide list drops the whole table; a non-empty list keeps the
                // table minus the named columns, so even hiding every column by name still keeps
                // an empty table.
                Set<CocosColumn> columns = table.getColumns().stream()
                        .filter(col -> !metadataHide.contains(col.getName()))
                        .collect(Collectors.toSet());
                // A copy carries the kept columns, so the caller's (cached) table stays whole; the
                // TreeSet re-sorts them by CocosColumn's natural order, which the stream loses.
                CocosTable filtered = new CocosTable();
                filtered.setId(table.getId());
                filtered.setName(table.getName());
                filtered.setColumns(new TreeSet<>(columns));
                filteredTables.add(filtered);
            }
        }
        return filteredTables;
    }

    @Override
    public List<CocosFunction> filterFunctions(List<CocosFunction> functions, CocosSimulation simulation) {
        // Any hide configuration found for a function name, empty or not, removes the function;
        // only a null lookup keeps it.
        return functions.stream()
                .filter(func -> fetchMetadataHideConfiguration(func.getName(), simulation) == null)
                .collect(Collectors.toList());
    }

    /**
     * Lookup is keyed by the configured hide key, the metadata name as primary and the simulation
     * business id as secondary, which is null when no simulation is given.
     */
    private List<String> fetchMetadataHideConfiguration(String metadataName, CocosSimulation simulation) {
        return configurationService.fetchConfiguration(
                new ConfigurationDescriptor(metadataHideKey)
                        .setPrimary(metadataName)
                        .setSecondary(simulation == null ? null : simulation.getBusinessId()),
                List.class);
    }

}
