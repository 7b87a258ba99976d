/*
 * Serves REST endpoints under api/markers that return a marker's data and statistics for the
 * current marking stage of a work and subject. Every statistics method first loads the MarkSubject
 * by the key workId + "-" + subject. It then branches on that subject's stage, or on per-work
 * flags in ParamCache that pick between all-batch queries and queries limited to the highest batch
 * number. levelStats and scoreStats start two totals on a thread pool and gather per-level counts
 * at the same time. They then block on the result to turn counts into percentages. markProgress
 * builds a map of overall, area, leader and per-marker progress.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.commons.threadPool.MyThreadPool;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkRight;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.LevelStatAssembler;
import cn.com.nornerel.stmms.ms.marking.assembler.MarkerAssembler;
import cn.com.nornerel.stmms.ms.marking.assembler.QuestionStatAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.LevelStatDTO;
import cn.com.nornerel.stmms.ms.marking.dto.LevleProgressDTO;
import cn.com.nornerel.stmms.ms.marking.dto.MarkQuestionStatDTO;
import cn.com.nornerel.stmms.ms.marking.dto.MarkerDTO;
import cn.com.nornerel.stmms.ms.marking.dto.QuestionStatDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/markers")
public class MakrerApi {

	private static final Logger LOGGER = LoggerFactory.getLogger(MakrerApi.class);

	@Autowired
	private MarkUserRepo markUserRepo;

	@Autowired
	private MarkTaskRepo markTaskRepo;

	@Autowired
	private MarkerAssembler markerAssembler;

	@Autowired
	private QuestionStatAssembler questionStatAssembler;

	@Autowired
	private MarkSubjectRepo markSubjectRepo;

	@Autowired
	private LevelRepo levelRepo;

	@Autowired
	private LevelStatAssembler levelStatAssembler;

	@Autowired
	ExamQuestionRepo examQuestionRepo;

	@Autowired
	SqlUtil sqlUtil;

	@Autowired
	PaperRepo paperRepo;

	@Autowired
	StudentRepo studentRepo;

	/**
	 * Its arbitratePoolTaskExecutor runs the total counts of levelStats and scoreStats alongside
	 * the per-level queries.
	 */
	@Autowired
	MyThreadPool myThreadPool;

	@RequestMapping(value = "{markerId}", method = RequestMethod.GET)
	public MarkerDTO getMarker(@PathVariable Long markerId) {
		// Loads the marker by id and lets the assembler shape the response.
		MarkUser marker = markUserRepo.findOne(markerId);
		return markerAssembler.toDTO(marker);
	}

	/**
	 * Shares the name getMarker with the GET method, but the two are told apart by path and HTTP
	 * method. With no annotations, markerId and displayCount are bound from request parameters.
	 */
	@RequestMapping(value = "updateDisplayCount", method = RequestMethod.POST)
	public ResponseEntity getMarker(Long markerId, Integer displayCount) {
		MarkUser marker = markUserRepo.findOne(markerId);
		marker.setDisplayCount(displayCount);
		// saveAndFlush writes the change at once, so a reload right after this call sees the new
		// count.
		markUserRepo.saveAndFlush(marker);
		// Replies 200 with an empty body.
		return new ResponseEntity(HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET)
	public List<MarkUser> list(@RequestParam Long workId, @RequestParam Subject subject) {
		// Starts from every user with the MARKER role for the work and subject, then narrows the
		// list by stage.
		List<MarkUser> markUsers = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARKER);
		// The mark subject key joins the work id and the subject's toString with a hyphen, e.g.
		// work 12 gives "12-" plus the subject text. Every method here builds the same key.
		String markSubjectId = workId + "-" + subject.toString();
		MarkSubject markSubject = markSubjectRepo.findOne(markSubjectId);
		// INIT keeps users allowed to level, LEVEL keeps users allowed to score, and both keep
		// ALLOW_ALL users. Any other stage returns the role list unfiltered.
		if (MarkStage.INIT == markSubject.getStage()) {
			markUsers = markUsers.stream().filter(m -> m.getMarkRight() == MarkRight.ALLOW_LEVELING || m.getMarkRight() == MarkRight.ALLOW_ALL).collect(Collectors.toList());
		} else if (MarkStage.LEVEL == markSubject.getStage()) {
			markUsers = markUsers.stream().filter(m -> m.getMarkRight() == MarkRight.ALLOW_SCORING || m.getMarkRight() == MarkRight.ALLOW_ALL).collect(Collectors.toList());
		}
		return markUsers;
	}

	@RequestMapping(value = "{marker}/stat/levels", method = RequestMethod.GET)
	public List<LevelStatDTO> levelStats(@PathVariable MarkUser marker, @RequestParam final Long questionId) throws Exception {
		List<LevelStatDTO> levelStatDTOs = new ArrayList<>();
		MarkSubject markSubject = markSubjectRepo.findOne(marker.getWorkId() + "-" + marker.getSubject().toString());
		List<Level> levels = levelRepo.findByWorkId(markSubject.getWorkId());
		// Keys levels by code for pt and kdpt lookups. Collectors.toMap throws on a duplicate
		// code, so codes must be unique within a work.
		Map<String, Level> levelMap = levels.stream().collect(Collectors.toMap(Level::getCode, l -> l));
		// Highest batch number for the work. It limits the batch-restricted queries used when the
		// work's levelShowAllPaper flag is not 1.
		Long batchNo = paperRepo.findMaxBatchNoByWorkId(marker.getWorkId());
		// the marker's task total and the question's paper total are counted in the background
		Future future = myThreadPool.arbitratePoolTaskExecutor.submit(new Callable<Map<String, Long>>() {
			@Override
			public Map<String, Long> call() throws Exception {
				Map<String, Long> map = new HashMap<>();
				long kdtotal = 0;
				// A flag value of 1 counts the marker's tasks for the question across all batches.
				// Otherwise only tasks in batchNo count. The result, kdtotal, is the denominator
				// for percent.
				if (ParamCache.paramMap.get(marker.getWorkId()).getLevelShowAllPaper() == 1) {
					kdtotal = markTaskRepo.countByQuestionIdAll(questionId, marker.getId());
				} else {
					kdtotal = markTaskRepo.countByQuestionId(questionId, batchNo, marker.getId());
				}
				// total counts the question's papers in the work and is the denominator for
				// gpercent.
				long total = paperRepo.countByWorkIdAndQuestionId(markSubject.getWorkId(), questionId);
				map.put("kdtotal", kdtotal);
				map.put("total", total);
				return map;
			}
		});
		// One DTO is made per level group of the question's papers, and gcount is seeded from the
		// group count. The group with no level id is the summary row. Its count is replaced by the
		// marker's LEVEL-stage tasks that have no result and are not missing, and it gets the
		// marker's rejected count.
		paperRepo.countGroupByLevel(questionId).forEach(o -> {
			LevelStatDTO levelStatDTO = levelStatAssembler.toDTO(o);
			levelStatDTO.setGcount(levelStatDTO.getCount());
			if (Objects.isNull(levelStatDTO.getId())) {
				int count1 = 0;

				if (ParamCache.paramMap.get(marker.getWorkId()).getLevelShowAllPaper() == 1) {
					count1 =
						markTaskRepo.countByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissingAll(questionId, marker.getId(), MarkStage.LEVEL.ordinal(), false);
				} else {
					count1 = markTaskRepo.countByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(questionId, marker.getId(), MarkStage.LEVEL.ordinal(), false, batchNo);
				}
				int rejectCount = markTaskRepo.countByQuestionIdAndMarkerIdAndStageAndIsRejectedTrueAndIsMissing(questionId, marker.getId(), MarkStage.LEVEL.ordinal(), false);
				levelStatDTO.setCount(count1);
				levelStatDTO.setRejected(rejectCount);
			}
			levelStatDTOs.add(levelStatDTO);
		});
		// Adds a zero entry for each configured level that the grouping query did not return, so
		// every level appears. A null id becomes "null" through String.valueOf and matches no
		// code.
		for (Level level : levels) {
			long count = levelStatDTOs.stream().filter(l -> String.valueOf(l.getId()).equals(level.getCode())).count();
			if (count == 0) {
				LevelStatDTO dto = new LevelStatDTO();
				dto.setId(level.getCode());
				dto.setCount(0);
				dto.setPercent(0d);
				levelStatDTOs.add(dto);
			}
		}
		long kdtotal = 0;
		long total = 0;
		// get blocks until the background counts finish. An exception thrown inside the callable
		// surfaces here as an ExecutionException thrown from this method.
		if (Objects.nonNull(future) && Objects.nonNull(future.get())) {
			Map<String, Long> map = (Map<String, Long>) future.get();
			kdtotal = map.get("kdtotal");
			total = map.get("total");
		}
		final long finalKdtotal = kdtotal;
		final long finalTotal = total;
		// Each level entry has its count recomputed as the marker's LEVEL-stage tasks with that
		// result. Its gcount is recomputed as the work's papers at that level, which replaces the
		// value from the grouping query.
		levelStatDTOs.forEach(o -> {
			if (o.getId() != null) {

				int countNew = 0;
				if (ParamCache.paramMap.get(marker.getWorkId()).getLevelShowAllPaper() == 1) {
					countNew = markTaskRepo.countByQuestionIdAndMarkerIdAndStageAndResultAll(questionId, marker.getId(), MarkStage.LEVEL.ordinal(), String.valueOf(o.getId()));
				} else {
					countNew = markTaskRepo.countByQuestionIdAndMarkerIdAndStageAndResult(questionId, marker.getId(), MarkStage.LEVEL.ordinal(), String.valueOf(o.getId()), batchNo);
				}

				o.setCount(countNew);

				long gcountNew = paperRepo.countByWorkIdAndSubjectAndQuestionIdAndLevel(marker.getWorkId(), markSubject.getSubject(), questionId, String.valueOf(o.getId()));
				o.setGcount((int) gcountNew);

				// levelMap is keyed by level code, so each entry's id must be a configured level
				// code.
				o.setPt(levelMap.get(o.getId()).getPt());
				o.setKdpt(levelMap.get(o.getId()).getKdpt());

				o.setCount(Objects.isNull(o.getCount()) ? 0 : o.getCount());
				// percent is count / kdtotal × 100, rounded HALF_EVEN to three places, e.g. 7 of
				// 40 gives 17.500. A zero total gives 0 rather than dividing by zero. gpercent
				// below does the same against total.
				double p = finalKdtotal == 0 ? 0 : (((double) o.getCount() / finalKdtotal) * 100);
				BigDecimal bd = new BigDecimal(p).setScale(3, RoundingMode.HALF_EVEN);
				o.setPercent(bd.doubleValue());
				o.setGcount(Objects.isNull(o.getGcount()) ? 0 : o.getGcount());
				double gp = finalTotal == 0 ? 0 : (((double) o.getGcount() / finalTotal) * 100);
				BigDecimal gbd = new BigDecimal(gp).setScale(3, RoundingMode.HALF_EVEN);
				o.setGpercent(gbd.doubleValue());
			}
		});
		// Puts the id-less summary row first and orders the rest by the string form of the id,
		// e.g. "A" before "B".
		Collections.sort(levelStatDTOs, (o1, o2) -> {
			if (o1.getId() == null || o2.getId() == null) {
				return o1.getId() == null ? (o2.getId() == null ? 0 : -1) : 1;
			}
			return (o1.getId().toString()).compareTo(o2.getId().toString());
		});
		return levelStatDTOs;
	}

	@RequestMapping(value = "{marker}/stat/scores", method = RequestMethod.GET)
	public List<LevelStatDTO> scoreStats(@PathVariable MarkUser marker, @RequestParam final Long questionId) throws Exception {

		List<LevelStatDTO> levelStatDTOs = new ArrayList<>();
		MarkSubject markSubject = markSubjectRepo.findOne(marker.getWorkId() + "-" + marker.getSubject().toString());
		List<Level> levels = levelRepo.findByWorkId(markSubject.getWorkId());
		Map<String, Level> levelMap = levels.stream().collect(Collectors.toMap(Level::getCode, l -> l));
		// Uses the highest score batch number rather than the level one that levelStats uses.
		Long batchNo = paperRepo.findMaxScoreBatchNoByWorkId(marker.getWorkId());
		Future future = myThreadPool.arbitratePoolTaskExecutor.submit(new Callable<Map<String, Long>>() {
			@Override
			public Map<String, Long> call() throws Exception {
				Map<String, Long> map = new HashMap<>();
				// Here kdtotal is always limited to batchNo, whatever the scoreShowAllPaper flag
				// says.
				long kdtotal = markTaskRepo.countScoreByQuestionId(questionId, batchNo, marker.getId());
				long total = paperRepo.countByWorkIdAndQuestionId(markSubject.getWorkId(), questionId);
				map.put("kdtotal", kdtotal);
				map.put("total", total);
				return map;
			}
		});
		// The first entry has no id and carries totals for the marker: SCORE-stage tasks with no
		// result and not missing, plus shift counts taken at the LEVEL and SCORE stages.
		LevelStatDTO levelStatDTO = new LevelStatDTO();
		int totalCount = markTaskRepo.countScoreByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(questionId, marker.getId(), MarkStage.SCORE.ordinal(), false, batchNo);
		levelStatDTO.setCount(totalCount);
		int shiftCount = markTaskRepo.countShiftByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(questionId, marker.getId(), MarkStage.LEVEL.ordinal(), false);
		levelStatDTO.setShift(shiftCount);
		int shiftScoreCount = markTaskRepo.countShiftScoreByQuestionIdAndMarkerIdAndStageAndResultIsNullAndIsMissing(questionId, marker.getId(), MarkStage.SCORE.ordinal(), false);
		levelStatDTO.setShiftScore(shiftScoreCount);
		levelStatDTOs.add(levelStatDTO);
		// The only entry so far has no id, so in practice an entry is added for each configured
		// level.
		for (Level level : levels) {
			long count = levelStatDTOs.stream().filter(l -> String.valueOf(l.getId()).equals(level.getCode())).count();
			if (count == 0) {
				LevelStatDTO dto = new LevelStatDTO();
				dto.setId(level.getCode());
				dto.setCount(0);
				dto.setPercent(0d);
				int countNew = 0;
				if (ParamCache.paramMap.get(marker.getWorkId()).getScoreShowAllPaper() == 1) {
					countNew = markTaskRepo.countScoreByQuestionIdAndStageAndResultAndIsMissingAll(questionId, MarkStage.SCORE.ordinal(), level.getCode(), false, marker.getId());
				} else {
					countNew =
						markTaskRepo.countScoreByQuestionIdAndStageAndResultAndIsMissing(questionId, MarkStage.SCORE.ordinal(), level.getCode(), false, batchNo, marker.getId());
				}
				dto.setCount(countNew);
				levelStatDTOs.add(dto);
			}
		}

		long kdtotal = 0;
		long total = 0;
		if (Objects.nonNull(future) && Objects.nonNull(future.get())) {
			Map<String, Long> map = (Map<String, Long>) future.get();
			kdtotal = map.get("kdtotal");
			total = map.get("total");
		}
		final long finalKdtotal = kdtotal;
		final long finalTotal = total;
		levelStatDTOs.forEach(o -> {
			if (o.getId() != null) {
				// pt and kdpt come from the level with the entry's code.
				o.setPt(levelMap.get(o.getId()).getPt());
				o.setKdpt(levelMap.get(o.getId()).getKdpt());

				o.setCount(Objects.isNull(o.getCount()) ? 0 : o.getCount());
				o.setPercent(0d);
				o.setGcount(Objects.isNull(o.getGcount()) ? 0 : o.getGcount());
				// gpercent here is the plain fraction gcount / total, not multiplied by 100,
				// rounded HALF_EVEN to three places.
				double gp = finalTotal == 0 ? 0 : ((double) o.getGcount() / finalTotal);
				BigDecimal gbd = new BigDecimal(gp).setScale(3, RoundingMode.HALF_EVEN);
				o.setGpercent(gbd.doubleValue());
				int count1 = 0;
				// scoreShowAllPaper = 1 counts the marker's SCORE-stage tasks with this result
				// across all batches. Otherwise the count is limited to batchNo.
				if (ParamCache.paramMap.get(marker.getWorkId()).getScoreShowAllPaper() == 1) {
					count1 =
						markTaskRepo.countScoreByQuestionIdAndMarkerIdAndStageAndResultAll(questionId, marker.getId(), MarkStage.SCORE.ordinal(), o.getId().toString());
				} else {
					count1 = markTaskRepo
						.countScoreByQuestionIdAndMarkerIdAndStageAndResult(questionId, marker.getId(), MarkStage.SCORE.ordinal(), o.getId().toString(), batchNo);

				}
				// percent is count / kdtotal × 100 at three places, e.g. 3 of 12 gives 25.000. The
				// count assigned on the next line replaces the one set when the entry was made.
				o.setPercent(finalKdtotal == 0 ? 0 : new BigDecimal((double) count1 / finalKdtotal * 100).setScale(3, RoundingMode.HALF_EVEN).doubleValue());
				o.setCount(count1);


			}
		});
		return levelStatDTOs;
	}

	@RequestMapping(value = "{marker}/stat/questions", method = RequestMethod.GET)
	public List<QuestionStatDTO> questions(@PathVariable MarkUser marker) {
		List<QuestionStatDTO> questionStatDTOs = new ArrayList<>();
		List<Object[]> qStats = null;

		MarkSubject markSubject = markSubjectRepo.findOne(marker.getWorkId() + "-" + marker.getSubject().toString());
		// In the SCORE stage, questions are grouped by marker and stage only. Other stages also
		// pass the subject's test value.
		if (markSubject.getStage() == MarkStage.SCORE) {
			qStats = markTaskRepo.countGroupByQuestion(marker.getId(), markSubject.getStage().ordinal());
		} else {
			qStats = markTaskRepo.countGroupByQuestion(marker.getId(), markSubject.getStage().ordinal(), markSubject.getTest());
		}
		if (qStats != null) {
			// The assembler turns each grouped row into a DTO, in query order.
			for (Object[] objects : qStats) {
				QuestionStatDTO dto = questionStatAssembler.toDTO(objects);
				questionStatDTOs.add(dto);
			}
		}
		return questionStatDTOs;
	}


	@RequestMapping(value = "/stat/progress", method = RequestMethod.GET)
	public Map markProgress(@RequestParam Long workId, @RequestParam Subject subject) {
		Map<String, Object> objectMap = new HashMap<>();
		MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + subject.toString());
		// Before leveling, progress is measured by uploads: students of the DEFAULT trial are
		// counted, along with those whose upload status marks this subject as uploaded.
		if (markSubject.getStage().name() == MarkStage.INIT.name()) {
			List<Student> students = studentRepo.findByWorkIdAndTest(workId, String.valueOf(TrialEnum.DEFAULT.getId()));
			long stuTotalCount = students.stream().count();
			long absentCount = students.stream().filter(s -> s.isAbsent()).count();
			long c = 0;
			for (Student student : students) {
				// uploadStatus is read as comma-separated "NAME:flag" pairs. A pair counts when
				// NAME equals subject.name() and the flag is "1". Each entry needs a colon, or
				// split(":")[1] throws.
				String[] uploadStatus = student.getUploadStatus().split(",");
				for (String s : uploadStatus) {
					if ("1".equals(s.split(":")[1]) && subject.name().equals(s.split(":")[0])) {
						c++;
					}
				}
			}
			LevleProgressDTO progressDTO = new LevleProgressDTO();
			progressDTO.setSuccessCount((int) c);
			progressDTO.setTotalCount((int) stuTotalCount);
			progressDTO.setWaitCount((int) (stuTotalCount - c));
			// Progress is uploads × 100 / students, rounded HALF_UP to two places, e.g. 37 of 120
			// gives 30.83. No students gives 0.
			BigDecimal progress = stuTotalCount == 0 ? new BigDecimal("0") : new BigDecimal(c * 100).divide(new BigDecimal(stuTotalCount), 2, BigDecimal.ROUND_HALF_UP);
			progressDTO.setProgress(progress.doubleValue());
			objectMap.put("totalProgress", progressDTO);
		} else {
			int successCount = 0;
			// LEVEL counts active, non-missing papers that have a level. SCORE counts those with a
			// score. Any other stage leaves successCount at 0. Both use test value 0.
			if (markSubject.getStage().name() == MarkStage.LEVEL.name()) {
				successCount = paperRepo.countByWorkIdAndSubjectAndLevelNotNullAndIsMissingFalseAndActiveTrueAndTest(workId, subject, 0);
			}
			if (markSubject.getStage().name() == MarkStage.SCORE.name()) {
				successCount = paperRepo.countByWorkIdAndSubjectAndScoreNotNullAndIsMissingFalseAndActiveTrueAndTest(workId, subject, 0);
			}
			int totalCount = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndTest(workId, subject, 0);
			BigDecimal waitTotal = BigDecimal.valueOf(totalCount).subtract(BigDecimal.valueOf(successCount));
			// Progress is successCount × 100 / totalCount at two places, e.g. 45 of 60 gives 75.00
			// with 15 waiting. An empty total gives 0.
			BigDecimal progress = BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalCount)) == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(successCount).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(totalCount), 2, BigDecimal.ROUND_HALF_UP);
			LevleProgressDTO progressDTO = new LevleProgressDTO();
			progressDTO.setSuccessCount(successCount);
			progressDTO.setTotalCount(totalCount);
			progressDTO.setWaitCount(waitTotal.intValue());
			progressDTO.setProgress(progress.doubleValue());
			objectMap.put("totalProgress", progressDTO);
		}
		List<Object[]> areas;
		// Area progress follows the same split as questions: SCORE omits the test value and other
		// stages pass it.
		if (markSubject.getStage().name() == MarkStage.SCORE.name()) {
			areas = markTaskRepo.listGroupByAreaName(workId, markSubject.getSubject().name());
		} else {
			areas = markTaskRepo.listGroupByAreaName(workId, markSubject.getSubject().name(), markSubject.getTest());
		}
		if (areas != null) {
			List<QuestionStatDTO> questionStatDTOs = new ArrayList<>();
			for (Object[] objects : areas) {
				QuestionStatDTO dto = questionStatAssembler.toProgressDTO(objects);
				questionStatDTOs.add(dto);
			}
			objectMap.put("areaProgress", questionStatDTOs);
		}
		// The "kzz" entry holds the first MARK_LEADER's name and the subject's arbitrated paper
		// count. It is left out when no leader exists.
		List<MarkUser> markUser = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARK_LEADER);
		int arbitrate = paperRepo.countByWorkIdAndSubjectAndIsArbitratedTrue(workId, subject);
		if (markUser != null && markUser.size() > 0) {
			Map map = new HashMap();
			map.put("name", markUser.get(0).getName());
			map.put("arbitrated", arbitrate);
			objectMap.put("kzz", map);
		}
		List<Object[]> qStats;
		// Per-question, per-marker progress is taken at the newest batch matching the stage: the
		// score batch number in SCORE, and the level batch number with the test value otherwise.
		if (markSubject.getStage().name() == MarkStage.SCORE.name()) {
			Long batchNo = paperRepo.findMaxScoreBatchNoByWorkId(workId);
			qStats = markTaskRepo.listGroupByQuestionAndMarkerAndScoreBatchNo(workId, markSubject.getSubject().name(), markSubject.getStage().ordinal(), batchNo);
		} else {
			Long batchNo = paperRepo.findMaxBatchNoByWorkId(workId);
			qStats = markTaskRepo.listGroupByQuestionAndMarkerAndBatchNo(workId, markSubject.getSubject().name(), markSubject.getStage().ordinal(), markSubject.getTest(), batchNo);
		}
		if (qStats != null) {
			List<MarkQuestionStatDTO> questionStatDTOs = new ArrayList<>();
			for (Object[] objects : qStats) {
				MarkQuestionStatDTO dto = questionStatAssembler.toMarkProgressDTO(objects, workId, subject);
				questionStatDTOs.add(dto);
			}
			objectMap.put("markerProgress", questionStatDTOs);
		}
		// "totalProgress" is always present. "areaProgress", "kzz" and "markerProgress" appear
		// only when their queries give results.
		return objectMap;
	}
}
