/*
 * Creates marking tasks that pair papers with markers and saves them, along with paper and subject
 * state changes. assignForAll gives every marker every paper, shuffled within fixed-size bundles.
 * assignForGrouping deals papers round-robin to marker groups and gives one task to each member of
 * the chosen group. Both methods load the random codes already used by the work's tasks into a map
 * and draw each new code through getRandom, adding it to the map so that no code repeats.
 * assignForGroupingScore finalises a subject and, in the score stage, seeds publish settings
 * through initTaskPublishData once no unassigned papers remain.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.TaskPublishSetting;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkerGroup;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkerGroupRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.TaskPublishSettingRepo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 任务服务
 */
@Service
public class AssignTaskService {

	@Autowired
	private MarkTaskRepo markTaskRepo;

	@Autowired
	private PaperRepo paperRepo;

	@Autowired
	private LevelRepo levelRepo;

	@Autowired
	private MarkSubjectRepo markSubjectRepo;

	@Autowired
	private MarkerGroupRepo markerGroupRepo;

	@Autowired
	private TaskPublishSettingRepo taskPublishSettingRepo;

	/**
	 * Number of papers per shuffle bundle in assignForAll, read from configuration.
	 */
	@Value("${sys.config.random-bundle-size}")
	private int randomBundleSize;

	@Autowired
	RandomUtil randomUtil;

	@Autowired
	SqlUtil sqlUtil;
	
	/**
	 * 任务分配(系统分配)。
	 * 
	 * @param papers
	 * @param markers
	 * @param markSubject
	 * @throws Exception
	 */
	@Transactional
	public void assignForAll(List<Paper> papers, Iterable<MarkUser> markers, MarkSubject markSubject) throws Exception {
		// Every task built in this call collects here and is saved in one batch at the end, inside
		// the transaction.
		List<MarkTask> markTasks = new ArrayList<>();
		// 试卷总数
		int paperCount = papers.size();
		// 随机分组数
		int randomBundleCount = paperCount / randomBundleSize;
		// Ceiling division: 25 papers with a bundle size of 10 give 2 with remainder 5, so 3
		// bundles.
		if (paperCount % randomBundleSize != 0) {
			randomBundleCount++;
		}
		// 查询已存在的任务记录
		List<MarkTask> markTaskList = markTaskRepo.findByWorkId(markSubject.getWorkId());
		// 转为hashmap，方便判断是否随机签存在
		Map<Long, MarkTask> randomMap = markTaskList.stream()
				.collect(Collectors.toMap(MarkTask::getRandomSeqNew, Function.identity(), (dto1, dto2) -> dto1));
		// 分组随机
		for (int i = 0; i < randomBundleCount; i++) {
			int fromIndex = i * randomBundleSize;
			// endIndex is clipped to paperCount so the last bundle can be short: with 25 papers
			// and size 10, bundle i=2 spans 20 to 25.
			int endIndex = (i * (randomBundleSize)) + randomBundleSize;
			if (endIndex > paperCount) {
				endIndex = paperCount;
			}
			// subList is a view of papers and is only read here.
			List<Paper> bundleList = papers.subList(fromIndex, endIndex);
			for (MarkUser marker : markers) {
				// Arrays.asList over a new array gives a fixed-size list of nulls with the
				// bundle's length, which Collections.copy needs because the target must be at
				// least as long as the source. Shuffling this copy leaves papers and the other
				// markers' order untouched.
				List<Paper> markerPaperList = Arrays.asList(new Paper[bundleList.size()]);
				// 将试卷数据copy新markerPaperList集合
				Collections.copy(markerPaperList, bundleList);
				// 打乱集合
				Collections.shuffle(markerPaperList);
				// 创建任务
				for (int j = 0; j < markerPaperList.size(); j++) {
					// getRandom checks candidates against randomMap. The map holds the codes of
					// the work's existing tasks, keeping the first task when two share a code,
					// plus every code issued so far in this call.
					Paper paper = markerPaperList.get(j);
					// 获取不重复的随机数
					Long random = getRandom(marker.getId(), paper.getId(), marker.getWorkId(), paper.getExamNumber(),
							randomMap);
					MarkTask markTask = new MarkTask(marker, paper, markSubject.getStage(), random,
							markSubject.getTest());
					// randomSeq is the 1-based position in this marker's own sequence across
					// bundles: bundle i=1, j=0 with size 10 gives 11. Each marker gets a separate
					// shuffle, but the bundle boundaries are the same for all markers.
					markTask.setRandomSeq((i * randomBundleSize) + j + 1);
					markTasks.add(markTask);
					// 随机码加入map集合，方便后续判断随机码是否存在
					randomMap.put(random, markTask);
				}
			}
		}
		// 保存
		markTaskRepo.save(markTasks);
	}

	/**
	 * 任务分配(人工分配)
	 * 
	 * @param papers
	 * @param markerGroups
	 * @param markSubject
	 * @throws Exception
	 */
	@Transactional
	public void assignForGrouping(List<Paper> papers, List<MarkerGroup> markerGroups, MarkSubject markSubject,
								  List<TaskPublishSetting> taskList) throws Exception {
		// 过滤没有评卷员的分组
		markerGroups = markerGroups.stream().filter(m -> m.getMarkers().size() > 0).collect(Collectors.toList());
		// 评卷员总数
		int sum = markerGroups.stream().mapToInt(m -> m.getMarkers().size()).sum();
		// Groups with no markers were dropped above, so groupSize counts only groups that can
		// receive papers, and idx selects the group for the current paper.
		int groupSize = markerGroups.size();
		int idx = 0;
		// A single timestamp serves as the batch number of every task and paper stamped in this
		// call.
		long currentTime = System.currentTimeMillis();
		Iterator<Paper> iterator = papers.iterator();
		// Capacity allows one task per paper for every marker of all groups, although each paper
		// goes to only one group.
		List<MarkTask> markTaskList = new ArrayList<>(papers.size() * sum);
		List<Paper> paperList = new ArrayList<>(papers.size());
		// 查询已存在的任务记录
		List<MarkTask> markTasks = markTaskRepo.findByWorkId(markSubject.getWorkId());
		// 转为hashmap，方便判断随机签是否已存在
		Map<Long, MarkTask> randomMap = markTasks.stream()
				.collect(Collectors.toMap(MarkTask::getRandomSeqNew, Function.identity(), (dto1, dto2) -> dto1));
		// Serial-number counters, keyed by the paper's level joined with the group index; for
		// example, level "A" with group 0 gives key "A0". The values are Integer counts.
		Map map = new HashMap<>();
		while (iterator.hasNext()) {
			// Wraps around: with 3 groups, papers go to groups 0, 1, 2, 0, 1 and so on.
			if (idx >= groupSize) {
				idx = 0;
			}
			Paper paper = iterator.next();
			String serialNumber = null;
			Integer displayNumber = null;
			if (Objects.equals(MarkStage.SCORE, markSubject.getStage())) {
				int seq = 0;
				long sortRule = taskList.stream()
						.filter(m -> Objects.equals(m.getCode(), paper.getLevel()) && m.getSortRule() == 1).count();
				// In the score stage, a paper gets a serial number only when a publish setting for
				// its level has sortRule 1. Each level and group counts separately: the first
				// level A paper dealt to group 0 gets "A1" and the next one "A2", while group 1
				// starts at its own "A1". Otherwise serialNumber and displayNumber stay null.
				if (sortRule != 0) {
					if (map.containsKey(paper.getLevel() + idx)) {
						seq = (int) map.get(paper.getLevel() + idx);
					}
					seq++;
					serialNumber = paper.getLevel() + seq;
					long display = taskList.stream().filter(
							m -> Objects.equals(m.getCode(), paper.getLevel()) && m.getDisplayNumber() == 1)
							.count();
					// displayNumber is the count of publish settings for this level that have
					// displayNumber 1.
					displayNumber = (int) display;
					map.put(paper.getLevel() + idx, seq);
				}
			}
			// Every member of the chosen group gets a separate task for this paper, each with a
			// fresh random code.
			for (MarkUser marker : markerGroups.get(idx).getMarkers()) {
				// 获取不重复的随机数
				Long random = getRandom(marker.getId(), paper.getId(), marker.getWorkId(), paper.getExamNumber(),
						randomMap);
				MarkTask markTask = null;
				// Score-stage tasks carry the batch timestamp and serial data. In other stages a
				// task gets a Level only when the paper is a sample with a level, looked up by
				// work and level code.
				if (Objects.equals(MarkStage.SCORE, markSubject.getStage())) {
					markTask = new MarkTask(marker, paper, markSubject.getStage(), random, markSubject.getTest());
					// 记录分配时间戳
					markTask.setBatchNo(currentTime);
					markTask.setSerialNumber(serialNumber);
					markTask.setDisplayNumber(displayNumber);

				} else if (paper.isSample() && paper.getLevel() != null) {
					Level level = levelRepo.findByWorkIdAndCode(markSubject.getWorkId(), paper.getLevel());
					markTask = new MarkTask(marker, paper, level, markSubject.getStage(), random, markSubject.getTest());
				} else {
					markTask = new MarkTask(marker, paper, markSubject.getStage(), random, markSubject.getTest());
				}
				markTaskList.add(markTask);
				// 随机码加入map集合，方便后续判断随机码是否存在
				randomMap.put(random, markTask);
			}
			// Test subjects (getTest() == 1) leave papers and the subject unchanged. Otherwise
			// level-stage papers are activated and given batchNo, score-stage papers get
			// scoreBatchNo, and only these papers are saved below.
			if (markSubject.getTest() != 1) {
				if (MarkStage.LEVEL.equals(markSubject.getStage())) {
					paper.setActive(true);
					paper.setBatchNo(currentTime);
					paperList.add(paper);
				}
				if (MarkStage.SCORE.equals(markSubject.getStage())) {
					paper.setScoreBatchNo(currentTime);
					paperList.add(paper);
				}
			}
			// 下一张分配到下一组
			idx++;
		}
		// Tasks and papers are saved in the same transaction, so an exception in either save rolls
		// both back.
		markTaskRepo.save(markTaskList);
		paperRepo.save(paperList);
		if (markSubject.getTest() != 1) {
			markSubject.setFormal(true);
			markSubjectRepo.saveAndFlush(markSubject);
		}

		// 当前批次任务已经全部生成，清空任务组的评卷员
		int count = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(
				markSubject.getWorkId(), markSubject.getSubject(), 0);
		// count is the number of non-test, non-missing papers of the subject that are still
		// inactive and have no batch number. When the level stage has none left, the marker groups
		// are emptied and deleted.
		if (MarkStage.LEVEL.equals(markSubject.getStage()) && count == 0) {
			for (MarkerGroup markerGroup : markerGroups) {
				// Each group's marker collection is set to null before the groups are deleted.
				markerGroup.setMarkers(null);
			}
			markerGroupRepo.delete(markerGroups);

		}
	}

	/**
	 * Creates no tasks. It marks a non-test subject as formal, and once no unassigned papers
	 * remain (the same count as in assignForGrouping) it deletes the marker groups in the level
	 * stage or seeds publish settings in the score stage.
	 */
	@Transactional
	public void assignForGroupingScore(List<MarkerGroup> markerGroups, MarkSubject markSubject) {
		// 过滤没有评卷员的分组
		markerGroups = markerGroups.stream().filter(m -> m.getMarkers().size() > 0).collect(Collectors.toList());
		int sum = markerGroups.stream().mapToInt(m -> m.getMarkers().size()).sum();
		// 查询已存在的任务记录
		List<MarkTask> markTasks = markTaskRepo.findByWorkId(markSubject.getWorkId());

		if (markSubject.getTest() != 1) {
			markSubject.setFormal(true);
			markSubjectRepo.saveAndFlush(markSubject);
		}

		// 当前批次任务已经全部生成，清空任务组的评卷员
		int count = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(
				markSubject.getWorkId(), markSubject.getSubject(), 0);
		if (MarkStage.LEVEL.equals(markSubject.getStage()) && count == 0) {
			for (MarkerGroup markerGroup : markerGroups) {
				markerGroup.setMarkers(null);
			}
			markerGroupRepo.delete(markerGroups);
		}

		// 组评计分发布设置
		if (MarkStage.SCORE.equals(markSubject.getStage()) && count == 0) {
			// Seeding runs only in the score stage, and only when count is zero.
			initTaskPublishData(markSubject);
		}
	}

	/**
	 * Builds one TaskPublishSetting per question and level from the active, non-missing, non-test
	 * papers of this work and subject that have a level. totalCount and waitCount start at that
	 * paper count, while successCount, publishCount and sortRule start at 0. Query rows come back
	 * as maps keyed by the SQL column aliases.
	 */
	private void initTaskPublishData(MarkSubject markSubject) {
		StringBuffer sql = new StringBuffer();
		sql.append("  SELECT                                                                    ");
		sql.append("          p.work_id workId,                                                  ");
		sql.append("          p.question_id questionId,                                          ");
		sql.append("          p.subject,                                                         ");
		sql.append("          p.level,                                                           ");
		sql.append("              COUNT(1) AS totalCount                                         ");
		sql.append("      FROM                                                                   ");
		sql.append("          paper p                                                            ");
		sql.append("      WHERE                                                                  ");
		sql.append("          p.work_id = '" + markSubject.getWorkId() + "' AND p.subject = " + "'"
				+ markSubject.getSubject().name() + "' " + "                                   ");
		sql.append("              AND p.is_test = 0                                              ");
		sql.append("              AND p.level IS NOT NULL                                        ");
		sql.append("              AND p.is_missing = FALSE                                       ");
		sql.append("              AND p.is_active = TRUE                                         ");
		sql.append("      GROUP BY p.work_id , p.question_id, p.subject , p.level                ");
		sql.append("  ORDER BY p.level                                                            ");

		List list = sqlUtil.execSqlForMap(sql.toString());
		List<TaskPublishSetting> taskPublishSettings = new ArrayList<>(list.size());
		for (Object o : list) {
			Map map = (Map) o;
			TaskPublishSetting taskPublishSetting = new TaskPublishSetting();
			// Numbers are read through toString and parsed again, so any numeric type returned for
			// these columns is accepted.
			taskPublishSetting.setWorkId(Long.valueOf(map.get("workId").toString()));
			taskPublishSetting.setQuestionId(Long.valueOf(map.get("questionId").toString()));
			taskPublishSetting.setSubject((String) map.get("subject"));
			taskPublishSetting.setCode((String) map.get("level"));
			taskPublishSetting.setTotalCount(Integer.valueOf(map.get("totalCount").toString()));
			taskPublishSetting.setSuccessCount(0);
			taskPublishSetting.setWaitCount(Integer.valueOf(map.get("totalCount").toString()));
			taskPublishSetting.setSortRule(0);
			taskPublishSetting.setPublishCount(0);

			taskPublishSettings.add(taskPublishSetting);
		}

		// All settings are saved in one batch, inside the caller's transaction.
		taskPublishSettingRepo.save(taskPublishSettings);

	}

	/**
	 * 随机数。
	 * 
	 * @param markerId
	 * @param paperId
	 * @param workId
	 * @param examNumber
	 * @param randomMap
	 * @return
	 * @throws Exception
	 */
	public Long getRandom(Long markerId, Long paperId, Long workId, String examNumber, Map<Long, MarkTask> randomMap)
			throws Exception {
		// Draws codes from the work's code pool in randomUtil until it finds one that is not a key
		// of randomMap. A null or empty map accepts the first draw. Only workId and randomMap
		// affect the result.
		int count = 0;
		Long random = 0l;
		while (true) {
			// Each draw creates a new Random and picks an index uniformly over the pool list for
			// workId.
			random = randomUtil.getRandomMap().get(workId)
					.get(new Random().nextInt(randomUtil.getRandomMap().get(workId).size()));
			if (Objects.isNull(randomMap) || randomMap.size() == 0 ? true : Objects.isNull(randomMap.get(random))) {
				return random;
			} else if (++count > 1000) {
				// 重新生成随机数
				randomUtil.getRandom(workId, true);
				// After 1000 collisions the pool is regenerated with randomUtil.getRandom(workId,
				// true), and drawing starts again with the count back at zero.
				return getRandom(markerId, paperId, workId, examNumber, randomMap);
			}
		}
	}

}
