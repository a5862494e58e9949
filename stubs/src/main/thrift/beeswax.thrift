/*
 * Stand-in for the Impala Beeswax Thrift API, written for this project from its callers: only
 * the structs, fields, enum values, exceptions and service calls the services use.
 */
namespace java com.cloudera.beeswax.api

include "hive_metastore.thrift"

enum QueryState {
  FINISHED = 4,
  EXCEPTION = 5
}

struct Query {
  1: string query,
  3: list<string> configuration,
  4: string hadoop_user
}

struct QueryHandle {
  1: string id,
  2: string log_context
}

struct QueryExplanation {
  1: string textual
}

struct Results {
  3: list<string> data,
  4: i64 start_row,
  5: bool has_more
}

struct ResultsMetadata {
  1: hive_metastore.Schema schema
}

exception BeeswaxException {
  1: string message
}

exception QueryNotFoundException {
}

service BeeswaxService {
  QueryHandle query(1: Query query) throws (1: BeeswaxException error),
  QueryExplanation explain(1: Query query) throws (1: BeeswaxException error),
  Results fetch(1: QueryHandle query_id, 2: bool start_over, 3: i32 fetch_size)
      throws (1: QueryNotFoundException error, 2: BeeswaxException error2),
  QueryState get_state(1: QueryHandle handle) throws (1: QueryNotFoundException error),
  ResultsMetadata get_results_metadata(1: QueryHandle handle) throws (1: QueryNotFoundException error),
  void close(1: QueryHandle handle) throws (1: QueryNotFoundException error, 2: BeeswaxException error2)
}
