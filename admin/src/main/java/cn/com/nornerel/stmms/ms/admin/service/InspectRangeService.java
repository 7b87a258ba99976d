/*
 * Builds and starts inspection ranges for a work. save picks exam numbers from every paper of the
 * work by one of three rules: total score over a bound, best single score over a bound, or the top
 * N totals per source name. It stores the range as editable and inactive with its student count,
 * and replaces its InspectStudent rows. start then makes that range the only active one in its
 * work and marks it not editable. On its first start it creates one InspectTask per inspector of a
 * subject for each selected student with a paper in that subject, reading the InspectStudent rows
 * that save wrote.
 */
package cn.com.nornerel.stmms.ms.admin.service;

import cn.com.nornerel.stmms.ms.core.domain.InspectRange;
import cn.com.nornerel.stmms.ms.core.domain.InspectStudent;
import cn.com.nornerel.stmms.ms.core.domain.InspectTask;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.InspectRangeRepo;
import cn.com.nornerel.stmms.ms.core.repository.InspectStudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.InspectTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 巡查范围service
 */
@Service
public class InspectRangeService {

    @Autowired
    private InspectRangeRepo inspectRangeRepo;

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private InspectTaskRepo inspectTaskRepo;

    @Autowired
    private MarkUserRepo markUserRepo;

    @Autowired
    private InspectStudentRepo inspectStudentRepo;

    /**
     * Runs in one transaction, so the flag changes on all ranges and the task insert commit
     * together.
     */
    @Transactional
    public void start(Long id) {
        InspectRange inspectRange = inspectRangeRepo.findOne(id);
        // The reverse of the editable-true, active-false pair that save writes.
        inspectRange.setEditable(false);
        inspectRange.setActive(true);
        inspectRangeRepo.save(inspectRange);

        // The list includes this range; the id check below skips it and deactivates every other
        // range of the work, so afterwards this is the only active range among them.
        List<InspectRange> otherRanges = inspectRangeRepo.findByWorkId(inspectRange.getWorkId());

        for (InspectRange r : otherRanges) {
            if (!Objects.equals(r.getId(), inspectRange.getId())) {
                r.setActive(false);
                inspectRangeRepo.save(r);
            }
        }


        //检查任务是否存在
        int taskCount = inspectTaskRepo.countByWorkIdAndInspectRangeId(inspectRange.getWorkId(), inspectRange.getId());


        if (taskCount > 0) {
            return;
        }

        //生成任务
        List<MarkUser> scInspectors = markUserRepo.findByWorkIdAndSubjectAndRole(inspectRange.getWorkId(), Subject.SC, Role.INSPECTOR);

        List<MarkUser> sxInspectors = markUserRepo.findByWorkIdAndSubjectAndRole(inspectRange.getWorkId(), Subject.SX, Role.INSPECTOR);

        List<MarkUser> smInspectors = markUserRepo.findByWorkIdAndSubjectAndRole(inspectRange.getWorkId(), Subject.SM, Role.INSPECTOR);


        List<InspectStudent> inspectStudents = inspectStudentRepo.findByInspectRangeId(id);

        List<InspectTask> inspectTasks = new ArrayList<>();

        for (InspectStudent inspectStudent : inspectStudents) {
            String examNumber = inspectStudent.getExamNumber();

            // Up to three paper lookups per student; a subject with no paper yields no tasks.
            // Example: with 2 SC inspectors, 1 SX and 0 SM, a student with SC and SM papers gets 2
            // tasks, both for SC.
            Paper scPaper = paperRepo.findByWorkIdAndSubjectAndExamNumber(inspectRange.getWorkId(), Subject.SC, examNumber);
            Paper sxPaper = paperRepo.findByWorkIdAndSubjectAndExamNumber(inspectRange.getWorkId(), Subject.SX, examNumber);
            Paper smPaper = paperRepo.findByWorkIdAndSubjectAndExamNumber(inspectRange.getWorkId(), Subject.SM, examNumber);
            //分别生产任务

            if (scPaper != null) {
                for (MarkUser inspector : scInspectors) {
                    InspectTask inspectTask = new InspectTask();
                    inspectTask.setMarkerId(inspector.getId());
                    inspectTask.setMarkerName(inspector.getName());
                    // The inspector's subject equals the paper's here, since the inspectors were
                    // fetched by that subject.
                    inspectTask.setSubject(inspector.getSubject());
                    inspectTask.setWorkId(inspectRange.getWorkId());
                    inspectTask.setInspectRangeId(id);
                    inspectTask.setPaper(scPaper);
                    inspectTask.setQuestionId(scPaper.getQuestionId());
                    inspectTask.setCreatedOn(new Date());
                    inspectTasks.add(inspectTask);
                }
            }

            if (sxPaper != null) {
                for (MarkUser inspector : sxInspectors) {
                    InspectTask inspectTask = new InspectTask();
                    inspectTask.setMarkerId(inspector.getId());
                    inspectTask.setMarkerName(inspector.getName());
                    inspectTask.setSubject(inspector.getSubject());
                    inspectTask.setWorkId(inspectRange.getWorkId());
                    inspectTask.setInspectRangeId(id);
                    inspectTask.setPaper(sxPaper);
                    inspectTask.setQuestionId(sxPaper.getQuestionId());
                    inspectTask.setCreatedOn(new Date());
                    inspectTasks.add(inspectTask);
                }
            }

            if (smPaper != null) {
                for (MarkUser inspector : smInspectors) {
                    InspectTask inspectTask = new InspectTask();
                    inspectTask.setMarkerId(inspector.getId());
                    inspectTask.setMarkerName(inspector.getName());
                    inspectTask.setSubject(inspector.getSubject());
                    inspectTask.setWorkId(inspectRange.getWorkId());
                    inspectTask.setInspectRangeId(id);
                    inspectTask.setPaper(smPaper);
                    inspectTask.setQuestionId(smPaper.getQuestionId());
                    inspectTask.setCreatedOn(new Date());
                    inspectTasks.add(inspectTask);
                }
            }
        }
        // All tasks go in one batch save; with no students or no inspectors the list is empty.
        inspectTaskRepo.save(inspectTasks);

    }

    /**
     * Recomputes the range's students from scratch on every call, for both new and existing
     * ranges.
     */
    @Transactional
    public void save(InspectRange inspectRange) {

        InspectRange.InspectRangeType type = inspectRange.getType();
        Long workId = inspectRange.getWorkId();


        // Papers of every subject in the work are loaded, so the score rules below combine a
        // student's papers across subjects.
        List<Paper> papers = paperRepo.findByWorkId(workId);

        List<String> examNumbers = new ArrayList<>();


        // A type matching none of the three cases leaves examNumbers empty, so the range is saved
        // with a student count of 0.
        switch (type) {
            case ZF:
                //总分


                Map<String, List<Paper>> group = papers.stream()
                        .collect(Collectors.groupingBy(Paper::getExamNumber));

                // ZF: each student's total is the sum of the integer parts of their paper scores,
                // and it must be strictly above the condition. Example: scores 80.5, 70.9 and 60
                // give 80 + 70 + 60 = 210, so a condition of 210 excludes the student and 209
                // includes them.
                group.forEach((String examNumber, List<Paper> paperList) -> {
                    int totalScore = paperList.stream().map(p -> p.getScore().intValue())
                            .reduce((acc, item) -> acc + item).get();

                    if (totalScore > inspectRange.getCondition()) {
                        examNumbers.add(examNumber);
                    }
                });
                break;

            case DKFS:
                //单科分数
                Map<String, List<Paper>> group2 = papers.stream()
                        .collect(Collectors.groupingBy(Paper::getExamNumber));

                // DKFS: the student's highest single integer score must be strictly above the
                // condition; the other papers do not count.
                group2.forEach((String examNumber, List<Paper> paperList) -> {
                    int maxScore = paperList.stream().map(p -> p.getScore().intValue())
                            .max(Integer::compareTo).get();

                    if (maxScore > inspectRange.getCondition()) {
                        examNumbers.add(examNumber);
                    }
                });
                break;

            case SYD:
                //按生源地取总分前若干名

                Map<String, List<Paper>> group3 = papers.stream()
                        .collect(Collectors.groupingBy(Paper::getSourceName));

                // SYD: within each source name, students are ranked by total integer score and the
                // first condition of them are taken, so each source contributes its own top group.
                group3.forEach((String sourceName, List<Paper> paperList) -> {

                    Map<String, List<Paper>> examNumberList = paperList.stream()
                            .collect(Collectors.groupingBy(Paper::getExamNumber));


                    List<Object[]> totalScoreList = new ArrayList<>();

                    //统计总分
                    examNumberList.forEach((String examNumber, List<Paper> studentPaperList) -> {
                        int totalScore = studentPaperList.stream().map(p -> p.getScore().intValue())
                                .reduce((acc, item) -> acc + item).get();
                        totalScoreList.add(new Object[]{examNumber, totalScore});
                    });

                    //排序
                    totalScoreList.sort((Object[] o1, Object[] o2) -> {
                        Integer t1 = (Integer) o1[1];
                        Integer t2 = (Integer) o2[1];

                        return t2.compareTo(t1);
                    });

                    // The take count is the smaller of condition and the group size. Example: 5
                    // students with condition 3 take the top 3; with condition 10 all 5 are taken.
                    int studentCount = totalScoreList.size() > inspectRange.getCondition() ?
                            inspectRange.getCondition() : totalScoreList.size();

                    for (int i = 0; i < studentCount; i++) {
                        String examNumber = (String) totalScoreList.get(i)[0];

                        examNumbers.add(examNumber);
                    }

                });

                break;
        }

        // Every save, including an edit, leaves the range inactive and editable, so it must be
        // started again to take effect.
        inspectRange.setActive(false);
        inspectRange.setEditable(true);

        //删除原数据
        if (inspectRange.getId() != null) {
            inspectStudentRepo.deleteByInspectRangeId(inspectRange.getId());
        }
        // The count is set before the save so the stored range matches the rows written below.
        inspectRange.setStudentCount(examNumbers.size());

        // The range is saved before its students so a new range has an id to put on each
        // InspectStudent.
        InspectRange savedRange = inspectRangeRepo.save(inspectRange);


        // With no matching students, no InspectStudent rows are written.
        if (examNumbers.size() > 0) {
            List<InspectStudent> inspectStudents = new ArrayList<>();

            for (String examNumber : examNumbers) {
                InspectStudent inspectStudent = new InspectStudent();
                inspectStudent.setExamNumber(examNumber);
                inspectStudent.setInspectRangeId(savedRange.getId());
                inspectStudents.add(inspectStudent);
            }

            inspectStudentRepo.save(inspectStudents);

        }
    }
}
