/*
 * Builds one colour-subject marking work in which three markers level two papers, then checks the
 * quality report endpoints against figures worked out by hand. Each test first calls leveled,
 * which fills the shared admin, workId, markers and papers fields. quality, sums and byMarker then
 * read reports for that work and reduce each one to a map from marker id to number. The distance,
 * deviation and reject-count reports compare the level each marker gave with the level each paper
 * settled on.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

/** 质量分析报表: 三位评卷员给两份色彩卷分档 (卷1: A A C 定 A; 卷2: A B B 定 B) */
public class ReportJobTest extends JobTest {

    private MockHttpSession admin;
    private long workId;
    private long[] markers;
    private long[] papers;

    /**
     * Creates a work under a nanoTime-suffixed name so that runs don't clash, then collects one SC
     * paper per student and starts the level stage with two tasks for the three markers. Each mark
     * call passes one marker's levels for paper 1 and then paper 2, which yields the A A C and A B
     * B spreads.
     */
    private void leveled() throws Exception {
        admin = admin();
        workId = createWork(admin, "报表-" + System.nanoTime());
        String first = examNumber(), second = examNumber();
        importStudents(admin, workId, new String[]{first, "甲", "北京考区", "11", "1", "北京", "一中"},
                new String[]{second, "乙", "北京考区", "11", "1", "天津", "二中"});
        papers = new long[]{collect(workId, Subject.SC, first, null), collect(workId, Subject.SC, second, null)};
        markers = new long[]{user(admin, workId, Subject.SC, "MARKER"), user(admin, workId, Subject.SC, "MARKER"),
                user(admin, workId, Subject.SC, "MARKER")};
        user(admin, workId, Subject.SC, "MARK_LEADER");
        nextStage(admin, workId, Subject.SC, "{\"taskCount\":2}", markers);
        mark(markers[0], workId, Subject.SC, "LEVEL", "A", "A");
        mark(markers[1], workId, Subject.SC, "LEVEL", "A", "B");
        mark(markers[2], workId, Subject.SC, "LEVEL", "C", "B");
    }

    /**
     * Appends workId to whatever filter params are passed, so every report is scoped to the work
     * that leveled built; leveled must run first.
     */
    private String quality(String name, Object... params) throws Exception {
        return call(admin, query("/api/quality/" + name, params).param("workId", String.valueOf(workId)));
    }

    /** 报表的行: 评卷员 -> 数值 */
    private static Map<Long, Double> byMarker(JSONArray rows, String idKey, String valueKey) {
        Map<Long, Double> map = new HashMap<>();
        // A repeated id keeps the last row's value, and an id absent from the rows reads back as
        // null.
        rows.forEach(o -> map.put(((JSONObject) o).getLong(idKey), ((JSONObject) o).getDouble(valueKey)));
        return map;
    }

    private Map<Long, Double> sums(String name, Object... params) throws Exception {
        return byMarker(JSON.parseArray(quality(name, params)), "userId", "sumCount");
    }

    @Test
    public void qualityReportsCountWhatTheMarkersDid() throws Exception {
        leveled();
        JSONObject levelA = JSON.parseArray(quality("levelsPropReport", "subject", "SC")).getJSONObject(0);
        assertEquals("A", levelA.getString("name"));
        // Each marker's share of tasks levelled A: marker 0 gave A twice, so 100; marker 1 gave it
        // once out of two, so 50; marker 2 never did, so 0.
        Map<Long, Double> prop = byMarker(levelA.getJSONArray("data"), "markerId", "prop");
        assertEquals(100.0, prop.get(markers[0]), 0.01);
        assertEquals(50.0, prop.get(markers[1]), 0.01);
        assertEquals(0.0, prop.get(markers[2]), 0.01);

        // 档位落差、偏差由后台线程记入日志
        Map<Long, Double> distance = null;
        // Polls every 100 ms, for about 10 s at most, until the report has a row for all three
        // markers.
        for (int i = 0; i < 100 && (distance == null || distance.size() < 3); i++) {
            Thread.sleep(100);
            distance = sums("distanceReport", "subject", "SC");
        }
        // Distance sums the gap between the marker's level and the settled one. Marker 0 is 0 on
        // paper 1 and 1 on paper 2 (A against B). Marker 2 is 2 on paper 1 (C against A) and 0 on
        // paper 2.
        assertEquals(1.0, distance.get(markers[0]), 0.01);
        assertEquals(0.0, distance.get(markers[1]), 0.01);
        assertEquals(2.0, distance.get(markers[2]), 0.01);
        Map<Long, Double> deviation = sums("deviationReport");
        // Deviation keeps the sign. Marker 0 gave A where B was settled, giving -1, and marker 2
        // gave C where A was settled, giving +2. This matches the marker's level position minus
        // the settled one, counting from A.
        assertEquals(-1.0, deviation.get(markers[0]), 0.01);
        assertEquals(2.0, deviation.get(markers[2]), 0.01);

        // 科组长打回卷2中评卷员1的档位: 打回次数 1, 其余评卷员补 0
        call(admin, patch("/api/papers/" + papers[1]).contentType(JSON_TYPE)
                .content("{\"action\":\"reject\",\"level\":\"B\",\"range\":\"" + markers[0] + "\"}"));
        Map<Long, Double> callback = sums("callbackReport");
        assertEquals(3, callback.size());
        assertEquals(1.0, callback.get(markers[0]), 0.01);
        assertEquals(0.0, callback.get(markers[1]), 0.01);
    }

    @Test
    public void reportFiltersNarrowTheTasksAndLogsCounted() throws Exception {
        leveled();
        // 别的考区或科目没有任务: 比例为 0, 落差、偏差表为空
        JSONArray data = JSON.parseArray(quality("levelsPropReport", "areaCode", "99")).getJSONObject(0).getJSONArray("data");
        assertEquals(3, data.size());
        data.forEach(o -> assertEquals(0.0, ((JSONObject) o).getDoubleValue("prop"), 0.01));
        assertEquals("[]", quality("distanceReport", "areaCode", "99"));
        assertEquals("[]", quality("deviationReport", "subject", "SM"));
        // 时间窗之外的任务与日志不计: 各评卷员为 0
        Map<Long, Double> outside = sums("distanceReport", "endTime", "2000-01-01 00:00:00");
        // Unlike the area and subject filters above, a time window that excludes everything still
        // returns one row per marker, each with a zero sum.
        assertEquals(3, outside.size());
        outside.values().forEach(v -> assertEquals(0.0, v, 0.01));
        JSONArray future = JSON.parseArray(quality("levelsPropReport", "startTime", "2999-01-01 00:00:00"))
                .getJSONObject(0).getJSONArray("data");
        future.forEach(o -> assertEquals(0.0, ((JSONObject) o).getDoubleValue("prop"), 0.01));
    }
}
