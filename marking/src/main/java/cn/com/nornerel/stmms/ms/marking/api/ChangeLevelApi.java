/*
 * REST endpoints for requests to change a paper's level: a paged, filtered list of requests,
 * filing a request during the score stage, and auditing one. Filing keeps at most one ChangeLevel
 * per work, subject and paper, overwriting the levels and requester of an existing one, and logs a
 * CHANGE_LEVEL_APPLY entry. An audit with status 1 clears the paper's score and sets its shift
 * flags. It then sends the paper back to its level-stage markers with the suggested level through
 * MarkingService, clears score-stage task results and logs a CHANGE_LEVEL_AGREE entry. Any other
 * status is only stored.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.commons.web.PageableDTO;
import cn.com.nornerel.stmms.ms.core.domain.ChangeLevel;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.repository.ChangeLevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.ChangeLevelAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.ChangeLevelDTO;
import cn.com.nornerel.stmms.ms.marking.service.MarkingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/changelevel")
public class ChangeLevelApi {
    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private ChangeLevelRepo changeLevelRepo;

    @Autowired
    private MarkTaskRepo markTaskRepo;

    @Autowired
    private ChangeLevelAssembler changeLevelAssembler;

    @Autowired
    private MarkingService markingService;

    @Autowired
    private MarkLogRepo markLogRepo;

    @Autowired
    private WorkRepo workRepo;

    @Autowired
    MarkUserRepo markUserRepo;

    @Autowired
    ExamQuestionRepo examQuestionRepo;

    /**
     * All filters are optional. The ones given are ANDed, so with none every ChangeLevel row
     * matches, and the page number in the result echoes the request's Pageable.
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public PageableDTO changeLevel(@RequestParam(required = false) Long workId,
                                   @RequestParam(required = false) Long questionId, @RequestParam(required = false) String subject,
                                   @RequestParam(required = false) String status,
                                   Pageable pageable) {

        List<ChangeLevelDTO> levelDTOs = new ArrayList<>();
        // The specification is declared over Paper but passed to the ChangeLevel repository, so
        // the attribute names used below ("workId", "paperId", "subject", "auditStatus") are
        // resolved against whatever root the repository query supplies.
        Specification<Paper> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Spring's StringUtils.isEmpty(Object) is true for null or "", so for a Long it only
            // skips the filter when the parameter is absent.
            if (!StringUtils.isEmpty(workId)) {
                predicates.add(builder.equal(root.get("workId"), workId));
            }
            // Filtering by question is done indirectly: the papers of that work, subject and
            // question that are not missing and have the DEFAULT trial ordinal are loaded, and
            // requests are then limited to those paper ids. The subject comes from the request or,
            // when absent, from the question itself.
            if (!StringUtils.isEmpty(questionId)) {
                List<Paper> papers = paperRepo.findByworkIdAndSubjectAndQuestionIdAndIsMissingAndTest(workId,
                        StringUtils.isEmpty(subject) ? examQuestionRepo.findOne(questionId).getSubject() : Subject.valueOf(subject),
                        questionId, false, TrialEnum.DEFAULT.ordinal());
                if (papers != null && papers.size() > 0) {

                    // Each matching paper id is added as a value of one IN predicate on paperId,
                    // so papers 5 and 9 give paperId IN (5, 9).
                    CriteriaBuilder.In<Object> in = builder.in(root.get("paperId"));
                    for (Paper paper : papers) {
                        in.value(paper.getId());
                    }
                    predicates.add(builder
                            .and(new Predicate[]{builder.and(new Predicate[]{in})}));
                } else {
                    // 该题目没有试卷: 查不到任何申请
                    predicates.add(builder.disjunction());
                }
            }
            // Subject is compared as the raw request string, unlike the enum conversion used when
            // looking up papers above.
            if (!StringUtils.isEmpty(subject)) {
                predicates.add(builder.equal(root.get("subject"), subject));
            }
            // Status "0" selects pending requests (auditStatus 0). Any other non-empty value, such
            // as "1" or "2", selects every request whose auditStatus is not 0.
            if (!StringUtils.isEmpty(status)) {
                if (!StringUtils.isEmpty(status)) {
                    if (Objects.equals(status, "0")) {
                        predicates.add(builder.equal(root.get("auditStatus"), status));
                    } else {
                        predicates.add(builder.notEqual(root.get("auditStatus"), 0));
                    }
                }
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));

        };
        // Each ChangeLevel on the requested page is converted by the assembler, and the total
        // count and total pages come from the same query.
        Page<ChangeLevel> levels = changeLevelRepo.findAll(specification, pageable);
        levels.getContent().forEach(m -> levelDTOs.add(changeLevelAssembler.toDTO(m)))
        ;

        return new PageableDTO(levelDTOs, levels.getTotalElements(), levels.getTotalPages(),
                pageable.getPageNumber());
    }

    @RequestMapping(value = "{markSubject}/changeLevel", method = RequestMethod.POST)
    @Transactional
    public ResponseEntity changeLevel(@PathVariable MarkSubject markSubject,
                                      @RequestParam Long paperId, @RequestParam String level, @RequestParam Long userId) {
        // Stage names are compared, and any stage other than SCORE aborts with a RuntimeException
        // before anything is read or written.
        if (!Objects.equals(markSubject.getStage().name(), MarkStage.SCORE.name()))
            throw new RuntimeException("只有打分阶段才允许改档");
        Paper paper = paperRepo.findOne(paperId);
        MarkUser markUser = markUserRepo.findOne(userId);
        // Lookup by work, subject name and paper makes the request unique per paper within a
        // subject, so a second application updates the same row.
        ChangeLevel changeLevel = changeLevelRepo.findByWorkIdAndSubjectAndPaperId(markSubject.getWorkId(),
                markSubject.getSubject().name(), paperId);
        if (changeLevel == null) {
            changeLevel = new ChangeLevel();
            changeLevel.setWorkId(markSubject.getWorkId());
            changeLevel.setSubject(markSubject.getSubject().name());
            changeLevel.setPaperId(paperId);
            // The original level is taken from the paper's current level at the time of applying,
            // so a repeat application overwrites it with the paper's level then.
            changeLevel.setOriginalLevel(paper.getLevel());
            changeLevel.setSuggestLevel(level);
            changeLevel.setAuditStatus(0);
            changeLevel.setCreateId(markUser.getId());
            changeLevel.setCreateDate(new Date());
        } else {
            // On reapplication auditStatus is left unchanged, so an already audited request keeps
            // its previous status while its levels and requester are replaced.
            changeLevel.setOriginalLevel(paper.getLevel());
            changeLevel.setSuggestLevel(level);
            changeLevel.setCreateId(markUser.getId());
            changeLevel.setCreateDate(new Date());
        }
        // The request is saved before the log is built so the log records exactly the original and
        // suggested levels just stored.
        this.changeLevelRepo.save(changeLevel);
        Work work = this.workRepo.findOne(paper.getWorkId());
        // The log names the applicant, the student's exam number and name, the operation type, the
        // paper, the SCORE stage, the old and new levels, and the work's name.
        MarkLog markLog = new MarkLog(markUser.getId(), markUser.getName(), markUser.getRole(),
                markUser.getSubject(), paper.getExamNumber(), paper.getStudentName(),
                MarkLogOperType.CHANGE_LEVEL_APPLY.getId(), paper.getWorkId(), paper.getId(),
                MarkStage.SCORE, changeLevel.getOriginalLevel(), changeLevel.getSuggestLevel(),
                null, work.getName());
        this.markLogRepo.save(markLog);

        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * The status is saved for any value, but only 1 (approved) changes the paper and its tasks;
     * other values just record the decision.
     */
    @RequestMapping(value = "/changeLevelAudit", method = RequestMethod.POST)
    @Transactional
    public ResponseEntity changeLevelAudit(@RequestParam Long id,
                                           @RequestParam Integer auditStatus, @RequestParam Long userId) {
        ChangeLevel changeLevel = changeLevelRepo.findOne(id);
        changeLevel.setAuditStatus(auditStatus);
        this.changeLevelRepo.save(changeLevel);

        if (auditStatus == 1) {
            Paper paper = paperRepo.findOne(changeLevel.getPaperId());
            // Clearing the score and setting both shift flags marks the paper as moved to another
            // level and needing a new score.
            paper.setScore(null);
            paper.setShift(true);
            paper.setShiftScore(true);

            // Marker ids of the paper's LEVEL-stage tasks are joined with commas, so markers 3 and
            // 7 give "3,7". That string and the suggested level are passed to
            // MarkingService.reject.
            List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), MarkStage.LEVEL);
            List<String> ranges = markTasks.stream().map(m -> m.getMarkerId().toString()).collect(Collectors.toList());
            markingService.reject(paper, changeLevel.getSuggestLevel(), String.join(",", ranges));


            // Score-stage results are nulled and saved in one batch so the paper's previous
            // scoring does not carry over after the level change.
            List<MarkTask> markTasksScore = markTaskRepo.findByPaperIdAndStage(paper.getId(), MarkStage.SCORE);

            if (markTasksScore != null && markTasksScore.size() > 0) {

                markTasksScore.forEach(o2 -> {
                    o2.setResult(null);
                });
                markTaskRepo.save(markTasksScore);
            }
            // This log entry records the auditor given by userId, not the applicant, with the
            // operation type CHANGE_LEVEL_AGREE.
            MarkUser markUser = this.markUserRepo.findOne(userId);
            Work work = this.workRepo.findOne(paper.getWorkId());
            MarkLog markLog = new MarkLog(markUser.getId(), markUser.getName(),
                    markUser.getRole(), markUser.getSubject(), paper.getExamNumber(),
                    paper.getStudentName(), MarkLogOperType.CHANGE_LEVEL_AGREE.getId(), paper.getWorkId(),
                    paper.getId(), MarkStage.SCORE, changeLevel.getOriginalLevel(), changeLevel.getSuggestLevel(),
                    null, work.getName());

            this.markLogRepo.save(markLog);
        }

        return new ResponseEntity(HttpStatus.OK);
    }

}
