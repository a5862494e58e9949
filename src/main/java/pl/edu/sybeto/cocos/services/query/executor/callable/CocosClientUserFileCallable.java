/*
 * Runs a user query and writes its rows into a zip archive stored in FileStorage under the query
 * id, one entry per chunk of rows. The chunk size comes from per-simulation configuration, and the
 * output format comes from a converter chosen by the query's file type. After every chunk, the
 * number of rows written is persisted as the query offset. A query with a nonzero offset reopens
 * the existing archive, appends to it and continues the entry numbering.
 */
package pl.edu.sybeto.cocos.services.query.executor.callable;

import com.cloudera.beeswax.api.QueryHandle;
import com.google.common.base.Charsets;

import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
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
import pl.edu.sybeto.cocos.services.api.CocosUserFileQueryService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQuotaLimitExceededException;
import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.CocosQueryProcessorService;
import pl.edu.sybeto.cocos.services.query.converters.CocosImpalaHandleResultProvider;
import pl.edu.sybeto.cocos.services.query.converters.CocosQueryResultConverter;
import pl.edu.sybeto.cocos.services.query.converters.CocosResultProvider;
import pl.edu.sybeto.cocos.services.query.storage.FileStorage;

/**
 * Represents user query which outcome will be written to a file in a predefined location.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CocosClientUserFileCallable extends CocosClientCallableBase<CocosUserFileQuery> {

	private static final String ZIP_FIlE_EXTENSION = ".zip";
	@Value("${cocos.query.file.size.key}")
	private String fileSizeKey;
	@Autowired
	private CocosQueryProcessorService queryProcessor;
	@Autowired
	private CocosConfigurationService configurationService;
	@Autowired
	private FileStorage fileStorage;
	@Autowired
	private ApplicationContext context;
	@Autowired
	private CocosUserFileQueryService userFileQueryService;

	/**
	 * Filled by setConverters, where a later converter with the same file type replaces an earlier
	 * one; a file type with no converter makes the convert call fail inside the try, so it
	 * surfaces as CocosQueryErrorException.
	 */
	private Map<CocosFileType, CocosQueryResultConverter> converters = new HashMap<>();
	
	static {
		//configuring truezip to always grow output file
		TConfig conf = TConfig.get();
		// GROW lets TrueZIP extend an existing archive, which the append path in
		// getZipFileOutputStream uses.
		conf.setOutputPreferences(conf.getOutputPreferences().set(FsOutputOption.GROW));
	}

	@Autowired
	public void setConverters(List<CocosQueryResultConverter> converters) {
		for (CocosQueryResultConverter converter : converters) {
			this.converters.put(converter.getSupportedFileType(), converter);
		}
	}

	public CocosClientUserFileCallable(CocosUserFileQuery query) {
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
		// results are written in chunks of fileSize rows, each chunk as a separate entry of the zip file
		CocosFileType filetype = query.getFileType();
		CocosQueryResultConverter converter = converters.get(filetype);
		// A null offset means a fresh run starting at row 0.
		long offset = query.getOffset() != null ? query.getOffset() : 0;
		int fileSize = fetchFileSize(result.getQuery().getSimulation());
		// fileSize must be positive, and this division runs before the try, so a zero size throws
		// ArithmeticException unwrapped. With offset 2500 and fileSize 1000, numbering resumes at
		// entry 2.
		long fileNumber = offset / fileSize;
		try  (ZipOutputStream zipOutputStream = getZipFileOutputStream()){
			while (true) {
				// Each iteration gets a new prototype provider over the same open handle, limited
				// to fileSize rows; the first provider with no rows ends the loop, so an empty
				// result adds no entries.
				CocosImpalaHandleResultProvider resultProvider = context.getBean(CocosImpalaHandleResultProvider.class, handle, fileSize);
				if (!resultProvider.getDataIterator().hasNext()) {
					break;
				}
				Resource fileResource = converter.convert(resultProvider);
				// A chunk that may not fit ends the run before its entry starts, so the archive is
				// closed whole and a resumed run can append to it.
				if (fileStorage.getQuota(query.getUser()).getAvailable() < fileResource.contentLength()) {
					throw new CocosQuotaLimitExceededException("CocosQuota limit has been exceeded");
				}
				String fileName = getFilename(filetype, fileNumber);
				ZipEntry newEntry = new ZipEntry(fileName);
				zipOutputStream.putNextEntry(newEntry);
				IOUtils.copy(fileResource.getInputStream(), zipOutputStream);
				// The offset grows by the rows actually delivered and is stored before the next
				// chunk, so a later run can resume after the last completed entry.
				offset += resultProvider.getDataIterator().getCount().intValue();
				userFileQueryService.updateOffsetInformation(query.getId(), offset);
				zipOutputStream.flush();
				fileNumber++;
			}
		} catch (Throwable e) {
			// A quota failure also aborts the query with QUOTA as initiator; every failure leaves
			// as CocosQueryErrorException, which the base call() records as FAILURE.
			if (e instanceof CocosQuotaLimitExceededException) {
				queryService.abortQuery(query.getId(), CocosQueryAbortInitiator.QUOTA);
			}
			if (e instanceof CocosQueryErrorException) {
				throw (CocosQueryErrorException) e;
			} else {
				throw new CocosQueryErrorException(e);
			}
		} finally {
			// Runs on failure too, storing the offset reached by the last completed chunk.
			userFileQueryService.updateOffsetInformation(query.getId(), offset);
		}

		return result;
	}

	private String getFilename(CocosFileType filetype, long fileNumber) {
	    // Expects the stored file name to end with the four-character zip extension and strips it:
	    // out.zip with entry number 2 and an extension of .csv gives out_2.csv.
	    String fileName = query.getFileName().substring(0, query.getFileName().length() - ZIP_FIlE_EXTENSION.length());
		return fileName + "_" + fileNumber + filetype.getExtension();
	}

	private ZipOutputStream getZipFileOutputStream() throws IOException {
		String fileName = query.getId().toString();
		// append to the existing file if an offset exists instead of overwriting it
		if (query.getOffset() != null && query.getOffset() != 0) {
			 OutputStream stream = fileStorage.appendFile(query.getUser(), fileName);
			 // The existing archive is read and passed to ZipOutputStream, so new entries follow
			 // its current ones in the same file; the reader is closed once it has been read.
			 try (ZipFile zipFile = new ZipFile(fileStorage.readFile(query.getUser(), fileName))) {
				 return new ZipOutputStream(stream, zipFile);
			 }
		} else {
			// A run with no offset starts a new file and encodes entry names as UTF-8. An earlier
			// run that wrote no rows left an empty archive, which a resume renamed to this id.
			fileStorage.deleteFile(query.getUser(), fileName);
			OutputStream stream = fileStorage.createFile(query.getUser(), fileName);
			return new ZipOutputStream(stream, Charsets.UTF_8);
		}
	}

	@Override
	protected void preQuery() {
		// no pre-query logic defined by default
	}
	

}
