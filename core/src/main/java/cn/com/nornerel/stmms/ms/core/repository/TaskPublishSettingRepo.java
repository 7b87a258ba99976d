/*
 * Spring Data JPA repository for TaskPublishSetting rows, plus native reports over the paper and
 * level tables. A caller can read the highest publishCount for a work and subject, or for one
 * question, and then fetch that count's rows or their sums per code.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.TaskPublishSetting;

import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskPublishSettingRepo extends JpaRepository<TaskPublishSetting, Long> {

    List<TaskPublishSetting> findByWorkIdAndSubject(Long workId, String subject);

    /**
     * Starts from every level code of the work and left-joins per-level counts of active,
     * non-missing, leveled papers for the subject and test, using ?1 twice. A code with no such
     * papers still appears with counts of 0 from ifnull, but its workId and subject are null
     * because they come from the joined side.
     */
    @Query(value = "select b.workId, b.subject, a.code,ifnull(b.totalCount,0) totalCount, " +
            "ifnull(b.successCount,0) successCount, ifnull(b.waitCount,0) waitCount from level a left join " +
            "(select p.work_id workId, p.subject, p.level, count(1) as totalCount," +
            "SUM(IF(p.score is not null, 1, 0)) successCount," +
            "SUM(if(p.score is null, 1, 0)) waitCount from paper p " +
            "where p.work_id = ?1 and p.subject = ?2 and p.is_test = ?3 and p.level is not null and p.is_missing = false and p.is_active = true " +
            "group by p.work_id, p.subject, p.level) b on " +
            "a.work_id = b.workId and a.code = b.level" +
            "  where a.work_id = ?1 order by a.code", nativeQuery = true)
    List<Map> findByWorkIdAndSubjectAndTest(Long workId, String subject, int test);

    /**
     * Returns null when the work and subject have no settings yet.
     */
    @Query(value = "select max(t.publishCount) from TaskPublishSetting t where t.workId = ?1 and t.subject = ?2")
    Integer maxPublishCount(Long workId, String subject);

    /**
     * Rows are [workId, subject, code, totalCount, successCount, waitCount], summed over all
     * settings that share a code.
     */
    @Query(value = "SELECT work_id workId, subject, code, sum(total_count) totalCount, sum(success_count) successCount, " +
            "sum(wait_count) waitCount FROM task_publish_setting where work_id = ?1 and subject = ?2 and publish_count = ?3 " +
            "group by work_id, subject, code", nativeQuery = true)
    List<Object[]> findAllByWorkIdAndSubjectAndPublishCount(Long workId, String subject, int publishCount);

    List<TaskPublishSetting> findByWorkIdAndQuestionIdAndSubjectAndPublishCount(Long workId, Long questionId, String subject, int publishCount);

    @Query(value = "select max(t.publishCount) from TaskPublishSetting t where t.workId = ?1 and t.questionId = ?2 and t.subject = ?3")
    Integer maxPublishCountByQuestionId(Long workId, Long questionId, String subject);

    List<TaskPublishSetting> findByWorkIdAndSubjectAndPublishCount(Long workId, String subject, int publishCount);

}
