/*
 * Checks MarkingService's level and score rules using hand-made mocks injected by field name. A
 * real DetermineLevelService shares the same level and user repositories. Four levels A to D with
 * values 1 to 4 and weights 90, 70, 50 and 30 are set up for work 1, along with three markers of
 * weight 1. Parameters sit in the static ParamCache, so changes made in a test apply at once. Both
 * stage lookups for paper 10 return the shared tasks list, so every task made by task() is one the
 * service sees.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.commons.constant.ArbitrateCallback;
import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskJobRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class MarkingRulesTest {

	private LevelRepo levelRepo = mock(LevelRepo.class);
	private MarkUserRepo markUserRepo = mock(MarkUserRepo.class);
	private MarkTaskRepo markTaskRepo = mock(MarkTaskRepo.class);
	private PaperRepo paperRepo = mock(PaperRepo.class);
	private MarkLogRepo markLogRepo = mock(MarkLogRepo.class);
	private WorkRepo workRepo = mock(WorkRepo.class);
	private MarkingService service = new MarkingService();
	/**
	 * The same object is put in the static cache, so later setter calls in a test need no re-put.
	 */
	private ParamSetting param = new ParamSetting();
	private Paper paper = new Paper();
	private List<MarkTask> tasks = new ArrayList<>();

	@Before
	public void setUp() {
		DetermineLevelService determine = new DetermineLevelService();
		ReflectionTestUtils.setField(determine, "levelRepo", levelRepo);
		ReflectionTestUtils.setField(determine, "markUserRepo", markUserRepo);
		// setField throws if the named field is absent, so these names must track the private
		// field names of the services.
		ReflectionTestUtils.setField(service, "determineLevelService", determine);
		ReflectionTestUtils.setField(service, "levelRepo", levelRepo);
		ReflectionTestUtils.setField(service, "markUserRepo", markUserRepo);
		ReflectionTestUtils.setField(service, "markTaskRepo", markTaskRepo);
		ReflectionTestUtils.setField(service, "paperRepo", paperRepo);
		ReflectionTestUtils.setField(service, "markLogRepo", markLogRepo);
		ReflectionTestUtils.setField(service, "workRepo", workRepo);
		ReflectionTestUtils.setField(service, "markTaskJobRepo", mock(MarkTaskJobRepo.class));
		ReflectionTestUtils.setField(service, "arbitrateCallback", mock(ArbitrateCallback.class));

		// levels: code, value, range [min, max], weight
		List<Level> levels = Arrays.asList(new Level(1L, "A", 1, 100, 80, null, 90),
				new Level(1L, "B", 2, 79, 60, null, 70), new Level(1L, "C", 3, 59, 40, null, 50),
				new Level(1L, "D", 4, 39, 0, null, 30));
		when(levelRepo.findByWorkId(1L)).thenReturn(levels);
		// Each code lookup returns its own level; level() uses these to copy level values onto
		// finished tasks.
		levels.forEach(l -> when(levelRepo.findByWorkIdAndCode(1L, l.getCode())).thenReturn(l));
		for (long id = 1; id <= 3; id++) {
			// The last constructor argument is the marker's weight in the averages the tests
			// compute.
			MarkUser marker = new MarkUser("m" + id, "secret", 1L, Subject.SC, "marker" + id, Role.MARKER, 1D);
			when(markUserRepo.findOne(id)).thenReturn(marker);
		}
		param.setWorkId(1L);
		param.setMajority(1);
		param.setDeviation(3);
		param.setRoundUp(1);
		ParamCache.paramMap.put(1L, param);

		paper.setId(10L);
		paper.setWorkId(1L);
		// One list serves both stages, so a test's tasks count for whichever stage the service
		// asks about.
		when(markTaskRepo.findByPaperIdAndStage(10L, MarkStage.LEVEL)).thenReturn(tasks);
		when(markTaskRepo.findByPaperIdAndStage(10L, MarkStage.SCORE)).thenReturn(tasks);
	}

	/**
	 * Adding to tasks makes the new task one of the paper's tasks immediately.
	 */
	private MarkTask task(long markerId, MarkStage stage) {
		MarkTask task = new MarkTask();
		task.setWorkId(1L);
		task.setMarkerId(markerId);
		task.setSubject(Subject.SC);
		task.setStage(stage);
		task.setPaper(paper);
		tasks.add(task);
		return task;
	}

	// the first markers have given their levels already; the last one submits now
	private String level(String... results) {
		// Earlier tasks are dropped, but the Paper is the same object across calls in one test.
		tasks.clear();
		// Results except the last become finished tasks for markers 1 to n-1; the last is
		// submitted by marker n.
		for (int i = 0; i < results.length - 1; i++) {
			MarkTask done = task(i + 1, MarkStage.LEVEL);
			done.setResult(results[i]);
			done.setLevelValue(levelRepo.findByWorkIdAndCode(1L, results[i]).getLevelValue());
		}
		service.levelMark(task(results.length, MarkStage.LEVEL), results[results.length - 1]);
		return paper.getLevel();
	}

	@Test
	public void paperIsDecidedOnlyWhenEveryTaskIsDone() {
		// Marker 1's task has no result, so marker 2's submission must leave the paper undecided
		// and unsaved.
		task(1, MarkStage.LEVEL);
		service.levelMark(task(2, MarkStage.LEVEL), "A");
		assertNull(paper.getLevel());
		verify(paperRepo, never()).save(paper);

		// Two of three give A, and majority is 1, so A is expected with no logic-marking flag.
		assertEquals("A", level("A", "A", "C"));
		assertFalse(paper.isMarkedLogic());
		verify(paperRepo).save(paper);
	}

	@Test
	public void weightsDecideWithoutMajority() {
		param.setMajority(0);
		// With majority off, the average of about 76.67 lies in B's 60 to 79 range, not A's 80 to
		// 100.
		assertEquals("B", level("A", "A", "C")); // (90+90+50)/3 = 77
		assertTrue(paper.isMarkedLogic());

		param.setMajority(1);
		assertEquals("B", level("A", "B", "C")); // no majority: (90+70+50)/3 = 70
		// With marker 3 at weight 5 the weighted mean is 410/7, about 58.6, which is expected to
		// land in C (40 to 59).
		when(markUserRepo.findOne(3L)).thenReturn(new MarkUser("m3", "s", 1L, Subject.SC, "m3", Role.MARKER, 5D));
		assertEquals("C", level("A", "B", "C")); // (90+70+5*50)/7 = 59
	}

	@Test
	public void levelGapReachingDeviationGoesToArbitration() {
		// Level values 1 (A) and 4 (D) differ by 3, which reaches deviation 3, so the paper is
		// expected to go to arbitration with no level.
		assertNull(level("A", "B", "D"));
		assertTrue(paper.isArbitrated());

		// With deviation 4 the gap of 3 is below it, and the plain average of 63 gives B.
		param.setDeviation(4);
		assertEquals("B", level("A", "B", "D")); // (90+70+30)/3 = 63
	}

	@Test
	public void leaderDecisionOverridesMarkers() {
		level("A", "A", "B");
		// With the leader flag set, C is expected to replace the paper's level and every task's
		// result.
		service.levelMarkPaper(paper, "C", true);
		assertEquals("C", paper.getLevel());
		assertTrue(paper.isMarkByLeader() && paper.isSample());
		tasks.forEach(t -> assertEquals("C", t.getResult()));

		// This adds a fourth task whose late result of A must be ignored.
		MarkTask late = task(3, MarkStage.LEVEL);
		service.levelMark(late, "A");
		assertNull(late.getResult());
		assertEquals("C", paper.getLevel());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void leaderRejectSendsChosenMarkersBack() {
		level("A", "A", "B");
		when(workRepo.findOne(1L)).thenReturn(new Work());
		// The marker ids are comma-separated: tasks of markers 1 and 3 are expected to be rejected
		// with their old results kept as originLevel, while marker 2 keeps A.
		service.reject(paper, null, "1,3");
		assertNull(paper.getLevel());
		assertTrue(paper.isRejected() && paper.isRejectedByLeader());
		assertTrue(tasks.get(0).isRejected() && tasks.get(0).getResult() == null);
		assertEquals("A", tasks.get(0).getOriginLevel());
		assertEquals("B", tasks.get(2).getOriginLevel());
		assertFalse(tasks.get(1).isRejected());
		assertEquals("A", tasks.get(1).getResult());
		ArgumentCaptor<List> logs = ArgumentCaptor.forClass(List.class);
		verify(markLogRepo).save(logs.capture());
		assertEquals(2, logs.getValue().size());
	}

	@Test
	public void scoreIsTheAverageRoundedAsSet() {
		for (long id = 1; id <= 2; id++) {
			task(id, MarkStage.SCORE).setResult("85");
		}
		MarkTask last = task(3, MarkStage.SCORE);
		// Scores 85, 85 and 86 average about 85.33; with roundUp 1 this is expected to give 86,
		// and with roundUp 0 it gives 85.
		service.scoring(last, 86); // 85.33
		assertEquals(86D, paper.getScore(), 0);
		param.setRoundUp(0);
		service.scoring(last, 86);
		assertEquals(85D, paper.getScore(), 0);

		try {
			// task() adds this LEVEL task to the list before scoring is expected to throw.
			service.scoring(task(1, MarkStage.LEVEL), 80);
			fail("level task scored");
		} catch (RuntimeException e) {
			assertEquals("该任务不是打分任务", e.getMessage());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void systemAssignmentGivesEveryTaskItsOwnRandomCode() throws Exception {
		// The pool for work 1 holds exactly 8 codes, and 4 papers times 2 markers gives 8 tasks,
		// so distinctness means every code is used once.
		AssignTaskService assign = new AssignTaskService();
		RandomUtil randomUtil = new RandomUtil();
		randomUtil.getRandomMap().put(1L, Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L));
		ReflectionTestUtils.setField(assign, "randomUtil", randomUtil);
		ReflectionTestUtils.setField(assign, "markTaskRepo", markTaskRepo);
		ReflectionTestUtils.setField(assign, "randomBundleSize", 10);
		List<Paper> papers = new ArrayList<>();
		List<MarkUser> markers = new ArrayList<>();
		for (long id = 1; id <= 4; id++) {
			papers.add(new Paper());
			papers.get(papers.size() - 1).setId(id);
		}
		for (long id = 1; id <= 2; id++) {
			markers.add(new MarkUser("m" + id, "secret", 1L, Subject.SC, "marker" + id, Role.MARKER, 1D));
			markers.get(markers.size() - 1).setId(id);
		}
		assign.assignForAll(papers, markers, new MarkSubject(Subject.SC, 1L));
		ArgumentCaptor<List> saved = ArgumentCaptor.forClass(List.class);
		// Without a count, verify expects a single save call carrying the whole list.
		verify(markTaskRepo).save(saved.capture());
		List<MarkTask> assigned = saved.getValue();
		assertEquals(8, assigned.size());
		assertEquals(8, assigned.stream().map(MarkTask::getRandomSeqNew).distinct().count());
	}
}
