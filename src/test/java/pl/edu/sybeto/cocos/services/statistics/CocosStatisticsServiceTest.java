/*
 * Statistics reports through the running context: report types and definitions, QUERIES, USERS
 * and QUOTES requests over data made here (users of an own domain, executed queries, audit
 * entries, file queries with sizes), generated asynchronously and read back; the request listing
 * with its filter; and the refusal of a date range on QUOTES.
 */
package pl.edu.sybeto.cocos.services.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosAuditService;
import pl.edu.sybeto.cocos.services.api.CocosStatisticsService;
import pl.edu.sybeto.cocos.services.api.CocosUserDomainService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosStatisticsConfigurationException;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.CocosUserDomain;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserQueryBase;
import pl.edu.sybeto.cocos.services.api.model.statistics.ReportType;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportRequestColumn;
import pl.edu.sybeto.cocos.services.api.model.statistics.request.ReportStatus;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;
import pl.edu.sybeto.cocos.services.api.utils.filter.Range;
import pl.edu.sybeto.cocos.services.api.utils.filter.ReportRequestFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryExecutionRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosSimulationRepository;
import pl.edu.sybeto.cocos.services.database.repositories.CocosUserRepository;
import pl.edu.sybeto.cocos.services.statistics.definition.generator.UsersQuotesUsageReportGenerator;

public class CocosStatisticsServiceTest extends CocosServicesTestBase {

    /**
     * File sizes in bytes; the QUOTES report shows them in MB.
     */
    private static final long MB = 1024 * 1024;

    /**
     * A domain of its own, so the QUOTES domain filter picks out just the three users made here.
     */
    private static final String DOMAIN = "st-stats.edu";

    @Autowired
    private CocosStatisticsService statisticsService;
    @Autowired
    private CocosAuditService auditService;
    @Autowired
    private CocosUserDomainService domainService;
    @Autowired
    private CocosQueryRepository queryRepository;
    @Autowired
    private CocosQueryExecutionRepository executionRepository;
    @Autowired
    private CocosSimulationRepository simulationRepository;
    @Autowired
    private CocosUserRepository userRepository;
    @Autowired
    private UsersQuotesUsageReportGenerator quotesGenerator;

    @Test
    public void reportsAreGeneratedFromTheData() throws Exception {
        CocosUserDomain domain = new CocosUserDomain();
        domain.setDomainName(DOMAIN);
        // The domain is saved first, so the QUOTES domain column offers it as a filter key later
        // in the test.
        domainService.saveOrUpdate(domain);
        CocosUser a = userService.createUser("st-a@" + DOMAIN, "secret", true, false, Arrays.asList(CocosRole.ROLE_USER));
        CocosUser b = userService.createUser("st-b@" + DOMAIN, "secret", true, false, Arrays.asList(CocosRole.ROLE_POWER_USER));
        // B's quota becomes 10 MB, which appears as filesystemQuota=10, with remainingQuota 10 - 3
        // = 7.
        b.setFilesystemQuota(10);
        userRepository.save(b);
        // C has no queries or files, so C shows 0 MB used of the default 1024.
        userService.createUser("st-c@" + DOMAIN, "secret", true, false, Arrays.asList(CocosRole.ROLE_ADMIN)); // no files
        query(new CocosUserQuery(), a, 0, 100);
        // A's two plain queries take 100 and 300, which gives count=2 and
        // avgTime=(100+300)/2=200.0.
        query(new CocosUserQuery(), a, 0, 300);
        query(file(MB), a, 0, 50);
        // Dated ten days back, this query falls outside the one-hour range, so B gets no
        // CocosUserQuery row.
        query(new CocosUserQuery(), b, 10, 1000); // added before the date range
        query(file(3 * MB / 2), b, 0, 20);
        // B's two 1.5 MB files have times 20 and 40, giving count=2 and avgTime=30.0, and together
        // use 3 MB of 10, which is 30 percent.
        query(file(3 * MB / 2), b, 0, 40);
        auditService.auditUserLogin(a);
        auditService.auditUserLogin(a);
        auditService.auditUserRequest(a, "/portal/queries", "GET", Collections.emptyMap());
        // A logs in twice and makes one HTTP request, giving login=2 and http=1; B has one login
        // and http=0.
        auditService.auditUserLogin(b);

        // The reports are requested as an administrator.
        login("st-admin@st-admin.edu", CocosRole.ROLE_ADMIN);
        assertEquals(EnumSet.allOf(ReportType.class), EnumSet.copyOf(statisticsService.fetchReportType()));
        assertEquals(Arrays.asList("domain", "userRole"), statisticsService.fetchReportDefinition(ReportType.QUOTES).getColumns().stream()
                .map(c -> c.getName()).collect(Collectors.toList()));
        // The range runs from one hour before now to one hour after.
        Date from = new Date(System.currentTimeMillis() - 3600000), to = new Date(System.currentTimeMillis() + 3600000);
        // The user column is filtered on the ids of A and B, so C and the users of other tests do
        // not appear in these rows.
        String[] users = { a.getId().toString(), b.getId().toString() };

        CocosReportRequest queries = submit(ReportType.QUERIES, from, to, column("user", users), column("type"));
        // Rows are compared as sets of strings, so their order in the result does not matter.
        assertEquals(rows("{user=st-a@st-stats.edu, type=CocosUserQuery, count=2, avgTime=200.0}",
                "{user=st-a@st-stats.edu, type=CocosUserFileQuery, count=1, avgTime=50.0}",
                "{user=st-b@st-stats.edu, type=CocosUserFileQuery, count=2, avgTime=30.0}"), result(queries));

        assertEquals(rows("{user=st-a@st-stats.edu, login=2, http=1}", "{user=st-b@st-stats.edu, login=1, http=0}"),
                result(submit(ReportType.USERS, from, to, column("user", users))));

        // the domain filter takes the key that the definition offers for the domain
        Object domainKey = statisticsService.fetchReportDefinition(ReportType.QUOTES).getColumns().get(0).getDataProvider().fetchData()
                .entrySet().stream().filter(e -> DOMAIN.equals(e.getValue())).findAny().get().getKey();
        // quotas and used space in MB; B's two files of 1.5 MB make 3 MB
        assertEquals(rows("{domain=st-stats.edu, userRole=ROLE_USER, filesystemQuota=1024, usedQuota=1, percentageQuotaUse=0, "
                + "remainingQuota=1023, tables=0}", "{domain=st-stats.edu, userRole=ROLE_POWER_USER, filesystemQuota=10, usedQuota=3, "
                + "percentageQuotaUse=30, remainingQuota=7, tables=0}", "{domain=st-stats.edu, userRole=ROLE_ADMIN, filesystemQuota=1024, "
                + "usedQuota=0, percentageQuotaUse=0, remainingQuota=1024, tables=0}"),
                result(submit(ReportType.QUOTES, null, null, column("domain", domainKey.toString()), column("userRole"))));

        // The stored description is "st-report QUERIES", so the filter text "ST-REPORT" is
        // expected to match it despite the case and the suffix.
        ReportRequestFilter filter = new ReportRequestFilter();
        filter.setReportType(Arrays.asList(ReportType.QUERIES));
        filter.setReportDescription("ST-REPORT");
        filter.setReportStatus(Arrays.asList(ReportStatus.COMPLETED));
        filter.setCreationDate(new Range<Date>().setGreaterThan(new InclusivityAware<Date>().setValue(from)));
        assertTrue(ids(filter).contains(queries.getId()));
        // With only PENDING allowed, the completed QUERIES request must drop out of the listing.
        filter.setReportStatus(Arrays.asList(ReportStatus.PENDING));
        assertTrue(!ids(filter).contains(queries.getId()));
    }

    @Test
    public void quotesRefuseDateRangeAndUnknownColumnsAreRejected() {
        // QUOTES with a start date must be refused.
        refused(CocosStatisticsConfigurationException.class,
                () -> quotesGenerator.generate(request(ReportType.QUOTES, new Date(), null, column("domain"))));
        // QUOTES has no simulation column, so asking for one must be refused as well.
        refused(CocosStatisticsConfigurationException.class,
                () -> quotesGenerator.generate(request(ReportType.QUOTES, null, null, column("simulation"))));
    }

    /**
     * Only the size is set here; the owner, simulation, status and date are filled in by query().
     */
    private CocosUserFileQuery file(long size) {
        CocosUserFileQuery query = new CocosUserFileQuery();
        query.setFileSize(size);
        return query;
    }

    /**
     * Saves an EXECUTED query added daysAgo days before now, together with one successful
     * execution of the given time. The factor is a long, so 10 days is computed as 10 * 86400000L
     * = 864000000 ms in long arithmetic.
     */
    private void query(CocosUserQueryBase query, CocosUser user, int daysAgo, long executionTime) {
        query.setUser(user);
        query.setSimulation(simulationRepository.findByBusinessId("millimil"));
        query.setStatus(CocosQueryStatus.EXECUTED);
        query.setQueryAddDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        CocosQueryExecution execution = new CocosQueryExecution();
        execution.setQuery(queryRepository.save(query));
        execution.setStatus(CocosQueryExecutionStatus.SUCCESS);
        execution.setExecutionTime(executionTime);
        executionRepository.save(execution);
    }

    /**
     * With no filters given, the list is empty and the column groups the rows without restricting
     * them.
     */
    private static ReportRequestColumn column(String name, String... filters) {
        ReportRequestColumn column = new ReportRequestColumn();
        column.setName(name);
        column.setFilters(Arrays.asList(filters));
        return column;
    }

    /**
     * Builds a request without submitting it, so the QUOTES generator can be called on it
     * directly.
     */
    private static CocosReportRequest request(ReportType type, Date from, Date to, ReportRequestColumn... columns) {
        CocosReportRequest request = new CocosReportRequest();
        request.setReportType(type);
        request.setDescription("st-report " + type);
        request.setStartDate(from);
        request.setEndDate(to);
        request.setColumns(Arrays.asList(columns));
        return request;
    }

    /**
     * Submits the request, waits until its status is COMPLETED, then fetches it again so the
     * caller gets the stored request.
     */
    private CocosReportRequest submit(ReportType type, Date from, Date to, ReportRequestColumn... columns) throws InterruptedException {
        CocosReportRequest request = statisticsService.submitReportRequest(request(type, from, to, columns));
        await("report " + request.getId(), () -> statisticsService.fetchReportRequest(request.getId()).getReportStatus() == ReportStatus.COMPLETED);
        return statisticsService.fetchReportRequest(request.getId());
    }

    private Set<String> result(CocosReportRequest request) {
        // Gson decodes each row into an insertion-ordered map, so toString lists the columns in
        // the JSON order, which the expected strings rely on.
        List<Map<String, String>> rows = new Gson().fromJson(statisticsService.fetchReportResult(request).getRows(),
                new TypeToken<List<Map<String, String>>>() {}.getType());
        return rows.stream().map(Object::toString).collect(Collectors.toSet());
    }

    private static Set<String> rows(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    private List<Long> ids(ReportRequestFilter filter) {
        // Reads a single page of 100 requests.
        return statisticsService.fetchAll(filter, new PageRequest(0, 100)).getContent().stream().map(r -> r.getId())
                .collect(Collectors.toList());
    }
}
