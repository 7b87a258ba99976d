/*
 * Runs repository queries against the configured database, which the test database setting leaves
 * in place, and each test's rows are rolled back. setUp builds one active work with one subject,
 * question and marker, then three papers: 0101 leveled A with a finished task, 0103 waiting on an
 * open task, and 0102 missing, inactive and without a batch. The tests check counts and column
 * positions of the native queries, bulk updates, a version-guarded job claim and how Work saves
 * and deletes around its read-only subjects.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.MarkTaskJob;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.TaskPublishSetting;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.boot.test.autoconfigure.orm.jpa.TestEntityManager;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Boots JPA with every entity (Spring Data checks each derived and JPQL query at startup)
 * and runs the native queries the marking jobs read, on MariaDB.
 */
@RunWith(SpringRunner.class)
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
public class CoreRepositoriesTest {

	@Autowired
	private TestEntityManager em;
	@Autowired
	private PaperRepo paperRepo;
	@Autowired
	private MarkTaskRepo markTaskRepo;
	@Autowired
	private StudentRepo studentRepo;
	@Autowired
	private TaskPublishSettingRepo taskPublishSettingRepo;
	@Autowired
	private MarkTaskJobRepo markTaskJobRepo;
	@Autowired
	private MarkUserRepo markUserRepo;
	@Autowired
	private MarkSubjectRepo markSubjectRepo;
	@Autowired
	private WorkRepo workRepo;
	@Autowired
	private MarkLogRepo markLogRepo;

	private Long workId;
	private ExamQuestion question;
	private MarkUser marker;

	@Before
	public void setUp() {
		Work work = new Work();
		work.setName("w1");
		work.setActive(true);
		work.setOrganizationId(1L);
		workId = em.persist(work).getId();
		MarkSubject markSubject = new MarkSubject(Subject.SC, workId);
		markSubject.setWorkId(workId);
		em.persist(markSubject);
		question = em.persist(new ExamQuestion("01", Subject.SC, workId, "一区"));
		marker = new MarkUser("m1", "pw", workId, Subject.SC, "甲", Role.MARKER, 1D);
		marker.setOrganizationId(1L);
		em.persist(marker);

		Paper leveled = paper("0101", 11L, false);
		leveled.determineLevel("A");
		Paper waiting = paper("0103", 13L, false);
		paper("0102", 12L, true);
		MarkTask done = new MarkTask(marker, leveled, MarkStage.LEVEL, 101L);
		done.setResult("A");
		em.persist(done);
		em.persist(new MarkTask(marker, waiting, MarkStage.LEVEL, 103L));
		// Flushes before any test runs, so the native queries, which go straight to the database,
		// see the rows still queued in the persistence context.
		em.flush();
	}

	/**
	 * A missing paper is also made inactive and given no batch, while a present one goes into
	 * batch 1, the batch the progress query below asks for.
	 */
	private Paper paper(String examNumber, Long randomSeq, boolean missing) {
		Student student = new Student("s" + examNumber, examNumber, "一区", "01", workId, "r1", "src", "0", "school");
		em.persist(student);
		Paper paper = new Paper(workId, null, Subject.SC, question, student, false, randomSeq);
		paper.setIsMissing(missing);
		paper.setActive(!missing);
		paper.setBatchNo(missing ? null : 1L);
		return em.persist(paper);
	}

	@Test
	public void paperMarkTaskStudentAndLogQueries() {
		// Only one question exists, so one row comes back; of the three papers only 0103 counts as
		// left without a level, because 0102, though also unleveled, is missing.
		List<Object[]> byQuestion = paperRepo.countGroupByQuestionForLevel(workId, "SC", 0);
		assertEquals(1, byQuestion.size());
		assertEquals(question.getName(), byQuestion.get(0)[1]);
		assertEquals(1, ((Number) byQuestion.get(0)[2]).intValue()); // left without level
		assertEquals(2, ((Number) byQuestion.get(0)[3]).intValue()); // not missing
		assertEquals("01", byQuestion.get(0)[4]);

		// QuestionStatAssembler.toMarkProgressDTO reads loginName at 2, counts at 5/6, areaCode at 8
		List<Object[]> progress = markTaskRepo.listGroupByQuestionAndMarkerAndBatchNo(workId, "SC",
				MarkStage.LEVEL.ordinal(), 0, 1L);
		// Both tasks belong to the one marker, giving one row whose columns 5 and 6 read 1 and 2,
		// matching the one task with a result and the two tasks in total.
		assertEquals(1, progress.size());
		Object[] row = progress.get(0);
		assertEquals(marker.getId().longValue(), ((Number) row[1]).longValue());
		assertEquals("m1", row[2]);
		assertEquals("甲", row[3]);
		assertEquals(1, ((Number) row[5]).intValue());
		assertEquals(2, ((Number) row[6]).intValue());
		assertEquals("01", row[8]);
		assertEquals(1, markTaskRepo.countByWorkIdAndStageAndResultNotNull(workId, MarkStage.LEVEL));

		List<Object[]> missing = studentRepo.listMissingBySubject(workId, "SC");
		assertEquals(1, missing.size());
		assertEquals("0102", missing.get(0)[0]);
		// Matches with test = 0 because Paper.test was never set and defaults to 0.
		assertEquals(1, paperRepo.findByWorkIdAndExamNumberAndTest(workId, "0101", 0).size());

		// inspection range: the same exam number in another work keeps its own range
		Work other = new Work();
		other.setName("w2");
		other.setOrganizationId(1L);
		Long otherId = em.persist(other).getId();
		// Same exam number and area as paper 0101 but in the second work, so an update that
		// ignored workId would reach it too.
		Student twin = em.persist(new Student("t0101", "0101", "一区", "01", otherId, "r1", "src", "0", "school"));
		Paper otherPaper = em.persistAndFlush(new Paper(otherId, null, Subject.SC,
				em.persist(new ExamQuestion("01", Subject.SC, otherId, "一区")), twin, false, 11L));
		paperRepo.markInspectRange(7L, Arrays.asList("0101"), workId);
		// Clears the persistence context because the bulk update bypasses it; without this the
		// reads below could return the cached papers with their old inspectRange.
		em.clear();
		assertEquals(Long.valueOf(7L), paperRepo.findByWorkIdAndExamNumber(workId, "0101").get(0).getInspectRange());
		assertEquals(null, paperRepo.findOne(otherPaper.getId()).getInspectRange());

		// equipment monitor: latest collect log per collector
		for (int i = 0; i < 2; i++) {
			em.persist(new MarkLog(9L, "c1", Role.COLLECTOR, Subject.SC, "0101", "s0101", 1, workId, null,
					MarkStage.INIT, null, null, null, "w1"));
		}
		// Third log from the same collector; the assertions expect only this newest one back,
		// identified by its id.
		MarkLog last = em.persistAndFlush(new MarkLog(9L, "c1", Role.COLLECTOR, Subject.SC, "0103", "s0103", 1,
				workId, null, MarkStage.INIT, null, null, null, "w1"));
		List<Map> latest = markLogRepo.findByWorkId(workId);
		assertEquals(1, latest.size());
		assertEquals("c1", latest.get(0).get("createUserName"));
		assertEquals(last.getId(), latest.get(0).get("id"));
	}

	@Test
	public void taskPublishSumsAndJobVersionGuard() {
		// Two settings with the same code A in round 1, totals 3 and 2, each with one success and
		// the rest waiting.
		for (int total : new int[] { 3, 2 }) {
			TaskPublishSetting setting = new TaskPublishSetting();
			setting.setWorkId(workId);
			setting.setQuestionId(question.getId());
			setting.setSubject("SC");
			setting.setCode("A");
			setting.setTotalCount(total);
			setting.setSuccessCount(1);
			setting.setWaitCount(total - 1);
			setting.setPublishCount(1);
			em.persist(setting);
		}
		em.flush();
		assertEquals(Integer.valueOf(1), taskPublishSettingRepo.maxPublishCount(workId, "SC"));
		List<Object[]> sums = taskPublishSettingRepo.findAllByWorkIdAndSubjectAndPublishCount(workId, "SC", 1);
		assertEquals(1, sums.size());
		assertEquals("A", sums.get(0)[2]);
		// Sums for code A: total 3+2 = 5, success 1+1 = 2, waiting 2+1 = 3.
		assertArrayEquals(new int[] { 5, 2, 3 }, new int[] { ((Number) sums.get(0)[3]).intValue(),
				((Number) sums.get(0)[4]).intValue(), ((Number) sums.get(0)[5]).intValue() });

		// a job runs once: the second claim with the same version finds nothing
		MarkTaskJob job = em.persistAndFlush(new MarkTaskJob("{}", false, workId));
		assertEquals(1, markTaskJobRepo.findAllByStatusIsFalseAndWorkId(workId).size());
		// The first claim matches the stored version 0 and updates one row; the second passes the
		// same version held by the in-memory job and matches none, since the row no longer fits
		// the guard.
		assertEquals(1, markTaskJobRepo.updateMarkTaskJobByVersion(job.getId(), job.getVersion()));
		assertEquals(0, markTaskJobRepo.updateMarkTaskJobByVersion(job.getId(), job.getVersion()));
		// Clears the context so the pending-job lookup reads the row as the bulk update left it,
		// not the cached job with status false.
		em.clear();
		assertEquals(0, markTaskJobRepo.findAllByStatusIsFalseAndWorkId(workId).size());
	}

	@Test
	public void organizationLookupsAndWorkSavedFromJsonKeepsItsSubjectsAndCanBeDeleted() {
		assertEquals(workId, workRepo.findByActiveTrueAndOrganizationId(1L).getId());
		// The setUp marker has role MARKER, so it is found when MARKER is among the roles and not
		// when QC is asked for alone.
		assertEquals(1, markUserRepo.findByOrganizationIdAndRoleIn(1L, new Role[] { Role.MARKER, Role.QC }).size());
		assertEquals(0, markUserRepo.findByOrganizationIdAndRoleIn(1L, new Role[] { Role.QC }).size());

		Work fromJson = new Work();
		fromJson.setId(workId);
		fromJson.setName("w1 renamed");
		fromJson.setActive(true);
		fromJson.setOrganizationId(1L);
		// Saves a detached Work whose subjects are null, the shape a JSON body produces; since the
		// join column is not updatable, its MarkSubject row stays linked.
		workRepo.saveAndFlush(fromJson);
		em.clear();
		assertEquals(1, markSubjectRepo.findAllByWorkId(workId).size());
		assertEquals(1, workRepo.findOne(workId).getSubjects().size());

		// WorkService.delete removes a work whose subjects stay behind
		workRepo.delete(workId);
		em.flush();
		// The delete goes through although the MarkSubject row still carries this workId, since
		// the join column is declared with no foreign-key constraint.
		assertEquals(null, workRepo.findOne(workId));
	}
}
