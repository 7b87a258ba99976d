/*
 * Decides a paper's final level from several markers' level tasks. When majority is requested and
 * one result is held by more than half of the tasks, that result wins. Otherwise each level weight
 * is multiplied by its marker's weight, and the weighted average is rounded and mapped to the
 * level whose score range contains it. A value outside every range is clamped to the top or bottom
 * level.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetermineLevelService {

	@Autowired
	private LevelRepo levelRepo;

	@Autowired
	private MarkUserRepo markUserRepo;

	public enum DeterType {

		MAJORITY,

		WEIGHT
	}

	public DeterResult determine(boolean majority, MarkTask... tasks) {
		if (majority) {
			// 多数认定
			Stream<MarkTask> taskStream = Stream.of(tasks);
			// 统计各结果数量，key为等级
			Optional<Map.Entry<String, Long>> optional = taskStream.collect(
					Collectors.groupingBy(i -> i.getResult().toString(), Collectors.counting())).entrySet().stream()
					.max(Comparator.comparing(Map.Entry::getValue));
			if (optional.isPresent()) {
				Map.Entry<String, Long> entry = optional.get();
				// Strict majority with integer division: 3 tasks need 2 votes, and 4 tasks need 3.
				if (entry.getValue() > tasks.length / 2) {
					return new DeterResult(entry.getKey(), DeterType.MAJORITY);
				}
			}
		}

		double[] values = new double[tasks.length];
		double[] weights = new double[tasks.length];
		Long workId = null;
		for (int i = 0; i < tasks.length; i++) {
			workId = tasks[i].getWorkId();
			// Each result is matched as a string against level codes, and an unknown code throws.
			Level level = levelRepo.findByWorkIdAndCode(workId, String.valueOf(tasks[i].getResult()));
			if (level == null) {
				throw new RuntimeException("无此档位");
			}
			MarkUser marker = markUserRepo.findOne(tasks[i].getMarkerId());
			double markerWeight = marker.getWeight();
			values[i] = level.getWeight() * markerWeight;
			weights[i] = markerWeight;
		}

		// Example: level weights 80 and 90 from markers weighted 1 and 2 give (80 + 180) / 3 =
		// 86.67, which rounds to 87 and is then matched against each level's minScore to maxScore
		// range.
		int avg = (int) Math.round(DoubleStream.of(values).sum() / DoubleStream.of(weights).sum());
		List<Level> levels = levelRepo.findByWorkId(workId);
		Optional<Level> levelOptional = levels.stream().filter(o -> o.getMaxScore() >= avg && o.getMinScore() <= avg)
				.findFirst();
		Level level = levelOptional.orElse(null);
		if (level == null) {
			// 如果找不到档位
			levels = levels.stream().sorted(Comparator.comparing(Level::getMaxScore).reversed())
					.collect(Collectors.toList());
			// Above every maxScore, the level with the highest maxScore is chosen; below every
			// minScore, the level with the lowest minScore is chosen.
			if (avg > levels.get(0).getMaxScore()) {
				level = levels.get(0);
			}
			levels = levels.stream().sorted(Comparator.comparing(Level::getMinScore)).collect(Collectors.toList());
			if (avg < levels.get(0).getMinScore()) {
				level = levels.get(0);
			}
		}
		return new DeterResult(level.getCode(), DeterType.WEIGHT);
	}

}
