/*
 * Shared steps for the job tests on one work's SC subject. papers creates the work, imports and
 * collects n students, and records workId, subjectId, questionId and the admin session; every
 * later helper reads these fields, so papers must run first in a test. user, group and next build
 * the marking setup and advance the subject. tasks, mark and markTask let a marker's session find
 * and submit tasks, while paper, subject and count read state back through the API or straight
 * from the database. The request helpers wrap MockMvc calls on top of JobTest's mvc, call and
 * query.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

/** 评卷作业的共用步骤: 一个工作的色彩科目, 采集好的试卷, 评卷账号与分组 */
public abstract class MarkingFixture extends JobTest {

    @Autowired
    protected JdbcTemplate jdbc;
    protected long workId, questionId;
    protected String subjectId;
    protected MockHttpSession admin;

    /**
     * Fails unless the status is 200, using the response body as the assertion message so that a
     * refusal's text shows in the failure; otherwise returns the body.
     */
    protected String ok(RequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(r -> assertEquals(r.getResponse().getContentAsString(), 200,
                r.getResponse().getStatus())).andReturn().getResponse().getContentAsString();
    }

    /** 请求加上会话和参数 (名, 值, 名, 值...) */
    protected static MockHttpServletRequestBuilder with(MockHttpServletRequestBuilder r, MockHttpSession s,
            Object... params) {
        // Params must come in name/value pairs. An odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
        for (int i = 0; i < params.length; i += 2) {
            r.param((String) params[i], String.valueOf(params[i + 1]));
        }
        return r.session(s);
    }

    protected String read(MockHttpSession s, String path, Object... params) throws Exception {
        return call(s, query(path, params));
    }

    protected String patchJson(MockHttpSession s, String path, String json) throws Exception {
        return ok(patch(path).session(s).contentType(JSON_TYPE).content(json));
    }

    /**
     * The caller's text is appended right after "from", so it must be a table name with any where
     * clause. The result is that table's row count.
     */
    protected long count(String from) {
        return jdbc.queryForObject("select count(*) from " + from, Long.class);
    }

    /** 新工作, 导入 n 个考生(考区11)并采集其色彩试卷; 返回试卷id */
    protected long[] papers(int n) throws Exception {
        admin = admin();
        // System.nanoTime gives each new work a distinct name.
        workId = createWork(admin, "评卷-" + System.nanoTime());
        // The subject id is the work id plus "-SC", so work 42 gives "42-SC"; next, group, subject
        // and publishScore all build their paths from it.
        subjectId = workId + "-SC";
        String[][] rows = new String[n][];
        for (int i = 0; i < n; i++) {
            // Every student is placed in area 11, which is why image keys and upload paths in
            // these tests use 11.
            rows[i] = new String[]{examNumber(), "考生" + i, "北京考区", "11", "第1考场", "北京", "一中"};
        }
        importStudents(admin, workId, rows);
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            // collect returns the id of the paper it creates, in the same order as the rows.
            ids[i] = collect(workId, Subject.SC, rows[i][0], null);
        }
        // The first question listed for SC becomes questionId, which tasks, shift and the stat
        // calls filter on.
        questionId = JSON.parseArray(read(admin, "/api/questions", "workId", workId, "subject", "SC"))
                .getJSONObject(0).getLongValue("id");
        return ids;
    }

    /** 管理员建色彩科目的账号, 返回id */
    protected long user(String role, String right) throws Exception {
        // Creates the account through the admin session for the current workId, so papers must
        // already have run.
        return user(admin, workId, Subject.SC, role, right);
    }

    protected MockHttpSession as(long userId) throws Exception {
        return loginAs(userId);
    }

    protected long group(String name, long... markerIds) throws Exception {
        return markerGroup(admin, subjectId, name, markerIds);
    }

    /** 推进科目到下一环节 */
    protected RequestBuilder next(String json) {
        return patch("/api/marksubjects/" + subjectId).session(admin).contentType(JSON_TYPE).content(json);
    }

    protected JSONObject subject() throws Exception {
        return JSON.parseObject(read(admin, "/api/marksubjects/" + subjectId));
    }

    protected JSONObject paper(long id) throws Exception {
        return JSON.parseObject(read(admin, "/api/papers/" + id));
    }

    /** 评卷员的待评任务 (reject: 打回给他的) */
    protected JSONArray tasks(MockHttpSession s, long markerId, String stage, boolean reject) throws Exception {
        return JSON.parseObject(read(s, "/api/marktasks", "markerId", markerId, "workId", workId, "stage", stage,
                "questionId", questionId, "reject", reject)).getJSONArray("content");
    }

    protected void markTask(MockHttpSession s, long taskId, String stage, String result) throws Exception {
        patchJson(s, "/api/marktasks/" + taskId, "{\"stage\":\"" + stage + "\",\"result\":\"" + result + "\"}");
    }

    /** 评卷员给某试卷(待评或打回的)任务分档/打分 */
    protected void mark(MockHttpSession s, long markerId, long paperId, String stage, String result) throws Exception {
        // Pending and rejected tasks are merged, because a rejected paper's task is only in the
        // second list. The first task whose paperId matches is submitted, and get throws
        // NoSuchElementException if the marker has no such task.
        JSONArray all = tasks(s, markerId, stage, false);
        all.addAll(tasks(s, markerId, stage, true));
        markTask(s, all.stream().map(o -> (JSONObject) o).filter(t -> t.getLongValue("paperId") == paperId)
                .findFirst().get().getLongValue("id"), stage, result);
    }

    /** 发布全部评分任务 (question 为 null: 所有考区) */
    protected void publishScore(Long question) throws Exception {
        // An empty questionId is sent when question is null. Setting every entry's taskCount to
        // its waitCount hands out all waiting papers when the list is posted back.
        JSONArray settings = JSON.parseArray(read(admin, "/api/marksubjects/" + subjectId + "/scoreProgress",
                "questionId", question == null ? "" : question));
        settings.forEach(o -> ((JSONObject) o).put("taskCount", ((JSONObject) o).getIntValue("waitCount")));
        ok(post("/api/marksubjects/" + subjectId + "/publishScore").session(admin).contentType(JSON_TYPE)
                .content(new JSONObject().fluentPut("questionId", question).fluentPut("taskList", settings)
                        .toJSONString()));
    }
}
