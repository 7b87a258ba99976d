/*
 * Repository for mark tasks, bridging task rows with papers, exam questions and mark users.
 * Derived methods fetch, count and delete tasks by work, subject, stage, marker and paper. Native
 * MySQL queries join mark_task to paper to count marking progress per question and marker,
 * filtered by batch number, score batch number, and the missing, rejected and shift flags.
 * Variants ending in All replace an exact batch match with a non-null batch test. Grouping queries
 * return Object[] rows that callers read by column position.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * 评阅任务表
 *
 */
public interface MarkTaskRepo extends JpaRepository<MarkTask, Long>, JpaSpecificationExecutor {

    /**
     * Counts a marker's tasks on one paper of a work within a single random sequence value.
     */
    int countByMarkerIdAndPaperIdAndWorkIdAndRandomSeqNew(Long markerId, Long paperId, Long workId, Long randomSeqNew);

    List<MarkTask> findByWorkIdAndStageAndPaperId(Long workId, MarkStage stage, Long paperId);

    List<MarkTask> findByWorkIdAndRandomSeqNewOrderById(Long workId, Long randomSeqNew);

    List<MarkTask> findByPaperIdAndStage(Long paperId, MarkStage stage);

    long countByMarkerId(Long markerId);

    /**
     * Counts the tasks of a question and marker whose paper belongs to the given batch; in an
     * inner join, the batch filter in the ON clause works like a WHERE filter.
     */
    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.batch_no = ?2 where m.question_id = ?1 and m.marker_id = ?3", nativeQuery = true)
    long countByQuestionId(Long questionId, Long batchNo, Long markerId);

    /**
     * Same count, restricted by score batch number instead of batch number.
     */
    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.score_batch_no = ?2 where m.question_id = ?1 and m.marker_id = ?3", nativeQuery = true)
    long countScoreByQuestionId(Long questionId, Long scoreBatchNo, Long markerId);

    /**
     * Counts over every paper that has any score batch number.
     */
    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.score_batch_no is not null where m.question_id = ?1 and m.marker_id = ?2", nativeQuery = true)
    long countScoreByQuestionIdAll(Long questionId, Long markerId);

    /**
     * Counts the tasks with an exact result in one batch, leaving out rejected papers. The stage
     * is passed as the raw integer stored in the column.
     */
    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result = ?4 and p.batch_no = ?5 and p.is_rejected = false", nativeQuery = true)
    int countByQuestionIdAndMarkerIdAndStageAndResult(Long questionId, Long markerId, int stage, String result, Long batchNo);

    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result = ?4 and p.batch_no is not null and p.is_rejected = false ", nativeQuery = true)
    int countByQuestionIdAndMarkerIdAndStageAndResultAll(Long questionId, Long markerId, int stage, String result);


    /**
     * The fourth argument is matched against the paper's level, not the task result, and only
     * tasks that have some result are counted.
     */
    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and p.level = ?4 and p.score_batch_no = ?5 and m.result is not null", nativeQuery = true)
    int countScoreByQuestionIdAndMarkerIdAndStageAndResult(Long questionId, Long markerId, int stage, String result, Long batchNo);

    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and p.level = ?4 and p.score_batch_no is not null and m.result is not null", nativeQuery = true)
    int countScoreByQuestionIdAndMarkerIdAndStageAndResultAll(Long questionId, Long markerId, int stage, String result);


    /**
     * The fetch join loads each task's paper in the same select, and the left outer join keeps
     * tasks that have no paper.
     */
    @Query("select mt from MarkTask mt left outer join fetch mt.paper where mt.markerId = ? and mt.stage = ?")
    List<MarkTask> findByMarkerIdAndStage(Long markerId, MarkStage stage);

    /**
     * Derived delete that returns the number of tasks removed.
     */
    Long deleteByWorkIdAndSubjectAndStage(Long workId, Subject subject, MarkStage stage);

    Long deleteByWorkIdAndSubjectAndTest(Long workId, Subject subject, int test);

    /**
     * Each row holds the question id, question name, unmarked count (tasks with a null result),
     * total tasks and area code; 10 tasks with 4 unmarked give 4 and 10. The WHERE tests on paper
     * columns drop tasks whose paper row is absent, despite the left join.
     */
    @Query(value = "SELECT q.`id`,q.`name`,SUM(IF(t.`result` IS NULL,1,0)),COUNT(t.question_id), q.area_code \n" +
            "FROM mark_task t LEFT OUTER JOIN exam_question q ON t.`question_id` = q.`id` " +
            "LEFT  JOIN paper p ON t.paper_id = p.id WHERE t.`marker_id` = ? and t.stage = ? and p.is_missing = false and p.is_test = ?  GROUP BY t.`question_id` ORDER BY q.`id`", nativeQuery = true)
    List<Object[]> countGroupByQuestion(Long markerId, Integer stage, int test);

    /**
     * Groups by marker and marker name within one batch. Each row holds the question id, marker
     * id, login name, marker name, question name, left count, total count, rejected count (summed
     * from the task flag) and area code.
     */
    @Query(value = "SELECT q.`id`,t.`marker_id` markerId,mu.`login_name` loginName,t.`marker_name` markerName,q.`name`," +
            "SUM(IF(t.`result` IS NULL,1,0)) leftCount,COUNT(t.question_id) totalCount, SUM(t.is_rejected) rejectedCount, q.area_code areaCode " +
            "FROM mark_task t LEFT OUTER JOIN exam_question q ON t.`question_id` = q.`id` " +
            "LEFT  JOIN paper p ON t.paper_id = p.id LEFT JOIN mark_user mu ON t.marker_id = mu.id " +
            "WHERE t.work_id = ? and t.subject = ? and t.stage = ? and p.is_missing = false and p.is_test = ? and p.batch_no = ? GROUP BY t.marker_id, t.`marker_name` ORDER BY q.`id`,t.marker_id", nativeQuery = true)
    List<Object[]> listGroupByQuestionAndMarkerAndBatchNo(Long workId, String subject, Integer stage, int test, Long batchNo);

    /**
     * Starts from exam_question but filters on paper columns in WHERE, so questions without papers
     * produce no row. leftCount counts papers with a null score: 3 papers with one unscored yield
     * 1 and 3.
     */
    @Query(value = "SELECT q.area_code areaCode, q.area_name areaName, q.`name`," +
            "SUM(IF(p.`score` IS NULL,1,0)) leftCount,COUNT(p.question_id) totalCount FROM exam_question q " +
            "LEFT  JOIN paper p ON q.id = p.question_id AND q.subject = p.subject " +
            "WHERE p.work_id = ? and p.subject = ? and p.is_missing = false  GROUP BY q.area_code, q.area_name ORDER BY q.area_code", nativeQuery = true)
    List<Object[]> listGroupByAreaName(Long workId, String subject);

    /**
     * Left also counts papers that have a level but is_active 0: papers with level A, no level and
     * an inactive level B yield left 2 of 3.
     */
    @Query(value = "SELECT q.area_code areaCode, q.area_name areaName, q.`name`," +
            "SUM(IF(p.`level` IS NULL or (p.level is not null and p.is_active = 0),1,0)) leftCount,COUNT(p.question_id) totalCount FROM exam_question q " +
            "LEFT  JOIN paper p ON q.id = p.question_id AND q.subject = p.subject " +
            "WHERE p.work_id = ? and p.subject = ? and p.is_missing = false and p.is_test = ?  GROUP BY q.area_code, q.area_name ORDER BY q.area_code", nativeQuery = true)
    List<Object[]> listGroupByAreaName(Long workId, String subject, int test);

    /**
     * Same as the overload above, without the test filter.
     */
    @Query(value = "SELECT q.`id`,q.`name`,SUM(IF(t.`result` IS NULL,1,0)),COUNT(t.question_id), q.area_code \n" +
            "FROM mark_task t LEFT OUTER JOIN exam_question q ON t.`question_id` = q.`id` " +
            "LEFT  JOIN paper p ON t.paper_id = p.id WHERE t.`marker_id` = ? and t.stage = ? and p.is_missing = false GROUP BY t.`question_id` ORDER BY q.`id`", nativeQuery = true)
    List<Object[]> countGroupByQuestion(Long markerId, Integer stage);

    /**
     * Score-batch counterpart of the batch grouping query, with an identical column order.
     */
    @Query(value = "SELECT q.`id`,t.`marker_id` markerId,mu.`login_name` loginName,t.`marker_name` markerName,q.`name`," +
            "SUM(IF(t.`result` IS NULL,1,0)) leftCount,COUNT(t.question_id) totalCount,SUM(t.is_rejected) rejectedCount, q.area_code areaCode " +
            "FROM mark_task t LEFT OUTER JOIN exam_question q ON t.`question_id` = q.`id` " +
            "LEFT  JOIN paper p ON t.paper_id = p.id LEFT JOIN mark_user mu ON t.marker_id = mu.id " +
            "WHERE t.work_id = ? and t.subject = ? and t.stage = ? and p.score_batch_no = ? and p.is_missing = false GROUP BY t.marker_id, t.`marker_name` ORDER BY q.`id`, t.`marker_id`", nativeQuery = true)
    List<Object[]> listGroupByQuestionAndMarkerAndScoreBatchNo(Long workId, String subject, Integer stage, Long scoreBatchNo);

    /**
     * Counts every task on a paper, regardless of stage.
     */
    Long countByPaperId(Long paperId);

    /**
     * Counts the finished tasks (non-null result) at a stage.
     */
    int countByWorkIdAndStageAndResultNotNull(Long workId, MarkStage stage);

    List<MarkTask> findByWorkIdAndSecretNumber(Long workId, String secretNumber);

    /**
     * Returns the largest random sequence for that marker, question and stage, or null when no
     * task exists; unboxing the result without a check would throw NullPointerException.
     */
    @Query("SELECT max(t.randomSeq) FROM MarkTask t WHERE t.workId = ?1 and t.subject = ?2 and t.markerId = ?3 and t.stage = ?4 and t.questionId = ?5 ")
    Integer findRandomSeqByWorkIdAndSubjectAndMarkerIdAndStageAndQuestionId(Long workId, Subject subject, Long markerId, MarkStage stage, Long questionId);

    /**
     * Counts the unmarked tasks in one batch whose paper's missing flag equals the argument,
     * excluding rejected papers.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.batch_no = ?5 where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result is null and p.is_rejected = false", nativeQuery = true)
    int countByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(Long questionId, Long markerId, int stage, boolean isMissing, Long batchNo);

    /**
     * Counts the unmarked tasks in one score batch, excluding papers flagged by either shift
     * column.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.score_batch_no = ?5 where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result is null and p.is_shift = 0 and p.is_shift_score = 0", nativeQuery = true)
    int countScoreByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(Long questionId, Long markerId, int stage, boolean isMissing, Long scoreBatchNo);

    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.score_batch_no is not null where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result is null and p.is_shift = 0 and p.is_shift_score = 0", nativeQuery = true)
    int countScoreByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissingAll(Long questionId, Long markerId, int stage, boolean isMissing);

    /**
     * Placeholders are not in argument order: ?1 question, ?2 stage, ?3 score, ?4 missing flag, ?5
     * batch, ?6 marker.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.batch_no = ?5 where m.question_id = ?1 and m.marker_id = ?6 and m.stage = ?2 and m.result =?3 and p.is_rejected = false", nativeQuery = true)
    int countByQuestionIdAndStageAndResultAndIsMissing(Long questionId, int stage, String score, boolean isMissing, Long batchNo, Long markerId);

    /**
     * Placeholder mapping: ?1 question, ?2 stage, ?3 level compared with p.level, ?4 missing flag,
     * ?5 score batch, ?6 marker.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.score_batch_no = ?5 where m.question_id = ?1 and m.marker_id = ?6 and m.stage = ?2 and p.level =?3 and m.result is not null", nativeQuery = true)
    int countScoreByQuestionIdAndStageAndResultAndIsMissing(Long questionId, int stage, String level, boolean isMissing, Long scoreBatchNo, Long markerId);

    /**
     * Same as above over any score batch; here the marker is ?5.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.score_batch_no is not null where m.question_id = ?1 and m.marker_id = ?5 and m.stage = ?2 and p.level =?3 and m.result is not null", nativeQuery = true)
    int countScoreByQuestionIdAndStageAndResultAndIsMissingAll(Long questionId, int stage, String level, boolean isMissing, Long markerId);

    /**
     * Single-result lookup: a marker holding two tasks on one paper raises an exception.
     */
    MarkTask findByPaperIdAndMarkerId(Long paperId, Long markerId);

    List<MarkTask> findByWorkId(Long workId);

    /**
     * Counts the unmarked tasks on papers with is_shift 1, with no batch filter.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result is null and p.is_shift = 1", nativeQuery = true)
    int countShiftByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(Long questionId, Long markerId, int stage, boolean isMissing);

    /**
     * Counts the unmarked tasks on papers with is_shift_score 1 and is_shift 0; its shift
     * conditions never overlap those of the previous query or of the score-batch counts.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result is null and p.is_shift = 0 and p.is_shift_score = 1", nativeQuery = true)
    int countShiftScoreByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(Long questionId, Long markerId, int stage, boolean isMissing);

    @Query(value = "select count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.batch_no is not null where m.question_id = ?1 and m.marker_id = ?2", nativeQuery = true)
    long countByQuestionIdAll(Long questionId, Long markerId);

    /**
     * Counts the unmarked, non-rejected tasks over every paper that has any batch number.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.batch_no is not null where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and m.result is null and p.is_rejected = false", nativeQuery = true)
    int countByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissingAll(Long questionId, Long markerId, int stage, boolean isMissing);

    /**
     * Here the marker is ?5, placed after the missing flag.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.batch_no is not null where m.question_id = ?1 and m.marker_id = ?5 and m.stage = ?2 and m.result =?3 and p.is_rejected = false", nativeQuery = true)
    int countByQuestionIdAndStageAndResultAndIsMissingAll(Long questionId, int stage, String score, boolean isMissing, Long markerId);


    /**
     * Counts the tasks rejected both on the paper and on the task itself, over any batch.
     */
    @Query(value = "SELECT count(1) from mark_task m inner join paper p on m.paper_id = p.id and p.is_missing = ?4 and p.batch_no is not null where m.question_id = ?1 and m.marker_id = ?2 and m.stage = ?3 and p.is_rejected" +
            " = true  and m.is_rejected = true", nativeQuery = true)
    int countByQuestionIdAndMarkerIdAndStageAndIsRejectedTrueAndIsMissing(Long questionId, Long markerId, int stage, boolean isMissing);

    List<MarkTask> findByWorkIdAndSubjectAndMarkerIdAndStage(Long workId, Subject subject, Long markerId, MarkStage stage);
}
