/*
 * Two GET endpoints export marking users and absent students as spreadsheets. The user export
 * loads every MarkUser of a work, can narrow them by subject, converts each through
 * MarkUserAssembler and writes the list. The missing-student export turns raw repository rows into
 * StudentDTOs and names the file either from the subject or from the custom subject's MarkSubject
 * record, depending on ImageConfig.
 */
package cn.com.nornerel.stmms.ms.admin.exporter;

import cn.com.nornerel.stmms.ms.admin.assembler.MarkUserAssembler;
import cn.com.nornerel.stmms.ms.admin.dto.MarkUserDTO;
import cn.com.nornerel.stmms.ms.admin.dto.StudentDTO;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/export/users")
public class UserExporter {

	@Autowired
	private MarkUserRepo markUserRepo;

	@Autowired
	private StudentRepo studentRepo;

	@Autowired
	private MarkUserAssembler markUserAssembler;

	@Resource
	MarkSubjectRepo markSubjectRepo;

	@Resource
	ImageConfig imageConfig;

	@RequestMapping(method = RequestMethod.GET)
	public void export(@RequestParam Long workId, @RequestParam(required = false) Subject subject,
			HttpServletResponse response) {
		List<MarkUserDTO> markUserDTOs = new ArrayList<>();
		Stream<MarkUser> markUserStream = markUserRepo.findByWorkId(workId).stream();
		// Without a subject parameter, every user of the work is exported.
		if (subject != null) {
			markUserStream = markUserStream.filter(u -> u.getSubject().name() == subject.name());
		}
		markUserStream.forEach(u -> markUserDTOs.add(markUserAssembler.toDTO(u)));
		String fileName = "用户列表";
		ExportUtils.exportEXCEL(fileName, MarkUserDTO.class, markUserDTOs, response);
	}

	@RequestMapping(value = "{work}/{subject}/export", method = RequestMethod.GET)
	public void exportMissing(@PathVariable Work work, @PathVariable Subject subject,
			HttpServletResponse response) {
		// When the path does not resolve to a work, nothing is written and the response stays
		// empty.
		if (work != null) {
			List<StudentDTO> list = new ArrayList<>();
			// Each row holds seven positional cells: exam number, name, area name, area code,
			// room, source and school. String.valueOf turns a null cell into the text "null".
			List<Object[]> result = studentRepo.listMissingBySubject(work.getId(), subject.toString());
			result.forEach(i -> {
				StudentDTO studentDTO = new StudentDTO();
				studentDTO.setExamNumber(String.valueOf(i[0]));
				studentDTO.setName(String.valueOf(i[1]));
				studentDTO.setAreaName(String.valueOf(i[2]));
				studentDTO.setAreaCode(String.valueOf(i[3]));
				studentDTO.setExamRoom(String.valueOf(i[4]));
				studentDTO.setSourceName(String.valueOf(i[5]));
				studentDTO.setSchool(String.valueOf(i[6]));
				list.add(studentDTO);
			});
			String fileName = null;

			// In custom-subject mode, the name always comes from the workId-CUSTOM record,
			// whatever subject was requested. If that record is missing, getName throws a
			// NullPointerException.
			if (!imageConfig.isCustomSubject()) {
				fileName = subject.toString() + "缺考名单";

			} else {
				MarkSubject markSubject = markSubjectRepo.findOne(work.getId() + "-" + Subject.CUSTOM.name());
				fileName = markSubject.getName() + "缺考名单";
			}

			ExportUtils.exportEXCEL(fileName, StudentDTO.class, list, response);
		}
	}

}
