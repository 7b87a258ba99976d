/*
 * Simulates marking for one work and subject by recording random results. run loads the subject
 * (its key is the workId, a hyphen and the subject name) and the subject's markers, then submits
 * one Runnable per marker to a fixed thread pool sized to the marker count. buildTask reads the
 * marker's tasks for the current stage on the calling thread. The Runnable then records a random
 * level code, or a random allowed score, for each task through MarkingService.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoRun {

	@Autowired
	private MarkUserRepo markUserRepo;

	@Autowired
	private MarkSubjectRepo markSubjectRepo;

	@Autowired
	private MarkTaskRepo markTaskRepo;

	@Autowired
	private LevelRepo levelRepo;

	@Autowired
	private MarkingService markingService;

	@Autowired
	private PaperRepo paperRepo;

	public void run(Long workId, Subject subject) {
		MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + subject.toString());
		List<MarkUser> markers = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARKER);
		// Math.max keeps the pool size at least 1, since newFixedThreadPool rejects 0 with
		// IllegalArgumentException; with no markers, nothing is submitted.
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, markers.size()));
		markers.forEach(m -> executor.submit(this.buildTask(m, markSubject.getStage())));
		// shutdown accepts no further tasks but lets the submitted ones run, and run returns
		// without waiting for them.
		executor.shutdown();
	}

	private Runnable buildTask(MarkUser marker, MarkStage markStage) {
		// Tasks are loaded here, before the Runnable runs, so each marker's list is fixed at
		// submission time.
		List<MarkTask> markTasks = markTaskRepo.findByMarkerIdAndStage(marker.getId(), markStage);
		Runnable task = null;
		// 等级评任务
		if (markStage == MarkStage.LEVEL) {
			List<Level> levels = levelRepo.findByWorkId(marker.getWorkId());
			task = () -> {
				markTasks.forEach(t -> {
					Random random = new Random();
					// Each task gets a level drawn uniformly from all levels of the work.
					int index = random.nextInt(levels.size());
					markingService.levelMark(t, levels.get(index).getCode());
				});
			};
		}
		// 正分评任务
		else if (markStage == MarkStage.SCORE) {
			task = () -> {
				markTasks.forEach(t -> {
					Paper paper = paperRepo.findOne(t.getPaper().getId());
					Level level = levelRepo.findByWorkIdAndCode(marker.getWorkId(), paper.getLevel());
					List<Integer> scores = new ArrayList<>();
					// ADMITED levels allow every step from minScore to maxScore: min 10, max 20
					// and interval 5 give 10, 15 and 20. Other levels use the comma-separated
					// scoreList, so "3,5,8" gives 3, 5 and 8.
					if (level.getLevelType() == Level.LevelType.ADMITED) {
						for (int i = level.getMinScore(); i <= level.getMaxScore(); i += level.getIntervalScore()) {
							scores.add(i);
						}
					} else {
						String[] strs = level.getScoreList().split(",");
						for (String s : strs) {
							scores.add(Integer.parseInt(s));
						}
					}
					Random random = new Random();
					int index = random.nextInt(scores.size());
					markingService.scoring(t, scores.get(index));

				});
			};
		}
		return task;
	}
}
