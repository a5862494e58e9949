/*
 * Runs queries for one executor configuration on a thread pool that never queues work: each
 * submission either gets a thread or is refused. A query is taken from the service for this
 * business id, the starting event is published, and the task is submitted. The caller is then
 * blocked until the task reports that it has started, and the future is then registered so the
 * query can be terminated. A priority change shuts the pool down and marks the executor obsolete;
 * any other change resizes the pool in place.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryService;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.query.events.CocosQueryExecutionStartingEvent;
import pl.edu.sybeto.cocos.services.query.executor.callable.CocosCallable;
import pl.edu.sybeto.cocos.services.query.executor.callable.CocosCallableFactory;
import pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration;
import pl.edu.sybeto.cocos.services.query.termination.ExecutionManagerPreparator;

@Component
@Scope("prototype")
public class CocosThreadPoolQueryExecutorImpl implements CocosQueryExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocosThreadPoolQueryExecutorImpl.class);

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private CocosQueryService queryService;

    @Autowired
    private CocosCallableFactory callableFactory;

    private ThreadPoolExecutor executor;
    private final CocosExecutorConfiguration configuration;
    /**
     * Becomes true only in changeConfiguration and never goes back to false.
     */
    private boolean obsolete = false;

    @Autowired
    private ExecutionManagerPreparator terminationPreparator;

    /**
     * Prototype scope gives a new instance and pool for each configuration passed to getBean.
     */
    public CocosThreadPoolQueryExecutorImpl(CocosExecutorConfiguration configuration) {
        this.configuration = configuration;
        ThreadPoolExecutorFactoryBean executorFactoryBean = new ThreadPoolExecutorFactoryBean();
        executorFactoryBean.setCorePoolSize(1);
        executorFactoryBean.setThreadNamePrefix(configuration.getBusinessId());
        executorFactoryBean.setMaxPoolSize(configuration.getThreadPoolSize());
        // With no queue capacity, a submission past the maximum number of busy threads fails at
        // once with RejectedExecutionException instead of waiting.
        executorFactoryBean.setQueueCapacity(0);
        executorFactoryBean.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        executorFactoryBean.setThreadPriority(configuration.getPriority());
        executorFactoryBean.afterPropertiesSet();
        executor = (ThreadPoolExecutor) executorFactoryBean.getObject();
    }

    @Override
    public boolean isAvailable() {
        // For example, with a pool size of 2 and two active threads, this returns false until one
        // finishes.
        return executor.getActiveCount() < executor.getMaximumPoolSize() && !obsolete;
    }

    @Override
    public boolean isObsolete() {
        return obsolete;
    }

    @Override
    public boolean executeNextQuery() {
        // A query is taken from the service only while a thread is free, as one the pool then
        // refused would stay STARTING without running.
        if (!isAvailable()) {
            return false;
        }
        Optional<CocosQuery> nextQuery = queryService.getNextQuery(configuration.getBusinessId());
        if (!nextQuery.isPresent()) {
            return false;
        }
        CocosQuery next = nextQuery.get();
        try {
            // Counted down by the task once it starts, which lets submission wait for the query to
            // begin.
            CountDownLatch startedSignal = new CountDownLatch(1);
            CocosCallable callable = callableFactory.createCallable(next);
            callable.setStartedCallback(q -> startedSignal.countDown());
            // Published before submission, so listeners see the starting event even if the pool
            // then refuses the task.
            eventPublisher.publishEvent(new CocosQueryExecutionStartingEvent(next));
            Future<Void> future = executor.submit(callable);
            // Blocks the caller while it holds the executor lock, so no other submission to this
            // executor can happen until this query starts.
            startedSignal.await();
            terminationPreparator.registerExecutionManager(next, future);
        } catch (RejectedExecutionException e) {
            LOGGER.debug("Task queue is full. Cannot execute new query", e);
            return false;
        } catch (InterruptedException e) {
            LOGGER.warn("Wait for thread interrupted", e);
        }
        return true;
    }

    @Override
    public void stop() {
        executor.shutdownNow();
    }

    @Override
    public CocosExecutorConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void changeConfiguration(CocosExecutorConfiguration conf) {
        // Shutdown lets running queries finish but takes no new ones, and the obsolete flag makes
        // isAvailable false.
        if (changesRequiresRestart(conf)) {
            obsolete = true;
            executor.shutdown();
        } else {
            // Both sizes are set to the same value, so every thread of the new size may stay
            // alive; the maximum is raised first, as the pool refuses a core size above it.
            executor.setMaximumPoolSize(Math.max(executor.getMaximumPoolSize(), conf.getThreadPoolSize()));
            executor.setCorePoolSize(conf.getThreadPoolSize());
            executor.setMaximumPoolSize(conf.getThreadPoolSize());
        }
    }

    /**
     * Compares against the configuration given at construction, since that field is never
     * replaced.
     */
    private boolean changesRequiresRestart(CocosExecutorConfiguration conf) {
        return !conf.getPriority().equals(getConfiguration().getPriority());
    }

}
