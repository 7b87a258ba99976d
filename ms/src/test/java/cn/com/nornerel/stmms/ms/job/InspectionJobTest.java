/*
 * Runs expert re-inspection for one work: three candidates with fixed scores in three subjects,
 * ranges that pick candidates by total, by single-subject score or as the top per origin, then
 * starting a range and having inspectors score its tasks. admin and workId are set at the start of
 * the test and read by range and ranges. A range can be created only after every paper is scored
 * and started only once each subject has an inspector, and it is frozen after starting.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

/** 专家复评: 考生1(北京) 色彩90 素描80 速写70; 考生2(北京) 60 95 60; 考生3(天津) 85 85 85 */
public class InspectionJobTest extends JobTest {

    /**
     * Base path for creating, listing, updating, starting and deleting ranges.
     */
    private static final String RANGES = "/api/admin/inspect-range";

    private MockHttpSession admin;
    private long workId;

    private String range(String type, Integer condition) {
        // condition may be null; that case is sent below to show the missing-parameter refusal.
        return json(new JSONObject().fluentPut("workId", workId).fluentPut("type", type).fluentPut("condition", condition));
    }

    /** 类型 -> 抽查范围 */
    private Map<String, JSONObject> ranges() throws Exception {
        // toMap throws on a duplicate key, so this expects at most one range per type.
        return JSON.parseArray(call(admin, query(RANGES, "workId", workId))).stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(r -> r.getString("type"), r -> r));
    }

    private JSONArray list(MockHttpSession session, String url, Object... params) throws Exception {
        return JSON.parseArray(call(session, query(url, params)));
    }

    @Test
    public void expertsReinspectTheStudentsARangePicks() throws Exception {
        admin = admin();
        workId = createWork(admin, "复评-" + System.nanoTime());
        String[] students = {examNumber(), examNumber(), examNumber()};
        importStudents(admin, workId, new String[]{students[0], "甲", "北京考区", "11", "1", "北京", "一中"},
                new String[]{students[1], "乙", "北京考区", "11", "1", "北京", "一中"},
                new String[]{students[2], "丙", "北京考区", "11", "1", "天津", "二中"});
        Subject[] subjects = {Subject.SC, Subject.SM, Subject.SX};
        int[][] scores = {{90, 80, 70}, {60, 95, 60}, {85, 85, 85}};
        // papers[s][j] is student s's paper in subjects[j], and scores[s][j] is its score.
        long[][] papers = new long[3][3];
        for (int s = 0; s < 3; s++) {
            for (int j = 0; j < 3; j++) {
                papers[s][j] = collect(workId, subjects[j], students[s], null);
            }
        }
        // No paper has a score yet, so creating a range is refused.
        assertEquals("打分还没有完成，不能进行抽查工作。", refused(post(RANGES).session(admin).contentType(JSON_TYPE)
                .content(range("ZF", 0))));
        for (int s = 0; s < 3; s++) {
            for (int j = 0; j < 3; j++) {
                setScore(admin, papers[s][j], scores[s][j]);
            }
        }
        assertEquals("接口参数缺失", refused(post(RANGES).session(admin).contentType(JSON_TYPE).content(range("ZF", null))));
        // Two SC inspectors and one SM inspector; SX gets none until the start check below.
        long sc1 = user(admin, workId, Subject.SC, "INSPECTOR"), sc2 = user(admin, workId, Subject.SC, "INSPECTOR");
        user(admin, workId, Subject.SM, "INSPECTOR");

        // 总分>230: 考生1、3; 单科>90: 考生2; 各生源地总分第一: 考生1、3
        for (String type : new String[]{"ZF", "DKFS", "SYD"}) {
            // Totals are 240, 215 and 255, so ZF 230 picks students 1 and 3. Only student 2's 95
            // exceeds 90 for DKFS. For SYD, student 1 tops 北京 over 215 and student 3 is alone in
            // 天津.
            call(admin, post(RANGES).contentType(JSON_TYPE).content(range(type, type.equals("ZF") ? 230 : type.equals("DKFS") ? 90 : 1)));
        }
        Map<String, JSONObject> ranges = ranges();
        assertEquals(2, ranges.get("ZF").getIntValue("studentCount"));
        assertEquals(1, ranges.get("DKFS").getIntValue("studentCount"));
        assertEquals(2, ranges.get("SYD").getIntValue("studentCount"));
        long zf = ranges.get("ZF").getLongValue("id"), syd = ranges.get("SYD").getLongValue("id");
        // 修改条件后重新抽取: 单科>80 三人都在
        call(admin, put(RANGES + "/" + ranges.get("DKFS").getLongValue("id")).contentType(JSON_TYPE).content(range("DKFS", 80)));
        assertEquals(3, ranges().get("DKFS").getIntValue("studentCount"));

        // Starting is refused while SX has no inspector.
        assertEquals("至少添加一个速写复评专家", refused(patch(RANGES + "/" + zf + "/start").session(admin)));
        user(admin, workId, Subject.SX, "INSPECTOR");
        call(admin, patch(RANGES + "/" + zf + "/start"));
        // 2 名考生 x 4 位专家 = 8 个任务; 色彩专家的两份卷按地区分组, 组内按原分从高到低
        MockHttpSession expert = loginAs(sc1);
        // The expert's list holds all 8 tasks of the range, and 2 of them are for SM.
        assertEquals(8, list(expert, "/api/inspect-task", "rangeId", zf).size());
        assertEquals(2, list(expert, "/api/inspect-task", "rangeId", zf, "subject", "SM").size());
        JSONArray sorted = list(expert, "/api/inspect-task/sort", "workId", workId, "markerId", sc1);
        // Both candidates are in one area, so one group: student 1 (90) comes before student 3
        // (85).
        assertEquals(1, sorted.size());
        JSONArray mine = sorted.getJSONObject(0).getJSONArray("tasks");
        assertEquals(students[0], mine.getJSONObject(0).getJSONObject("paper").getString("examNumber"));
        assertEquals(students[2], mine.getJSONObject(1).getJSONObject("paper").getString("examNumber"));

        // 两位色彩专家都评了才有复评分: (88 + 91) / 2 取整 90, A 档
        call(expert, patch("/api/inspect-task/" + mine.getJSONObject(0).getLongValue("id")).contentType(JSON_TYPE).content("88"));
        JSONArray progress = list(admin, "/api/inspect-progress/papers", "rangeId", zf, "subject", "SC");
        assertEquals(2, progress.size());
        // With only one of the two SC scores in, no inspect score exists yet.
        assertNull(progress.getJSONObject(0).get("inspectScore"));
        MockHttpSession other = loginAs(sc2);
        // Finds sc2's task for students[0]'s SC paper, the one sc1 just scored.
        long task = list(other, "/api/inspect-task", "rangeId", zf, "markerId", sc2).stream().map(o -> (JSONObject) o)
                .filter(t -> t.getJSONObject("paper").getLongValue("id") == papers[0][0]).findFirst().get().getLongValue("id");
        call(other, patch("/api/inspect-task/" + task).contentType(JSON_TYPE).content("91"));
        JSONArray all = list(admin, "/api/inspect-progress/papers", "rangeId", zf);
        // 2 candidates × 3 subjects = 6 papers.
        assertEquals(6, all.size());
        JSONObject paper = all.stream().map(o -> (JSONObject) o).filter(p -> p.getLongValue("id") == papers[0][0]).findFirst().get();
        assertEquals(90.0, paper.getDoubleValue("inspectScore"), 0);
        assertEquals("A", paper.getString("inspectLevel"));

        // 启动后: 不能再启动、修改、删除, 不能再添专家; 未启动的范围可以删
        assertEquals("抽查已经启动了", refused(patch(RANGES + "/" + zf + "/start").session(admin)));
        assertEquals("抽查已经启动了,无法修改抽查范围。", refused(put(RANGES + "/" + zf).session(admin)
                .contentType(JSON_TYPE).content(range("ZF", 0))));
        assertEquals("抽查已经启动，不可以删除！", refused(delete(RANGES + "/" + zf).session(admin)));
        assertEquals("评卷工作已启动，不能再新建复评专家了！", refused(post("/api/admin/inspectors").session(admin)
                .contentType(JSON_TYPE).content(json(new JSONObject().fluentPut("workId", workId)))));
        // The SYD range was never started, so it can be deleted, leaving ZF and DKFS.
        call(admin, delete(RANGES + "/" + syd));
        assertEquals(2, JSON.parseArray(call(admin, query(RANGES, "workId", workId))).size());
    }
}
