/*
 * Persists CocosAuditEntry records by Long id, giving inherited CRUD and paging plus
 * Specification-based filtering; no custom queries are declared.
 */
package pl.edu.sybeto.cocos.services.database.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import pl.edu.sybeto.cocos.services.api.model.audit.CocosAuditEntry;

@Repository
public interface CocosAuditEntryRepository extends JpaRepository<CocosAuditEntry, Long>,
        JpaSpecificationExecutor<CocosAuditEntry>
{
}
