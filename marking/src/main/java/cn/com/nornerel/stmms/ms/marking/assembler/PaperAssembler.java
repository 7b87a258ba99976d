/*
 * Turns Paper entities into PaperDTO objects for three views: the general marking view, the paper
 * manager view and the answer sheet view. Each method first finds the work's default-trial Student
 * and reads the work's entry in ParamCache, which decides the image file name and the URL scheme.
 * It then builds image, thumbnail or sheet URLs through SystemConfig, loads the work's MarkSubject
 * to copy stage and test, and copies the paper's own flags and scores. Only toDTO goes further: it
 * counts level call-backs in the mark log and, for non-test subjects, sums level values over the
 * level-stage tasks.
 */
package cn.com.nornerel.stmms.ms.marking.assembler;

import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.marking.dto.PaperDTO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PaperAssembler {

	@Autowired
	private MarkTaskRepo markTaskRepo;

	@Autowired
	private MarkTaskAssembler markTaskAssembler;

	@Autowired
	private SystemConfig systemConfig;

	@Autowired
	ImageConfig imageConfig;

	@Autowired
	StudentRepo studentRepo;

	@Autowired
	private MarkSubjectRepo markSubjectRepo;

	@Autowired
	private LevelRepo levelRepo;

	@Autowired
	private MarkLogRepo markLogRepo;

	/**
	 * Builds the full marking view of a paper. It needs a Student with the paper's work id and
	 * exam number under the default trial, and a ParamCache entry for the work id, because both
	 * are read before anything else. One call makes several database reads: the student, the mark
	 * subject and the mark log count, plus levels and tasks for leveled papers of non-test
	 * subjects.
	 */
	public PaperDTO toDTO(Paper paper) {
		String imgSrc = null;
		String thumbSrc = null;
		// The file name defaults to the exam number and is only replaced when the work's name rule
		// is 1.
		String fileName = paper.getExamNumber();
		Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(),
				String.valueOf(TrialEnum.DEFAULT.getId()));
		// With name rule 1 the file name becomes an MD5-based name built from the work id, the
		// subject ordinal, the student's area code, the exam number and the student id.
		if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
			fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(), student.getAreaCode(),
					student.getExamNumber(), student.getId());
		}
		// Objects.equals keeps a null imageEncrypt from throwing and treats it like any value
		// other than 1. When the value is 1, URLs are addressed by subject ordinal and student id,
		// and the file name computed above is not used. Otherwise they are built from the subject
		// name, the paper's area code and that file name.
		if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
			imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 1);
			thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 2);
			// Manual papers show the answer sheet instead. Both image and thumbnail point to the
			// same sheet URL, replacing the two URLs set just above.
			if (paper.isManual()) {
				imgSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 3);
				thumbSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 3);
			}
		} else {
			imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
			thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
			if (paper.isManual()) {
				imgSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
						fileName);
				thumbSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
						fileName);
			}
		}
		// MarkSubject ids are the work id and the subject joined by a dash, e.g. work 12 with
		// subject S gives the key "12-S". The subject must exist, since its stage and test are
		// read below.
		MarkSubject markSubject = markSubjectRepo.findOne(paper.getWorkId() + "-" + paper.getSubject());
		PaperDTO paperDTO = null;
		if (paper != null) {
			paperDTO = new PaperDTO();
			paperDTO.setId(paper.getId());
			paperDTO.setSubjectName(paper.getSubject().getName());
			paperDTO.setExamNumber(paper.getExamNumber());
			paperDTO.setSn(paper.getSecretNumber());
			paperDTO.setLevel(paper.getLevel());
			paperDTO.setManual(paper.isManual());
			// A null score stays null; otherwise intValue keeps only the integer part.
			paperDTO.setScore(Objects.isNull(paper.getScore()) ? null : paper.getScore().intValue());
			paperDTO.setArbitrated(paper.isArbitrated());
			paperDTO.setRejected(paper.isRejected());
			paperDTO.setSample(paper.isSample());
			paperDTO.setMarkByLeader(paper.isMarkByLeader());
			paperDTO.setTagged(paper.isTagged());
			paperDTO.setMarkedLogic(paper.isMarkedLogic());
			paperDTO.setRedoLevel(paper.getRedoLevel());
			paperDTO.setUpdatedOn(paper.getUpdatedOn());
			paperDTO.setImgSrc(imgSrc);
			paperDTO.setThumbSrc(thumbSrc);
			paperDTO.setAreaCode(paper.getAreaCode());
			paperDTO.setMissing(paper.getIsMissing());
			// Inspection score and level are only set when present, so absent values keep the DTO
			// defaults.
			if (paper.getInspectScore() != null) {
				paperDTO.setInspectScore(paper.getInspectScore().intValue());
			}
			if (paper.getInspectLevel() != null) {
				paperDTO.setInspectLevel(paper.getInspectLevel());
			}
			// Stage and test come from the subject, while paperTest carries the paper's own test
			// value.
			paperDTO.setStage(markSubject.getStage());
			paperDTO.setTest(markSubject.getTest());
			paperDTO.setPaperTest(paper.getTest());
			paperDTO.setShift(paper.isShift());
			paperDTO.setShiftScore(paper.isShiftScore());
			// A null leader-rejection flag is reported as false.
			paperDTO
					.setIsRejectedByLeader(paper.isRejectedByLeader() == null ? false : paper.isRejectedByLeader());
			// Counts the mark log rows for this paper whose operation is either of the two level
			// call-back types.
			int rejectedCount = markLogRepo.countByWorkIdAndPaperIdAndOperType(paper.getWorkId(), paper.getId(),
					MarkLogOperType.SYSTEM_CALLBACK_LEVEl.getId(), MarkLogOperType.CALLBACK_LEVEl.getId());
			paperDTO.setRejectedCount(rejectedCount);
			// The sort sum is only computed for non-test subjects (test 0) and for papers that
			// already have a level; otherwise it keeps the DTO default.
			if (markSubject.getTest() == 0 && Objects.nonNull(paper.getLevel())) {
				List<Level> levels = levelRepo.findByWorkId(paper.getWorkId());
				if (!levels.isEmpty() && levels.size() > 0) {
					// Maps each level code to its numeric value. Collectors.toMap throws
					// IllegalStateException if two levels of the work share a code.
					Map<String, Integer> map = levels.stream()
							.collect(Collectors.toMap(Level::getCode, Level::getLevelValue));
					List<MarkTask> markTaskList = markTaskRepo.findByPaperIdAndStage(paper.getId(), MarkStage.LEVEL);
					// Adds up the value of each level-stage task's result, and results with no
					// matching code, including null ones, add 0. E.g. with A=3 and B=2, task
					// results A, B and C give 3 + 2 + 0 = 5.
					int sum = markTaskList.stream()
							.mapToInt(m -> map.get(m.getResult()) == null ? 0 : map.get(m.getResult())).sum();
					paperDTO.setSortSum(sum);
				}
			}
		}
		return paperDTO;
	}

	/**
	 * Paper manager variant of toDTO. The image lookup is the same, except that sheet URLs replace
	 * the page images only when the paper is manual and the caller passes isManual as true; null
	 * counts as false. It leaves out the leader-rejection flag, the call-back count and the sort
	 * sum, so it makes fewer queries.
	 */
	public PaperDTO toDTOForPaperManager(Paper paper, Boolean isManual) {
		String imgSrc = null;
		String thumbSrc = null;
		String fileName = paper.getExamNumber();
		Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(),
				String.valueOf(TrialEnum.DEFAULT.getId()));
		if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
			fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(), student.getAreaCode(),
					student.getExamNumber(), student.getId());
		}
		if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
			imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 1);
			thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 2);
			if (paper.isManual() && Objects.nonNull(isManual) && isManual) {
				imgSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 3);
				thumbSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 3);
			}
		} else {
			imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
			thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
			if (paper.isManual() && Objects.nonNull(isManual) && isManual) {
				imgSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
						fileName);
				thumbSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
						fileName);
			}
		}
		MarkSubject markSubject = markSubjectRepo.findOne(paper.getWorkId() + "-" + paper.getSubject());
		PaperDTO paperDTO = null;
		if (paper != null) {
			paperDTO = new PaperDTO();
			paperDTO.setId(paper.getId());
			paperDTO.setSubjectName(paper.getSubject().getName());
			paperDTO.setExamNumber(paper.getExamNumber());
			paperDTO.setSn(paper.getSecretNumber());
			paperDTO.setLevel(paper.getLevel());
			paperDTO.setManual(paper.isManual());
			paperDTO.setScore(Objects.isNull(paper.getScore()) ? null : paper.getScore().intValue());
			paperDTO.setArbitrated(paper.isArbitrated());
			paperDTO.setRejected(paper.isRejected());
			paperDTO.setSample(paper.isSample());
			paperDTO.setMarkByLeader(paper.isMarkByLeader());
			paperDTO.setTagged(paper.isTagged());
			paperDTO.setMarkedLogic(paper.isMarkedLogic());
			paperDTO.setRedoLevel(paper.getRedoLevel());
			paperDTO.setUpdatedOn(paper.getUpdatedOn());
			paperDTO.setImgSrc(imgSrc);
			paperDTO.setThumbSrc(thumbSrc);
			paperDTO.setAreaCode(paper.getAreaCode());
			paperDTO.setMissing(paper.getIsMissing());
			if (paper.getInspectScore() != null) {
				paperDTO.setInspectScore(paper.getInspectScore().intValue());
			}
			if (paper.getInspectLevel() != null) {
				paperDTO.setInspectLevel(paper.getInspectLevel());
			}
			paperDTO.setStage(markSubject.getStage());
			paperDTO.setTest(markSubject.getTest());
			paperDTO.setPaperTest(paper.getTest());
			paperDTO.setShift(paper.isShift());
			paperDTO.setShiftScore(paper.isShiftScore());
		}
		return paperDTO;
	}

	/**
	 * Answer sheet variant. It keeps the page image and thumbnail in their own fields and always
	 * fills sheetSrc as well, whatever the paper's manual flag. It does not set the subject name,
	 * the shift flags or any of the extras that toDTO adds.
	 */
	public PaperDTO toDTOForSheet(Paper paper) {
		String imgSrc = null;
		String thumbSrc = null;
		String sheetSrc = null;
		String fileName = paper.getExamNumber();
		Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(),
				String.valueOf(TrialEnum.DEFAULT.getId()));
		if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
			fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(), student.getAreaCode(),
					student.getExamNumber(), student.getId());
		}
		// Uses the same URL scheme choice as toDTO: encrypted works use the subject ordinal and
		// student id, and the others use the subject name, area code and file name.
		if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
			imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 1);
			thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 2);
			sheetSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 3);
		} else {
			imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
			thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
			sheetSrc = systemConfig.getSheetUrl(paper.getWorkId(), paper.getSubject().toString(), paper.getAreaCode(),
					fileName);
		}
		// Looked up with the same work-dash-subject key as in toDTO; stage and test are read from
		// it below.
		MarkSubject markSubject = markSubjectRepo.findOne(paper.getWorkId() + "-" + paper.getSubject());
		PaperDTO paperDTO = null;
		if (paper != null) {
			paperDTO = new PaperDTO();
			paperDTO.setId(paper.getId());
			paperDTO.setExamNumber(paper.getExamNumber());
			paperDTO.setSn(paper.getSecretNumber());
			paperDTO.setLevel(paper.getLevel());
			paperDTO.setManual(paper.isManual());
			paperDTO.setScore(Objects.isNull(paper.getScore()) ? null : paper.getScore().intValue());
			paperDTO.setArbitrated(paper.isArbitrated());
			paperDTO.setRejected(paper.isRejected());
			paperDTO.setSample(paper.isSample());
			paperDTO.setMarkByLeader(paper.isMarkByLeader());
			paperDTO.setTagged(paper.isTagged());
			paperDTO.setMarkedLogic(paper.isMarkedLogic());
			paperDTO.setRedoLevel(paper.getRedoLevel());
			paperDTO.setUpdatedOn(paper.getUpdatedOn());
			paperDTO.setImgSrc(imgSrc);
			paperDTO.setThumbSrc(thumbSrc);
			paperDTO.setSheetSrc(sheetSrc);
			paperDTO.setAreaCode(paper.getAreaCode());
			if (paper.getInspectScore() != null) {
				paperDTO.setInspectScore(paper.getInspectScore().intValue());
			}
			if (paper.getInspectLevel() != null) {
				paperDTO.setInspectLevel(paper.getInspectLevel());
			}
			paperDTO.setMissing(paper.getIsMissing());
			paperDTO.setStage(markSubject.getStage());
			paperDTO.setTest(markSubject.getTest());
			paperDTO.setPaperTest(paper.getTest());
		}
		return paperDTO;
	}

}
