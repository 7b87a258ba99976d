/*
 * Moves a marking subject through its stages (INIT, LEVEL, SCORE, INSPECT, END). At each step it
 * checks preconditions with repository counts, then hands the chosen papers and marker groups to
 * AssignTaskService, which creates the tasks. goNext is the entry point: it picks a branch from
 * the subject's current stage and saves the subject afterwards. Each precondition failure clears
 * the subject's flag in the shared static statusMap and then throws a RuntimeException. The public
 * enterScoreStage publishes scoring tasks per level, then writes a new generation of
 * TaskPublishSetting rows; progress, areaProgress and scoreProgress only read counts.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.commons.config.ScoreConfig;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.TaskPublishSetting;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkRight;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkerGroup;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkerGroupRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.TaskPublishSettingRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.dto.LevleProgressDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StageControlService {
    @Autowired
    private MarkSubjectRepo markSubjectRepo;
    @Autowired
    private MarkTaskRepo markTaskRepo;
    @Autowired
    private LevelRepo levelRepo;
    @Autowired
    private PaperRepo paperRepo;
    @Autowired
    private MarkUserRepo markUserRepo;
    @Autowired
    private AssignTaskService assignTaskService;
    @Autowired
    private ExamQuestionRepo examQuestionRepo;
    @Autowired
    private MarkerGroupRepo markerGroupRepo;
    @Autowired
    private TaskPublishSettingRepo taskPublishSettingRepo;

    @Autowired
    ScoreConfig scoreConfig;
    @Autowired
    SqlUtil sqlUtil;

    /**
     * Per-subject busy flag, keyed by subject id and shared by every instance and thread.
     * Hashtable makes each put atomic, so the previous value returned by put shows whether another
     * call already holds the subject. Every validation failure below sets the flag back to false
     * before throwing, so a rejected call does not leave the subject locked.
     */
    public static volatile Map<String, Boolean> statusMap = new Hashtable<>();

    @Transactional
    public void goNext(MarkSubject markSubject, Map map) throws Exception {
        // put returns the old value, so only TRUE (another call running) returns early. Null on
        // the first call, or false after a finished call, both proceed. The early return sits
        // outside the try, so it leaves the running call's flag untouched.
        if (Boolean.TRUE.equals(statusMap.put(markSubject.getId(), true))) {
            return;
        }
        try {
            MarkStage markStage = markSubject.getStage();

            // Counts non-test (test 0), non-missing, inactive papers that have no batch number
            // yet. While any remain, a subject in LEVEL is handled as INIT so that another
            // levelling batch is issued. For example, 500 papers with 300 batched leaves waitCount
            // 200, so LEVEL takes the INIT branch again.
            int waitCount = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(markSubject.getWorkId()
                    , markSubject.getSubject(), 0);
            if (waitCount > 0) {
                if (markStage.equals(MarkStage.LEVEL))
                    markStage = MarkStage.INIT;
            }
            switch (markStage) {
                case INIT:
                    // The stage is changed in memory before enterLevelStage runs; if that method
                    // throws, the save below is skipped.
                    markSubject.setStage(MarkStage.LEVEL);
                    //跳转到分档环节
                    Integer taskCount = (Integer) map.get("taskCount");
                    Object questionId = map.get("questionId");
                    enterLevelStage(markSubject, taskCount, questionId);
                    break;
                // This branch is reached only when waitCount above was 0. It goes through
                // enterToScoreStage, which leaves paper selection to assignForGroupingScore.
                case LEVEL:
                    //分档结束,进入打分环节
                    markSubject.setStage(MarkStage.SCORE);
                    enterToScoreStage(markSubject);
                    break;
                case SCORE:
                    //如果所有档位已打完,则进入检阅环节
                    if (!markSubject.isAllLevel()) {
                        markSubject.setStage(MarkStage.SCORE);
                        enterScoreStage(markSubject);
                        break;
                    }
                    markSubject.setStage(MarkStage.INSPECT);
                    enterInspectStage(markSubject);
                    break;
                // END has no case, so a subject already at END is saved unchanged.
                case INSPECT:
                    markSubject.setStage(MarkStage.END);
                    break;
            }
            markSubjectRepo.save(markSubject);
        } finally {
            // Runs both on success and on exception, so the next goNext for this subject can
            // proceed.
            statusMap.put(markSubject.getId(), false);
        }
    }

    /**
     * Requires levels, levelling-capable markers, a mark leader and marker groups, in that order,
     * and the first one missing decides which error is thrown. It then numbers the levels and, for
     * non-test subjects, checks the requested batch size against the pool. Finally it hands the
     * first taskCount selected papers to assignForGrouping. Test subjects (getTest() == 1) skip
     * every count check and send all their non-missing papers.
     */
    private void enterLevelStage(MarkSubject markSubject, int taskCount, Object questionId) throws Exception {
        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
        List<Level> levels = levelRepo.findByWorkId(workId);
        if (levels.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有设定档位");
        }
        List<MarkUser> markers = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARKER);
        // Only markers with ALLOW_ALL or ALLOW_LEVELING count; scoring-only markers cannot level.
        List<MarkUser> levelMarkers = markers.stream().filter(m -> (m.getMarkRight() == MarkRight.ALLOW_ALL) || (m.getMarkRight() == MarkRight.ALLOW_LEVELING)).collect(Collectors.toList());
        if (levelMarkers.size() == 0 ) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有设定评卷员");
        }

        List<MarkUser> markerLeader= markUserRepo.findByWorkIdAndSubjectAndRole(workId,subject,Role.MARK_LEADER);
        if (markerLeader.size()==0){
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有设定科组长");
        }
        //设置levels value
        for (int i = 0; i < levels.size(); i++) {
            levels.get(i).setLevelValue(i);
        }
        levelRepo.save(levels);
        List<MarkerGroup> markerGroups = markerGroupRepo.findByWorkIdAndSubject(workId, subject);
        if (markerGroups.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("评卷员没有进行分组");
        }

        if (markSubject.getTest() != 1) {
            // An active, batched paper that still has no level means the previous levelling batch
            // is unfinished, so a new batch is refused.
            int count = paperRepo.countByWorkIdAndSubjectAndLevelIsNullAndIsMissingFalseAndActiveTrueAndBatchNoNotNullAndTest(workId, subject, 0);
            if (count > 0) {
                statusMap.put(markSubject.getId(), false);
                throw new RuntimeException("没有分档完成");
            }

            // With a questionId, at least one unlevelled, non-missing, non-test paper of that
            // question must remain.
            if (Objects.nonNull(questionId)) {
                Long questionId1 = Long.valueOf(questionId.toString());
                int qcount = paperRepo.countByWorkIdAndQuestionIdAndSubjectAndLevelIsNullAndIsMissingFalseAndTest(workId, questionId1, subject, 0);
                if (qcount == 0) {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException("没有可分档任务");
                }
            }

            if (taskCount == 0) {
                statusMap.put(markSubject.getId(), false);
                throw new RuntimeException("请输入正确的分配任务数量");
            }
            // The pool the batch is drawn from: inactive, unbatched papers of the whole subject,
            // or of one question when questionId is given.
            int waitCount;
            if (Objects.isNull(questionId)) {
                waitCount = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(workId
                        , subject, 0);
            } else {
                Long questionId1 = Long.valueOf(questionId.toString());
                waitCount = paperRepo.countByWorkIdAndQuestionIdAndSubjectAndIsMissingFalseAndActiveFalseAndBatchNoIsNullAndTest(workId
                        , questionId1, subject, 0);
            }

            // For example, taskCount 150 against waitCount 120 gives 30 > 0 and is refused;
            // taskCount 120 passes.
            if (taskCount - waitCount > 0) {
                statusMap.put(markSubject.getId(), false);
                throw new RuntimeException("分配任务数量不能大于待评数量");
            }
        }
        List<Paper> papers = null;
        if (markSubject.getTest() == 1) {
            // The test path applies no active or batch filter; every non-missing paper with the
            // subject's test value is sent.
            papers = paperRepo.findByWorkIdAndSubjectAndIsMissingAndTest(workId, subject, false, markSubject.getTest());
        } else {
            List<Paper> papersList;
            if (Objects.isNull(questionId)) {
                // Ordering by questionId means the batch fills from the lowest question ids first.
                papersList = paperRepo.findByWorkIdAndSubjectAndIsMissingFalseAndActiveFalseAndTestOrderByQuestionId(workId, subject, TrialEnum.DEFAULT.getId());
            } else {
                Long questionId1 = Long.valueOf(questionId.toString());
                papersList = paperRepo.findByWorkIdAndQuestionIdAndSubjectAndIsMissingFalseAndActiveFalseAndTestOrderByQuestionId(workId, questionId1, subject, 0);
            }
            // subList is a view of the first taskCount papers and throws IndexOutOfBoundsException
            // if the list is shorter than taskCount.
            papers = papersList.subList(0, taskCount);
        }
        // Levelling passes no publish settings, so the fourth argument is null.
        assignTaskService.assignForGrouping(papers, markerGroups, markSubject, null);
    }


    /**
     * Starts a scoring round whose paper selection depends on ScoreConfig. With the config
     * disabled or null, it sends all active, non-missing papers and sets allLevel true. Enabled
     * with a non-empty exclude list, it sends the non-excluded levels that have no stage-2 task
     * yet and sets allLevel false. Enabled with taskSort "paper" and an empty exclude list, it
     * requires every stage-2 task of the already-sent levels to have a result, then sends the
     * remaining levels with allLevel true.
     */
    @SuppressWarnings("Duplicates")
    private void enterScoreStage(MarkSubject markSubject) throws Exception {
        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
        List<MarkUser> markers = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARKER);
        // Scoring needs markers with ALLOW_ALL or ALLOW_SCORING rights.
        List<MarkUser> levelMarkers = markers.stream().filter(m -> (m.getMarkRight() == MarkRight.ALLOW_ALL) || (m.getMarkRight() == MarkRight.ALLOW_SCORING)).collect(Collectors.toList());
        if (levelMarkers.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有设定评卷员");
        }

        // The same unfinished-levelling guard as in enterLevelStage: an active, batched paper
        // without a level blocks scoring.
        int count = paperRepo.countByWorkIdAndSubjectAndLevelIsNullAndIsMissingFalseAndActiveTrueAndBatchNoNotNullAndTest(workId, subject, 0);
        if (count > 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有分档完成");
        }

        //查询档位数量 如果某个档位占比已满,就不在添加
        isPtFull(workId, markSubject);
        List<MarkerGroup> markerGroups = markerGroupRepo.findByWorkIdAndSubject(workId, subject);
        if (markerGroups.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("评卷员没有进行分组");
        }
        List<Paper> papers = null;

        if (Objects.nonNull(scoreConfig) && scoreConfig.isEnable()) {
            if (Objects.nonNull(scoreConfig) && Objects.nonNull(scoreConfig.getExclude()) && scoreConfig.getExclude().size() > 0) {
            List<String> configLevelList = scoreConfig.getExclude();
                // Exclude codes are trimmed and upper-cased before they are compared with level
                // codes, so " a " matches code A.
                configLevelList = configLevelList.stream().map(string -> string.trim().toUpperCase()).collect(Collectors.toList());
                // One existing configured code is enough to pass; other unknown codes in the list
                // are not reported.
                long levelCount = levelRepo.countByWorkIdAndCodeIn(workId, configLevelList);//判断配置的档位是否存在
                if (levelCount == 0) {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException("配置的档位:" + configLevelList + "不存在");
                }
                List<Level> levels = levelRepo.findByWorkIdAndCodeNotIn(workId, configLevelList);
                List<String> levelList = levels.stream().map(Level::getCode).collect(Collectors.toList());
                Collections.sort(levelList);
                // Joins the codes as quoted SQL literals; codes A and B become 'A','B'.
                Object quotedLevels = levelList.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
                StringJoiner joiner = new StringJoiner("");
                joiner.add("select count(1),p.`level` from mark_task mt left join paper p on p.id = mt.paper_id where mt.stage = 2 and p.`level` in (")
                        .add(quotedLevels.toString())
                        .add(") and mt.work_id = ")
                        .add(String.valueOf(workId))
                        .add(" and mt.subject = '")
                        .add(String.valueOf(subject))
                        .add("'");
                // The query returns one row per level code that already has mark_task rows with
                // stage 2 for this work and subject, grouped on p.`level`.
                String sql = sqlUtil.sqlGroupBy(joiner.toString(), "p.`level`");
                List list = sqlUtil.execSqlForMap(sql);
                // Starts from all non-excluded codes and drops each code the query returned,
                // leaving the levels never sent. With non-excluded A, B, C and a row for A only, B
                // and C remain.
                List<String> finalLevelList = new ArrayList<>();
                if (Objects.isNull(list) || list.size() == 0) {
                    finalLevelList.addAll(levelList);
                } else {
                    finalLevelList.addAll(levelList);
                    for (int i = 0; i < list.size(); i++) {
                        Map map = (Map) list.get(i);
                        String level = String.valueOf(map.get("level"));
                        if (levelList.contains(level)) {
                            finalLevelList.remove(level);
                        }
                    }
                }
                // Rows were found and nothing is left, so every non-excluded level has already
                // been handed out.
                if (Objects.nonNull(list) && list.size() > 0 && finalLevelList.size() == 0) {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException("档位:" + quotedLevels + "已经分配过");
                }
                // false keeps goNext's SCORE branch running further scoring rounds instead of
                // moving to INSPECT.
                markSubject.setAllLevel(false);
                papers = paperRepo.findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrueAndLevelIn(workId, subject, finalLevelList);
                if (Objects.isNull(papers) || papers.size() == 0) {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException("试卷中没有找到" + finalLevelList + "档位");
                }
            } else if (Objects.nonNull(scoreConfig) && Objects.nonNull(scoreConfig.getTaskSort())) {
                // This branch runs only for taskSort "paper" (after trimming) with an exclude list
                // that is present but empty; any other combination ends in the exclude error
                // below.
                if (Objects.equals("paper", scoreConfig.getTaskSort().trim()) && Objects.nonNull(scoreConfig.getExclude()) && scoreConfig.getExclude().size() == 0) {
                    List<Level> allLevel = levelRepo.findByWorkId(workId);
                    List<String> levelList = allLevel.stream().map(Level::getCode).collect(Collectors.toList());
                    Collections.sort(levelList);
                    Object quotedLevels = levelList.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
                    StringJoiner joiner = new StringJoiner("");
                    joiner.add("select count(1),p.`level` from mark_task mt left join paper p on p.id = mt.paper_id where mt.stage = 2 and p.`level` in (")
                            .add(quotedLevels.toString())
                            .add(") and mt.work_id = ")
                            .add(String.valueOf(workId))
                            .add(" and mt.subject = '")
                            .add(String.valueOf(subject))
                            .add("'");
                    String sql = sqlUtil.sqlGroupBy(joiner.toString(), "p.`level`");
                    List list = sqlUtil.execSqlForMap(sql);
                    List<String> finalLevelList = new ArrayList<>();
                    // Here finalLevelList means the opposite of the branch above: it holds the
                    // levels that already have stage-2 tasks.
                    for (int i = 0; i < list.size(); i++) {
                        Map map = (Map) list.get(i);
                        String level = String.valueOf(map.get("level"));
                        finalLevelList.add(level);
                    }

                    // Counts stage-2 tasks of those levels whose result is still null; any such
                    // task blocks sending the remaining levels.
                    if (finalLevelList.size() > 0) {
                        joiner = new StringJoiner("");
                        Object quotedFinalLevels = finalLevelList.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
                        joiner.add("select count(1) as count from mark_task mt left join paper p on p.id = mt.paper_id where mt.stage = 2 and p.`level` in (")
                                .add(quotedFinalLevels.toString())
                                .add(")")
                                .add(" and mt.`result` is null")
                                .add(" and mt.work_id = ")
                                .add(String.valueOf(workId))
                                .add(" and mt.subject = '")
                                .add(String.valueOf(subject))
                                .add("'");
                        list = sqlUtil.execSqlForMap(joiner.toString());
                        if (Objects.nonNull(list) && list.size() > 0) {
                            Map map = (Map) list.get(0);
                            // The count goes through String.valueOf, so any numeric type returned
                            // for it parses.
                            int taskCount = Integer.parseInt(String.valueOf(map.get("count")));
                            if (taskCount > 0) {
                                statusMap.put(markSubject.getId(), false);
                                throw new RuntimeException("档位:" + quotedFinalLevels + "还有任务未完成");
                            }
                        }
                    }


                    // The levels with no stage-2 task yet. With all levels A, B, C and A already
                    // sent, B and C remain; if nothing has been sent, all levels remain.
                    List<String> distinctIdList = levelList.stream()
                            .filter(item -> !finalLevelList.contains(item))
                            .collect(Collectors.toList());
                    // true so that the next SCORE call in goNext moves to INSPECT.
                    markSubject.setAllLevel(true);
                    papers = paperRepo.findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrueAndLevelIn(workId, subject, distinctIdList);
                    if (Objects.isNull(papers) || papers.size() == 0) {
                        statusMap.put(markSubject.getId(), false);
                        throw new RuntimeException("试卷中没有找到" + distinctIdList + "档位");
                    }
                } else {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException("请配置打分exclude");
                }
            }
        } else {
            markSubject.setAllLevel(true);
            // Ascending by questionId, so papers of each question stay together when assigned.
            Sort sort = new Sort("questionId");
            papers = paperRepo.findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrue(workId, subject, sort);
        }

        assignTaskService.assignForGrouping(papers, markerGroups, markSubject, null);
    }

    /**
     * Runs the same marker, levelling, ratio and group checks as the private enterScoreStage, but
     * chooses no papers itself. It passes only the marker groups to assignForGroupingScore and
     * sets allLevel true. goNext's LEVEL branch calls it inside its own transaction.
     */
    public void enterToScoreStage(MarkSubject markSubject) {
        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
        List<MarkUser> markers = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARKER);
        List<MarkUser> levelMarkers = markers.stream().filter(m -> (m.getMarkRight() == MarkRight.ALLOW_ALL) || (m.getMarkRight() == MarkRight.ALLOW_SCORING)).collect(Collectors.toList());
        if (levelMarkers.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有设定评卷员");
        }

        int count = paperRepo.countByWorkIdAndSubjectAndLevelIsNullAndIsMissingFalseAndActiveTrueAndBatchNoNotNullAndTest(workId, subject, 0);
        if (count > 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有分档完成");
        }

        isPtFull(workId, markSubject);
        List<MarkerGroup> markerGroups = markerGroupRepo.findByWorkIdAndSubject(workId, subject);
        if (markerGroups.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("评卷员没有进行分组");
        }
        markSubject.setAllLevel(true);
        assignTaskService.assignForGroupingScore(markerGroups, markSubject);
    }

    /**
     * Publishes a scoring batch from per-level TaskPublishSetting rows. It checks the markers and
     * levelling first, then the level ratios and marker groups. It also checks each row's
     * requested count against its waiting count and that no earlier scoring batch is unscored. It
     * then selects the papers, assigns them and writes a new settings generation with publishCount
     * set to the current maximum plus one.
     */
    @Transactional
    public void enterScoreStage(MarkSubject markSubject, List<TaskPublishSetting> taskList, Object questionId) throws Exception {

        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
        List<MarkUser> markers = markUserRepo.findByWorkIdAndSubjectAndRole(workId, subject, Role.MARKER);
        List<MarkUser> levelMarkers = markers.stream().filter(m -> (m.getMarkRight() == MarkRight.ALLOW_ALL) || (m.getMarkRight() == MarkRight.ALLOW_SCORING)).collect(Collectors.toList());
        if (levelMarkers.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有设定评卷员");
        }
        int count = paperRepo.countByWorkIdAndSubjectAndLevelIsNullAndIsMissingFalseAndActiveTrueAndBatchNoNotNullAndTest(workId, subject, 0);
        if (count > 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有分档完成");
        }

        isPtFull(workId, markSubject);
        List<MarkerGroup> markerGroups = markerGroupRepo.findByWorkIdAndSubject(workId, subject);
        if (markerGroups.size() == 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("评卷员没有进行分组");
        }

        // Each group must hold at least one marker, otherwise the group could not take any
        // assigned tasks.
        for (MarkerGroup markerGroup : markerGroups) {
            if (markerGroup.getMarkers().size() == 0) {
                statusMap.put(markSubject.getId(), false);
                throw new RuntimeException("分组里没有评卷员");
            }
        }
        for (TaskPublishSetting taskPublishSetting : taskList) {
            // Rows with a null or non-positive taskCount skip this check.
            if (Objects.nonNull(taskPublishSetting.getTaskCount()) && taskPublishSetting.getTaskCount() >0) {
                if (taskPublishSetting.getWaitCount() < taskPublishSetting.getTaskCount()) {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException(taskPublishSetting.getCode() + "档位本次任务数量必须小于等于未评数量");
                }
            }
        }

        // A scoring batch is unfinished while any paper carries a scoreBatchNo but no score.
        int waitCount = paperRepo.countByWorkIdAndSubjectAndScoreBatchNoIsNotNullAndScoreIsNull(workId, subject);
        if (waitCount > 0) {
            statusMap.put(markSubject.getId(), false);
            throw new RuntimeException("没有打分完成");
        }
        // Replaces a null taskCount with 0 on the caller's objects, so the getTaskCount() == 0
        // test further down cannot meet null. For example, counts 10, null and 5 give a total of
        // 15.
        int totalTaskCount = taskList.stream()
                .map(m->{
                    if(Objects.isNull(m.getTaskCount())){
                        m.setTaskCount(0);
                    }
                    return m;
                })
                .mapToInt(TaskPublishSetting::getTaskCount)
                .sum();

        // Papers are ordered by questionId, then by level.
        Sort sort = new Sort("questionId", "level");
        List<Paper> papers;
        // Without a questionId every question is published at once: all active, non-missing papers
        // that have no scoreBatchNo yet.
        if (Objects.isNull(questionId)) {
            int totalCount = taskList.stream().mapToInt(TaskPublishSetting::getTotalCount).sum();
            int successCount = taskList.stream().mapToInt(TaskPublishSetting::getSuccessCount).sum();
            papers = paperRepo.findByWorkIdAndSubjectAndIsMissingFalseAndActiveTrueAndScoreBatchNoIsNull(workId, subject, sort);
            // Any earlier single-question publish, shown by successCount > 0, forbids publishing
            // all questions.
            if(successCount >0){
                statusMap.put(markSubject.getId(), false);
                throw new RuntimeException("单考区发布过任务，不能再发布所有考区任务");
            }
            // The requested counts must add up to the full totals. Totals of 40 and 60 require
            // requests summing to 100.
            if(totalTaskCount - totalCount !=0){
                statusMap.put(markSubject.getId(), false);
                throw  new RuntimeException("选择所有考区时，要发布所有任务");
            }
        } else {
            // With a questionId, each level row with a non-zero count adds its first taskCount
            // unscored papers of that question and level.
            Long questionId0 = Long.valueOf(questionId.toString());
            papers = new ArrayList<>();
            for (TaskPublishSetting taskPublishSetting : taskList) {
                if (taskPublishSetting.getTaskCount() == 0) {
                    continue;
                }
                List<Paper> paperList = paperRepo.findByWorkIdAndQuestionIdAndSubjectAndLevelAndIsMissingFalseAndActiveTrueAndScoreBatchNoIsNull(workId, questionId0, subject, taskPublishSetting.getCode(), sort);

                // Throws IndexOutOfBoundsException if the query returns fewer papers than
                // taskCount.
                List<Paper> subPaperList = paperList.subList(0, taskPublishSetting.getTaskCount());
                papers.addAll(subPaperList);
            }
        }
        // Unlike levelling, the settings list is passed to the assignment together with the
        // papers.
        assignTaskService.assignForGrouping(papers, markerGroups, markSubject, taskList);

        // max is the latest settings generation; every row written below carries max + 1.
        int max = taskPublishSettingRepo.maxPublishCount(workId, subject.name());
        // Read from the first selected paper after assignForGrouping has handled the list; papers
        // must not be empty here.
        long scoreBatchNo = papers.get(0).getScoreBatchNo();

        // The rows of the latest generation are the templates for the new one.
        List<TaskPublishSetting> taskListAll = taskPublishSettingRepo.findByWorkIdAndSubjectAndPublishCount(workId, subject.name(), max);
        if (Objects.isNull(questionId)) {
            // toMap throws IllegalStateException on a duplicate code, so each level code may
            // appear once in taskList. Every code in taskListAll must also be in this map, because
            // its sortRule and displayNumber are read from it.
            Map<String, TaskPublishSetting> map = taskList.stream().collect(Collectors.toMap(TaskPublishSetting::getCode, p -> p));
            List<TaskPublishSetting> finalList = taskListAll.stream().map(m -> {
                TaskPublishSetting taskPublishSetting = new TaskPublishSetting();
                taskPublishSetting.setWorkId(workId);
                taskPublishSetting.setQuestionId(m.getQuestionId());
                taskPublishSetting.setSubject(subject.name());
                taskPublishSetting.setCode(m.getCode());
                taskPublishSetting.setTotalCount(m.getTotalCount());
                // After a publish of all questions, each level is recorded as fully sent:
                // successCount equals totalCount and waitCount is 0.
                taskPublishSetting.setSuccessCount(m.getTotalCount());
                taskPublishSetting.setWaitCount(0);
                taskPublishSetting.setSortRule(map.get(m.getCode()).getSortRule());
                taskPublishSetting.setDisplayNumber(map.get(m.getCode()).getDisplayNumber());
                taskPublishSetting.setTaskCount(0);
                taskPublishSetting.setBatchNo(scoreBatchNo);
                taskPublishSetting.setPublishCount(max + 1);
                return taskPublishSetting;
            }).collect(Collectors.toList());
            taskPublishSettingRepo.save(finalList);
        } else {
            Long questionId0 = Long.valueOf(questionId.toString());
            List<TaskPublishSetting> finalList = taskListAll.stream().map(m -> {
                TaskPublishSetting taskPublishSetting = new TaskPublishSetting();
                // A null id makes save insert new rows, leaving the previous generation intact.
                taskPublishSetting.setId(null);
                taskPublishSetting.setWorkId(m.getWorkId());
                taskPublishSetting.setQuestionId(m.getQuestionId());
                taskPublishSetting.setSubject(m.getSubject());
                taskPublishSetting.setCode(m.getCode());
                taskPublishSetting.setSuccessCount(m.getSuccessCount());
                taskPublishSetting.setTotalCount(m.getTotalCount());
                taskPublishSetting.setWaitCount(m.getWaitCount());
                taskPublishSetting.setSortRule(m.getSortRule());
                taskPublishSetting.setTaskCount(0);
                taskPublishSetting.setPublishCount(max + 1);
                taskPublishSetting.setBatchNo(scoreBatchNo);

                for (TaskPublishSetting tps : taskList) {
                    // Only rows of the published question whose code matches a request are
                    // advanced; all other rows copy their previous progress. For example, success
                    // 20, taskCount 15 and total 50 give success 35 and wait 15.
                    if (m.getQuestionId().equals(questionId0) && m.getCode().equals(tps.getCode())) {
                        taskPublishSetting.setSuccessCount(tps.getSuccessCount() + tps.getTaskCount());
                        taskPublishSetting.setWaitCount(tps.getTotalCount() - taskPublishSetting.getSuccessCount());
                        taskPublishSetting.setSortRule(tps.getSortRule());
                        taskPublishSetting.setDisplayNumber(tps.getDisplayNumber());
                        taskPublishSetting.setTaskCount(0);
                    }
                }
                return taskPublishSetting;
            }).collect(Collectors.toList());
            taskPublishSettingRepo.save(finalList);
        }
    }

    /**
     * For each level in turn, compares the level's share of all the subject's papers with pt
     * percent, then its share within each question with kdpt percent. It throws at the first limit
     * exceeded. The comparison is strict: 30 of 200 papers (0.15) against pt 10 (0.10) throws,
     * while a share exactly equal to the limit passes. A total of 0 with a count of 0 gives NaN,
     * and NaN compares false, so no error is raised.
     */
    private void isPtFull(Long workId, MarkSubject markSubject) {
        List<Level> levels = levelRepo.findByWorkId(workId);
        for (Level targetLevel : levels) {
            int pt = targetLevel.getPt();
            long count = paperRepo.countByWorkIdAndSubjectAndLevel(workId, markSubject.getSubject(), targetLevel.getCode());//获取每个档的试卷数
            long total = paperRepo.countByWorkIdAndSubject(workId, markSubject.getSubject());//获得所有档位的总试卷数
            if (count * 1.0 / total * 1.0 > pt / 100.0) {
                statusMap.put(markSubject.getId(), false);
                throw new RuntimeException(targetLevel.getCode() + "档已满，占比总阀值已达" + pt + "%。");
            }
            int kdpt = targetLevel.getKdpt();
            // Exam questions are fetched again for every level; the per-question check uses each
            // question's own paper total as its denominator.
            List<ExamQuestion> examQuestions = examQuestionRepo.findByWorkIdAndSubject(workId, markSubject.getSubject());
            for (ExamQuestion examQuestion : examQuestions) {
                long kdcount = paperRepo.countByWorkIdAndSubjectAndQuestionIdAndLevel(workId, markSubject.getSubject(), examQuestion.getId(), targetLevel.getCode());
                long kdtotal = paperRepo.countByWorkIdAndSubjectAndQuestionId(workId, markSubject.getSubject(), examQuestion.getId());
                if (kdcount * 1.0 / kdtotal * 1.0 > kdpt / 100.0) {
                    statusMap.put(markSubject.getId(), false);
                    throw new RuntimeException(targetLevel.getCode() + "档已满，考点阀值已达" + kdpt + "%。");
                }
            }
        }
    }


    private void enterInspectStage(MarkSubject markSubject) {
        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
    }

    /**
     * The delete uses the subject's current stage, so it has to run before setStage; swapping the
     * two lines would delete the target stage's tasks instead.
     */
    @Transactional
    public void reset(MarkSubject markSubject, MarkStage stage, boolean force) {
        Subject subject = markSubject.getSubject();
        Long workId = markSubject.getWorkId();
        markTaskRepo.deleteByWorkIdAndSubjectAndStage(workId, subject, markSubject.getStage());
        markSubject.setStage(stage);
        markSubjectRepo.save(markSubject);
    }

    /**
     * Levelling progress over non-test, non-missing papers, where a paper counts as done when it
     * is active and has a level. The percentage is rounded half-up to two decimals and is 0 when
     * the total is 0. For example, 37 of 120 gives 3700/120 = 30.833, which rounds to 30.83.
     */
    public LevleProgressDTO progress(MarkSubject markSubject) {
        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
        int successCount = paperRepo.countByWorkIdAndSubjectAndLevelNotNullAndIsMissingFalseAndActiveTrueAndTest(workId, subject, 0);
        int totalCount = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndTest(workId, subject, 0);
        BigDecimal waitTotal = BigDecimal.valueOf(totalCount).subtract(BigDecimal.valueOf(successCount));
        BigDecimal progress = BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalCount)) == 0 ? BigDecimal.ZERO
                : BigDecimal.valueOf(successCount).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(totalCount), 2, BigDecimal.ROUND_HALF_UP);
        LevleProgressDTO progressDTO = new LevleProgressDTO();
        progressDTO.setSuccessCount(successCount);
        progressDTO.setTotalCount(totalCount);
        progressDTO.setWaitCount(waitTotal.intValue());
        progressDTO.setProgress(progress.doubleValue());
        return progressDTO;
    }


    /**
     * Returns the settings of the latest publish generation, or null when there is none or the
     * maximum is negative. With a questionId the entity rows are returned as they are. Otherwise
     * each Object[] row is mapped by position: workId, subject, code, totalCount, successCount,
     * and waitCount. waitCount is parsed as a decimal and truncated, so 12.0 becomes 12.
     */
    @SuppressWarnings("Duplicates")
    public List scoreProgress(MarkSubject markSubject, Long questionId) {
        //根据publishCount
        Integer maxCount = taskPublishSettingRepo.maxPublishCount(markSubject.getWorkId(), markSubject.getSubject().name());
        if (maxCount == null || maxCount < 0) {
            return null;
        }
        List settingList = null;
        if (questionId != null) {
            settingList = taskPublishSettingRepo.findByWorkIdAndQuestionIdAndSubjectAndPublishCount(markSubject.getWorkId(), questionId, markSubject.getSubject().name(), maxCount);
            return settingList;
        } else {
            List<Object[]> settingList1 = taskPublishSettingRepo.findAllByWorkIdAndSubjectAndPublishCount(markSubject.getWorkId(), markSubject.getSubject().name(), maxCount);
            List<TaskPublishSetting> taskPublishSettings = new ArrayList<>();
            settingList1.forEach(m -> {
                TaskPublishSetting taskPublishSetting = new TaskPublishSetting();
                taskPublishSetting.setWorkId(Long.valueOf(m[0].toString()));
                taskPublishSetting.setSubject(String.valueOf(m[1]));
                taskPublishSetting.setCode(String.valueOf(m[2]));
                taskPublishSetting.setTotalCount(Integer.valueOf(m[3].toString()));
                taskPublishSetting.setSuccessCount(Integer.valueOf(m[4].toString()));
                taskPublishSetting.setWaitCount(Double.valueOf(m[5].toString()).intValue());
                taskPublishSettings.add(taskPublishSetting);
            });
            return taskPublishSettings;
        }
    }

    /**
     * 获取每考区进度
     *
     * @param markSubject
     * @return
     */
    public List<LevleProgressDTO> areaProgress(MarkSubject markSubject) {
        Long workId = markSubject.getWorkId();
        Subject subject = markSubject.getSubject();
        List<LevleProgressDTO> list = new ArrayList<>();
        List<ExamQuestion> examQuestions = examQuestionRepo.findByWorkIdAndSubject(workId, markSubject.getSubject());//获取所有考区
        // Uses the same formula as progress, restricted to one question; each question yields one
        // DTO carrying its area name and id.
        for (ExamQuestion examQuestion : examQuestions) {
            int areaSuccessCount = paperRepo.countByWorkIdAndSubjectAndLevelNotNullAndIsMissingFalseAndActiveTrueAndTestAndQuestionId(workId, subject, 0, examQuestion.getId());
            int areaTotalCount = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndTestAndQuestionId(workId, subject, 0, examQuestion.getId());
            BigDecimal areaWaitTotal = BigDecimal.valueOf(areaTotalCount).subtract(BigDecimal.valueOf(areaSuccessCount));
            BigDecimal areaProgress = BigDecimal.ZERO.compareTo(BigDecimal.valueOf(areaTotalCount)) == 0 ? BigDecimal.ZERO
                    : BigDecimal.valueOf(areaSuccessCount).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(areaTotalCount), 2, BigDecimal.ROUND_HALF_UP);
            LevleProgressDTO areaProgressDTO = new LevleProgressDTO();
            areaProgressDTO.setSuccessCount(areaSuccessCount);
            areaProgressDTO.setTotalCount(areaTotalCount);
            areaProgressDTO.setWaitCount(areaWaitTotal.intValue());
            areaProgressDTO.setProgress(areaProgress.doubleValue());
            areaProgressDTO.setAreaName(examQuestion.getAreaName());
            areaProgressDTO.setQuestionId(examQuestion.getId());
            list.add(areaProgressDTO);
        }
        // A summary row over all questions, with a null questionId, is appended last, and only
        // when more than one question exists.
        if (examQuestions != null && examQuestions.size() > 1) {
            int successCount = paperRepo.countByWorkIdAndSubjectAndLevelNotNullAndIsMissingFalseAndActiveTrueAndTest(workId, subject, 0);
            int totalCount = paperRepo.countByWorkIdAndSubjectAndIsMissingFalseAndTest(workId, subject, 0);
            BigDecimal waitTotal = BigDecimal.valueOf(totalCount).subtract(BigDecimal.valueOf(successCount));
            BigDecimal progress = BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalCount)) == 0 ? BigDecimal.ZERO
                    : BigDecimal.valueOf(successCount).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(totalCount), 2, BigDecimal.ROUND_HALF_UP);
            LevleProgressDTO progressDTO = new LevleProgressDTO();
            progressDTO.setSuccessCount(successCount);
            progressDTO.setTotalCount(totalCount);
            progressDTO.setWaitCount(waitTotal.intValue());
            progressDTO.setProgress(progress.doubleValue());
            progressDTO.setAreaName("所有考区");
            progressDTO.setQuestionId(null);
            list.add(progressDTO);
        }
        return list;
    }
}
