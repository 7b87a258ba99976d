/*
 * Spring Data JPA repository for change-level records with specification support, looked up per
 * work, subject and paper.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.ChangeLevel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * 变更等级
 *
 */
@Repository
public interface ChangeLevelRepo  extends JpaRepository<ChangeLevel,Long>,JpaSpecificationExecutor{

    /**
     * Returns null when no record matches, and raises an exception when more than one does.
     */
    public ChangeLevel findByWorkIdAndSubjectAndPaperId(Long workId,String subject,Long paperId);


    /**
     * The audit status is fixed at 1 inside the query, so callers pass only the work id and the
     * subject.
     */
    @Query("select s from ChangeLevel s where s.workId = ?1 and s.subject = ?2 and s.auditStatus = 1")
    public List<ChangeLevel> findByWorkIdAndSubjectAndAuditStatus(Long workId,String subject);

}
