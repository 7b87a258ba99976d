/*
 * Builds a ScoreCheckDTO for one student, holding identity and room fields plus one ScoreItem per
 * paper with the subject, the score, and the image and thumbnail URLs. The image file name is the
 * paper's exam number unless the work's cached parameters set name rule 1, in which case MD5Util
 * builds a hashed name. SystemConfig turns work, subject, area and file name into both URLs. A
 * null student gives null.
 */
package cn.com.nornerel.stmms.ms.admin.assembler;

import cn.com.nornerel.stmms.ms.admin.dto.ScoreCheckDTO;
import cn.com.nornerel.stmms.ms.admin.dto.ScoreItem;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScoreAssembler {
	
	@Autowired
	private SystemConfig systemConfig;
	
	public ScoreCheckDTO toDTO(Student student,List<Paper> papers) {
		ScoreCheckDTO scoreDTO = null;
		if (student != null) {
			scoreDTO = new ScoreCheckDTO();
			scoreDTO.setName(student.getName());
			scoreDTO.setId(student.getId());
			scoreDTO.setAreaName(student.getAreaName());
			scoreDTO.setExamRoom(student.getExamRoom());
			scoreDTO.setExamNumber(student.getExamNumber());
			// Items are added in the order of the papers list. A null list throws once the student
			// is non-null.
			for (Paper p:papers){
				ScoreItem scoreItem = new ScoreItem();
				scoreItem.setPaperId(p.getId());
				scoreItem.setSubjectName(p.getSubject().getName());
				scoreItem.setScore(p.getScore());
				scoreItem.setSubject(p.getSubject());
				String fileName = p.getExamNumber();
				// The work id must have an entry in ParamCache.paramMap. Name rule 1 uses a hash
				// of work id, subject ordinal, the student's area code, exam number and id. Any
				// other value keeps the plain exam number.
				if (ParamCache.paramMap.get(p.getWorkId()).getNameRule().intValue() == 1) {
					fileName = MD5Util.getImageRuleMd5(p.getWorkId(), p.getSubject().ordinal(),
							student.getAreaCode(), student.getExamNumber(), student.getId());
				}
				// Both URLs use the paper's area code, while the hashed name above uses the
				// student's. The two differ only in which SystemConfig builder is called.
				String imgSrc= systemConfig.getImageUrl(p.getWorkId(), p.getSubject().toString(), p.getAreaCode(), fileName);
				String thumbSrc= systemConfig.getThumbUrl(p.getWorkId(), p.getSubject().toString(), p.getAreaCode(), fileName);
				scoreItem.setImgSrc(imgSrc);
				scoreItem.setThumbSrc(thumbSrc);
				scoreDTO.getScoreItems().add(scoreItem);
			}
		}
		return scoreDTO;
	}
}
