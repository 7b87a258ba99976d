/*
 * Serves a marker's marking tasks over REST: paged task lists filtered by stage, level, batch and
 * paper flags, shift-paper lists, the latest reviewed tasks, single and batch submission of level
 * or score results, and per-level distribution statistics. List endpoints build JPA Specifications
 * that MarkTaskRepo runs, and MarkTaskAssembler turns each entity into a DTO. Per-work display
 * switches are read from ParamCache by workId. Level and score submissions go through
 * MarkingService inside blocks synchronized on this controller, so they run one at a time.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.commons.config.ScoreConfig;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.commons.web.PageableDTO;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.MarkTaskAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.LevelDetailDTO;
import cn.com.nornerel.stmms.ms.marking.dto.MarkTaskDTO;
import cn.com.nornerel.stmms.ms.marking.service.MarkingService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.persistence.criteria.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring creates one instance of this controller by default, so every synchronized (this) block
 * below locks the same object for all requests.
 */
@RestController
@RequestMapping("api/marktasks")
public class MarkTaskApi {

    private static Logger LOGGER = LoggerFactory.getLogger(MarkTaskApi.class);

    @Autowired
    private MarkTaskRepo markTaskRepo;

    @Autowired
    private MarkingService markingService;

    @Autowired
    private MarkTaskAssembler markTaskAssembler;

    @Autowired
    ExamQuestionRepo examQuestionRepo;
    @Autowired
    PaperRepo paperRepo;
    @Autowired
    MarkUserRepo markUserRepo;
    @Autowired
    ScoreConfig scoreConfig;
    @Autowired
    LevelRepo levelRepo;
    @Autowired
    MarkSubjectRepo markSubjectRepo;
    @Autowired
    SqlUtil sqlUtil;

    /**
     * Pages the tasks of one marker, stage and question; the level parameter selects the view.
     * Null means tasks not yet marked. For LEVEL it means tasks already graded at that level. For
     * SCORE it means scored tasks whose paper sits at that level.
     */
    @RequestMapping(method = RequestMethod.GET)
    public PageableDTO list(@RequestParam Long markerId, @RequestParam Long workId, @RequestParam MarkStage stage,
                            @RequestParam(required = false) Boolean isSample,
                            @RequestParam(defaultValue = "false") Boolean reject, @RequestParam(required = false) String level,
                            @RequestParam(required = false) String sn, @RequestParam Long questionId,
                            @RequestParam(required = false) String areaCode, Pageable pageable) throws Exception {
        List<MarkTaskDTO> markTaskDTOs = new ArrayList<MarkTaskDTO>();
        // The lambda runs when the repository builds its queries, so the paperRepo batch lookups
        // inside it run then, not when the Specification is created.
        Specification<MarkTask> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (Objects.nonNull(questionId)) {
                predicates.add(builder.equal(root.get("questionId"), questionId));
            }
            predicates.add(builder.equal(root.get("markerId"), markerId));
            predicates.add(builder.equal(root.get("stage"), stage));
            // Pending view: a null result marks a task as not yet marked.
            if (level == null) {
                predicates.add(builder.isNull(root.get("result")));
                if (stage == MarkStage.SCORE) {
                    // 定级卷不进入评分评分
                    predicates.add(builder.equal(root.get("paper").get("isShift"), false));
                    // 定分卷不进入评分
                    predicates.add(builder.equal(root.get("paper").get("isShiftScore"), false));
                }
            } else if (stage == MarkStage.LEVEL) {
                predicates.add(builder.equal(root.get("result"), level));
                // A levelShowAllPaper of 0 limits graded tasks to the newest batch; when no batch
                // number exists, every batch stays visible.
                if (ParamCache.paramMap.get(workId).getLevelShowAllPaper() == 0) {
                    Long batchNo = paperRepo.findMaxBatchNoByWorkId(workId);
                    if (!Objects.isNull(batchNo)) {
                        predicates.add(builder.equal(root.get("paper").get("batchNo"), batchNo));
                    }
                }
            } else if (stage == MarkStage.SCORE) {
                // The newest score batch is looked up first but applied only when
                // scoreShowAllPaper is not 1; with 1, any paper that has a score batch qualifies.
                Long batchNo = paperRepo.findMaxScoreBatchNoByWorkId(workId);
                predicates.add(builder.equal(root.get("paper").get("level"), level));
                predicates.add(builder.isNotNull(root.get("result")));
                // 定级卷不进入评分评分
                predicates.add(builder.equal(root.get("paper").get("isShift"), false));
                // 定分卷不进入评分
                predicates.add(builder.equal(root.get("paper").get("isShiftScore"), false));
                if (ParamCache.paramMap.get(workId).getScoreShowAllPaper() == 1) {
                    predicates.add(builder.isNotNull(root.get("paper").get("scoreBatchNo"))); // 允许查看所有已分配
                } else {
                    predicates.add(builder.equal(root.get("paper").get("scoreBatchNo"), batchNo));
                }
            }
            if (isSample != null) {
                predicates.add(builder.equal(root.get("paper").get("isSample"), isSample));
            }
            // reject defaults to false, so unless the caller sends true, rejected papers are left
            // out.
            if (reject != null) {
                predicates.add(builder.equal(root.get("paper").get("isRejected"), reject));
            }
            // Missing or inactive papers never appear, whatever the other filters say.
            predicates.add(builder.equal(root.get("paper").get("isMissing"), false));
            predicates.add(builder.equal(root.get("paper").get("active"), true));
            if (Objects.nonNull(areaCode)) {
                predicates.add(builder.equal(root.get("paper").get("areaCode"), areaCode));
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        // Sort properties are applied in this order, each ascending: paper level, then randomSeq,
        // serial number and randomSeqNew.
        Sort sort = new Sort("paper.level", "randomSeq", "serialNumber", "randomSeqNew");
        // The client's page number and size are kept, but its sort is replaced by the fixed one
        // above.
        Pageable pageable1 = new PageRequest(pageable.getPageNumber(), pageable.getPageSize(), sort);
        Page<MarkTask> markTasks = markTaskRepo.findAll(specification, pageable1);
        // Fallback for sample views: when the query finds nothing and isSample is true, DTOs are
        // built from the stored sample papers so the marker still has something to view.
        if ((Objects.isNull(markTasks) || markTasks.getContent().size() == 0) && Objects.nonNull(isSample) && isSample) {
            ExamQuestion examQuestion = examQuestionRepo.findOne(questionId);
            // Only questions whose test value equals the DEFAULT trial id get the fallback.
            if (examQuestion.getTest() == TrialEnum.DEFAULT.getId()) {
                // 无任务时，取数据库中的样卷，生成任务
                List<Paper> paperList = paperRepo.findSample(level, isSample, false, examQuestion.getSubject().name(),
                        TrialEnum.DEFAULT.getId(), TrialEnum.START_FORMAL.getId(), examQuestion.getAreaCode(),
                        examQuestion.getWorkId());
                if (Objects.nonNull(paperList) && paperList.size() > 0) {
                    MarkUser markUser = markUserRepo.findOne(markerId);

                    for (Paper p : paperList) {
                        // These MarkTask objects are built in memory with a fixed last argument of
                        // 1 and are not saved here; the page totals returned below still come from
                        // the empty query.
                        MarkTask markTask = new MarkTask(markUser, p, stage, 1L);
                        markTaskDTOs.add(markTaskAssembler.toDTO(markTask));
                    }
                }
            }
        }
        // Query results are appended after any sample DTOs built above.
        markTasks.getContent().forEach(m -> {
            markTaskDTOs.add(markTaskAssembler.toDTO(m));
        });
        // 定级阶段的待评任务按新随机序号排序
        if (!((stage == MarkStage.SCORE) && !Objects.isNull(level))) {
            // Only the LEVEL pending view (level null) gets the extra in-page reorder; it works on
            // the current page only, after the database has paged the rows.
            if (stage == MarkStage.LEVEL) {
                if (Objects.isNull(level)) {
                    randomSeqNewSort(markTaskDTOs);
                }
            }
        }
        return new PageableDTO(markTaskDTOs, markTasks.getTotalElements(), markTasks.getTotalPages(),
                pageable.getPageNumber());
    }

    /**
     * Lists shift tasks for a marker and question. isShift true returns pending LEVEL tasks on
     * shift papers. isShiftScore true returns pending SCORE tasks on shift-score papers, but only
     * when isShift is not true. With both flags null, only the question and marker filters apply.
     */
    @RequestMapping(value = "/shift", method = RequestMethod.GET)
    public PageableDTO list(@RequestParam Long markerId,
                            @RequestParam(required = false) Long workId,
                            @RequestParam(required = false) Boolean isShift,
                            @RequestParam(required = false) Boolean isShiftScore,
                            @RequestParam Long questionId, Pageable pageable) {
        List<MarkTaskDTO> markTaskDTOs = new ArrayList<MarkTaskDTO>();
        Specification<MarkTask> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get("questionId"), questionId));
            predicates.add(builder.equal(root.get("markerId"), markerId));
            if (isShift != null) {
                predicates.add(builder.equal(root.get("paper").get("isShift"), isShift));
                if (isShift) {
                    predicates.add(builder.equal(root.get("stage"), MarkStage.LEVEL));
                    predicates.add(builder.isNull(root.get("result")));
                }
            }
            // The Boolean.TRUE check also treats a null isShift as "not shift", so isShiftScore
            // alone is enough to select the score variant.
            if (isShiftScore != null && isShiftScore && !Boolean.TRUE.equals(isShift)) {
                predicates.add(builder.equal(root.get("paper").get("isShiftScore"), isShiftScore));
                if (isShiftScore) {
                    predicates.add(builder.equal(root.get("stage"), MarkStage.SCORE));
                    predicates.add(builder.isNull(root.get("result")));
                }
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        Sort sort = new Sort("paper.level", "serialNumber", "randomSeq");
        Pageable pageable1 = new PageRequest(pageable.getPageNumber(), pageable.getPageSize(), sort);
        Page<MarkTask> markTasks = markTaskRepo.findAll(specification, pageable1);
        markTasks.getContent().forEach(m -> {
            // Shift rows use the assembler's shift mapping, not the plain toDTO used elsewhere.
            markTaskDTOs.add(markTaskAssembler.toShiftDTO(m));
        });

        return new PageableDTO(markTaskDTOs, markTasks.getTotalElements(), markTasks.getTotalPages(),
                pageable.getPageNumber());
    }

    /**
     * Reorders the list in place by randomSeqNew, and only when no entry has a randomSeq. For
     * example, if one DTO carries randomSeq 3, the list keeps its order from the query, which
     * already sorts on randomSeq.
     */
    public void randomSeqNewSort(List<MarkTaskDTO> markTaskDTOs) {
        boolean isSort = true;
        for (MarkTaskDTO m : markTaskDTOs) {
            if (Objects.nonNull(m.getRandomSeq())) {
                isSort = false;
                break;
            }
        }
        if (isSort) {
            Collections.sort(markTaskDTOs, Comparator.comparing(MarkTaskDTO::getRandomSeqNew));
        }
    }

    /**
     * Applies one level or score result to the task bound from the path and returns its updated
     * DTO. Propagation.SUPPORTS joins a caller's transaction if one exists and otherwise starts
     * none.
     */
    @SuppressWarnings("rawtypes")
    @RequestMapping(value = "{markTask}", method = RequestMethod.PATCH)
    // 事务由 markingService 在同步块内开启并提交, 锁在提交之后才释放
    @Transactional(propagation = Propagation.SUPPORTS)
    public ResponseEntity marking(@PathVariable MarkTask markTask, @RequestBody HashMap<String, String> body) {
        String stageName = body.get("stage");
        // An unknown stage name makes valueOf throw IllegalArgumentException rather than return
        // null, so only a missing "stage" key leads to the 400 below.
        MarkStage stage = stageName == null ? null : MarkStage.valueOf(stageName);
        String result = body.get("result");
        // The rejected flag is captured before marking so the assembler receives both the old
        // value and the updated task.
        boolean oldRejected = markTask.isRejected();
        if (stage != null && result != null) {
            switch (stage) {
                case LEVEL:
                    synchronized (this) {
                        markingService.levelMark(markTask, result);
                    }
                    break;
                case SCORE:
                    // The score must be a plain integer string, for example "18"; "18.5" makes
                    // parseInt throw NumberFormatException before any marking happens.
                    Integer score = Integer.parseInt(result);
                    synchronized (this) {
                        markingService.scoring(markTask, score);
                    }
                    break;
            }
        } else {
            return new ResponseEntity(HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity(markTaskAssembler.toDTO(markTask, oldRejected), HttpStatus.OK);
    }

    /**
     * Marks several tasks with the same stage and result. taskIds is a comma-separated id list:
     * "12,15" loads and marks task 12, then task 15, and returns their DTOs in that order.
     */
    @RequestMapping(value = "batch", method = RequestMethod.PATCH)
    public ResponseEntity batch(@RequestBody HashMap<String, String> body) {
        String stageName = body.get("stage");
        MarkStage stage = stageName == null ? null : MarkStage.valueOf(stageName);
        String markIds = body.get("taskIds");
        String result = body.get("result");
        if (Objects.isNull(markIds)) {
            // A missing taskIds key aborts with this exception before any task is loaded.
            throw new RuntimeException("请选择待评试卷");
        }
        // An empty element, as in "12,,15", fails in Long.valueOf with NumberFormatException when
        // the loop reaches it.
        String[] ids = markIds.split(",");
        List<MarkTaskDTO> list = new ArrayList<>();
        for (String id : ids) {
            MarkTask markTask = markTaskRepo.findOne(Long.valueOf(id));
            boolean oldRejected = markTask.isRejected();
            // The stage and result check sits inside the loop, but both values are fixed per
            // request, so a missing one returns 400 on the first id before any task is marked.
            if (stage != null && result != null) {
                switch (stage) {
                    case LEVEL:
                        // Each task is marked inside its own synchronized block, so submissions
                        // from other requests can interleave between ids of this batch.
                        synchronized (this) {
                            markingService.levelMark(markTask, result);
                        }
                        break;
                    case SCORE:
                        Integer score = Integer.parseInt(result);
                        synchronized (this) {
                            markingService.scoring(markTask, score);
                        }
                        break;
                }
            } else {
                return new ResponseEntity(HttpStatus.BAD_REQUEST);
            }
            MarkTaskDTO markTaskDTO = markTaskAssembler.toDTO(markTask, oldRejected);
            list.add(markTaskDTO);
        }
        return new ResponseEntity(list, HttpStatus.OK);
    }

    /**
     * Delegates the skip to MarkingService and returns the task it hands back.
     */
    @RequestMapping(value = "{markTaskId}/skip", method = RequestMethod.POST)
    public ResponseEntity skip(@PathVariable Long markTaskId) {
        MarkTask markTask = markingService.skip(markTaskId);
        return new ResponseEntity(markTaskAssembler.toDTO(markTask), HttpStatus.OK);
    }

    /**
     * Returns up to five of the marker's already-marked tasks for one question and stage, newest
     * updatedOn first, so a marker can look back at recent work.
     */
    @RequestMapping(value = "/reviewPaper", method = RequestMethod.GET)
    public List<MarkTaskDTO> reviewPaper(@RequestParam Long markerId, @RequestParam MarkStage stage,
                                         @RequestParam Long questionId, @RequestParam(required = false) String areaCode) {

        List<MarkTaskDTO> markTaskDTOs = new ArrayList<MarkTaskDTO>();
        Sort sort = new Sort(Sort.Direction.DESC, "updatedOn");
        Pageable pageable = new PageRequest(0, 5, sort);
        Specification<MarkTask> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (Objects.nonNull(questionId)) {
                predicates.add(builder.equal(root.get("questionId"), questionId));
            }
            predicates.add(builder.equal(root.get("markerId"), markerId));
            predicates.add(builder.equal(root.get("stage"), stage));
            // LEVEL review is limited to the batch found for the question, when there is one, and
            // leaves out sample papers; SCORE review is limited to the question's score batch when
            // one exists.
            if (stage == MarkStage.LEVEL) {
                Long batchNo = paperRepo.findByQuestionId(questionId);
                if (!Objects.isNull(batchNo)) {
                    predicates.add(builder.equal(root.get("paper").get("batchNo"), batchNo));
                }
                predicates.add(builder.isNotNull(root.get("result")));
                predicates.add(builder.equal(root.get("paper").get("isSample"), false));
            } else if (stage == MarkStage.SCORE) {
                Long scoreBatchNo = paperRepo.findScoreBatchNoByQuestionId(questionId);
                if (!Objects.isNull(scoreBatchNo)) {
                    predicates.add(builder.equal(root.get("paper").get("scoreBatchNo"), scoreBatchNo));
                }
                predicates.add(builder.isNotNull(root.get("result")));
            }
            if (Objects.nonNull(areaCode)) {
                predicates.add(builder.equal(root.get("paper").get("areaCode"), areaCode));
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        Page<MarkTask> markTasks = markTaskRepo.findAll(specification, pageable);
        markTasks.getContent().forEach(m -> {
            markTaskDTOs.add(markTaskAssembler.toDTO(m));
        });
        return markTaskDTOs;
    }

    // 等级分布统计
    @RequestMapping(value = "/levelStatDetail", method = RequestMethod.GET)
    public List<LevelDetailDTO> levelStatDetail(@RequestParam Long workId, @RequestParam Subject subject,
                                                @RequestParam(required = false) Long questionId) {
        List<Level> levels = levelRepo.findByWorkIdOrderByCode(workId);
        List<Paper> papers;
        // Without questionId, papers are taken across the whole subject; in both cases missing
        // papers are excluded and test must equal the DEFAULT trial id.
        if (questionId == null) {
            papers = paperRepo.findByWorkIdAndSubjectAndIsMissingAndTest(workId, subject, false,
                    TrialEnum.DEFAULT.getId());
        } else {
            papers = paperRepo.findByworkIdAndSubjectAndQuestionIdAndIsMissingAndTest(workId, subject, questionId,
                    false, TrialEnum.DEFAULT.getId());
        }

        // The subject record is keyed by workId, a dash and the subject enum name, for example
        // "7-" followed by that name for work 7.
        MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + subject.name());
        List<LevelDetailDTO> list = new ArrayList<>();
        for (Level level : levels) {
            LevelDetailDTO levelDetailDTO = new LevelDetailDTO();
            levelDetailDTO.setWorkId(workId);
            levelDetailDTO.setSubjectName(markSubject.getName());
            levelDetailDTO.setCode(level.getCode());
            levelDetailDTO.setMinScore(level.getMinScore());
            levelDetailDTO.setMaxScore(level.getMaxScore());

            // Papers with no level are never counted, so the level counts can sum to less than
            // papers.size().
            long count = papers.stream().filter(
                    m -> Objects.nonNull(m.getLevel()) && Objects.equals(level.getCode(), m.getLevel())).count();
            levelDetailDTO.setLevelCount((int) count);

            // Share in percent, rounded half-up to two places. Example: 30 of 200 papers gives
            // 3000/200 = 15.00; with no papers the share is 0.
            BigDecimal prop = papers.size() == 0 ? new BigDecimal("0")
                    : new BigDecimal(String.valueOf(count * 100)).divide(new BigDecimal(String.valueOf(papers.size())),
                    2, BigDecimal.ROUND_HALF_UP);
            levelDetailDTO.setLevelProp((prop.doubleValue()));
            levelDetailDTO.setExamLevelProp((level.getPt()));

            // Difference from the target: with a share of 15.00 and pt of 12, diff is 3.00; a
            // negative diff means the level is below target.
            BigDecimal diff = prop.subtract(new BigDecimal(String.valueOf(level.getPt())));
            levelDetailDTO.setDiffProp(diff.doubleValue());

            // 累计人数 = 上一段累计 + 当前段人数
            int sumCount = list.stream().mapToInt(LevelDetailDTO::getLevelCount).sum() + (int) count;
            levelDetailDTO.setCumulateCount(sumCount);

            // Cumulative share uses the same half-up, two-place rounding: a running total of 40 of
            // 200 papers gives 20.00.
            BigDecimal cumulateProp = papers.size() == 0 ? new BigDecimal("0") :
                    new BigDecimal(String.valueOf(sumCount * 100)).divide(new BigDecimal(String.valueOf(papers.size())), 2, BigDecimal.ROUND_HALF_UP);
            levelDetailDTO.setCumulateProp(cumulateProp.doubleValue());

            // Suggested change in paper count: 200 papers with diff 3.00 gives 200 × 0.0300 = 6.
            // intValue truncates toward zero, so −2.5 becomes −2.
            int adjustment = new BigDecimal(String.valueOf(papers.size()))
                    .multiply(diff.divide(new BigDecimal("100"))).intValue();
            levelDetailDTO.setAdjustmentCount(adjustment);

            // Each DTO is added only after its own count is set, so the next level's running total
            // includes it.
            list.add(levelDetailDTO);
        }
        return list;
    }

}
