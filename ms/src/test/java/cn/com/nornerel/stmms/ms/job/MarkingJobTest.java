/*
 * Drives an SC subject through its stages using the fixture. With markers, a leader and a group in
 * place it goes from INIT to LEVEL, papers receive a decided level, score tasks are published in
 * SCORE, and two more advances reach END, with the statistics endpoints checked along the way. A
 * second test steps through each gate's refusal and checks that a group lasts until every paper
 * has been handed out. A third test sends a wide three-marker disagreement into arbitration and
 * automatic callback. waitFor polls for results that are written asynchronously, and the
 * ScheduledTask bean is called directly to rerun a job record that was reset.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.quartz.ScheduledTask;

public class MarkingJobTest extends MarkingFixture {

    /**
     * Injected so that a test can run markTaskJob itself rather than wait for its schedule.
     */
    @Autowired
    private ScheduledTask scheduledTask;

    /**
     * Reads a subject statistic for the current question as the admin; gate paths such as
     * /canLevel answer with the text "true" or "false".
     */
    private String stat(String path) throws Exception {
        return read(admin, "/api/marksubjects/" + subjectId + path, "questionId", questionId);
    }

    @Test
    public void subjectRunsFromInitThroughLevelAndScoreToEnd() throws Exception {
        long[] p = papers(2);
        long m1 = user("MARKER", "ALLOW_ALL"), m2 = user("MARKER", "ALLOW_ALL");
        user("MARK_LEADER", null);
        group("一组", m1, m2);
        // taskCount 2 hands out both papers in one advance.
        ok(next("{\"taskCount\":2}"));
        assertEquals("LEVEL", subject().getString("stage"));
        MockHttpSession s1 = as(m1), s2 = as(m2);
        assertEquals("false", stat("/canLevel"));
        // 两位评卷员同时交同一份试卷: 后交的要看得到先交的结果, 才能定档
        ExecutorService other = Executors.newSingleThreadExecutor();
        Future<?> second = other.submit(() -> {
            mark(s2, m2, p[0], "LEVEL", "A");
            return null;
        });
        mark(s1, m1, p[0], "LEVEL", "A");
        second.get();
        other.shutdown();
        mark(s1, m1, p[1], "LEVEL", "A");
        mark(s2, m2, p[1], "LEVEL", "C");
        assertEquals("A", paper(p[0]).getString("level"));
        // 不过半: 按档位权重 (95+82)/2 落在 B 档
        assertEquals("B", paper(p[1]).getString("level"));
        // Only p[1], whose two levels differed, is expected to carry markedLogic.
        assertTrue(paper(p[1]).getBooleanValue("markedLogic"));
        assertEquals("true", stat("/canLevel"));
        assertEquals(2, JSON.parseObject(stat("/progress")).getIntValue("successCount"));
        JSONObject b = JSON.parseArray(read(admin, "/api/marktasks/levelStatDetail", "workId", workId, "subject",
                "SC")).getJSONObject(1);
        assertEquals(1, b.getIntValue("levelCount"));
        assertEquals(2, b.getIntValue("cumulateCount"));
        assertEquals(2, JSON.parseObject(read(admin, "/api/markers/stat/progress", "workId", workId, "subject", "SC"))
                .getJSONObject("totalProgress").getIntValue("successCount"));
        // m1 gave A to both papers, so m1's own A entry counts two.
        assertEquals(2, JSON.parseArray(read(s1, "/api/markers/" + m1 + "/stat/levels", "questionId", questionId))
                .stream().map(o -> (JSONObject) o).filter(o -> "A".equals(o.getString("id"))).findFirst().get()
                .getIntValue("count"));

        group("二组", m1, m2);
        ok(next("{}"));
        assertEquals("SCORE", subject().getString("stage"));
        // This time the score tasks are published for the one question rather than with null.
        publishScore(questionId);
        assertEquals("false", stat("/canScore"));
        mark(s1, m1, p[0], "SCORE", "90");
        mark(s2, m2, p[0], "SCORE", "93");
        mark(s1, m1, p[1], "SCORE", "86");
        mark(s2, m2, p[1], "SCORE", "86");
        // 90 and 93 give 92, while two 86s give 86.
        assertEquals(92, paper(p[0]).getIntValue("score"));
        assertEquals(86, paper(p[1]).getIntValue("score"));
        // m1 scored both papers, yet the A entry counts one, which matches only p[0] being at
        // level A.
        JSONObject scoredA = JSON.parseArray(read(s1, "/api/markers/" + m1 + "/stat/scores", "questionId", questionId))
                .stream().map(o -> (JSONObject) o).filter(o -> "A".equals(o.getString("id"))).findFirst().get();
        assertEquals(1, scoredA.getIntValue("count"));
        assertTrue(scoredA.getDoubleValue("percent") > 0);
        assertEquals("true", stat("/canScore"));
        assertEquals("true", stat("/canScoreAll"));
        String examNumber = paper(p[0]).getString("examNumber");
        // A search by exam number returns p[0]'s total as sumScore 92.
        assertEquals(92, JSON.parseArray(read(admin, "/api/papers/studentScore", "workId", workId, "type",
                "examNumber", "number", examNumber)).getJSONObject(0).getIntValue("sumScore"));
        // Two more advances with empty bodies take the subject from SCORE to END.
        ok(next("{}"));
        ok(next("{}"));
        assertEquals("END", subject().getString("stage"));
    }

    @Test
    public void stageGatesRefuseWhatIsMissingAndGroupsStayUntilAllIsHandedOut() throws Exception {
        papers(2);
        // Gates are refused one at a time: first for no markers, then for no leader, then for no
        // group. Creating a group with an empty marker list is refused as well.
        assertEquals("没有设定评卷员", refused(next("{\"taskCount\":1}")));
        long m1 = user("MARKER", "ALLOW_ALL");
        assertEquals("没有设定科组长", refused(next("{\"taskCount\":1}")));
        user("MARK_LEADER", null);
        assertEquals("评卷员没有进行分组", refused(next("{\"taskCount\":1}")));
        assertEquals("不可创建空分组", refused(post("/api/marksubjects/" + subjectId + "/markergroups").session(admin)
                .contentType(JSON_TYPE).content("{\"name\":\"空\",\"markers\":[]}")));
        String groups = "/api/marksubjects/" + subjectId + "/markergroups/";
        // After the rename, setmaker replaces the group's markers with m2, and the second group is
        // deleted again. That leaves one group, named 改名, whose first marker is m2.
        long g = group("一组", m1), m2 = user("MARKER", "ALLOW_ALL");
        patchJson(admin, groups + g, "{\"name\":\"改名\"}");
        ok(with(patch(groups + g + "/setmaker"), admin, "markerIds", m2));
        ok(delete(groups + group("多余", m1)).session(admin));
        JSONObject only = JSON.parseArray(stat("/markergroups")).getJSONObject(0);
        assertEquals(1, JSON.parseArray(stat("/markergroups")).size());
        assertEquals("改名", only.getString("name"));
        assertEquals(m2, only.getJSONArray("markers").getJSONObject(0).getLongValue("id"));
        // taskCount must be positive and must not exceed the two waiting papers; these refusals
        // leave the stage at INIT.
        assertEquals("请输入正确的分配任务数量", refused(next("{\"taskCount\":0}")));
        assertEquals("分配任务数量不能大于待评数量", refused(next("{\"taskCount\":3}")));
        assertEquals("INIT", subject().getString("stage"));
        // 没给任务数量而失败的推进不能把科目一直挂在"推进中"
        refused(next("{}"));

        ok(next("{\"taskCount\":1}"));
        assertEquals("LEVEL", subject().getString("stage"));
        MockHttpSession s2 = as(m2);
        JSONObject task = tasks(s2, m2, "LEVEL", false).getJSONObject(0);
        // The advance is refused while the handed-out paper is still unleveled.
        assertEquals("没有分档完成", refused(next("{\"taskCount\":1}")));
        markTask(s2, task.getLongValue("id"), "LEVEL", "B");
        // 还有未发的试卷: 再推进是发下一批; 全部发完后组才解散
        assertEquals(1, JSON.parseArray(stat("/markergroups")).size());
        // Once the first paper is leveled, the advance hands out the remaining paper to m2 and the
        // group list becomes empty. Even after a new group is added, the advance is refused while
        // that paper is unleveled.
        ok(next("{\"taskCount\":1}"));
        assertEquals(1, tasks(s2, m2, "LEVEL", false).size());
        assertEquals(0, JSON.parseArray(stat("/markergroups")).size());
        group("二组", m2);
        assertEquals("没有分档完成", refused(next("{}")));
    }

    @Test
    public void disagreementGoesToArbitrationIsCalledBackAndLevelGapsAreLogged() throws Exception {
        long p = papers(1)[0];
        // These level parameters are posted before the subject advances, so they are in force when
        // the third mark arrives.
        ok(with(post("/api/param/level"), admin, "workId", workId, "deviation", 3, "autoCallback", 1, "majority", 1,
                "cumulativeError", 0, "levelShowAllPaper", 0));
        long m1 = user("MARKER", "ALLOW_ALL"), m2 = user("MARKER", "ALLOW_ALL"), m3 = user("MARKER", "ALLOW_ALL");
        user("MARK_LEADER", null);
        group("一组", m1, m2, m3);
        ok(next("{\"taskCount\":1}"));
        MockHttpSession s1 = as(m1);
        mark(s1, m1, p, "LEVEL", "A");
        mark(as(m2), m2, p, "LEVEL", "D");
        mark(as(m3), m3, p, "LEVEL", "E");
        // A 与 E 差 4 档, 不小于仲裁档位差 3: 进仲裁; A 落差最大, 系统把它打回给 m1
        waitFor(() -> tasks(s1, m1, "LEVEL", true).size() == 1);
        assertTrue(paper(p).getBooleanValue("arbitrated"));
        assertEquals("A", tasks(s1, m1, "LEVEL", true).getJSONObject(0).getString("originLevel"));
        String logs = "mark_log where work_id=" + workId + " and oper_type=";
        // The callback writes one type-10 row for m1 and raises the paper's rejectedCount to 1.
        assertEquals(1, count(logs + "10 and create_user_id=" + m1));
        assertEquals(1, paper(p).getIntValue("rejectedCount"));
        // m1's new D decides the paper at D and takes it out of arbitration; one type-6 row is
        // logged for m1 and three type-1 rows in total.
        mark(s1, m1, p, "LEVEL", "D");
        assertEquals("D", paper(p).getString("level"));
        assertFalse(paper(p).getBooleanValue("arbitrated"));
        assertEquals(1, count(logs + "6 and create_user_id=" + m1));
        assertEquals(3, count(logs + "1"));
        // 定档后的落差/偏差日志由 MarkTaskJob 记下; 回调丢了由定时任务补做
        String job = "mark_task_job where status=true and data_object like '%levelsLog%' and work_id=" + workId;
        waitFor(() -> count(job) == 1 && count(logs + "13") == 3);
        assertEquals(1, count(logs + "13 and oper_data_after='1' and create_user_id=" + m3));
        // The type-13 and 14 rows are removed, and every job record of this work is set to
        // unfinished with a create_time two minutes earlier. Running markTaskJob directly must
        // then finish the job and produce three rows each of types 13 and 14.
        jdbc.update("delete from mark_log where oper_type in (13,14) and work_id=" + workId);
        jdbc.update("update mark_task_job set status=false, create_time=date_sub(now(), interval 2 minute)"
                + " where work_id=" + workId);
        scheduledTask.markTaskJob();
        waitFor(() -> count(job) == 1 && count(logs + "13") == 3 && count(logs + "14") == 3);
    }

    /**
     * Like a boolean supplier but allowed to throw checked exceptions, so lambdas can call the
     * MockMvc helpers.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks up to 100 times with 100 ms sleeps, about ten seconds in all, then asserts once more
     * so that a timeout fails the test.
     */
    private void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }
}
