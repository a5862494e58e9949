/*
 * Executor statistics.
 */
package pl.edu.sybeto.cocos.services.api;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.executor.CocosExecutor;
import pl.edu.sybeto.cocos.services.api.utils.filter.ExecutorFilter;

/**
 * Executors are listed only as a Spring Data page narrowed by an ExecutorFilter; the interface has
 * no lookup by id.
 */
public interface CocosExecutorService {

    Page<CocosExecutor> fetchAll(ExecutorFilter filter, Pageable pageable);
}
