/*
 * Stand-in for an Impala server, written for this project: a Beeswax Thrift server (thread pool,
 * binary protocol, bound to localhost) whose SQL work is done by an in-memory H2 database loaded
 * from simulation.sql. Each client connection has its own H2 session, so USE only affects that
 * connection. Statements run when they are submitted; their rows are kept under the handle until
 * it is closed and go back tab-separated, with the column types in Impala's names.
 * Start: java -cp ... pl.edu.sybeto.cocos.stubs.impala.ImpalaStandIn <port>
 */
package pl.edu.sybeto.cocos.stubs.impala;

import com.cloudera.beeswax.api.BeeswaxException;
import com.cloudera.beeswax.api.BeeswaxService;
import com.cloudera.beeswax.api.Query;
import com.cloudera.beeswax.api.QueryExplanation;
import com.cloudera.beeswax.api.QueryHandle;
import com.cloudera.beeswax.api.QueryNotFoundException;
import com.cloudera.beeswax.api.QueryState;
import com.cloudera.beeswax.api.Results;
import com.cloudera.beeswax.api.ResultsMetadata;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Schema;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;

public class ImpalaStandIn implements BeeswaxService.Iface {

    private static final Pattern BACKQUOTED = Pattern.compile("`([^`]*)`");
    private static final Pattern DESCRIBE = Pattern.compile("(?is)DESCRIBE\\s+(.+)");
    private static final Pattern COMPUTE_STATS = Pattern.compile("(?is)COMPUTE\\s+STATS\\s.*");
    private static final Pattern QUERY = Pattern.compile("(?is)(SELECT|WITH)\\s.*");
    private static final Pattern CREATE_TABLE_AS = Pattern.compile("(?is)CREATE\\s+TABLE\\s+(\\S+)\\s+AS\\s.*");

    private final Map<String, Handle> handles = new ConcurrentHashMap<>();
    private final ThreadLocal<Connection> session = new ThreadLocal<>();
    private String url;
    private Connection keeper;
    private TServer server;

    /** The rows of one statement and how far fetch has read them. */
    private static class Handle {
        private final List<FieldSchema> schema = new ArrayList<>();
        private final List<String> rows = new ArrayList<>();
        private int next;
    }

    public static void main(String[] args) throws Exception {
        int port = new ImpalaStandIn().start(Integer.parseInt(args[0]));
        System.out.println("Impala stand-in listening on localhost:" + port);
    }

    /**
     * Loads the simulation data and serves on localhost:port (0 picks a free port) from a
     * background thread; returns the port.
     */
    public synchronized int start(int port) throws Exception {
        url = "jdbc:h2:mem:impala-" + UUID.randomUUID() + ";DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
        keeper = DriverManager.getConnection(url);
        try (Statement st = keeper.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/simulation.sql'");
        }
        TServerSocket socket = new TServerSocket(new InetSocketAddress("localhost", port));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new BeeswaxService.Processor<>(this)).protocolFactory(new TBinaryProtocol.Factory())
                .stopTimeoutVal(1));
        server.setServerEventHandler(new TServerEventHandler() {
            public void preServe() {
            }

            public ServerContext createContext(TProtocol in, TProtocol out) {
                return null;
            }

            // A worker thread serves one connection at a time, so its session ends with it.
            public void deleteContext(ServerContext context, TProtocol in, TProtocol out) {
                Connection connection = session.get();
                session.remove();
                try {
                    if (connection != null) connection.close();
                } catch (SQLException e) {
                    // nothing left to do
                }
            }

            public void processContext(ServerContext context, TTransport in, TTransport out) {
            }
        });
        new Thread(server::serve, "impala-stand-in").start();
        return socket.getServerSocket().getLocalPort();
    }

    public synchronized void stop() throws SQLException {
        server.stop();
        try (Statement st = keeper.createStatement()) {
            st.execute("SHUTDOWN");
        }
    }

    private Connection session() throws SQLException {
        if (session.get() == null) {
            session.set(DriverManager.getConnection(url));
        }
        return session.get();
    }

    /** Impala syntax to H2: no trailing ';', backquoted names, USE and CREATE DATABASE. */
    private static String translate(String sql) {
        Matcher m = BACKQUOTED.matcher(sql.trim().replaceAll("[;\\s]+$", ""));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("\"" + m.group(1).toLowerCase() + "\""));
        }
        return m.appendTail(sb).toString()
                .replaceFirst("(?is)^USE\\s+", "SET SCHEMA ")
                .replaceFirst("(?is)^CREATE\\s+DATABASE\\s+(.*?)(\\s+LOCATION\\s+'[^']*')?$", "CREATE SCHEMA $1");
    }

    private static String impalaType(ResultSetMetaData md, int column) throws SQLException {
        switch (md.getColumnType(column)) {
            case Types.TINYINT: return "tinyint";
            case Types.SMALLINT: return "smallint";
            case Types.INTEGER: return "int";
            case Types.BIGINT: return "bigint";
            case Types.REAL: return "float";
            // H2's AVG gives NUMERIC or DECFLOAT where Impala's gives double.
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return "double";
            case Types.BOOLEAN: return "boolean";
            case Types.DATE: return "date";
            case Types.TIMESTAMP: return "timestamp";
            default: return "string";
        }
    }

    @Override
    public QueryHandle query(Query query) throws BeeswaxException {
        String sql = translate(query.getQuery());
        Handle handle = new Handle();
        try (Statement st = session().createStatement()) {
            Matcher describe = DESCRIBE.matcher(sql);
            if (describe.matches()) {
                ResultSetMetaData md = st.executeQuery("SELECT * FROM " + describe.group(1) + " LIMIT 0").getMetaData();
                for (String name : new String[] {"name", "type", "comment"}) {
                    handle.schema.add(new FieldSchema(name, "string", null));
                }
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    handle.rows.add(md.getColumnLabel(i).toLowerCase() + "\t" + impalaType(md, i) + "\t");
                }
            } else if (!COMPUTE_STATS.matcher(sql).matches() && st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    handle.schema.add(new FieldSchema(md.getColumnLabel(i).toLowerCase(), impalaType(md, i), null));
                }
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        value = value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value;
                        row.append(i > 1 ? "\t" : "").append(value == null ? "NULL" : value);
                    }
                    handle.rows.add(row.toString());
                }
            }
        } catch (SQLException e) {
            throw new BeeswaxException(e.getMessage());
        }
        String id = UUID.randomUUID().toString();
        handles.put(id, handle);
        return new QueryHandle(id, id);
    }

    /**
     * Checks the statement in H2 without running it; a query's plan is H2's EXPLAIN. As Impala's,
     * it refuses CREATE TABLE ... AS for a table that exists.
     */
    @Override
    public QueryExplanation explain(Query query) throws BeeswaxException {
        String sql = translate(query.getQuery());
        try (Statement st = session().createStatement()) {
            Matcher createTable = CREATE_TABLE_AS.matcher(sql);
            if (createTable.matches() && exists(st, createTable.group(1))) {
                throw new BeeswaxException("AnalysisException: Table already exists: " + createTable.group(1));
            }
            if (!QUERY.matcher(sql).matches()) {
                session().prepareStatement(sql).close();
                return new QueryExplanation(sql);
            }
            ResultSet rs = st.executeQuery("EXPLAIN " + sql);
            rs.next();
            return new QueryExplanation(rs.getString(1));
        } catch (SQLException e) {
            throw new BeeswaxException(e.getMessage());
        }
    }

    private static boolean exists(Statement st, String table) {
        try {
            st.executeQuery("SELECT * FROM " + table + " LIMIT 0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private Handle handle(QueryHandle handle) throws QueryNotFoundException {
        Handle found = handle == null || handle.getId() == null ? null : handles.get(handle.getId());
        if (found == null) {
            throw new QueryNotFoundException();
        }
        return found;
    }

    /** Statements run when submitted, and a failing one is refused by query itself. */
    @Override
    public QueryState get_state(QueryHandle handle) throws QueryNotFoundException {
        handle(handle);
        return QueryState.FINISHED;
    }

    @Override
    public ResultsMetadata get_results_metadata(QueryHandle handle) throws QueryNotFoundException {
        return new ResultsMetadata(new Schema(handle(handle).schema, null));
    }

    /** At most fetch_size rows from where the previous fetch stopped (or from the start). */
    @Override
    public Results fetch(QueryHandle query_id, boolean start_over, int fetch_size) throws QueryNotFoundException {
        Handle handle = handle(query_id);
        synchronized (handle) {
            int from = start_over ? 0 : handle.next;
            int to = fetch_size < 0 ? handle.rows.size() : Math.min(handle.rows.size(), from + fetch_size);
            handle.next = to;
            return new Results(new ArrayList<>(handle.rows.subList(from, to)), from, to < handle.rows.size());
        }
    }

    /** Closing an unknown or already closed handle does nothing. */
    @Override
    public void close(QueryHandle handle) {
        if (handle != null && handle.getId() != null) {
            handles.remove(handle.getId());
        }
    }
}
