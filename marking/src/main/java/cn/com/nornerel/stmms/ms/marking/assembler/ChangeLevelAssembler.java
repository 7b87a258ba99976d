/*
 * Converts a ChangeLevel record into a ChangeLevelDTO. It combines the record with its Paper, the
 * matching Student and the cached ParamSetting of the work, which decides the image file name and
 * the image and thumbnail URLs. A null record yields null.
 */
package cn.com.nornerel.stmms.ms.marking.assembler;

import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.ChangeLevel;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.dto.ChangeLevelDTO;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChangeLevelAssembler {
	@Autowired
	private SystemConfig systemConfig;
	@Autowired
	ImageConfig imageConfig;
	@Autowired
	StudentRepo studentRepo;
	@Autowired
	private PaperRepo paperRepo;
	
	public ChangeLevelDTO toDTO(ChangeLevel changeLevel) {
		ChangeLevelDTO changeLevelDTO = null;
		if (changeLevel != null) { 
			// The rejected flag, result and sn come from the current paper, not from the
			// change-level record.
			Paper paper = paperRepo.findOne(changeLevel.getPaperId());
			changeLevelDTO = new ChangeLevelDTO();
			changeLevelDTO.setId(changeLevel.getId());
			changeLevelDTO.setRejected(paper.isRejected());
			changeLevelDTO.setUpdatedOn(changeLevel.getCreateDate());
			changeLevelDTO.setResult(paper.getLevel());
			changeLevelDTO.setSn(paper.getSecretNumber());
			// The record's originalLevel and suggestLevel map to the DTO's originLevel and
			// redoLevel.
			changeLevelDTO.setOriginLevel(changeLevel.getOriginalLevel());
			changeLevelDTO.setRedoLevel(changeLevel.getSuggestLevel());
			
			Long workId = changeLevel.getWorkId();
			String examNumber = paper.getExamNumber();
			String areaCode = paper.getAreaCode();
			Subject subject = paper.getSubject();
			// The file name defaults to the exam number and is replaced only under the MD5 naming
			// rule.
			String fileName = paper.getExamNumber();
			String imgSrc;
			String thumbSrc;
			
			// The student is looked up with the TrialEnum.DEFAULT id, as a string, in the test
			// field.
			Student student = studentRepo.findByWorkIdAndExamNumberAndTest(workId, examNumber,String.valueOf(TrialEnum.DEFAULT.getId()));
			// Reads the static ParamCache using the paper's workId, and reads it again below using
			// the record's workId; both keys need a cached entry.
			ParamSetting paramSetting = ParamCache.paramMap.get(paper.getWorkId());
			// 命名规则为1时文件名按MD5生成
			if (paramSetting.getNameRule() == 1) {
				// The MD5 name uses the student's area code, exam number and id rather than the
				// paper's.
				fileName = MD5Util.getImageRuleMd5(workId, subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
			}
			paramSetting = ParamCache.paramMap.get(workId);
			// 图片加密时按学生id获取图片地址
			if (Objects.equals(paramSetting.getImageEncrypt(), 1)) {
				imgSrc = systemConfig.getImageUrl(workId, subject.ordinal(), student.getId(), 1);
				thumbSrc = systemConfig.getThumbUrl(workId, subject.ordinal(), student.getId(), 2);
			} else {
				// 不进行图片加密可以直接拼接图片地址
				imgSrc = systemConfig.getImageUrl(workId, subject.toString(), areaCode, fileName);
				thumbSrc = systemConfig.getThumbUrl(workId, subject.toString(), areaCode, fileName);
			}
			changeLevelDTO.setThumbSrc(thumbSrc);
			changeLevelDTO.setImgSrc(imgSrc);
			changeLevelDTO.setSample(paper.isSample());
			changeLevelDTO.setMarkByLeader(paper.isMarkByLeader());
			changeLevelDTO.setPaperId(changeLevel.getPaperId());
			changeLevelDTO.setAuditStatus(changeLevel.getAuditStatus());
			changeLevelDTO.setExamNumber(examNumber);
		}
		return changeLevelDTO;
	}
}
