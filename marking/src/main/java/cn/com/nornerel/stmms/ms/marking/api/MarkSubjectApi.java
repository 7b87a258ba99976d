/*
 * REST endpoints under api/marksubjects that read and change a marking subject of a work: listing
 * subjects and their markers, computing per-question and per-level paper statistics, managing
 * marker groups, checking whether the subject may move on to leveling or scoring, and toggling or
 * renaming it. Most handlers take a MarkSubject bound from the path and use its workId and subject
 * (and for some queries its test and stage) as filters on the injected repositories. Stage
 * transitions, score publishing and progress figures are passed straight to StageControlService,
 * while the other handlers work directly on the repositories. The controller keeps no state of its
 * own between calls.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.TaskPublishSetting;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkRight;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkerGroup;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkerGroupRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.TaskPublishSettingRepo;
import cn.com.nornerel.stmms.ms.marking.assembler.LevelStatAssembler;
import cn.com.nornerel.stmms.ms.marking.assembler.QuestionStatAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.LevelStatDTO;
import cn.com.nornerel.stmms.ms.marking.dto.LevleProgressDTO;
import cn.com.nornerel.stmms.ms.marking.dto.QuestionStatDTO;
import cn.com.nornerel.stmms.ms.marking.service.StageControlService;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/marksubjects")
public class MarkSubjectApi {

	@Autowired
	private PaperRepo paperRepo;
	@Autowired
	private MarkSubjectRepo markSubjectRepo;
	@Autowired
	private QuestionStatAssembler questionStatAssembler;
	@Autowired
	private LevelRepo levelRepo;
	@Autowired
	private LevelStatAssembler levelStatAssembler;
	@Autowired
	private MarkerGroupRepo markerGroupRepo;
	@Autowired
	private MarkUserRepo markUserRepo;
	@Autowired
	private StageControlService stageControlService;
	@Autowired
	private TaskPublishSettingRepo taskPublishSettingRepo;

	/**
	 * Returns only the work's subjects whose enable flag is true.
	 */
	@RequestMapping(value = "getAllSubjectStage/{workId}", method = RequestMethod.GET)
	public List<MarkSubject> getAllSubjectStage(@PathVariable Long workId) {
		return markSubjectRepo.findAllByWorkIdAndEnableTrue(workId);
	}

	@RequestMapping(value = "{markSubjectId}", method = RequestMethod.GET)
	public MarkSubject get(@PathVariable String markSubjectId) {
		return markSubjectRepo.findOne(markSubjectId);
	}

	/**
	 * Starts from every user with the MARKER role for the subject's work and subject, then narrows
	 * by mark right to match the stage. In LEVEL only ALLOW_LEVELING or ALLOW_ALL users remain,
	 * and in SCORE only ALLOW_SCORING or ALLOW_ALL users remain. In any other stage the list is
	 * returned unfiltered.
	 */
	@RequestMapping(value = "{markSubject}/markers", method = RequestMethod.GET)
	public List<MarkUser> markUsers(@PathVariable MarkSubject markSubject) {
		List<MarkUser> markUsers = markUserRepo.findByWorkIdAndSubjectAndRole(
				markSubject.getWorkId(), markSubject.getSubject(),
				Role.MARKER);

		if (MarkStage.LEVEL == markSubject.getStage()) {
			markUsers = markUsers
					.stream()
					.filter(m -> m.getMarkRight() == MarkRight.ALLOW_LEVELING
							|| m.getMarkRight() == MarkRight.ALLOW_ALL)
					.collect(Collectors.toList());
		} else if (MarkStage.SCORE == markSubject.getStage()) {
			markUsers = markUsers
					.stream()
					.filter(m -> m.getMarkRight() == MarkRight.ALLOW_SCORING
							|| m.getMarkRight() == MarkRight.ALLOW_ALL)
					.collect(Collectors.toList());
		}

		return markUsers;
	}

	/**
	 * The assembler maps each Object[] row from the repository to one DTO, in the repository's
	 * order. Leveling counts are also filtered by the subject's test value, while every other
	 * stage uses the score query, which takes only work and subject.
	 */
	@RequestMapping(value = "{markSubject}/stat/questions", method = RequestMethod.GET)
	public List<QuestionStatDTO> questions(@PathVariable MarkSubject markSubject) {
		List<QuestionStatDTO> questionStatDTOs = new ArrayList<>();
		List<Object[]> qStats = null;
		if (markSubject.getStage() == MarkStage.LEVEL) {
			qStats = paperRepo.countGroupByQuestionForLevel(
					markSubject.getWorkId(), markSubject.getSubject()
							.toString(), markSubject.getTest());
		} else {
			qStats = paperRepo.countGroupByQuestionForScore(markSubject
					.getWorkId(), markSubject.getSubject().toString());
		}
		for (Object[] objects : qStats) {
			QuestionStatDTO dto = questionStatAssembler.toDTO(objects);
			questionStatDTOs.add(dto);
		}
		return questionStatDTOs;
	}

	/**
	 * Builds one row per level for a question. Counts come from the grouped query, and each
	 * configured Level of the work that has no row gets a zero row, so every level code appears.
	 * percent is the share of the question's papers and gpercent the share of all the subject's
	 * papers, both rounded to three decimals.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "{markSubject}/stat/levels", method = RequestMethod.GET)
	public List<LevelStatDTO> levelStat(HttpServletRequest request,
			@PathVariable MarkSubject markSubject,
			@RequestParam Long questionId) {
		List<LevelStatDTO> levelStatDTOs = new ArrayList<>();
		paperRepo.countGroupByLevelAll(questionId, markSubject.getTest())
				.forEach(o -> levelStatDTOs.add(levelStatAssembler.toDTO(o)));
		List<Level> levels = levelRepo.findByWorkId(markSubject.getWorkId());
		for (Level level : levels) {
			// Compares the string form of the DTO id with the level code, so a row counts as
			// present when its text equals the code.
			long count = levelStatDTOs.stream()
					.filter(l -> String.valueOf(l.getId()).equals(level.getCode())).count();
			if (count == 0) {
				LevelStatDTO dto = new LevelStatDTO();
				dto.setId(level.getCode());
				dto.setCount(0);
				dto.setPercent(0.0);
				levelStatDTOs.add(dto);
			}
		}

		// total counts the question's papers in the work, and gtotal counts every paper of the
		// subject as the base for the g-prefixed figures.
		long total = paperRepo.countByWorkIdAndQuestionId(
				markSubject.getWorkId(), questionId);
		long gtotal = paperRepo.countByWorkIdAndSubject(
				markSubject.getWorkId(), markSubject.getSubject());
		levelStatDTOs.forEach(o -> {
			if(o.getId()!=null) {
                // The cast to double comes before the division, so 7 / 40 is not truncated to 0
                // and instead gives 7.0 / 40 * 100 = 17.5. A zero total yields 0 rather than a
                // division by zero.
                double p = total == 0 ? 0 : (double)o.getCount() / total * 100;
                // HALF_EVEN rounds to three places, so 1 of 3 papers, 33.3333..., is stored as
                // 33.333.
                BigDecimal bd = new BigDecimal(p).setScale(3, RoundingMode.HALF_EVEN);
                o.setPercent(bd.doubleValue());
    
                // Requires a Level whose code equals the id. If there is none, get(0) throws
                // IndexOutOfBoundsException and the request fails.
                Level level1 = levels.stream().filter(l -> l.getCode().equals(o.getId()))
                        .collect(Collectors.toList())
                        .get(0);
                o.setKdpt(level1.getKdpt());
                // Counts every paper of the subject at this level regardless of question, with one
                // repository call per row.
                long gcount = paperRepo.countByWorkIdAndSubjectAndLevel(markSubject.getWorkId(), markSubject.getSubject(),
                        String.valueOf(o.getId()));
                o.setGcount((int) gcount);
                double gp = gtotal == 0 ? 0 : (double)o.getGcount() / gtotal * 100;
                BigDecimal gbd = new BigDecimal(gp).setScale(3, RoundingMode.HALF_EVEN);
                o.setGpercent(gbd.doubleValue());
                o.setPt(level1.getPt());
            }
		});
		// Orders rows by the string form of their id, so codes sort lexicographically and "10"
		// comes before "9". Rows with a null id sort first, and two nulls compare equal.
		Collections.sort(levelStatDTOs, (o1, o2) -> {
			if(o1.getId()!=null && o2.getId()!=null) {
                return (o1.getId().toString().compareTo(o2.getId().toString()));
            }
			return o1.getId() == null ? (o2.getId() == null ? 0 : -1) : 1;
		});
		return levelStatDTOs;
	}

	/**
	 * Score-stage counterpart of levelStat. It starts from the grouped score query and then
	 * appends a zero-count row for each level of the work. Every row with an id then has count and
	 * gcount replaced by direct queries limited to papers whose score is set, and no percentages
	 * are recomputed here.
	 */
	@RequestMapping(value = "{markSubject}/stat/scores", method = RequestMethod.GET)
	public List<LevelStatDTO> scoreStat(HttpServletRequest request,
			@PathVariable MarkSubject markSubject,
			@RequestParam Long questionId) {
		List<LevelStatDTO> levelStatDTOs = new ArrayList<>();
		paperRepo.countScoreGroupByLevelAll(questionId, markSubject.getTest())
				.forEach(o -> levelStatDTOs.add(levelStatAssembler.toDTO(o)));
		List<Level> levels = levelRepo.findByWorkId(markSubject.getWorkId());
		for (Level level : levels) {
			LevelStatDTO dto = new LevelStatDTO();
			dto.setId(level.getCode());
			dto.setCount(0);
			dto.setPercent(0.0);
			levelStatDTOs.add(dto);
		}

		levelStatDTOs.forEach(o -> {
			if(o.getId()!=null) {
                // count is limited to this question, gcount covers the whole subject, and both
                // skip papers whose score is null.
                int count = paperRepo.countByWorkIdAndSubjectAndQuestionIdAndLevelAndScoreNotNull(markSubject.getWorkId(),
                        markSubject.getSubject(), questionId, String.valueOf(o.getId()));
                o.setCount(count);

                int gcount = paperRepo.countByWorkIdAndSubjectAndLevelAndScoreNotNull(markSubject.getWorkId(), markSubject.getSubject(),
                        o.getId());
                o.setGcount(gcount);
            }
		});
		Collections.sort(levelStatDTOs, (o1, o2) -> {
			if(o1.getId()!=null && o2.getId()!=null) {
                return (o1.getId().toString().compareTo(o2.getId().toString()));
            }
			return o1.getId() == null ? (o2.getId() == null ? 0 : -1) : 1;
		});

		return levelStatDTOs;
	}

	@RequestMapping(value = "{markSubject}/markergroups", method = RequestMethod.GET)
	public List<MarkerGroup> getMarkerGroups(@PathVariable MarkSubject markSubject) {
		return markerGroupRepo.findByWorkIdAndSubject(markSubject
				.getWorkId(), markSubject.getSubject());
	}

	/**
	 * Rejects a group with an empty marker set by throwing RuntimeException. Otherwise workId and
	 * subject are taken from the path subject, overriding any values in the body, before saving.
	 */
	@RequestMapping(value = "{markSubject}/markergroups", method = RequestMethod.POST)
	public MarkerGroup createMarkerGroup(@PathVariable MarkSubject markSubject,
			@RequestBody MarkerGroup markerGroup) {
		if (markerGroup.getMarkers().size() == 0)
			throw new RuntimeException("不可创建空分组");
		markerGroup.setWorkId(markSubject.getWorkId());
		markerGroup.setSubject(markSubject.getSubject());
		return markerGroupRepo.save(markerGroup);
	}

	/**
	 * Only the name is copied from the body, and the stored group keeps its markers and other
	 * fields.
	 */
	@RequestMapping(value = "{markSubject}/markergroups/{domain}", method = RequestMethod.PATCH)
	public void updateMarkerGroup(@PathVariable MarkSubject markSubject,
			@PathVariable MarkerGroup domain,
			@RequestBody MarkerGroup markerGroup) {
		domain.setName(markerGroup.getName());
		markerGroupRepo.save(domain);
	}

	@RequestMapping(value = "{markSubject}/markergroups/{domain}", method = RequestMethod.DELETE)
	public void removeMarkerGroup(@PathVariable MarkSubject markSubject,
			@PathVariable MarkerGroup domain) {
		markerGroupRepo.delete(domain);
	}

	@RequestMapping(value = "{markSubject}/markergroups/{domain}", method = RequestMethod.GET)
	public MarkerGroup getMarkerGroup(@PathVariable MarkSubject markSubject,
			@PathVariable MarkerGroup domain) {
		return domain;
	}

	/**
	 * Replaces the group's markers rather than adding to them: the set is reset to a new HashSet
	 * and then each id is loaded and added. Calling with ids 3 and 5 leaves the group holding only
	 * the users loaded for those two ids.
	 */
	@RequestMapping(value = "{markSubject}/markergroups/{domain}/setmaker", method = RequestMethod.PATCH)
	public void setMaker(@PathVariable MarkSubject markSubject,
			@PathVariable MarkerGroup domain,
			@RequestParam Long... markerIds) {
		domain.setMarkers(new HashSet<>());

		for (Long markerId : markerIds) {
			domain.addMarker(markUserRepo.findOne(markerId));
		}

		markerGroupRepo.save(domain);
	}

	/**
	 * Returns true only when the count is 0, meaning no paper of the subject has a score batch
	 * number but is still missing its score.
	 */
	@RequestMapping(value = "{markSubject}/canScore", method = RequestMethod.GET)
	public Boolean canScore(@PathVariable MarkSubject markSubject) {
		int count = paperRepo.countByWorkIdAndSubjectAndScoreBatchNoIsNotNullAndScoreIsNull(markSubject.getWorkId(),
				markSubject
				.getSubject());
		return count > 0 ? false : true;
	}

	/**
	 * Sums total and success counts over the task publish settings whose publish count is 1. For
	 * example, totals of 50 and 48 leave 2 outstanding and give false. With no matching settings
	 * both sums are 0, so the answer is true.
	 */
	@RequestMapping(value = "{markSubject}/canScoreAll", method = RequestMethod.GET)
	public Boolean canScoreAll(@PathVariable MarkSubject markSubject) {
		List<TaskPublishSetting> taskPublishSettings = taskPublishSettingRepo.findByWorkIdAndSubjectAndPublishCount(
				markSubject.getWorkId(), markSubject.getSubject().name(), 1);

		int totalTaskCount = taskPublishSettings.stream().mapToInt(TaskPublishSetting::getTotalCount).sum();
		int successTaskCount = taskPublishSettings.stream().mapToInt(TaskPublishSetting::getSuccessCount).sum();

		return totalTaskCount - successTaskCount <= 0 ? true : false;
	}

	/**
	 * The body map is handed unchanged to StageControlService.goNext, and any exception it throws
	 * propagates to the caller.
	 */
	@RequestMapping(value = "{markSubject}", method = RequestMethod.PATCH)
	public void goNext(@PathVariable MarkSubject markSubject, @RequestBody
			Map map) throws Exception {

		stageControlService.goNext(markSubject, map);
	}

	/**
	 * Returns true only when the query finds no paper that is active, not missing, has a batch
	 * number, has no level yet and has test value 0.
	 */
	@RequestMapping(value = "{markSubject}/canLevel", method = RequestMethod.GET)
	public Boolean canLevel(@PathVariable MarkSubject markSubject) {
		//levels is null paper count
		int count = paperRepo.countByWorkIdAndSubjectAndLevelIsNullAndIsMissingFalseAndActiveTrueAndBatchNoNotNullAndTest
				(markSubject.getWorkId(), markSubject.getSubject(), 0);
		return count > 0 ? false : true;
	}

	/**
	 * taskList is serialized back to JSON and reparsed with fastjson, so the untyped list of maps
	 * in the body becomes TaskPublishSetting objects. questionId is passed on as whatever type the
	 * JSON body gave it.
	 */
	@RequestMapping(value = "{markSubject}/publishScore", method = RequestMethod.POST)
	public void publishScore(@PathVariable MarkSubject markSubject, @RequestBody
	Map map) throws Exception {
		Object questionId = map.get("questionId");
		List<TaskPublishSetting> taskList = JSONObject.parseArray(JSONObject.toJSONString(map.get("taskList")), TaskPublishSetting.class);

		stageControlService.enterScoreStage(markSubject, taskList, questionId);
	}

	@RequestMapping(value = "{markSubject}/progress", method = RequestMethod.GET)
	public LevleProgressDTO progress(@PathVariable MarkSubject markSubject) {
		return stageControlService.progress(markSubject);
	}

	/**
	 * When questionId is omitted, Spring converts the empty default to a null Long, and the
	 * service receives null.
	 */
	@RequestMapping(value = "{markSubject}/scoreProgress", method = RequestMethod.GET)
	public List scoreProgress(@PathVariable MarkSubject markSubject, @RequestParam(defaultValue = "") Long questionId) {
		return stageControlService.scoreProgress(markSubject, questionId);
	}

	@RequestMapping(value = "{markSubject}/areaProgress", method = RequestMethod.GET)
	public List<LevleProgressDTO> areaProgress(@PathVariable MarkSubject markSubject) {
		return stageControlService.areaProgress(markSubject);
	}

	/**
	 * Unlike getAllSubjectStage, this also lists disabled subjects.
	 */
	@RequestMapping(value = "{workId}/subjects", method = RequestMethod.GET)
	public List<MarkSubject> subjects(@PathVariable Long workId) {
		return markSubjectRepo.findAllByWorkId(workId);
	}

	/**
	 * Flips the enable flag only while the subject has no papers. Once any paper exists it throws,
	 * and the message names the refused action: disable if the subject is enabled now, enable
	 * otherwise. saveAndFlush writes the change to the database before the OK response is built.
	 */
	@RequestMapping(value = "{markSubject}/updateEnable", method = RequestMethod.POST)
	public ResponseEntity updateEnable(@PathVariable MarkSubject markSubject) {
		List<Paper> papers = paperRepo.findByWorkIdAndSubject(markSubject.getWorkId(), markSubject
				.getSubject());
		if (papers != null && papers.size() > 0) {
			throw new RuntimeException("已有采集数据，不可" + (markSubject.isEnable() ? "禁用" : "启用"));
		}
		markSubject.setEnable(!markSubject.isEnable());
		markSubjectRepo.saveAndFlush(markSubject);
		return new ResponseEntity(HttpStatus.OK);
	}

	@RequestMapping(value = "{subjectId}/updateName", method = RequestMethod.POST)
	public ResponseEntity updateName(@PathVariable String subjectId, MarkSubject markSubject) {
		MarkSubject markSubjectT = markSubjectRepo.findOne(subjectId);
		List<Paper> papers = paperRepo.findByWorkIdAndSubject(markSubjectT.getWorkId(), markSubjectT.getSubject());
		if (papers != null && papers.size() > 0) {
			throw new RuntimeException("已有采集数据，不能修改科目名称");
		}
		markSubjectT.setName(markSubject.getName());
		markSubjectRepo.saveAndFlush(markSubjectT);
		return new ResponseEntity(HttpStatus.OK);

	}
}
