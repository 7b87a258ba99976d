/*
 * Runs two recurring maintenance jobs over every active work. Every 30 seconds, once RandomUtil's
 * in-memory map has entries, it finds random sequences shared by more than one paper or by more
 * than one mark task. It keeps the lowest-id row of each group and gives the others a freshly
 * drawn sequence and a rebuilt secret number. Every minute it replays pending MarkTaskJob records
 * older than 60 seconds, passing level-log jobs to MarkingService and auto-callback jobs to
 * MarkLogAop. Three boolean fields, set while a step is writing and cleared in finally, make
 * overlapping runs skip that step.
 */
package cn.com.nornerel.stmms.ms.quartz;

import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkTaskJob;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskJobRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.log.aop.MarkLogAop;
import cn.com.nornerel.stmms.ms.marking.config.MarkingConfig;
import cn.com.nornerel.stmms.ms.marking.service.MarkingService;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 描述:
 * 定时异步执行。如果不异步，执行到此处，会等待其执行完成，然后继续执行任务
 */
@Component
@Async
public class ScheduledTask implements InitializingBean {
    private final static Logger LOGGER = LoggerFactory.getLogger(ScheduledTask.class);
    @Resource
    SqlUtil sqlUtil;

    @Resource
    RandomUtil randomUtil;

    @Resource
    PaperRepo paperRepo;

    @Resource
    MarkTaskRepo markTaskRepo;

    @Resource
    WorkRepo workRepo;

    @Resource
    MarkTaskJobRepo markTaskJobRepo;

    @Resource
    MarkLogAop markLogAop;

    @Resource
    MarkingService markingService;

    @Resource
    MarkingConfig markingConfig;

    /**
     * True while repairRepeatPaper is rewriting duplicates; it is set only after the query finds
     * some and is cleared in that method's finally block, so an overlapping 30-second run skips
     * paper repair meanwhile.
     */
    boolean repairPaper = false;

    /**
     * Same role as repairPaper, for repairRepeatTask.
     */
    boolean repairTask = false;

    /**
     * Shares its name with the markTaskJob() method; as a field it is true while repairMarkTaskJob
     * is replaying jobs, and the per-minute loop skips a work while it is set.
     */
    boolean markTaskJob = false;

    /**
     * 修复密号定时任务
     */
    @Scheduled(cron = "0/30 * * * * ?")
    public void repairRepeatSecretNumberTask() {
        // Replacement sequences are drawn from this map, so nothing is repaired until it holds at
        // least one entry.
        if (Objects.nonNull(randomUtil.getRandomMap()) && randomUtil.getRandomMap().size() > 0) {
            List<Work> works = workRepo.findAllByActiveTrue();
            for (Work work : works) {
                if (Objects.nonNull(work)) {
                    //修复试卷密号
                    if (!repairPaper) {
                        LOGGER.info("repairRepeatSecretNumberTask 修复试卷密号进来了");
                        this.repairRepeatPaper(work.getId());
                        LOGGER.info("repairRepeatSecretNumberTask 修复试卷密号结束了");
                    }
                    //修复任务密号
                    if (!repairTask) {
                        LOGGER.info("repairRepeatSecretNumberTask 修复任务密号进来了");
                        this.repairRepeatTask(work.getId());
                        LOGGER.info("repairRepeatSecretNumberTask 修复任务密号结束了");
                    }
                }
            }
        }
    }

    /**
     * 一分钟跑一次
     */
    @Scheduled(cron = "0 0/1 * * * ?")
    public void markTaskJob() {
        List<Work> works = workRepo.findAllByActiveTrue();
        for (Work work : works) {
            // The condition reads the markTaskJob field, not the method of the same name.
            if (Objects.nonNull(work) && !markTaskJob) {
                LOGGER.info("markTaskJob 进来了");
                //补录分落表,自动回调
                this.repairMarkTaskJob(work);
                LOGGER.info("markTaskJob 结束了");
            }
        }
    }

    public void repairMarkTaskJob(Work work) {
        try {
            // Only jobs whose status is false are picked up, so a job stays eligible every minute
            // until its status becomes true.
            List<MarkTaskJob> markTaskJobList = markTaskJobRepo.findAllByStatusIsFalseAndWorkId(work.getId());
            if (Objects.nonNull(markTaskJobList) && markTaskJobList.size() > 0) {
                long startTime = System.currentTimeMillis();
                markTaskJob = true;
                for (MarkTaskJob m : markTaskJobList) {
                    long createTime = m.getCreateTime().getTime();
                    // Age is taken in whole seconds by integer division, against a start time read
                    // once, and must exceed 60. A job created 61,500 ms earlier gives 61 and is
                    // replayed; one created 60,900 ms earlier gives 60 and waits for a later run.
                    if ((startTime - createTime) / 1000 > 60) {
                        // The stored JSON carries type, paperId and an optional deviation; a
                        // missing paperId becomes the text "null", which fails Long.parseLong and
                        // ends the run through the catch block.
                        JSONObject jsonObject = JSONObject.parseObject(m.getDataObject());
                        //type  levelsLog  autoCallback
                        String type = String.valueOf(jsonObject.get("type"));
                        //取到该任务,在此掉用事件
                        Long paperId = Long.parseLong(String.valueOf(jsonObject.get("paperId")));
                        Paper paper = paperRepo.findOne(paperId);
                        // Only LEVEL-stage tasks of this paper are handed on; with none, the job
                        // is skipped without being changed and is found again next minute.
                        List<MarkTask> markTaskList = markTaskRepo.findByWorkIdAndStageAndPaperId(work.getId(), MarkStage.LEVEL, paperId);
                        if (Objects.isNull(markTaskList) || markTaskList.size() <= 0) {
                            continue;
                        }
                        //定级日志
                        if (Objects.equals("levelsLog", type)) {
                            // Types other than levelsLog and autoCallback match neither branch and
                            // are left untouched.
                            markingService.levelsLog(markTaskList, paper, m);
                        }
                        //自动评阅任务
                        else if (Objects.equals("autoCallback", type)) {
                            //自动回调
                            ParamSetting paramSetting = ParamCache.paramMap.get(work.getId());
                            //最大偏差数值
                            Integer deviationParam = paramSetting == null ? 3 : paramSetting.getDeviation();
                            // The job's own deviation wins, then the work's ParamSetting, then 3.
                            // With no JSON value and no setting this gives 3; with a setting of 5
                            // and a JSON value of 2 it gives 2.
                            Integer deviation = jsonObject.get("deviation") == null ? deviationParam : Integer.parseInt(String.valueOf(jsonObject.get("deviation")));
                            markLogAop.autoCallback(markTaskList, deviation, paper, m, work.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The first failure stops the loop, so later jobs in the list wait for the next run,
            // while the finally still clears the flag.
            throw new RuntimeException(e);
        } finally {
            markTaskJob = false;
        }
    }

    @Transactional
    public void repairRepeatPaper(Long workId) {
        try {
            // Groups one work's papers by random_seq and keeps sequences used more than once, at
            // most 500 groups per run; any further groups are left for later runs.
            String sql = "select * from (select p.random_seq, count(p.random_seq) as seq from paper p where p.work_id = ? group by p.random_seq) temp where temp.seq > 1 LIMIT 500";
            List list = sqlUtil.execSqlForMapNative(sql, new Object[]{workId});

            //出现随机seq重复的paper
            Set papers = new HashSet();
            if (Objects.nonNull(list) && list.size() > 0) {
                repairPaper = true;
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);
                    Long randomSeq = Long.parseLong(String.valueOf(map.get("random_seq")));
                    // Ordered by id, so removing index 0 keeps the lowest-id paper unchanged.
                    List<Paper> paperList = paperRepo.findByWorkIdAndRandomSeqOrderById(workId, randomSeq);
                    //保留第一条其他的都需要重新获取secretNumber
                    paperList.remove(0);
                    for (Paper paper : paperList) {
                        Long randomNew = this.getRandomPaper(paper.getWorkId(), paper.getExamNumber());
                        // The result must be a String for this to compile, so getAreaCode is a
                        // String and the parts concatenate: subject ordinal 2, area code "01" and
                        // sequence 12345 give "20112345".
                        String secretNumberNew = paper.getSubject().ordinal() + paper.getAreaCode() + randomNew;
                        paper.setRandomSeq(randomNew);
                        paper.setSecretNumber(secretNumberNew);
                        papers.add(paper);
                    }
                }
            }
            if (Objects.nonNull(papers) && papers.size() > 0) {
                LOGGER.info("需要修改的paper数为:{}", papers.size());
                // All changed papers from every group are saved in one call after the loop.
                paperRepo.save(papers);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //出现异常回滚事务
            throw new RuntimeException(e);
        } finally {
            // Cleared even on failure, so one failed run does not block later repairs.
            repairPaper = false;
        }
    }


    @Transactional
    public void repairRepeatTask(Long workId) {
        try {
            // Same duplicate search as for papers, over mark_task.random_seq_new.
            String sql = "select * from (select mt.random_seq_new, count(mt.random_seq_new) as seq from mark_task mt where mt.work_id = ? group by mt.random_seq_new) temp where temp.seq > 1 LIMIT 500";
            List list = sqlUtil.execSqlForMapNative(sql, new Object[]{workId});
            //出现随机seq重复的task
            Set tasks = new HashSet();
            if (Objects.nonNull(list) && list.size() > 0) {
                repairTask = true;
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);
                    Long randomSeq = Long.parseLong(String.valueOf(map.get("random_seq_new")));
                    List<MarkTask> markTaskList = markTaskRepo.findByWorkIdAndRandomSeqNewOrderById(workId, randomSeq);
                    //保留第一条其他的都需要重新获取secretNumber
                    markTaskList.remove(0);
                    for (MarkTask markTask : markTaskList) {
                        Long randomNew = this.getRandomTask(markTask.getMarkerId(), markTask.getPaper().getId(), markTask.getWorkId(), markTask.getPaper().getExamNumber());
                        // Starting with String.valueOf forces concatenation from the first term;
                        // otherwise the Long marker id and the int ordinal would be added
                        // numerically. Marker 7, ordinal 2, area "01" and sequence 12345 give
                        // "720112345".
                        String secretNumberNew = String.valueOf(markTask.getMarkerId()) + markTask.getSubject().ordinal() + markTask.getPaper().getAreaCode() + randomNew;
                        markTask.setRandomSeqNew(randomNew);
                        markTask.setSecretNumber(secretNumberNew);
                        tasks.add(markTask);
                    }
                }
            }
            if (Objects.nonNull(tasks) && tasks.size() > 0) {
                LOGGER.info("需要修改的task数为:{}", tasks.size());
                markTaskRepo.save(tasks);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //出现异常回滚事务
            throw new RuntimeException(e);
        } finally {
            repairTask = false;
        }
    }

    //从内存里面获取随机seq(试卷)
    private Long getRandomPaper(Long workId, String examNumber) {
        // Draws random entries from the work's list until one is usable. Each draw uses a fresh
        // Random and an index in [0, size), and an empty list makes nextInt throw.
        int count = 0;
        int result = 0;
        Long random = 0L;
        do {
            random = randomUtil.getRandomMap().get(workId).get(new Random().nextInt(randomUtil.getRandomMap().get(workId).size()));
            // A candidate needs a zero count here, meaning no paper of the same work and exam
            // number holds it, and it must differ from the exam number. The exam number is read as
            // a long, so a Long compared with it is unboxed and compared numerically, and a
            // non-numeric exam number throws NumberFormatException.
            result = paperRepo.countByWorkIdAndExamNumberAndRandomSeq(workId, examNumber, random);
            // 这里也要考虑和考号重复的问题
            if (result == 0 && Long.parseLong(examNumber) != random) {
                return random;
            } else {
                // The 1001st rejected draw refreshes the work's list through getRandom with true,
                // then recurses with a count that starts again at zero.
                if (++count > 1000) {
                    //这里先刷新Map，然后再递归一次
                    randomUtil.getRandom(workId, true);
                    return this.getRandomPaper(workId, examNumber);
                }
            }
        } while (true);
    }

    //从内存里面获取随机seq（任务）
    private Long getRandomTask(Long markerId, Long paperId, Long workId, String examNumber) {
        // Mirrors getRandomPaper, but a candidate is rejected if a mark task with the same marker,
        // paper and work already holds it as random_seq_new, or if it equals the exam number; the
        // same 1001-rejection refresh applies.
        int count = 0;
        int result = 0;
        Long random = 0L;
        do {
            random = randomUtil.getRandomMap().get(workId).get(new Random().nextInt(randomUtil.getRandomMap().get(workId).size()));
            result = markTaskRepo.countByMarkerIdAndPaperIdAndWorkIdAndRandomSeqNew(markerId, paperId, workId, random);
            // 这里也要考虑和考号重复的问题
            if (result == 0 && Long.parseLong(examNumber) != random) {
                return random;
            } else {
                if (++count > 1000) {
                    //这里先刷新Map，然后再递归一次
                    randomUtil.getRandom(workId, true);
                    return this.getRandomTask(markerId, paperId, workId, examNumber);
                }
            }
        } while (true);
    }

    @Override
    public void afterPropertiesSet() {
        repairRepeatSecretNumberTask();
        markTaskJob();
    }
}
