/*
 * Handles marker submissions for level and score tasks and the leader actions that override or
 * reject them. levelMark and scoring save one task, then reload all tasks of the same paper and
 * stage, and only when none lacks a result do they set the paper's level or score. A level fixed
 * by majority or weight, or set by a leader, goes to levelsLog. levelsLog records a job, then lets
 * the arbitration callback compare each marker's level with the paper's and write difference and
 * deviation logs. reject clears chosen markers' results for redo; skip raises a task's random
 * sequence.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.commons.config.LevelConfig;
import cn.com.nornerel.stmms.ms.commons.constant.ArbitrateCallback;
import cn.com.nornerel.stmms.ms.commons.constant.ArbitrateResult;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkTaskJob;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskJobRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.marking.config.MarkingConfig;
import cn.com.nornerel.stmms.ms.marking.service.arbitration.ArbitrationService;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MarkingService {

    private static final Logger LOG = LoggerFactory.getLogger(MarkingService.class);

    @Autowired
    private MarkingConfig markingConfig;

    @Autowired
    private DetermineLevelService determineLevelService;

    @Autowired
    private MarkTaskRepo markTaskRepo;

    @Autowired
    private MarkUserRepo markUserRepo;

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private LevelRepo levelRepo;

    @Autowired
    MarkingService markingService;

    @Autowired
    MarkLogRepo markLogRepo;

    @Autowired
    WorkRepo workRepo;

    @Autowired
    LevelConfig levelConfig;

    @Autowired
    ArbitrateCallback arbitrateCallback;

    @Resource
    MarkTaskJobRepo markTaskJobRepo;

    @Transactional
    public MarkTask levelMark(MarkTask markTask, String levelCode) {
        long start = System.currentTimeMillis();
        LOG.info("提交分档:{}",start);
        Paper paper = markTask.getPaper();
        // A paper already levelled by a leader keeps its level, and the submission is returned
        // without being saved.
        if(paper.isMarkByLeader() && Objects.nonNull(paper.getLevel())){
            return markTask;
        }
        MarkUser marker = markUserRepo.findOne(markTask.getMarkerId());
        // levelCode must exist for the task's work, because its level value is read without a null
        // check when the task is filled in below.
        Level level = levelRepo.findByWorkIdAndCode(markTask.getWorkId(), levelCode);

        markTask.setResult(levelCode);
        markTask.setLevelValue(level.getLevelValue());
        markTask.setRejected(false);
        markTask.setUpdatedOn(new Date());
        markTask.setMarkerName(marker.getName());    // 增加标记老师名称
        markTaskRepo.save(markTask);

        List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), markTask.getStage());

        // The task just saved has a result, so it counts as done. Any other task without a result
        // delays the decision until its marker submits.
        long leftCount = markTasks.stream().filter((i) -> i.getResult() == null).count();

        if(leftCount == 0) {
            DeterResult determine = null;
            MarkTask[] sources = new MarkTask[markTasks.size()];
            // ParamCache must hold an entry for the work, since getMajority is called on it
            // directly. A missing majority defaults to 1, which is passed to determine as true.
            Integer majority = Optional.ofNullable(ParamCache.paramMap.get(markTask.getWorkId()).getMajority()).orElse(1);
            determine = determineLevelService.determine(majority == 1, markTasks.toArray(sources));
            // A majority result fixes the level at once, with marked logic false.
            if (Objects.nonNull(determine) && Objects.nonNull(determine.getResult()) && determine.getDeterType() == DetermineLevelService.DeterType.MAJORITY) {
                paper.determineLevel(determine.getResult());
                paper.setMarkedLogic(false);
                // 分档比较打印日志
                levelsLog(markTasks, paper);
            } else {
                // Without a majority, the markers' level values go to arbitration with a deviation
                // that defaults to 3. If arbitrate returns true, the paper is sent to arbitration.
                // Otherwise a weight result, if present, fixes the level with marked logic true.
                // If there is neither, the level stays unchanged.
                int[] values = markTasks.stream().mapToInt(MarkTask::getLevelValue).toArray();
                Integer deviation = Optional.ofNullable(ParamCache.paramMap.get(markTask.getWorkId()).getDeviation()).orElse(3);
                boolean result = ArbitrationService.arbitrate(deviation, values);
                if (result) {
                    paper.arbitrate();
                } else{
                    if(Objects.nonNull(determine) && Objects.nonNull(determine.getResult()) && determine.getDeterType() == DetermineLevelService.DeterType.WEIGHT){
                        paper.determineLevel(determine.getResult());
                        paper.setMarkedLogic(true);
                        // 分档比较打印日志
                        levelsLog(markTasks, paper);
                    }
                }
            }
            // 清除复评状态
            paper.setShift(false);
            // 完成之后，试卷清理下领导拒绝状态
            paper.setRejectedByLeader(false);
            // The shift and leader-rejection flags are cleared whenever all tasks are done, even
            // when the paper went to arbitration or got no level.
            paperRepo.save(paper);
        }
        long end = System.currentTimeMillis();
        // The milliseconds are divided as integers, so any run under one second logs as 0s.
        LOG.info("提交分档耗时：{}",((end-start)/1000) + "s");
        return markTask;
    }

    @Transactional
    public void levelsLog(List<MarkTask> markTasks, Paper paper){
        LOG.info("this:{} levelsLog异步回调进来了",this);
        JSONObject js = new JSONObject();
        js.put("paperId", paper.getId());
        js.put("type", "levelsLog");
        // The job holds the paper id and type as JSON and is saved before the comparison starts,
        // so the callback can later update it by id and version.
        MarkTaskJob markTaskJob = new MarkTaskJob(js.toJSONString(), false, paper.getWorkId());
        markTaskJobRepo.save(markTaskJob);
        levelsLog(markTasks,paper,markTaskJob);
        LOG.info("this:{} levelsLog异步回调结束了",this);
    }

    public void levelsLog(List<MarkTask> markTasks, Paper paper, MarkTaskJob markTaskJob) {
        // Every task needs a non-null result here. Two tasks with the same marker id make toMap
        // throw IllegalStateException. Levels are upper-cased before they are passed to the
        // callback.
        Map<Long, String> levelsMap = markTasks.stream().collect(Collectors.toMap(MarkTask::getMarkerId, o -> o.getResult().toUpperCase()));
        arbitrateCallback.judge(levelsMap, paper.getLevel(), new ArbitrateResult() {
            @Override
            public void callback(List<ArbitrateCallback.Distance> list) {
                LOG.info("this:{} callback levelsLog异步回调进来了", this);
                // operResult is declared once per callback, not per task. A newly created log
                // therefore takes whatever value an earlier step of this or a previously matched
                // task last set, starting from -.
                String operResult = "-";
                for (ArbitrateCallback.Distance d : list) {
                    for (MarkTask m : markTasks) {
                        // A distance entry matches a task when its level character, as a string,
                        // equals the task's stored result and the marker ids agree.
                        if (Objects.equals(String.valueOf(d.getC()), m.getResult()) && d.getMarkId() == m.getMarkerId().longValue()) {
                            // 用户的上次操作最新某档次之后的操作记录
                            MarkLog markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(m.getMarkerId(), MarkLogOperType.LEVEl_DIFFERENCE.getId(), m.getSubject().toString(), paper.getExamNumber());
                            // 前端备注信息输出
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("task", m.getResult());
                            jsonObject.put("paper", paper.getLevel());
                            // The first difference log for this marker, subject and exam number is
                            // created new. Later ones overwrite the newest existing log and move
                            // its old after-value into the before-value. Example: a stored
                            // after-value of 2 and a new distance of 1 give before 2 and after 1.
                            if (Objects.isNull(markLogPrev)) {
                                Work work = workRepo.findOne(paper.getWorkId());
                                MarkLog markLog = new MarkLog(m.getMarkerId(), m.getMarkerName(), Role.MARKER, m.getSubject(), paper.getExamNumber(), paper.getStudentName(), MarkLogOperType.LEVEl_DIFFERENCE.getId(), paper.getWorkId(), paper.getId(), m.getStage(), operResult, String.valueOf(d.getDistance()), jsonObject.toJSONString(), work.getName());
                                markLogRepo.save(markLog);
                            } else {
                                //数据不一样，对之前的覆盖
                                operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse("-");
                                markLogPrev.setOperDataBefore(operResult);
                                markLogPrev.setOperDataAfter(String.valueOf(d.getDistance()));
                                markLogPrev.setRemark(jsonObject.toJSONString());
                                markLogRepo.save(markLogPrev);
                            }

                            // 等级差值
                            // 用户的上次操作最新某档次之后的操作记录
                            MarkLog markLogDevi = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(m.getMarkerId(), MarkLogOperType.LEVEl_DEVIATION.getId(), m.getSubject().toString(), paper.getExamNumber());
                            // The deviation log follows the same create-or-overwrite rule, keyed
                            // by the deviation operation type, and stores the deviation instead of
                            // the distance.
                            if (Objects.isNull(markLogDevi)) {
                                Work work = workRepo.findOne(paper.getWorkId());
                                MarkLog markLog = new MarkLog(m.getMarkerId(), m.getMarkerName(), Role.MARKER, m.getSubject(), paper.getExamNumber(), paper.getStudentName(), MarkLogOperType.LEVEl_DEVIATION.getId(), paper.getWorkId(), paper.getId(), m.getStage(), operResult, String.valueOf(d.getDeviation()), jsonObject.toJSONString(), work.getName());
                                markLogRepo.save(markLog);
                            } else {
                                // 数据不一样，对之前的覆盖
                                operResult = Optional.ofNullable(markLogDevi.getOperDataAfter()).orElse("-");
                                markLogDevi.setOperDataBefore(operResult);
                                markLogDevi.setOperDataAfter(String.valueOf(d.getDeviation()));
                                markLogDevi.setRemark(jsonObject.toJSONString());
                                markLogRepo.save(markLogDevi);
                            }
                        }
                    }
                }
                // The job is updated by the id and version it had when saved, and only after every
                // matched log has been written.
                markTaskJobRepo.updateMarkTaskJobByVersion(markTaskJob.getId(), markTaskJob.getVersion());
                LOG.info("this:{},callback levelsLog异步回调结束了", this);
            }
        });
    }

    @Transactional
    public Paper levelMarkPaper(Paper paper, String level, boolean isSample) {
        paper.determineLevel(level);
        // This flag makes later levelMark submissions for this paper return unchanged, since the
        // paper now also has a level.
        paper.setMarkByLeader(true);
        paper.setSample(isSample);
        paperRepo.save(paper);

        // 确定档次后还需要调整下相关的任务，领导的意见已经覆盖，所以应该已经不存在拒绝
        List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), MarkStage.LEVEL);
        // Every level-stage task takes the leader's level and loses its rejection, so the tasks
        // agree with the paper before the comparison logs run.
        for(MarkTask markTask : markTasks) {
            markTask.setRejected(false);
            markTask.setResult(level);
        }
        markTaskRepo.save(markTasks);
        // 领导意见覆盖，增加差值处理
        levelsLog(markTasks, paper);
        return paper;
    }

    @Transactional
    public Paper reject(Paper paper, String redoLevel, String ranges) {
        paper.reject(redoLevel);
        paper.setRejectedByLeader(true);
        paper.setSample(false);
        List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), MarkStage.LEVEL);
        List<MarkLog> markLogList = new ArrayList<>();
        for(MarkTask markTask : markTasks) {
            // 重打范围
            String[] range = ranges.split(",");
            if(range.length > 0) {
                String operResult = "-";
                for (String r : range) {
                    // Each entry is compared as written with the marker id's string form, so
                    // surrounding spaces stop a match. A rejected task keeps its old result in
                    // originLevel and gets a null result, so levelMark waits for it again.
                    if (Objects.equals(String.valueOf(markTask.getMarkerId()), r)) {
                        markTask.setRejected(true);
                        markTask.setOriginLevel(markTask.getResult());
                        markTask.setResult(null);
                        // 增加日志
                        // 用户的上次操作最新某档次之后的操作记录
                        MarkLog markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markTask.getMarkerId(), MarkLogOperType.HANDLE_LEVEl.getId(), markTask.getSubject().toString(), paper.getExamNumber());
                        // The log's before-value is the after-value of the marker's newest
                        // handle-level log, or - when none exists. Its after-value is the level
                        // being redone.
                        if (Objects.nonNull(markLogPrev)) {
                            operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse("-");
                        }
                        Work work = workRepo.findOne(paper.getWorkId());
                        MarkLog markLog = new MarkLog(markTask.getMarkerId(), markTask.getMarkerName(), Role.MARKER, markTask.getSubject(), paper.getExamNumber(), paper.getStudentName(), MarkLogOperType.HANDLE_LEVEl.getId(), paper.getWorkId(), paper.getId(), markTask.getStage(), operResult, markTask.getOriginLevel(), MarkLogOperType.HANDLE_LEVEl.getName(), work.getName());
                        markLogList.add(markLog);
                    }
                }
            }
        }
        // Tasks, paper and logs are saved together at the end. Tasks not named in ranges are saved
        // unchanged.
        markTaskRepo.save(markTasks);
        paperRepo.save(paper);
        markLogRepo.save(markLogList);
        return paper;
    }

    @Transactional
    public MarkTask scoring(MarkTask markTask, int score) {
        // Only score-stage tasks are accepted. Level tasks go through levelMark instead.
        if(markTask.getStage() != MarkStage.SCORE) {
            throw new RuntimeException("该任务不是打分任务");
        }
        markTask.setResult(String.valueOf(score));
        markTask.setUpdatedOn(new Date());
        MarkUser marker = markUserRepo.findOne(markTask.getMarkerId());
        markTask.setMarkerName(marker.getName());    // 增加标记老师名称
        markTaskRepo.save(markTask);

        Paper paper = markTask.getPaper();
        List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), markTask.getStage());
        long leftCount = markTasks.stream().filter((i) -> i.getResult() == null).count();

        if(leftCount == 0) {
            // Results are parsed as integers and averaged. When roundUp is 1 or missing, the
            // average is rounded up; any other value rounds to the nearest. Example: 7, 7 and 8
            // average 7.33, which gives 8 by ceiling and 7 by rounding.
            OptionalDouble finalScore = markTasks.stream().map(m -> m.getResult()).mapToInt(Integer::valueOf).average();
            Integer roundUp = Optional.ofNullable(ParamCache.paramMap.get(markTask.getWorkId()).getRoundUp()).orElse(1);
            // 0 不up 1 up
            double fs = roundUp == 1 ? Math.ceil(finalScore.orElse(0D)) : Math.round(finalScore.orElse(0D));
            paper.setScore(fs);
            // 清除复评状态
            paper.setShiftScore(false);
            paperRepo.save(paper);
        }
        return markTask;
    }

    @Transactional
    public MarkTask skip(Long markTaskId){
        try {
            MarkTask m = markTaskRepo.findOne(markTaskId);
            // The new sequence is the query's value for the same work, subject, marker, stage and
            // question plus one. When the query returns null it is 1.
            Integer randomSeq = markTaskRepo.findRandomSeqByWorkIdAndSubjectAndMarkerIdAndStageAndQuestionId(
                m.getWorkId(),
                m.getSubject(),
                m.getMarkerId(),
                m.getStage(),
                m.getQuestionId());
            if (randomSeq == null) {
                randomSeq = 0;
            }
            m.setRandomSeq(randomSeq + 1);
            markTaskRepo.save(m);
            return m;
        } catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException("该任务可能被占用，跳过失败");
        }
    }
}
