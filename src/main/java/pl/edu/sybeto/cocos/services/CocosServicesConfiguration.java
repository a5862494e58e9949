/*
 * The Spring configuration of the services: component scan (older-version classes left out), the
 * settings from cocos.properties, PostgreSQL and JPA with two repository scans and the seed rows,
 * the JPA transaction manager as default plus the Impala one, the Impala client pool, caches, an
 * executor for @Async work and a separate maintenance scheduler, class-based proxies, @Secured
 * method security with the user service as authentication provider, mail, confirmable actions,
 * statistics report definitions and the hdfs storage profile's file system.
 */
package pl.edu.sybeto.cocos.services;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.hadoop.fs.FileSystem;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.cloudera.beeswax.api.BeeswaxService;

import pl.edu.sybeto.cocos.services.api.ConfirmableActionType;
import pl.edu.sybeto.cocos.services.api.model.ConfirmableActionDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ColumnValuesDataProvider;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportColumnDefinition;
import pl.edu.sybeto.cocos.services.api.model.statistics.definition.ReportDefinition;
import pl.edu.sybeto.cocos.services.confirmation.ConfirmableActionServiceImpl;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaClientHolder;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaPooledObjectFactory;
import pl.edu.sybeto.cocos.services.database.impala.ImpalaTransationManager;
import pl.edu.sybeto.cocos.services.mailSender.FileTemplateMessageDao;
import pl.edu.sybeto.cocos.services.maintenance.CocosInitialQueriesFixer;
import pl.edu.sybeto.cocos.services.statistics.definition.columns.QueriesStatusesProvider;
import pl.edu.sybeto.cocos.services.statistics.definition.columns.QueriesTypesProvider;
import pl.edu.sybeto.cocos.services.statistics.definition.columns.SimulationsProvider;
import pl.edu.sybeto.cocos.services.statistics.definition.columns.UserDomainProvider;
import pl.edu.sybeto.cocos.services.statistics.definition.columns.UserRoleProvider;
import pl.edu.sybeto.cocos.services.statistics.definition.columns.UsersProvider;
import pl.edu.sybeto.cocos.services.statistics.definition.generator.QueriesReportGenerator;
import pl.edu.sybeto.cocos.services.statistics.definition.generator.UsersAuditReportGenerator;
import pl.edu.sybeto.cocos.services.statistics.definition.generator.UsersQuotesUsageReportGenerator;
import pl.edu.sybeto.cocos.services.statistics.repositories.ReportRepositoryFactoryBean;
import pl.edu.sybeto.cocos.services.user.CocosUserServiceImpl;
import pl.edu.sybeto.cocos.services.user.security.CocosUserDetailsManager;

@Configuration
@PropertySource("classpath:cocos.properties")
// Older versions of the executor and result parts would build a second set of executors next to
// their newer replacements (see README).
@ComponentScan(basePackages = "pl.edu.sybeto.cocos.services", excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = {
        ".*\\.CocosClientRunnable", ".*\\.CocosQueryEventListener", ".*\\.CocosQueryResultServiceImpl" }))
@EnableJpaRepositories("pl.edu.sybeto.cocos.services.database.repositories")
@EnableTransactionManagement(proxyTargetClass = true)
@EnableAspectJAutoProxy(proxyTargetClass = true)
@EnableAsync(proxyTargetClass = true)
@EnableCaching(proxyTargetClass = true)
@EnableScheduling
@EnableGlobalMethodSecurity(securedEnabled = true, proxyTargetClass = true)
public class CocosServicesConfiguration {

    /**
     * The report repositories get the grouping implementation from their own factory bean.
     */
    @Configuration
    @EnableJpaRepositories(basePackages = "pl.edu.sybeto.cocos.services.statistics.repositories", repositoryFactoryBeanClass = ReportRepositoryFactoryBean.class)
    static class StatisticsRepositories {
    }

    // Static so Spring can create this post-processor before the configuration class itself. It
    // resolves the ${...} placeholders in the @Value parameters against the environment,
    // cocos.properties included. A key missing from every source stops startup with "Could not
    // resolve placeholder", and a non-numeric value for an int parameter such as a port fails
    // conversion.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @Bean
    public DataSource dataSource(@Value("${cocos.db.host}") String host, @Value("${cocos.db.port}") int port,
            @Value("${cocos.db.name}") String name, @Value("${cocos.db.user}") String user, @Value("${cocos.db.password}") String password) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:postgresql://" + host + ":" + port + "/" + name, user, password);
        // Setting the class name loads the driver at once, so a missing PostgreSQL driver jar
        // fails bean creation rather than the first query.
        dataSource.setDriverClassName("org.postgresql.Driver");
        return dataSource;
    }

    /**
     * Hibernate updates the schema from the entities; the seed rows are written right after, before
     * any bean that reads them is built.
     */
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, @Value("${cocos.db.schema.update}") String update) {
        // Overriding this hook puts the seeding inside the factory bean's own initialisation, so
        // seeding is finished before the factory is handed to any dependent bean.
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean() {
            @Override
            protected EntityManagerFactory createNativeEntityManagerFactory() {
                // Hibernate's factory is built first because building it applies hbm2ddl.auto, and
                // the tables seed.sql writes to must exist before the script runs.
                EntityManagerFactory emf = super.createNativeEntityManagerFactory();
                // ResourceDatabasePopulator runs seed.sql statement by statement on a connection
                // from the data source. With its defaults it stops at the first failing statement
                // and throws, which aborts startup. The script runs on every start, so its
                // statements have to succeed when their rows are already there.
                new ResourceDatabasePopulator(new ClassPathResource("seed.sql")).execute(dataSource);
                return emf;
            }
        };
        factory.setDataSource(dataSource);
        // Entities are found by scanning this package, so no persistence.xml is needed; an entity
        // class outside it is not mapped.
        factory.setPackagesToScan("pl.edu.sybeto.cocos.services.api.model");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // The dialect is set rather than detected, matching the jdbc:postgresql URL of the data
        // source.
        factory.getJpaPropertyMap().put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect");
        // The setting reaches Hibernate unchanged, so it takes Hibernate's values such as update,
        // validate or none.
        factory.getJpaPropertyMap().put("hibernate.hbm2ddl.auto", update);
        return factory;
    }

    // Marked @Primary so that, where more than one bean matches a type, as with the Impala manager
    // below, this JPA one is picked, for example by a @Transactional that names no manager.
    @Bean
    @Primary
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    // The host, port and socket timeout configure the factory that the pool below calls to create
    // and destroy Impala clients.
    @Bean
    public ImpalaPooledObjectFactory impalaPooledObjectFactory(@Value("${cocos.impala.host}") String host, @Value("${cocos.impala.port}") Integer port,
            @Value("${cocos.impala.socketTimeout}") Integer socketTimeout) {
        ImpalaPooledObjectFactory factory = new ImpalaPooledObjectFactory();
        factory.setImpalaHost(host);
        factory.setImpalaPort(port);
        factory.setImpalaSocketTimeout(socketTimeout);
        return factory;
    }

    // The pool is built as a raw GenericObjectPool, hence the suppressed warnings, and exposed as
    // an ObjectPool of Beeswax clients.
    @Bean
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ObjectPool<BeeswaxService.Iface> impalaClientPool(ImpalaPooledObjectFactory factory, @Value("${cocos.impala.pool.maxTotal}") int maxTotal) {
        GenericObjectPool pool = new GenericObjectPool<>(factory);
        // maxTotal caps the clients in existence, borrowed and idle together. With commons-pool
        // defaults a borrower beyond the cap waits with no time limit until a client is returned,
        // so with maxTotal 4 the fifth concurrent borrower blocks. A negative value removes the
        // cap.
        pool.setMaxTotal(maxTotal);
        return pool;
    }

    @Bean
    public ImpalaClientHolder impalaClientHolder() {
        return new ImpalaClientHolder();
    }

    @Bean
    public ImpalaDatabaseClient impalaDatabaseClient() {
        return new ImpalaDatabaseClient();
    }

    // The bean name is the method name, impalaTransactionManager, which is how code selects this
    // manager next to the @Primary JPA one.
    @Bean
    public ImpalaTransationManager impalaTransactionManager() {
        return new ImpalaTransationManager();
    }

    // Naming the caches fixes the set, so an @Cacheable naming any other cache fails when called
    // instead of creating it. Entries sit in plain concurrent maps with no size limit or expiry
    // and are stored by reference, so a caller that changes a returned object changes the cached
    // one.
    @Bean
    public CacheManager cacheManager() {
        return new ConcurrentMapCacheManager("getMetadata", "getSampleData", "fetchAllDomains", "media", "simulationsList", "simulationById",
                "fetchConfiguration", "fetchAllConfigurations", "fetchExpandedConfigurations", "fetchExecutorName", "queryResults");
    }

    /**
     * Executor of @Async work: it grows a thread per task when all are busy (no queue), since some
     * tasks wait for a whole query.
     */
    @Bean
    public ThreadPoolTaskExecutor taskExecutor(@Value("${cocos.async.corePoolSize}") int corePoolSize) {
        // The bean name taskExecutor matters. The maintenance scheduler is also a TaskExecutor, so
        // @Async cannot pick one by type alone and falls back to the bean with this name.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePoolSize);
        // Zero capacity means a SynchronousQueue: each task goes to an idle thread or a new one.
        // The maximum pool size is left at its default of Integer.MAX_VALUE, so no task is
        // rejected. With corePoolSize 4 and six running tasks there are six threads, and the two
        // above the core end after 60 idle seconds.
        executor.setQueueCapacity(0);
        // Threads are named async-1, async-2 and so on.
        executor.setThreadNamePrefix("async-");
        return executor;
    }

    @Bean
    public ThreadPoolTaskScheduler maintenanceScheduler(@Value("${cocos.maintenance.poolSize}") int poolSize) {
        // The only TaskScheduler bean in this configuration, which @EnableScheduling finds by type
        // and uses for @Scheduled methods.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // The pool size bounds how many scheduled runs go at once; with poolSize 2 and three tasks
        // due together, the third starts when a thread frees up.
        scheduler.setPoolSize(poolSize);
        scheduler.setThreadNamePrefix("maintenance-");
        return scheduler;
    }

    @Bean
    public CocosUserDetailsManager userDetailsManager() {
        return new CocosUserDetailsManager();
    }

    // Passwords are checked with BCrypt at its default strength, so stored passwords must be
    // BCrypt hashes; a plain-text stored value never matches.
    @Bean
    public CocosUserServiceImpl userService(CocosUserDetailsManager userDetailsManager) {
        CocosUserServiceImpl userService = new CocosUserServiceImpl();
        userService.setUserDetailsService(userDetailsManager);
        userService.setPasswordEncoder(new BCryptPasswordEncoder());
        return userService;
    }

    @Bean
    public AuthenticationManager authenticationManager(CocosUserServiceImpl userService) {
        // This compiles only because CocosUserServiceImpl is an AuthenticationProvider. It is the
        // single provider and there is no parent, so a token type it does not support ends in
        // ProviderNotFoundException. After a success ProviderManager erases credentials from the
        // result by default.
        return new ProviderManager(Arrays.asList(userService));
    }

    @Bean
    public JavaMailSenderImpl mailSender(@Value("${cocos.mail.host}") String host, @Value("${cocos.mail.port}") int port) {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(host);
        mailSender.setPort(port);
        // MIME messages created through this sender use UTF-8 unless a caller sets another
        // encoding.
        mailSender.setDefaultEncoding("UTF-8");
        return mailSender;
    }

    @Bean
    public FileTemplateMessageDao templateMessageDao() {
        FileTemplateMessageDao dao = new FileTemplateMessageDao();
        dao.setBasePath("classpath:mail/");
        return dao;
    }

    /**
     * Each action type's mail template is named after the type, e.g. mail/REGISTRATION.txt.
     */
    @Bean
    public ConfirmableActionServiceImpl confirmableActionService(@Value("${cocos.portal.applicationRootUrl}") String urlPrefix,
            @Value("${cocos.confirmation.url.suffix}") String urlSuffix) {
        // An EnumMap with one entry per constant, so a lookup by any action type finds a
        // definition; a newly added constant gets an entry too but needs a template file of its
        // name.
        Map<ConfirmableActionType, ConfirmableActionDefinition> actions = new EnumMap<>(ConfirmableActionType.class);
        for (ConfirmableActionType type : ConfirmableActionType.values()) {
            ConfirmableActionDefinition definition = new ConfirmableActionDefinition();
            definition.setEmailTemplateName(type.name());
            actions.put(type, definition);
        }
        ConfirmableActionServiceImpl service = new ConfirmableActionServiceImpl();
        service.setActionsMap(actions);
        service.setActionUrlPrefix(urlPrefix);
        service.setActionUrlSuffix(urlSuffix);
        return service;
    }

    @Bean
    public CocosInitialQueriesFixer initialQueriesFixer() {
        return new CocosInitialQueriesFixer();
    }

    // Each provider is a single shared bean. The generators below call these methods, and through
    // the configuration proxy those calls return these same instances.
    @Bean
    public QueriesStatusesProvider queriesStatusesProvider() {
        return new QueriesStatusesProvider();
    }

    @Bean
    public QueriesTypesProvider queriesTypesProvider() {
        return new QueriesTypesProvider();
    }

    @Bean
    public SimulationsProvider simulationsProvider() {
        return new SimulationsProvider();
    }

    @Bean
    public UserDomainProvider userDomainProvider() {
        return new UserDomainProvider();
    }

    @Bean
    public UserRoleProvider userRoleProvider() {
        return new UserRoleProvider();
    }

    @Bean
    public UsersProvider usersProvider() {
        return new UsersProvider();
    }

    @Bean
    public QueriesReportGenerator queriesReportGenerator() {
        QueriesReportGenerator generator = new QueriesReportGenerator();
        // Column order follows argument order, so type is the first of the six columns and status
        // the last.
        generator.setDefinition(definition("type", queriesTypesProvider(), "domain", userDomainProvider(), "userRole", userRoleProvider(),
                "simulation", simulationsProvider(), "user", usersProvider(), "status", queriesStatusesProvider()));
        return generator;
    }

    @Bean
    public UsersAuditReportGenerator usersAuditReportGenerator() {
        UsersAuditReportGenerator generator = new UsersAuditReportGenerator();
        // The audit report reuses the domain, userRole and user provider beans of the queries
        // report.
        generator.setDefinition(definition("domain", userDomainProvider(), "userRole", userRoleProvider(), "user", usersProvider()));
        return generator;
    }

    @Bean
    public UsersQuotesUsageReportGenerator usersQuotesUsageReportGenerator() {
        UsersQuotesUsageReportGenerator generator = new UsersQuotesUsageReportGenerator();
        // The quota usage report shares the same two provider beans as the first two columns of
        // the audit report.
        generator.setDefinition(definition("domain", userDomainProvider(), "userRole", userRoleProvider()));
        return generator;
    }

    /**
     * Builds a report definition from pairs of column name and provider.
     */
    private static ReportDefinition definition(Object... namesAndProviders) {
        // Arguments alternate column name and provider; a call with no arguments gives a
        // definition with no columns.
        ReportDefinition definition = new ReportDefinition();
        definition.setColumns(new ArrayList<>());
        // The index steps by two, with the name at i and the provider at i + 1. For ("domain", p1,
        // "userRole", p2) the length is 4, so i takes 0 and 2 and two columns result. An odd count
        // puts the last i + 1 past the end and throws ArrayIndexOutOfBoundsException while the
        // bean is created.
        for (int i = 0; i < namesAndProviders.length; i += 2) {
            ReportColumnDefinition column = new ReportColumnDefinition();
            // The varargs are plain Objects, so a name that is not a String, or a provider that is
            // not a ColumnValuesDataProvider, throws ClassCastException on these casts.
            column.setName((String) namesAndProviders[i]);
            column.setDataProvider((ColumnValuesDataProvider<?, ?>) namesAndProviders[i + 1]);
            definition.getColumns().add(column);
        }
        return definition;
    }

    // Created only when the hdfs profile is active; without that profile this class defines no
    // FileSystem bean.
    @Bean
    @Profile("hdfs")
    public FileSystem fileSystem(@Value("${cocos.storage.hdfs.uri}") String uri) throws IOException {
        FileSystem fileSystem = FileSystem.get(URI.create(uri), new org.apache.hadoop.conf.Configuration());
        // A local file:/// stand-in goes without checksum files, which cannot be appended to.
        return fileSystem instanceof org.apache.hadoop.fs.LocalFileSystem
                ? ((org.apache.hadoop.fs.LocalFileSystem) fileSystem).getRawFileSystem() : fileSystem;
    }
}
