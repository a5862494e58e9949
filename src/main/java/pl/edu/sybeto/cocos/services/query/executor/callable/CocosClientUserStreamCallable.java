/*
 * Runs a user query and writes its result as CSV to an output stream obtained from
 * StreamRepository for the query's stream handle, one chunk of rows at a time. The chunk size is
 * read from the same per-simulation configuration key as file output, and only the first chunk
 * carries a header. Unlike file output, no offset is recorded here. The stream is closed on every
 * exit path.
 */
package pl.edu.sybeto.cocos.services.query.executor.callable;

import com.cloudera.beeswax.api.QueryHandle;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQuotaLimitExceededException;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.api.streaming.StreamRepository;
import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;
import pl.edu.sybeto.cocos.services.query.converters.CocosCsvResultconverter;
import pl.edu.sybeto.cocos.services.query.converters.CocosImpalaHandleResultProvider;
import pl.edu.sybeto.cocos.services.query.converters.CocosResultProvider;

/**
 * Represents user query which outcome will be written to streams.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CocosClientUserStreamCallable extends CocosClientCallableBase<CocosUserStreamingQuery> {

	@Value("${cocos.query.file.size.key}")
	private String fileSizeKey;
	@Autowired
	private CocosQueryProcessorService queryProcessor;
	@Autowired
	private CocosConfigurationService configurationService;
	@Autowired
	private ApplicationContext context;
	@Autowired
	private StreamRepository streamRepository;
	@Autowired
	private CocosCsvResultconverter csvResultConverter;

	public CocosClientUserStreamCallable(CocosUserStreamingQuery query) {
		super(query);
	}

	@Override
	protected String getQueryString() {
		return queryProcessor.processQuery(query);
	}

	@Override
	protected String getValidationQueryString() {
		return queryProcessor.processValidationQuery(query);
	}

	private int fetchFileSize(CocosSimulation simulation) {
		ConfigurationDescriptor descriptor = new ConfigurationDescriptor(fileSizeKey).setPrimary(simulation.getBusinessId());
		return configurationService.fetchConfiguration(descriptor, Integer.class);
	}

	@Override
	protected CocosQueryExecution processResults(CocosQueryExecution result, QueryHandle handle) {
		Map<String, Object> parameters = new HashMap<>();
		// only the first chunk is written with a csv header
		parameters.put("csv.noHeader", false);

		try (OutputStream outputStream = streamRepository.getOutputStream(query.getStreamHandle())) {
			while (true) {
				// The chunk size is looked up again on every iteration; each provider reads up to
				// that many further rows from the same handle, and the first empty provider ends
				// the loop.
				CocosResultProvider resultProvider = context.getBean(CocosImpalaHandleResultProvider.class, handle, fetchFileSize(query.getSimulation()));
				if (!resultProvider.getDataIterator().hasNext()) {
					break;
				}
				Resource fileResource = csvResultConverter.convert(resultProvider, parameters);
				// Flipped after the first convert so that later chunks continue the CSV without
				// repeating the header; an empty result writes nothing, not even a header.
				parameters.put("csv.noHeader", true);
				IOUtils.copy(fileResource.getInputStream(), outputStream);
				// Each chunk is flushed to the stream before the next batch is fetched.
				outputStream.flush();
			}
		} catch (Throwable e) {
			// Quota failures also abort the query with QUOTA as initiator; all failures leave as
			// CocosQueryErrorException, which the base call() records as FAILURE.
			if (e instanceof CocosQuotaLimitExceededException) {
				queryService.abortQuery(query.getId(), CocosQueryAbortInitiator.QUOTA);
			}
			if (e instanceof CocosQueryErrorException) {
				throw (CocosQueryErrorException) e;
			} else {
				throw new CocosQueryErrorException(e);
			}
		}

		return result;
	}
}
