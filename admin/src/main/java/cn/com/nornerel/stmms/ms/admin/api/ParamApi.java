/*
 * Reads and updates the per-work ParamSetting in three groups: collection, level and score
 * parameters. Each update loads the setting, or starts from ParamSetting.init() when none is
 * stored. It then checks whether the work has progressed far enough to freeze some fields and
 * throws if a frozen field would change. Otherwise it writes every field of the group, flushes,
 * and calls ParamCache.resetParam so cached reads match the database.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.ParamSettingRepo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/param")
public class ParamApi {

	@Autowired
	private ParamSettingRepo paramSettingRepo;

	@Autowired
	private PaperRepo paperRepo;

	@Autowired
	private MarkSubjectRepo markSubjectRepo;

	@Autowired
	private MarkTaskRepo markTaskRepo;

	@RequestMapping(value = "/getParam", method = RequestMethod.GET)
	public ParamSetting getOne(@RequestParam Long workId) {
		// Returns null when no setting has been saved for the work yet; the update methods handle
		// that case by initialising one.
		return paramSettingRepo.findByWorkId(workId);
	}

	@RequestMapping(value = "/collect", method = RequestMethod.POST)
	public ResponseEntity updateCollectParam(@RequestParam Long workId, @RequestParam Integer packageScan,
			@RequestParam Integer imageEncrypt, @RequestParam Integer nameRule, @RequestParam Integer paperStage) {

		ParamSetting paramSetting = this.paramSettingRepo.findByWorkId(workId);
		if (paramSetting == null) {
			// For a new setting, the frozen-field checks below compare the request against the
			// init() defaults.
			paramSetting = ParamSetting.init();
			paramSetting.setWorkId(workId);
		}

		// Any mark task for the work freezes packageScan.
		List<MarkTask> markTasks = this.markTaskRepo.findByWorkId(workId);

		if (!markTasks.isEmpty() && markTasks.size() > 0) {
			// 已有评卷任务时禁止修改整包扫描参数
			if (!Objects.equals(packageScan, paramSetting.getPackageScan())) {
				throw new RuntimeException("该评卷工作当前不是采集阶段，不能修改是否整包扫描参数");
			}
		}

		List<Paper> papers = this.paperRepo.findByWorkId(workId);
		// Any collected paper freezes imageEncrypt, nameRule and paperStage, and a change to any
		// one of them rejects the whole request.
		if (papers != null && papers.size() > 0) {
			if (!Objects.equals(imageEncrypt, paramSetting.getImageEncrypt()) || !Objects.equals(nameRule, paramSetting
					.getNameRule()) || !Objects.equals(paperStage, paramSetting.getPaperStage())) {
				throw new RuntimeException("该评卷工作已有采集数据，不能修改图片是否加密、图片命名规则、试卷档位参数");
			}
		}

		// Reached only when no frozen field changes, so writing all four leaves the frozen ones as
		// they were.
		paramSetting.setPackageScan(packageScan);
		paramSetting.setImageEncrypt(imageEncrypt);
		paramSetting.setNameRule(nameRule);
		paramSetting.setPaperStage(paperStage);

		this.paramSettingRepo.saveAndFlush(paramSetting);
		// The cache is reset after saveAndFlush, so it is refreshed only once the row is written.
		ParamCache.resetParam(paramSetting);

		return new ResponseEntity(HttpStatus.OK);
	}

	@RequestMapping(value = "/level", method = RequestMethod.POST)
	public ResponseEntity updateLevelParam(@RequestParam Long workId, @RequestParam Integer deviation, @RequestParam
			Integer autoCallback, @RequestParam Integer majority, @RequestParam Integer cumulativeError, @RequestParam
			Integer levelShowAllPaper) {

		// Holds the subjects of this work whose test value is neither the DEFAULT nor the
		// START_FORMAL ordinal.
		List<MarkSubject> markSubjects = this.markSubjectRepo.findByWorkIdAndTestNotIn(workId, Arrays.asList(
				TrialEnum.DEFAULT.ordinal(), TrialEnum.START_FORMAL.ordinal()));
		List<MarkTask> markTasks = this.markTaskRepo.findByWorkId(workId);
		boolean flag = false;

		// The flag is set only when no such subject exists and at least one mark task exists. For
		// example, every subject at START_FORMAL with 10 tasks freezes the fields, while a single
		// subject in another state leaves everything editable.
		if ((markSubjects == null || markSubjects.size() == 0) && markTasks != null && markTasks.size() > 0) {
			flag = true;
		}

		ParamSetting paramSetting = this.paramSettingRepo.findByWorkId(workId);
		if (paramSetting == null) {
			paramSetting = ParamSetting.init();
			paramSetting.setWorkId(workId);
		}

		// levelShowAllPaper is not compared here, so it can change at any time.
		if (flag && (!Objects.equals(deviation, paramSetting.getDeviation()) || !Objects.equals(autoCallback,
				paramSetting.getAutoCallback()) || !Objects.equals(majority, paramSetting.getMajority()) ||
				!Objects.equals(cumulativeError, paramSetting.getCumulativeError()))) {
			throw new RuntimeException("该评卷工作已有评卷数据，不能修改仲裁档位差、系统自动打回、是否过半定档参数");
		}

		paramSetting.setDeviation(deviation);
		paramSetting.setAutoCallback(autoCallback);
		paramSetting.setMajority(majority);
		paramSetting.setCumulativeError(cumulativeError);
		paramSetting.setLevelShowAllPaper(levelShowAllPaper);

		this.paramSettingRepo.saveAndFlush(paramSetting);
		ParamCache.resetParam(paramSetting);

		return new ResponseEntity(HttpStatus.OK);
	}

	@RequestMapping(value = "/score", method = RequestMethod.POST)
	public ResponseEntity updateScoreParam(@RequestBody Map map) {
		// Going through toString lets workId arrive as a JSON number or a string, but a missing
		// key throws a NullPointerException.
		Long workId = Long.valueOf(map.get("workId").toString());
		// These values are cast directly, so a missing key gives null and a non-Integer value
		// throws a ClassCastException.
		Integer roundUp = (Integer) map.get("roundUp");
		Integer changeStage = (Integer) map.get("changeStage");
		Integer scoreShowAllPaper = (Integer) map.get("scoreShowAllPaper");

		List<MarkSubject> markSubjects = this.markSubjectRepo.findByWorkIdAndTestNotIn(workId, Arrays.asList(
				TrialEnum.DEFAULT.ordinal(), TrialEnum.START_FORMAL.ordinal()));
		List<MarkTask> markTasks = this.markTaskRepo.findByWorkId(workId);
		boolean flag = false;

		// Uses the same freeze condition as updateLevelParam.
		if ((markSubjects == null || markSubjects.size() == 0) && markTasks != null && markTasks.size() > 0) {
			flag = true;
		}

		ParamSetting paramSetting = this.paramSettingRepo.findByWorkId(workId);
		if (paramSetting == null) {
			paramSetting = ParamSetting.init();
			paramSetting.setWorkId(workId);
		}

		// Only roundUp is frozen; changeStage and scoreShowAllPaper stay editable.
		if (flag && !Objects.equals(roundUp, paramSetting.getRoundUp())) {
			throw new RuntimeException("该评卷工作已有评卷数据，不能修改分数处理方式参数");
		}

		paramSetting.setRoundUp(roundUp);
		paramSetting.setChangeStage(changeStage);
		paramSetting.setScoreShowAllPaper(scoreShowAllPaper);

		this.paramSettingRepo.saveAndFlush(paramSetting);
		ParamCache.resetParam(paramSetting);

		return new ResponseEntity(HttpStatus.OK);
	}

}
