/*
 * Repository for mark log entries that record who performed which operation on which paper. It
 * offers derived lookups and deletes, paging by ids, and JPQL aggregates per work and paper.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.MarkLog;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 评阅记录
 *
 */
@Repository
public interface MarkLogRepo extends JpaRepository<MarkLog, Long>, JpaSpecificationExecutor<MarkLog> {
    /**
     * 查询最新评阅记录
     */
    MarkLog findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(Long createUserId, Integer operType, String subject, String examNumber);

    List<MarkLog> findByCreateUserId(Long createUserId);

    void deleteByPaperIdIn(List<Long> paperIds);

    /**
     * Builds one map per creator name, with keys createUserName and id. The id is the largest log
     * id of that creator, and only rows of the given work with the fixed role literal are
     * considered.
     */
    @Query("select new map(s.createUserName as createUserName, max(s.id) as id) from MarkLog s where s.createRole = '采集员' and s.workId = ?1 group by s.createUserName")
    List<Map> findByWorkId(@Param("workId") Long workId);

    List<MarkLog> findByWorkIdAndSubjectAndOperTypeAndPaperIdIn(Long workId, String subject, Integer operType, List<Long> paperIds);

    /**
     * Returns one page of the logs whose ids are in the list, paged and sorted by the Pageable.
     */
    Page<Map> findByIdIn(List<Long> ids, Pageable pageable);

    /**
     * Counts the logs on one paper of a work whose operation type equals either of the two
     * arguments. Example: for types 1 and 2, logs of types 1, 2 and 3 give 2.
     */
    @Query("select count(s) from MarkLog s where s.workId = ?1 and s.paperId = ?2 and (s.operType = ?3 or s.operType = ?4)")
    int countByWorkIdAndPaperIdAndOperType(Long workId, Long paperId, int operType, int anotherOperType);
}
