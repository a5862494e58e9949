/*
 * Configuration values are found by descriptor with the fallback order (user's own
 * entries first, then shared; full keys, then without secondary, then without primary, then
 * neither); admins list, save and remove entries and read metadata; others are refused.
 */
package pl.edu.sybeto.cocos.services.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosConfigurationService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosSampleQuery;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfigurationMetadata;
import pl.edu.sybeto.cocos.services.api.model.configuration.ConfigurationDescriptor;
import pl.edu.sybeto.cocos.services.api.utils.filter.ConfigurationFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosConfigurationMetadataRepository;

/**
 * Saves entries as an admin through CocosConfigurationServiceImpl and collects their ids in saved.
 * Each test removes them in a finally block through removeSaved, which logs the admin in again
 * because a test may end logged out or as a plain user. Lookups go through the public
 * CocosConfigurationService with a ConfigurationDescriptor, so they exercise the fallback from
 * full keys to less specific ones.
 */
public class CocosConfigurationServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosConfigurationService configurationService;

    @Autowired
    private CocosConfigurationServiceImpl admin;

    @Autowired
    private CocosConfigurationMetadataServiceImpl metadataService;

    @Autowired
    private CocosConfigurationMetadataRepository metadataRepository;

    /**
     * Ids of the entries created by the running test. JUnit makes a new instance for each test
     * method, so the list starts empty every time.
     */
    private final List<Long> saved = new ArrayList<>();

    /**
     * Every entry has the name u2.conf, so entries differ only by primary, secondary and owner; a
     * null user makes the entry shared.
     */
    private Long save(String primary, String secondary, CocosUser user, Integer value) {
        CocosConfiguration<Integer> configuration = new CocosConfiguration<>();
        configuration.setName("u2.conf");
        configuration.setPrimary(primary);
        configuration.setSecondary(secondary);
        configuration.setUser(user);
        configuration.setConfiguration(value);
        Long id = admin.save(configuration).getId();
        saved.add(id);
        return id;
    }

    private Integer fetch(String primary, String secondary) {
        return configurationService.fetchConfiguration(new ConfigurationDescriptor("u2.conf").setPrimary(primary).setSecondary(secondary), Integer.class);
    }

    private void removeSaved() {
        login("u2-conf-admin@uni.edu", CocosRole.ROLE_ADMIN);
        saved.forEach(admin::remove);
    }

    @Test
    public void fetchFollowsTheFallbackOrder() {
        CocosUser owner = login("u2-conf-user@uni.edu", CocosRole.ROLE_USER);
        login("u2-conf-admin@uni.edu", CocosRole.ROLE_ADMIN);
        try {
            // One shared entry per key combination: full keys (3), primary only (2), secondary
            // only (4) and neither (1), plus the owner's own primary-only entry (5).
            save("", "", null, 1);
            save("p", "", null, 2);
            save("p", "s", null, 3);
            save("", "s", null, 4);
            save("p", "", owner, 5);
            // Fetching works without a login, and then only the shared entries apply.
            logout();
            assertEquals((Integer) 3, fetch("p", "s"));
            // No entry has secondary x, so the lookup drops the secondary and finds p with an
            // empty secondary, which holds 2.
            assertEquals((Integer) 2, fetch("p", "x"));
            // No entry has primary y, so dropping the primary finds the secondary-only entry,
            // which holds 4.
            assertEquals((Integer) 4, fetch("y", "s"));
            // Neither key matches, so the entry with both keys empty wins, which holds 1.
            assertEquals((Integer) 1, fetch("y", "x"));
            // The current user is put into the descriptor: the user's own entries win.
            login("u2-conf-user@uni.edu");
            // The owner's less specific p-only entry (5) beats the shared full-key match (3), so
            // all of the user's entries are tried before any shared one.
            assertEquals((Integer) 5, fetch("p", "s"));
            // The owner has no entry that fits y, so the lookup falls through to the shared
            // secondary-only entry.
            assertEquals((Integer) 4, fetch("y", "s"));
        } finally {
            removeSaved();
        }
    }

    @Test
    public void adminListsSavesRemovesAndReadsMetadata() {
        CocosUser owner = login("u2-conf-user@uni.edu", CocosRole.ROLE_USER);
        login("u2-conf-admin@uni.edu", CocosRole.ROLE_ADMIN);
        CocosConfigurationMetadata metadata = new CocosConfigurationMetadata();
        metadata.setName("u2.conf");
        // The metadata row is created directly in the repository and deleted in the finally block;
        // the service is only used to read it.
        metadata = metadataRepository.save(metadata);
        try {
            Long shared = save("q", "", null, 7);
            Long own = save("q", "", owner, 8);
            PageRequest page = new PageRequest(0, 10);
            // The filter U2.CON matches both u2.conf entries, so the name filter ignores case and
            // matches part of a name.
            assertEquals(2, admin.fetchAll(new ConfigurationFilter().setName("U2.CON"), page).getTotalElements());
            // Adding the owner's id narrows the result to the owner's own entry alone.
            assertEquals(Collections.singletonList(own), admin.fetchAll(new ConfigurationFilter().setName("u2.conf").setUserId(owner.getId()), page)
                    .getContent().stream().map(CocosConfiguration::getId).collect(Collectors.toList()));
            assertEquals(metadata.getId(), metadataService.fetchMetadata("u2.conf").getId());
            assertEquals(1, metadataService.fetchAllMetadata().stream().filter(m -> m.getName().equals("u2.conf")).count());

            assertEquals((Integer) 7, fetch("q", ""));
            admin.remove(shared);
            // Taken out of saved so that removeSaved does not try to remove it a second time.
            saved.remove(shared);
            assertNull(admin.fetchById(shared));
            // The shared q entry is gone, and the owner's entry does not count for the logged-in
            // admin. No entry has both keys empty in this test, so no fallback level matches and
            // the fetch returns null.
            assertNull(fetch("q", ""));
        } finally {
            removeSaved();
            metadataRepository.delete(metadata);
        }
    }

    @Test
    public void savedListOfObjectsReadsBackTyped() {
        login("u2-conf-admin@uni.edu", CocosRole.ROLE_ADMIN);
        CocosSampleQuery sample = new CocosSampleQuery();
        sample.setName("u2 sample");
        CocosConfiguration<List<CocosSampleQuery>> configuration = new CocosConfiguration<>();
        configuration.setName("sampleQueries");
        configuration.setPrimary("u2-sim");
        configuration.setConfiguration(new ArrayList<>(Collections.singletonList(sample)));
        saved.add(admin.save(configuration).getId());
        try {
            // Only the raw List class is passed, so this checks that the elements come back as
            // CocosSampleQuery. An element of any other type would fail with ClassCastException at
            // read.get(0).
            List<CocosSampleQuery> read = configurationService.fetchConfiguration(new ConfigurationDescriptor("sampleQueries").setPrimary("u2-sim"), List.class);
            assertEquals("u2 sample", read.get(0).getName());
        } finally {
            removeSaved();
        }
    }

    @Test
    public void seedNamesTheConfigurationEntriesInMetadata() {
        login("u2-conf-admin@uni.edu", CocosRole.ROLE_ADMIN);
        // Relies on the seed rows created with the test schema; containsAll still passes when
        // other metadata exists alongside them.
        assertTrue(metadataService.fetchAllMetadata().stream().map(CocosConfigurationMetadata::getName).collect(Collectors.toList())
                .containsAll(Arrays.asList("query.anonymous.count.limit", "query.table.count.limit", "query.maxConcurrencyQueries", "query.timeout",
                        "query.limit", "query.file.size", "executor", "metadata.hide", "sampleQueries", "maintenenceConfiguration", "maintenence")));
    }

    @Test
    public void nonAdminsAreRefused() {
        login("u2-conf-user@uni.edu", CocosRole.ROLE_USER);
        // A plain user reaches the secured method but lacks the admin role, which gives
        // AccessDeniedException.
        refused(AccessDeniedException.class, () -> admin.save(new CocosConfiguration<Integer>()));
        logout();
        // With no authentication at all, Spring Security refuses with
        // AuthenticationCredentialsNotFoundException rather than a role-based denial.
        refused(AuthenticationCredentialsNotFoundException.class, () -> admin.fetchById(-1L));
    }
}
