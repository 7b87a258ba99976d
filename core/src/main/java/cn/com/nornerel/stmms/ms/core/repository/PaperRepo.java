/*
 * Spring Data JPA repository for Paper rows. Derived queries filter by work, subject, question,
 * exam number, level, batch and the int test flag. Native SQL sums papers per question, level or
 * score batch into Object[] rows whose columns follow the select order. Several queries take two
 * test values and match either one, and @Modifying updates bulk-change inspectRange and test. The
 * max batchNo and scoreBatchNo lookups let a caller find the latest batch before counting within
 * it.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaperRepo extends JpaRepository<Paper, Long>, JpaSpecificationExecutor<Paper> {

	/**
	 * Rows are ordered by id, so repeated calls with the same work and randomSeq return the same
	 * order.
	 */
	List<Paper> findByWorkIdAndRandomSeqOrderById(Long workId, Long randomSeq);

	/**
	 * Any non-zero count means the exam number already has a paper with this randomSeq in the
	 * work.
	 */
	int countByWorkIdAndExamNumberAndRandomSeq(Long workId, String examNumber, Long random);

	/**
	 * 根据作业ID和考目名称查找
	 * 
	 * @param workId
	 *            作业ID
	 * @param subject
	 *            考目名称
	 * @return
	 */
	List<Paper> findByWorkIdAndSubject(Long workId, Subject subject);

	List<Paper> findByWorkIdAndSubjectAndIsMissing(Long workId, Subject subject, boolean isMissing);

	/**
	 * 根据作业ID、考目名称与是否缺考查找数据
	 * 
	 * @param workId
	 *            作业ID
	 * @param subject
	 *            考目名称
	 * @param isMissing
	 *            是否缺考
	 * @param test
	 * @return
	 */
	List<Paper> findByWorkIdAndSubjectAndIsMissingAndTest(Long workId, Subject subject, boolean isMissing, int test);

	/**
	 * The native SQL fixes is_missing and is_active to false whatever the name says. ?3 caps the
	 * rows through LIMIT, and with no ORDER BY the database picks which rows come back: with num
	 * 50 and 200 matches, 50 unspecified papers return.
	 */
	@Query(value = "select * from paper p where p.work_id = ?1 and p.subject = ?2 and p.is_missing = false and p.is_active = false limit ?3", nativeQuery = true)
	List<Paper> findByWorkIdAndSubjectAndIsMissingAndIsActive(Long workId, Subject subject, int num);

	/**
	 * Matches papers that are not missing, not active and carry one exact test value, sorted by
	 * questionId so each question's papers come back together.
	 */
	List<Paper> findByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndTestOrderByQuestionId(Long workId,
			Subject subject, int test);

	/**
	 * Same filter as the previous method, narrowed to one question, so the questionId ordering has
	 * no effect here.
	 */
	List<Paper> findByWorkIdAndQuestionIdAndSubjectAndIsMissingFalseAndActiveFalseAndTestOrderByQuestionId(Long workId,
			Long questionId, Subject subject, int test);

	List<Paper> findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrue(Long workId, Subject subject, Sort sort);

	/**
	 * Returns only active, non-missing papers whose level equals one of the listed values.
	 */
	List<Paper> findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrueAndLevelIn(Long workId, Subject subject,
			List<String> levels);

	List<Paper> findByWorkIdAndSubject(Long workId, Subject subject, Sort sort);

	/**
	 * The overload is chosen by parameter type: a Sort returns every paper of the question, while
	 * a Pageable returns one page along with the total count.
	 */
	List<Paper> findByQuestionId(Long questionId, Sort sort);

	Page<Paper> findByQuestionId(Long questionId, Pageable pageable);

	/**
	 * Positional binds follow argument order, and subject is compared as a string. is_test may
	 * equal either test or altTest, so passing the same value twice matches one flag; with test 0
	 * and altTest 1, samples of both flags return. The newest update comes first.
	 */
	@Query(value = "select * from paper p where p.`level` = ?1 and p.is_sample = ?2 and p.is_missing = ?3 and p.subject = ?4 "
			+ "and (p.is_test = ?5 or p.is_test = ?6) and p.area_code = ?7 and p.work_id = ?8 order by p.updated_on desc", nativeQuery = true)
	List<Paper> findSample(String mark, boolean isSample, boolean isMissing, String subject, int test, int altTest,
			String areaCode, Long workId);

	/**
	 * Each row is [area_code, area_name, question_name, count] for one question of the work. The
	 * LEFT join keeps papers that have no exam_question row, and their area fields come back null.
	 */
	@Query(value = "SELECT q.`area_code`,q.`area_name`,p.`question_name`,COUNT(*) FROM paper p "
			+ "LEFT OUTER JOIN exam_question q ON p.`question_id` = q.`id` WHERE p.`work_id` = ? "
			+ "GROUP BY p.`question_id`,p.`question_name` ORDER BY p.`question_id` ", nativeQuery = true)
	List<Object[]> countGroupByQuestion(Long workId);

	/**
	 * Rows are [question_id, question_name, papers without a level, all papers, highest area_code]
	 * over the non-missing papers of one test flag. For example, 30 papers of which 12 are
	 * unleveled give 12 and 30.
	 */
	@Query(value = "SELECT p.`question_id`,p.question_name,SUM(IF(p.level IS NULL,1,0)),COUNT(p.`question_id`), MAX(p.area_code) \n"
			+ "FROM paper p WHERE p.`work_id` = ? AND p.`subject` = ? AND p.`is_missing` = false AND p.`is_test` = ? GROUP BY p.`question_id` ,p.question_name ORDER BY p.`question_id`", nativeQuery = true)
	List<Object[]> countGroupByQuestionForLevel(Long workId, String subjectName, int test);

	/**
	 * Rows are [level, count, rejected, arbitrated] per level within one batch of a question,
	 * counting only non-missing papers. In MySQL ascending order the null-level group sorts first.
	 */
	@Query(value = "SELECT p.`level`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),SUM(IF(p.`is_arbitrated` = 1, 1, 0))"
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false AND p.batch_no = ? GROUP BY p.`level` ORDER BY p.`level`", nativeQuery = true)
	List<Object[]> countGroupByLevel(Long questionId, Long batchNo);

	/**
	 * Same row shape as the batch overload, but it covers every non-missing paper that has any
	 * batch number.
	 */
	@Query(value = "SELECT p.`level`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),SUM(IF(p.`is_arbitrated` = 1, 1, 0))"
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false and p.batch_no is not null "
			+ "GROUP BY p.`level` ORDER BY p.`level`", nativeQuery = true)
	List<Object[]> countGroupByLevel(Long questionId);

	/**
	 * With no GROUP BY the list always holds one row: [unscored, rejected, arbitrated, shifted,
	 * shift-scored but not shifted] within one score batch. When no paper matches, each sum is
	 * null.
	 */
	@Query(value = "SELECT SUM(IF(p.`score` is null, 1, 0)),"
			+ "SUM(IF(p.`is_rejected` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_arbitrated` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_shift` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_shift` = 0 and p.`is_shift_score` = 1, 1, 0)) "
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false AND p.score_batch_no = ?", nativeQuery = true)
	List<Object[]> countScoreGroupByLevel(Long questionId, Long batchNo);

	/**
	 * Rows are [level, count, rejected, arbitrated, shift, shiftScore] for one question and test
	 * flag across all batches.
	 */
	@Query(value = "SELECT p.`level`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_arbitrated` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_shift` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_shift_score` = 1, 1, 0))"
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false and p.is_test = ? GROUP BY p.`level` ORDER BY p.`level`", nativeQuery = true)
	List<Object[]> countGroupByLevelAll(Long questionId, int test);

	/**
	 * The three arguments fill the three ? marks in order and should be the same question id, for
	 * example (7, 7, 7). The first branch counts unleveled papers only in the question's highest
	 * batch_no. The second counts leveled papers from every batch, and UNION merges them before
	 * the outer sort by level.
	 */
	@Query(value = "select * from ("
			+ "SELECT p.`level`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),SUM(IF(p.`is_arbitrated` = 1, 1, 0))"
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false AND p.batch_no = (select max(batch_no) from paper where question_id = ?)  AND p.level is null "
			+ "  GROUP BY p.`level`  union "
			+ " SELECT p.`level`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),SUM(IF(p.`is_arbitrated` = 1, 1, 0))"
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false  AND p.level  is not null  "
			+ " GROUP BY p.`level`) t ORDER BY t.`level`", nativeQuery = true)
	List<Object[]> countGroupByLevelAllOther(Long questionId, Long questionId2, Long questionId3);

	/**
	 * Breakdown per level for a whole work. Missing papers are included because no is_missing
	 * filter applies.
	 */
	@Query(value = "SELECT p.`level`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),SUM(IF(p.`is_arbitrated` = 1, 1, 0))"
			+ "FROM paper p WHERE p.`work_id` = ? GROUP BY p.`level` ORDER BY p.`level`", nativeQuery = true)
	List<Object[]> countGroupByLevelAndWorkId(Long workId);

	/**
	 * Same shape as countGroupByQuestionForLevel, but the third column counts papers without a
	 * score and no test filter applies.
	 */
	@Query(value = "SELECT p.`question_id`,p.question_name,SUM(IF(p.score IS NULL,1,0)),COUNT(p.`question_id`) ,MAX(p.area_code) \n"
			+ "FROM paper p WHERE p.`work_id` = ? AND p.`subject` = ? AND p.is_missing = false GROUP BY p.`question_id` ,p.question_name ORDER BY p.`question_id`", nativeQuery = true)
	List<Object[]> countGroupByQuestionForScore(Long workId, String subjectName);

	/**
	 * 统计考目下未定档的试卷数
	 * 
	 * @param workId
	 *            作业ID
	 * @param subject
	 *            考目名称
	 * @return 数量
	 */
	Long countByWorkIdAndSubjectAndLevelIsNull(Long workId, Subject subject);

	/**
	 * Unlike the method above, this one is limited to one test flag.
	 */
	Long countByWorkIdAndSubjectAndTestAndLevelIsNull(Long workId, Subject subject, int test);

	long countByWorkIdAndScoreIsNull(Long workId);

	Long countByWorkIdAndTest(Long workId, int test);

	/**
	 * 根据作业ID与试题ID查询数量
	 * 
	 * @param workId
	 *            作业ID
	 * @param questionId
	 *            试题ID
	 * @return
	 */
	long countByWorkIdAndQuestionId(Long workId, Long questionId);

	/**
	 * 统计相同考生号的试卷数
	 * 
	 * @param workId
	 * @param examNumber
	 * @return
	 */
	Long countByWorkIdAndExamNumber(Long workId, String examNumber);

	/**
	 * 根据考目和考号查询试卷
	 * 
	 * @param workId
	 *            作业ID
	 * @param subject
	 *            考目
	 * @param examNumber
	 *            考号
	 * @return {@link Paper}
	 */
	Paper findByWorkIdAndSubjectAndExamNumber(Long workId, Subject subject, String examNumber);

	/**
	 * Returns null when nothing matches, and Spring Data throws when more than one paper matches.
	 */
	Paper findByWorkIdAndSubjectAndExamNumberAndAreaCodeAndTest(Long workId, Subject subject, String examNumber,
			String areaCode, int test);

	Paper findByWorkIdAndSubjectAndExamNumberAndTest(Long workId, Subject subject, String examNumber, int test);

	/**
	 * 根据考号查询数据
	 * 
	 * @param workId
	 *            作业ID
	 * @param examNumber
	 *            考号
	 * @return
	 */
	List<Paper> findByWorkIdAndExamNumber(Long workId, String examNumber);

	List<Paper> findByWorkIdAndExamNumberAndTest(Long workId, String examNumber, int test);

	/**
	 * 根据密封号查询试卷
	 * 
	 * @param workId
	 *            作业ID
	 * @param secretNumber
	 *            密封号
	 * @return
	 */
	List<Paper> findByWorkIdAndSecretNumber(Long workId, String secretNumber);

	/**
	 * Loads the papers for a whole set of exam numbers in one IN query.
	 */
	List<Paper> findByWorkIdAndExamNumberIn(Long workId, List<String> examNumbers);

	/**
	 * 按成绩区间查询
	 * 
	 * @param minScore
	 * @param maxScore
	 * @return
	 */
	@Query("select p from Paper p where p.score >= ?1 or p.score <= ?2")
	List<Paper> findByScoreRange(Double minScore, Double maxScore);

	/**
	 * 查找成绩
	 * 
	 * @param workId
	 *            作业ID
	 * @return
	 */
	@Query(value = "SELECT p.`exam_number`,p.`student_name`,p.question_id, p.source_name, "
			+ "GROUP_CONCAT(if(isnull(p.inspect_score),p.score,p.inspect_score)  ORDER BY p.`subject`) "
			+ "FROM paper p WHERE p.`work_id` = ? GROUP BY p.exam_number,p.`student_name` , p.source_name", nativeQuery = true)
	List<Object[]> findScores(Long workId);

	/**
	 * 根据作业ID查找数据
	 * 
	 * @param workId
	 *            作业ID
	 * @return
	 */
	List<Paper> findByWorkId(Long workId);

	List<Paper> findByWorkIdAndSubjectAndTest(Long workId, Subject subject, int test);

	/**
	 * Clears inspect_range on every paper in every work that holds the value, since this update
	 * has no work filter. It needs a caller transaction and does not refresh Paper entities
	 * already loaded.
	 */
	@Modifying
	@Query(nativeQuery = true, value = "update paper set inspect_range = null where inspect_range = :inspectRange")
	void resetInspectRange(@Param("inspectRange") Long inspectRange);

	/**
	 * The placeholders are out of argument order: ?1 is inspectRange, ?2 the exam number list and
	 * ?3 workId. For example, (5, ["A1","A2"], 9) marks papers A1 and A2 of work 9 with range 5.
	 */
	@Modifying
	@Query(value = "update Paper p set p.inspectRange = ?1 where p.workId = ?3 and p.examNumber in ?2")
	void markInspectRange(Long inspectRange, List<String> examNumbers, Long workId);

	/**
	 * Moves every paper of the work and subject from test value ?3 to ?4, where ?4 is newTest, the
	 * last argument.
	 */
	@Modifying
	@Query(value = "update Paper p set p.test = ?4 where p.workId = ?1 and p.subject = ?2 and p.test = ?3")
	void updateByWorkIdAndSubjectAndTest(Long workId, Subject subject, int test, int newTest);

	long countByWorkIdAndSubjectAndIsSampleIsTrue(Long workId, Subject subject);

	long countByWorkIdAndSubjectAndLevel(Long workId, Subject subject, String level);

	long countByWorkIdAndSubject(Long workId, Subject subject);

	long countByWorkIdAndSubjectAndQuestionIdAndLevel(Long workId, Subject subject, Long questionId, String level);

	long countByWorkIdAndSubjectAndQuestionId(Long workId, Subject subject, Long questionId);

	/**
	 * A derived delete loads the matching papers and removes them one at a time through the entity
	 * manager, so it needs a transaction.
	 */
	void deleteByWorkIdAndSubjectAndTest(Long workId, Subject subject, int test);

	int countByWorkIdAndSubjectAndIsMissingFalseAndTest(Long workId, Subject subject, int test);

	/**
	 * Counts papers that are active, not missing and have a batch number but no level yet.
	 */
	int countByWorkIdAndSubjectAndLevelIsNullAndIsMissingFalseAndActiveTrueAndBatchNoNotNullAndTest(Long workId,
			Subject subject, int test);

	int countByWorkIdAndQuestionIdAndSubjectAndLevelIsNullAndIsMissingFalseAndTest(Long workId, Long questionId,
			Subject subject, int test);

	/**
	 * Counts inactive, non-missing papers that were never given a batch number.
	 */
	int countByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(Long workId, Subject subject,
			int test);

	int countByWorkIdAndQuestionIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(Long workId,
			Long questionId, Subject subject, int test);

	int countByWorkIdAndSubjectAndLevelNotNullAndIsMissingFalseAndActiveTrueAndTest(Long workId, Subject subject, int test);

	/**
	 * This overload is told apart by its single Long parameter. It returns the highest batchNo for
	 * the question, or null when no paper of the question has one.
	 */
	@Query(value = "select max(p.batchNo) from Paper p where p.questionId = ?1")
	Long findByQuestionId(Long questionId);

	List<Paper> findByworkIdAndSubjectAndAreaCode(Long workId, Subject subject, String areaCode);

	int countByWorkIdAndSubjectAndLevelNotNullAndIsMissingFalseAndActiveTrueAndTestAndQuestionId(Long workId,
			Subject subject, int test, Long questionId);

	int countByWorkIdAndSubjectAndIsMissingFalseAndTestAndQuestionId(Long workId, Subject subject, int test,
			Long questionId);

	List<Paper> findByworkIdAndSubjectAndQuestionIdAndIsMissingAndTest(Long workId, Subject subject, Long questionId,
			boolean isMissing, int test);

	/**
	 * Active, non-missing papers not yet placed in a score batch, in the order the caller chooses.
	 */
	List<Paper> findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrueAndScoreBatchNoIsNull(Long workId, Subject subject,
			Sort sort);

	int countByWorkIdAndSubjectAndIsArbitratedTrue(Long workId, Subject subject);

	/**
	 * Counts papers already in a score batch that still have no score.
	 */
	int countByWorkIdAndSubjectAndScoreBatchNoIsNotNullAndScoreIsNull(Long workId, Subject subject);

	List<Paper> findByWorkIdAndSubjectAndIsSampleTrue(Long workId, Subject subject);

	/**
	 * Highest scoreBatchNo of the question, or null if none; countScoreGroupByLevel can then count
	 * within that batch.
	 */
	@Query(value = "select max(p.scoreBatchNo) from Paper p where p.questionId = ?1")
	Long findScoreBatchNoByQuestionId(Long questionId);

	int countByWorkIdAndSubjectAndScoreNotNullAndIsMissingFalseAndActiveTrueAndTest(Long workId, Subject subject,
			int test);

	List<Paper> findByWorkIdAndSubjectAndIsOneClickTrue(Long workId, Subject subject);

	/**
	 * JPQL count of non-missing papers of one question whose test equals either value; pass the
	 * same value twice to match a single flag.
	 */
	@Query(value = "select count(p) from Paper p where p.workId = ?1 and p.subject = ?2 and p.isMissing = false" +
            " and (p.test = ?3 or p.test = ?4) and p.questionId = ?5")
    int countByWorkIdAndSubjectAndIsMissingFalseAndTestOrTestAndQuestionId(Long workId, Subject subject, int test, int alternateTest, Long questionId);

	@Query(value = "select count(p) from Paper p where p.workId = ?1 and p.subject = ?2 and p.isMissing = false" +
            " and (p.test = ?3 or p.test = ?4)")
    int countByWorkIdAndSubjectAndIsMissingFalseAndTestOrTest(Long workId, Subject subject, int test, int alternateTest);

	/**
	 * Inactive, non-missing papers of either test value, ordered by questionId.
	 */
	@Query(value = "select p from Paper p where p.workId = ?1 and p.subject = ?2 and p.isMissing = false" +
            " and p.active = false and (p.test = ?3 or p.test = ?4) order by p.questionId")
	List<Paper> findByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndTestOrTestOrderByQuestionId(Long workId,
			Subject subject, int test, int alternateTest);

	@Query(value = "select p from Paper p where p.workId = ?1 and p.subject = ?2 and p.questionId = ?3" +
            " and p.isMissing = ?4 and (p.test = ?5 or p.test = ?6)")
	List<Paper> findByworkIdAndSubjectAndQuestionIdAndIsMissingAndTestOrTest(Long workId, Subject subject,
			Long questionId, boolean isMissing, int test, int alternateTest);

	/**
	 * It groups by score while keeping only rows where score is null, so at most one row returns:
	 * [null, count, rejected, arbitrated, shift, shiftScore] for the question's papers that sit in
	 * a score batch without a score.
	 */
	@Query(value = "SELECT p.`score`,COUNT(*),SUM(IF(p.`is_rejected` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_arbitrated` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_shift` = 1, 1, 0)),"
			+ "SUM(IF(p.`is_shift_score` = 1, 1, 0)) "
			+ "FROM paper p WHERE p.`question_id` = ? and p.is_missing = false and p.is_test = ? and p.score is null and p.score_batch_no is not null GROUP BY p.`score`", nativeQuery = true)
	List<Object[]> countScoreGroupByLevelAll(Long questionId, int test);

	int countByWorkIdAndSubjectAndLevelAndScoreNotNull(Long workId, Subject subject, Object level);

	int countByWorkIdAndSubjectAndQuestionIdAndLevelAndScoreNotNull(Long workId, Subject subject, Long questionId, String level);

	List<Paper> findByWorkIdAndQuestionIdAndSubjectAndIsMissingFalseAndActiveTrueAndScoreBatchNoIsNull(Long workId, Long questionId, Subject subject, Sort sort);

	/**
	 * Highest batchNo across the whole work, or null when no paper has one.
	 */
	@Query(value = "select max(p.batchNo) from Paper p where p.workId = ?1")
	Long findMaxBatchNoByWorkId(Long workId);

	/**
	 * Highest scoreBatchNo across the whole work, or null when no paper has one.
	 */
	@Query(value = "select max(p.scoreBatchNo) from Paper p where p.workId = ?1")
	Long findMaxScoreBatchNoByWorkId(Long workId);

	/**
	 * Variant for one level: active, non-missing papers of one question and level that are not yet
	 * in a score batch.
	 */
	List<Paper> findByWorkIdAndQuestionIdAndSubjectAndLevelAndIsMissingFalseAndActiveTrueAndScoreBatchNoIsNull(
			Long workId, Long questionId, Subject subject, String level, Sort sort);

}
