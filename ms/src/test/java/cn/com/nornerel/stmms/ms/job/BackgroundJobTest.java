/*
 * Tests the background jobs: StartRunning building a random-number pool per work, ScheduledTask
 * redrawing duplicate random sequences and secret numbers, and ScheduledTask replaying stored
 * level-log jobs. Each test triggers a job and then polls with await until the expected state
 * appears. Setup writes papers, tasks and jobs straight through the repositories, to create states
 * such as duplicate numbers or back-dated jobs that the API would not produce. All tests read the
 * shared randomUtil map, keyed by work id, from the base class.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.StartRunning;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkTaskJob;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskJobRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.quartz.ScheduledTask;

/** 启动时与定时执行的后台任务 (ScheduledTask 的方法经代理异步执行) */
public class BackgroundJobTest extends JobTest {

    @Autowired
    private StartRunning startRunning;

    @Autowired
    private ScheduledTask scheduledTask;

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private MarkTaskRepo markTaskRepo;

    @Autowired
    private MarkTaskJobRepo markTaskJobRepo;

    @Autowired
    private MarkUserRepo markUserRepo;

    @Autowired
    private MarkLogRepo markLogRepo;

    /**
     * Checks the condition up to 300 times with 100 ms sleeps, about 30 seconds, then asserts it
     * once more so that a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** 一个已有 SC 试卷的激活工作 (返回各试卷id) */
    private long[] workWithPapers(MockHttpSession admin, String level, int count) throws Exception {
        // nanoTime keeps work names distinct within one run.
        long workId = createWork(admin, "后台-" + System.nanoTime());
        String[][] rows = new String[count][];
        for (int i = 0; i < count; i++) {
            // Every student is in area code "11", which later shows up inside the secret numbers.
            rows[i] = new String[]{examNumber(), "考生" + i, "北京考区", "11", "第1考场", "北京", "一中"};
        }
        importStudents(admin, workId, rows);
        // Slot 0 holds the work id and slots 1..count hold the paper ids, so count 2 gives {work,
        // paper1, paper2}.
        long[] ids = new long[count + 1];
        ids[0] = workId;
        for (int i = 0; i < count; i++) {
            // level is passed to collect unchanged; the repeat test passes null and the replay
            // test "B".
            ids[i + 1] = collect(workId, Subject.SC, rows[i][0], level);
        }
        return ids;
    }

    /** 管理端建一个评卷员, 给他该试卷的一条分档任务 */
    private MarkTask task(MockHttpSession admin, Paper paper, String loginName, long randomSeq, String result) throws Exception {
        // The marker is created through the API so that findByLoginName returns a persisted user
        // of the paper's work.
        mvc.perform(post("/api/admin/users").session(admin).header(ORG, "1").contentType(JSON_TYPE)
                .content("{\"loginName\":\"" + loginName + "\",\"name\":\"" + loginName + "\",\"password\":\"pw1234\",\"role\":"
                        + "\"MARKER\",\"subject\":\"SC\",\"markRight\":\"ALLOW_ALL\",\"workId\":" + paper.getWorkId() + "}"))
                .andExpect(status().isOk());
        // The task is built directly in stage LEVEL with the caller's random sequence. The result
        // is set before saving so the replay job sees the marker's level.
        MarkTask task = new MarkTask(markUserRepo.findByLoginName(loginName), paper, MarkStage.LEVEL, randomSeq);
        task.setResult(result);
        return markTaskRepo.save(task);
    }

    @Test
    public void startBuildsTheRandomPoolOfTheActiveWorkOnly() throws Exception {
        MockHttpSession admin = admin();
        // The test expects only the second of these two works to receive a pool.
        long inactive = createWork(admin, "旧工作-" + System.nanoTime());
        long active = createWork(admin, "新工作-" + System.nanoTime());
        // Dropping any existing entries means a pool found afterwards must come from run().
        randomUtil.getRandomMap().remove(inactive);
        randomUtil.getRandomMap().remove(active);

        startRunning.run();
        // The pool is filled asynchronously, so the test waits for the entry to appear.
        await(() -> randomUtil.getRandomMap().get(active) != null);
        List<Long> pool = randomUtil.getRandomMap().get(active);
        // 在一个百万区间(倍数 1-9)里抽 200 万次, 去重后约 86 万个
        assertTrue(pool.size() > 800000 && pool.size() < 1000000);
        // Integer division gives the band, so 3500000 / 1000001 is 3. Every value must fall in the
        // same band, from 1 to 9.
        long band = pool.get(0) / 1000001;
        assertTrue(band >= 1 && band <= 9);
        assertTrue(pool.stream().allMatch(v -> v / 1000001 == band));
        assertNull(randomUtil.getRandomMap().get(inactive));
    }

    @Test
    public void repeatedSecretNumbersOfPapersAndTasksAreRedrawnFromThePool() throws Exception {
        MockHttpSession admin = admin();
        // A paper in a separate work checks that duplicates are counted only within one work.
        Paper elsewhere = paperRepo.findOne(workWithPapers(admin, null, 1)[1]);
        long[] ids = workWithPapers(admin, null, 2);
        long workId = ids[0];
        Paper first = paperRepo.findOne(ids[1]);
        Paper second = paperRepo.findOne(ids[2]);
        // Copying both the sequence and the secret number onto the second paper creates the
        // duplicate for the job to repair.
        second.setRandomSeq(first.getRandomSeq());
        second.setSecretNumber(first.getSecretNumber());
        paperRepo.save(second);
        // 别的工作里同一随机数的试卷和任务不算重复
        elsewhere.setRandomSeq(first.getRandomSeq());
        elsewhere = paperRepo.save(elsewhere);
        List<Long> pool = randomUtil.getRandomMap().get(workId);
        // One value from the pool is shared by t1 and t2 on the same paper, and by t3 on the other
        // work's paper.
        long seq = pool.get(new Random().nextInt(pool.size()));
        MarkTask t1 = task(admin, first, "密号甲" + workId, seq, null), t2 = task(admin, first, "密号乙" + workId, seq, null);
        MarkTask t3 = task(admin, elsewhere, "密号丙" + workId, seq, null);

        scheduledTask.repairRepeatSecretNumberTask();
        // Waits until both the paper pair and the task pair hold different numbers.
        await(() -> !paperRepo.findOne(ids[1]).getRandomSeq().equals(paperRepo.findOne(ids[2]).getRandomSeq())
                && !markTaskRepo.findOne(t1.getId()).getRandomSeqNew().equals(markTaskRepo.findOne(t2.getId()).getRandomSeqNew()));

        // Whichever paper no longer holds the original sequence is the redrawn one.
        Paper redrawn = paperRepo.findOne(ids[1]).getRandomSeq().equals(first.getRandomSeq())
                ? paperRepo.findOne(ids[2]) : paperRepo.findOne(ids[1]);
        assertNotEquals(first.getRandomSeq(), redrawn.getRandomSeq());
        // The replacement is drawn from the same work's pool.
        assertTrue(randomUtil.getRandomMap().get(workId).contains(redrawn.getRandomSeq()));
        // A paper secret number is subject ordinal, area code and sequence concatenated; SC, "11"
        // and 123 give ordinal + "11123".
        assertEquals(Subject.SC.ordinal() + "11" + redrawn.getRandomSeq(), redrawn.getSecretNumber());
        // Selects the task whose randomSeqNew no longer equals seq.
        MarkTask task = markTaskRepo.findOne(t1.getId()).getRandomSeqNew() == seq ? markTaskRepo.findOne(t2.getId())
                : markTaskRepo.findOne(t1.getId());
        // 任务密号 = 评卷员id + 科目序号 + 考区 + 随机数 (依次拼接), 与 MarkTask 的构造一致
        assertEquals(task.getMarkerId() + "" + Subject.SC.ordinal() + "11" + task.getRandomSeqNew(), task.getSecretNumber());
        // The test requires the first paper to keep its sequence, so the copy on the second paper
        // is what gets redrawn.
        assertEquals(first.getRandomSeq(), paperRepo.findOne(ids[1]).getRandomSeq());
        // The other work's paper and its task t3 are left as they were.
        assertEquals(first.getRandomSeq(), paperRepo.findOne(elsewhere.getId()).getRandomSeq());
        assertEquals(t3.getSecretNumber(), markTaskRepo.findOne(t3.getId()).getSecretNumber());
    }

    @Test
    public void pendingLevelLogJobsOlderThanAMinuteAreReplayed() throws Exception {
        MockHttpSession admin = admin();
        // The paper is collected with level "B", the reference for the deviations below.
        long[] ids = workWithPapers(admin, "B", 1);
        long workId = ids[0];
        Paper paper = paperRepo.findOne(ids[1]);
        List<Long> pool = randomUtil.getRandomMap().get(workId);
        // Pool entries 1 and 2 give the two tasks different sequences. Their results "A" and "D"
        // fall either side of the paper's level.
        MarkTask a = task(admin, paper, "回放甲" + workId, pool.get(1), "A"), d = task(admin, paper, "回放乙" + workId, pool.get(2), "D");
        String data = "{\"paperId\":" + paper.getId() + ",\"type\":\"levelsLog\"}";
        MarkTaskJob stale = new MarkTaskJob(data, false, workId);
        // Back-dating by two minutes makes this job older than a minute. The fresh job, saved now,
        // is not.
        stale.setCreateTime(new Date(System.currentTimeMillis() - 120000));
        stale = markTaskJobRepo.save(stale);
        MarkTaskJob fresh = markTaskJobRepo.save(new MarkTaskJob(data, false, workId));

        scheduledTask.markTaskJob();
        long staleId = stale.getId();
        // status becomes true once a job has been processed; the fresh job must stay false.
        await(() -> markTaskJobRepo.findOne(staleId).isStatus());
        assertFalse(markTaskJobRepo.findOne(fresh.getId()).isStatus());
        // 档位偏差 = 评卷员档位 - 试卷档位
        assertEquals("-1", markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(a.getMarkerId(),
                MarkLogOperType.LEVEl_DEVIATION.getId(), "SC", paper.getExamNumber()).getOperDataAfter());
        assertEquals("2", markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(d.getMarkerId(),
                MarkLogOperType.LEVEl_DEVIATION.getId(), "SC", paper.getExamNumber()).getOperDataAfter());
    }
}
