/*
 * Moves one subject of a work into, out of and past its trial marking phase. Each method loads the
 * work and picks its MarkSubject entries whose id contains the subject name, ignoring case.
 * startTrial advances the subject's stage through StageControlService, marks it START_TRIAL and
 * moves its papers from INIT to START_TRIAL. finishTrial resets the matching subjects, copies
 * leader-set levels from qualifying sample trial papers onto each student's matching formal paper,
 * and deletes the trial's tasks, students, questions, papers and marker groups. checkMissionStatus
 * runs finishTrial when the trial has not ended, then sets the subject to START_FORMAL.
 */
package cn.com.nornerel.stmms.ms.admin.service;

import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkerGroupRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.service.MarkingService;
import cn.com.nornerel.stmms.ms.marking.service.StageControlService;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TrialService {
    @Autowired
    WorkRepo workRepo;
    @Autowired
    MarkSubjectRepo markSubjectRepo;
    @Autowired
    StudentRepo studentRepo;
    @Autowired
    MarkTaskRepo markTaskRepo;
    @Autowired
    PaperRepo paperRepo;
    @Autowired
    StageControlService stageControlService;
    @Autowired
    ExamQuestionRepo examQuestionRepo;
    @Autowired
    MarkerGroupRepo markerGroupRepo;
    @Autowired
    MarkingService markingService;

    /**
     * @param workId  工作区主鍵
     * @param subject 科目枚舉{@link Subject}
     * @Description: checkMissionStatus - 检查任务状态, 并且结束试评
     */
    @Transactional
    public void checkMissionStatus(Long workId, Subject subject) throws Exception {
        Work work = workRepo.findOne(workId);
        if (Objects.isNull(work)) {
            throw new Exception("没有此工作区，请检查workId是否正确");
        }

        // Matching is by substring, not equality: any subject id containing the name, in any case,
        // qualifies, and only the first match is used.
        List<MarkSubject> markSubjectList = work.getSubjects().stream().filter(o -> o.getId().toUpperCase().contains(subject.toString().toUpperCase()))
                .collect(Collectors.toList());
        if (markSubjectList.isEmpty()) {
            throw new Exception("没有此科目，请检查subject是否正确");
        }
        MarkSubject markSubject = markSubjectList.get(0);
        // While the subject is still INIT or START_TRIAL, the trial is closed first; in other
        // states only the flag below changes.
        if (markSubject.getTest() == TrialEnum.INIT.getId() ||
                markSubject.getTest() == TrialEnum.START_TRIAL.getId()) {
            finishTrial(workId, subject);
        }
        // Written after finishTrial, so START_FORMAL is the value left, not the DEFAULT that
        // finishTrial sets.
        markSubject.setTest(TrialEnum.START_FORMAL.getId());
        markSubjectRepo.save(markSubject);
    }

    /**
     * @param workId  工作区主鍵
     * @param subject 科目枚舉{@link Subject}
     * @Description: startTrial - 开始试评
     */
    @Transactional
    public void startTrial(Long workId, Subject subject) throws Exception {
        Work work = workRepo.findOne(workId);
        if (Objects.isNull(work)) {
            throw new Exception("没有此工作区，请检查workId是否正确");
        }
        List<MarkSubject> markSubjectList = work.getSubjects().stream().filter(o -> o.getId().toUpperCase().contains(subject.toString().toUpperCase()))
                .collect(Collectors.toList());
        if (markSubjectList.isEmpty()) {
            throw new Exception("没有此科目，请检查subject是否正确");
        }
        MarkSubject markSubject = markSubjectList.get(0);

        Map map = new HashMap();
        map.put("taskCount", 0);
        // The stage is advanced before the trial flag and paper states change, all inside the same
        // transaction.
        stageControlService.goNext(markSubject, map);

        markSubject.setTest(TrialEnum.START_TRIAL.getId());
        markSubjectRepo.save(markSubject);

        // Bulk update of this work and subject's papers, passed INIT and then START_TRIAL as the
        // test values.
        paperRepo.updateByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.INIT.getId(), TrialEnum.START_TRIAL.getId());
    }

    /**
     * @param workId  工作区主鍵
     * @param subject 科目枚舉{@link Subject}
     * @Description: finishTrial - 结束试评
     */
    @Transactional
    public void finishTrial(Long workId, Subject subject) throws Exception {
        Work work = workRepo.findOne(workId);
        if (Objects.isNull(work)) {
            throw new Exception("没有此工作区，请检查workId是否正确");
        }
        // Unlike the other two methods, an empty match is not rejected: no subject is reset, but
        // the deletions below still run.
        List<MarkSubject> markSubjectList = work.getSubjects().stream().filter(o -> o.getId().toUpperCase().contains(subject.toString().toUpperCase()))
                .collect(Collectors.toList());
        markSubjectList.forEach(o -> {
            o.setTest(TrialEnum.DEFAULT.getId());
            o.setStage(MarkStage.INIT);
            o.setSampleCount(0);
            o.setFormal(false);
            markSubjectRepo.save(o);
        });
        // Removes the subject's tasks that carry the START_TRIAL test value.
        markTaskRepo.deleteByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.START_TRIAL.getId());

        // The student delete matches on this JSON text, an object keyed by the INIT id as a string
        // with the subject as its value.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(String.valueOf(TrialEnum.INIT.getId()), subject);
        studentRepo.deleteByWorkIdAndTest(workId, jsonObject.toJSONString());
        examQuestionRepo.deleteByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.INIT.getId());

        // 获取所有的trialPaper
        List<Paper> paperList = paperRepo.findByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.START_TRIAL.getId());
        if (Objects.nonNull(paperList) && paperList.size() > 0) {
            // 根据workId,subject,test 找出paper
            List<Paper> paperAllList = paperRepo.findByWorkIdAndSubject(workId, subject);
            // This subject's papers with test value 0 or 3, keyed by exam number; when exam
            // numbers repeat, the first paper is kept.
            Map<String,Paper> paperAllMap = paperAllList.stream()
                    .filter(o -> o.getTest() == 0 || o.getTest() == 3).collect(Collectors.toList())
                    .stream().collect(Collectors.toMap(Paper::getExamNumber,Function.identity(),(dto1, dto2)->dto1));

            List<Paper> finalPaperList = new ArrayList<>();
            Map<String,String> levelMap = new HashMap<>();
            paperList.forEach(p -> {
                // A trial paper passes its level on only if it was marked by a leader, is a sample
                // and has a level, and the map holds a paper for the same exam number with the
                // same area code.
                if (Objects.nonNull(paperAllMap.get(p.getExamNumber()))
                        && p.isMarkByLeader() && p.isSample() && Objects.nonNull(p.getLevel())
                        && Objects.equals(p.getAreaCode(), paperAllMap.get(p.getExamNumber()).getAreaCode())) {
                    finalPaperList.add(paperAllMap.get(p.getExamNumber()));
                    levelMap.put(p.getExamNumber(),p.getLevel());
                }
            });

            if (finalPaperList.size() > 0) {
                finalPaperList.forEach(o -> {
                    // The trial level is applied to the formal paper through MarkingService, then
                    // that paper is set to the DEFAULT test value and inactive before one batch
                    // save.
                    markingService.levelMarkPaper(o, levelMap.get(o.getExamNumber()),true);
                    o.setTest(TrialEnum.DEFAULT.getId());
                    o.setActive(false);
                });
                paperRepo.save(finalPaperList);
            }
        } else {
            // With no START_TRIAL papers, the INIT papers are loaded instead so the delete below
            // clears them.
            paperList = paperRepo.findByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.INIT.getId());
        }
        // Deletes whichever trial paper list was loaded above.
        paperRepo.delete(paperList);

        // Marker groups of the subject in this work are removed last.
        markerGroupRepo.deleteBySubjectAndWorkId(subject, workId);
    }
}
