/*
 * Stand-in IDL written for this project: declares only the two Hive metastore structs that the
 * Beeswax stand-in IDL refers to. No Java is generated from it; the generated code uses the real
 * classes of org.apache.hive:hive-standalone-metastore-common.
 */
namespace java org.apache.hadoop.hive.metastore.api

struct FieldSchema {
  1: string name,
  2: string type,
  3: string comment
}

struct Schema {
  1: list<FieldSchema> fieldSchemas
}
