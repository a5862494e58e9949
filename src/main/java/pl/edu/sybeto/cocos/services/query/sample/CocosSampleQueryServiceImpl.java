/*
 * Collects the sample queries configured for one simulation. It asks the configuration service for
 * every expanded configuration that matches a "sampleQueries" descriptor whose primary key is the
 * simulation id. It reads each configuration's value as a raw list, flattens those lists in order
 * into one stream and casts each element to CocosSampleQuery. When no configuration matches, the
 * result is an empty list.
 */
package pl.edu.sybeto.cocos.services.query.sample;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.CocosSampleQueryService;
import pl.edu.sybeto.cocos.services.api.model.CocosSampleQuery;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;

@Service
public class CocosSampleQueryServiceImpl implements CocosSampleQueryService {
    @Autowired
    private CocosConfigurationService configurationProvider;

    @Override
    public List<CocosSampleQuery> fetchSampleQueries(String simulationBusinessId){
        ConfigurationDescriptor descriptor = new ConfigurationDescriptor("sampleQueries").setPrimary(simulationBusinessId);
        List<CocosConfiguration<List>> configurations = configurationProvider.fetchExpandedConfigurations(descriptor, List.class);
        Stream<CocosSampleQuery> stream = configurations.stream()
                .map(conf -> conf.getConfiguration())
                .flatMap(list -> list.stream())
                .map(CocosSampleQuery.class::cast)
                ;
        return stream.collect(Collectors.toList());
    }
}
