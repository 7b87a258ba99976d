/*
 * Builds a WorkOverview for one work. Paper and question counts come from repository queries
 * filtered by the DEFAULT trial id, and the marker count from users with the MARKER role. The
 * work's students are loaded once to count totals and absences. Their upload-status strings are
 * then parsed to count uploads per subject. Each subject's remaining count is present students
 * minus that subject's uploads. A null work gives null.
 */
package cn.com.nornerel.stmms.ms.admin.assembler;

import cn.com.nornerel.stmms.ms.admin.dto.SubjectOverview;
import cn.com.nornerel.stmms.ms.admin.dto.WorkOverview;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 工作概况Assembler
 */
@Component
public class WorkOverviewAssembler {

	@Autowired
	private StudentRepo studentRepo;
	@Autowired
	private ExamQuestionRepo examQuestionRepo;
	@Autowired
	private MarkUserRepo markUserRepo;
	@Autowired
	private PaperRepo paperRepo;

	public WorkOverview toDTO(Work work) {
		WorkOverview workOverview = null;
		if (work != null) {
			workOverview = new WorkOverview();
			workOverview.setWorkName(work.getName());
			workOverview.setPaperCount(paperRepo.countByWorkIdAndTest(work.getId(), TrialEnum.DEFAULT.getId()));
			workOverview.setMarkerCount(markUserRepo.countByWorkIdAndRole(work.getId(), Role.MARKER));
			workOverview.setQuestionCount(examQuestionRepo.countByWorkIdAndTest(work.getId(), TrialEnum.DEFAULT.getId()));

			// The student query takes the DEFAULT trial id as a String, while the count queries
			// above take it as the numeric id.
			List<Student> students = studentRepo.findByWorkIdAndTest(work.getId(), String.valueOf(TrialEnum.DEFAULT.getId()));
			workOverview.setStuTotalCount(students.stream().count());
			workOverview.setStuAbsentCount(students.stream().filter(stu -> {
				return stu.isAbsent();
			}).count());

			// The work-level uploaded count is total minus absent, not a tally of upload flags.
			workOverview
					.setStuUploadedCount(workOverview.getStuTotalCount() - workOverview.getStuAbsentCount());

			List<SubjectOverview> subjectOverviews = new ArrayList<>();
			work.getSubjects().forEach(markSubject -> {
				SubjectOverview subjectOverview = new SubjectOverview();
				subjectOverview.setWorkId(markSubject.getWorkId());
				subjectOverview.setSubjectId(markSubject.getId());
				subjectOverview.setSubjectName(markSubject.getName());
				// The subject's toString value is the key later matched against the subject part
				// of each upload-status entry.
				subjectOverview.setSubject(markSubject.getSubject().toString());
				subjectOverview.setMarkStage(markSubject.getStage());
				subjectOverviews.add(subjectOverview);
			});

			// Every subject is seeded with 0, so a subject nobody uploaded still gets a count
			// instead of null at the lookup below.
			Map<String, Long> subjectMap = new HashMap<>();
			for (SubjectOverview so : subjectOverviews) {
				subjectMap.put(so.getSubject(), 0L);
			}

			// uploadStatus entries look like "subject:flag"; flag "1" means uploaded
			for (Student student : students) {
				String[] uploadStatus = student.getUploadStatus().split(",");
				for (String s : uploadStatus) {
					// For example, "SX:1,SC:0" adds one to SX and nothing to SC. Entries whose
					// subject is not in this work are skipped. An entry without a colon throws
					// ArrayIndexOutOfBoundsException.
					if ("1".equals(s.split(":")[1])) {
						if (subjectMap.containsKey(s.split(":")[0])) {
							long c = subjectMap.get(s.split(":")[0]);
							subjectMap.put(s.split(":")[0], ++c);
						} else {
							continue;
						}
					}
				}
			}

			for (SubjectOverview so : subjectOverviews) {
				so.setUploadedCount(subjectMap.get(so.getSubject()));
				// Left count is present students minus uploads. For example, 100 students, 5
				// absent and 80 uploaded gives 15.
				so.setLeftCount(workOverview.getStuTotalCount() - workOverview.getStuAbsentCount()
						- so.getUploadedCount());
			}

			workOverview.setSubjectOverviews(subjectOverviews);
		}
		return workOverview;
	}
}
