-- Stand-in data written for this project: the small simulation database that the Impala
-- stand-in loads into H2 at start (identifiers are lower-case, as in Impala), and the empty
-- database of aggregable tables.
CREATE SCHEMA millimil;

CREATE TABLE millimil.halos (haloid BIGINT, snapnum INT, np INT, mvir DOUBLE, x DOUBLE, y DOUBLE, z DOUBLE);
INSERT INTO millimil.halos
SELECT n, 63, 20 + MOD(n * 17, 1000), (20 + MOD(n * 17, 1000)) * 0.0861,
       MOD(n * 37, 625) / 10.0, MOD(n * 53, 625) / 10.0, MOD(n * 71, 625) / 10.0
FROM SYSTEM_RANGE(1, 200) r(n);

CREATE TABLE millimil.galaxies (galaxyid BIGINT, haloid BIGINT, snapnum INT, x DOUBLE, y DOUBLE, z DOUBLE,
    stellarmass DOUBLE, sfr DOUBLE, galtype SMALLINT, central BOOLEAN);
INSERT INTO millimil.galaxies
SELECT n, (n - 1) / 3 + 1, 63, MOD(n * 37, 625) / 10.0, MOD(n * 53, 625) / 10.0, MOD(n * 71, 625) / 10.0,
       MOD(n * 7919, 10000) / 1000.0, MOD(n * 31, 97) / 10.0, MOD(n - 1, 3), MOD(n - 1, 3) = 0
FROM SYSTEM_RANGE(1, 600) r(n);

CREATE SCHEMA aggregable;
