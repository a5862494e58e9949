-- Seed rows the running services read, written after Hibernate has updated the schema at every
-- start. Each insert skips rows that are already there, so values changed later are kept.

-- Fallback domain of users whose e-mail domain is not listed.
INSERT INTO CocosUserDomain (id, domainName, trusted, internal) VALUES (-1, 'other', false, false)
ON CONFLICT DO NOTHING;

-- The simulation that the Impala stand-in holds (its business id names the Impala database).
INSERT INTO CocosSimulation (businessId) VALUES ('millimil') ON CONFLICT DO NOTHING;

-- Configuration entries: name, primary and secondary key ('' = any), value as JSON and its type.
INSERT INTO CocosConfiguration (name, primary_key, secondary_key, payload, payload_class)
SELECT v.name, v.primary_key, v.secondary_key, v.payload, v.payload_class FROM (VALUES
    ('query.anonymous.count.limit', '', '', '10', 'java.lang.Integer'),
    ('query.table.count.limit', '', '', '20', 'java.lang.Integer'),
    ('query.maxConcurrencyQueries', '', '', '5', 'java.lang.Integer'),
    ('query.timeout', '', '', '3600000', 'java.lang.Long'),
    ('query.limit', '', '', '1000', 'java.lang.Integer'),
    ('query.file.size', '', '', '10000', 'java.lang.Integer'),
    ('executor', '', '', '{"businessId":"default","name":"Default executor","threadPoolSize":2,"priority":5}',
        'pl.edu.sybeto.cocos.services.query.executor.config.CocosExecutorConfiguration'),
    ('metadata.hide', 'galaxies', '', '["central"]', 'java.util.List'),
    ('sampleQueries', 'millimil', '',
        '[{"name":"Massive halos","query":"SELECT haloid, np, mvir FROM halos WHERE mvir > 50 ORDER BY mvir DESC"},'
        || '{"name":"Central galaxies","query":"SELECT galaxyid, stellarmass, sfr FROM galaxies WHERE galtype = 0"}]',
        'java.util.List<pl.edu.sybeto.cocos.services.api.model.CocosSampleQuery>'),
    ('maintenenceConfiguration', '', '', '["anonymousQueryCleaner","queryResultsCleaner"]', 'java.util.List'),
    ('maintenence', 'anonymousQueryCleaner', '', '{"taskBussinesId":"anonymousQueryCleaner",'
        || '"executorClazz":"pl.edu.sybeto.cocos.services.maintenance.CocosAnonymousQueryCleaner",'
        || '"triggerPeriod":3600000,"triggerInitialDelay":60000,"params":{"tresholdInDays":1}}',
        'pl.edu.sybeto.cocos.services.maintenance.CocosMaintenanceTasksConfiguration'),
    ('maintenence', 'queryResultsCleaner', '', '{"taskBussinesId":"queryResultsCleaner",'
        || '"executorClazz":"pl.edu.sybeto.cocos.services.maintenance.CocosQueryResultsCleaner",'
        || '"triggerPeriod":86400000,"triggerInitialDelay":120000,"params":{"tresholdInDays":30}}',
        'pl.edu.sybeto.cocos.services.maintenance.CocosMaintenanceTasksConfiguration')
) AS v(name, primary_key, secondary_key, payload, payload_class)
WHERE NOT EXISTS (SELECT 1 FROM CocosConfiguration c WHERE c.name = v.name AND c.primary_key = v.primary_key
    AND c.secondary_key = v.secondary_key AND c.user_id IS NULL);

-- Metadata of the configuration entries that the services read, one row per name.
INSERT INTO CocosConfigurationMetadata (name) VALUES ('query.anonymous.count.limit') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('query.table.count.limit') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('query.maxConcurrencyQueries') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('query.timeout') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('query.limit') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('query.file.size') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('executor') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('metadata.hide') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('sampleQueries') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('maintenenceConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO CocosConfigurationMetadata (name) VALUES ('maintenence') ON CONFLICT DO NOTHING;

-- The catalogue: the tables of the stand-in's simulation database, their columns, and functions.
INSERT INTO CocosTableBase (DTYPE, name)
SELECT 'CocosTable', v.name FROM (VALUES ('halos'), ('galaxies')) AS v(name)
WHERE NOT EXISTS (SELECT 1 FROM CocosTableBase t WHERE t.DTYPE = 'CocosTable' AND t.name = v.name);

INSERT INTO CocosColumn (table_id, name, columnType, description)
SELECT t.id, v.name, v.columnType, v.description FROM (VALUES
    ('halos', 'haloid', 'BIGINT', 'Unique id of the halo'),
    ('halos', 'snapnum', 'INT', 'Snapshot number'),
    ('halos', 'np', 'INT', 'Number of particles'),
    ('halos', 'mvir', 'DOUBLE', 'Virial mass [10^10 Msun/h]'),
    ('halos', 'x', 'DOUBLE', 'Position x [Mpc/h]'),
    ('halos', 'y', 'DOUBLE', 'Position y [Mpc/h]'),
    ('halos', 'z', 'DOUBLE', 'Position z [Mpc/h]'),
    ('galaxies', 'galaxyid', 'BIGINT', 'Unique id of the galaxy'),
    ('galaxies', 'haloid', 'BIGINT', 'Id of the host halo'),
    ('galaxies', 'snapnum', 'INT', 'Snapshot number'),
    ('galaxies', 'x', 'DOUBLE', 'Position x [Mpc/h]'),
    ('galaxies', 'y', 'DOUBLE', 'Position y [Mpc/h]'),
    ('galaxies', 'z', 'DOUBLE', 'Position z [Mpc/h]'),
    ('galaxies', 'stellarmass', 'DOUBLE', 'Stellar mass [10^10 Msun/h]'),
    ('galaxies', 'sfr', 'DOUBLE', 'Star formation rate [Msun/yr]'),
    ('galaxies', 'galtype', 'SMALLINT', 'Galaxy type: 0 central, 1 satellite, 2 orphan'),
    ('galaxies', 'central', 'BOOLEAN', 'Whether the galaxy is the central one of its halo')
) AS v(tablename, name, columnType, description)
JOIN CocosTableBase t ON t.DTYPE = 'CocosTable' AND t.name = v.tablename
WHERE NOT EXISTS (SELECT 1 FROM CocosColumn c WHERE c.table_id = t.id AND c.name = v.name);

INSERT INTO CocosFunction (name)
SELECT v.name FROM (VALUES ('count'), ('sum'), ('avg'), ('min'), ('max'), ('abs'), ('sqrt'), ('log10'), ('floor'))
    AS v(name)
WHERE NOT EXISTS (SELECT 1 FROM CocosFunction f WHERE f.name = v.name);
