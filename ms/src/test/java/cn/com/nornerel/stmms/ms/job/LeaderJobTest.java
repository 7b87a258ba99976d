/*
 * Exercises the leader's paper endpoints over MockMvc on a subject whose level stage leveled has
 * prepared. Two markers level every paper, and the leader's session sl then searches, samples,
 * rejects, one-click levels, tags and uploads reference papers. The second test also opens the
 * score stage and takes a level change through request, audit and re-marking, using shift to find
 * each marker's single re-mark task. Each test gets a fresh work from the fixture's papers call,
 * so the user-id and session fields are only valid after leveled has run.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class LeaderJobTest extends MarkingFixture {

    /**
     * Ids of the two markers and the leader, reassigned by leveled in every test.
     */
    private long m1, m2, leader;
    /**
     * Sessions logged in as those ids; list always queries with sl.
     */
    private MockHttpSession s1, s2, sl;

    /** 两位评卷员分档: m1 全给 A, m2 依次给 levels */
    private long[] leveled(String... levels) throws Exception {
        // papers must come first: it creates the work, and user and group attach accounts and
        // groups to that work's SC subject.
        long[] p = papers(levels.length);
        m1 = user("MARKER", "ALLOW_ALL");
        m2 = user("MARKER", "ALLOW_ALL");
        leader = user("MARK_LEADER", null);
        group("一组", m1, m2);
        // One task per paper is handed out. The subject cannot leave INIT without a marker, a
        // leader and a group, which is why those are created before this call.
        ok(next("{\"taskCount\":" + p.length + "}"));
        s1 = as(m1);
        s2 = as(m2);
        sl = as(leader);
        // m1 always gives A and m2 gives levels[i], so leveled("A","B","E") makes p[0] agree, p[1]
        // differ by one level and p[2] pair A with E.
        for (int i = 0; i < p.length; i++) {
            mark(s1, m1, p[i], "LEVEL", "A");
            mark(s2, m2, p[i], "LEVEL", levels[i]);
        }
        return p;
    }

    /**
     * Params are name/value pairs passed to read; only the content array of the paged result is
     * returned.
     */
    private JSONArray list(Object... params) throws Exception {
        return JSON.parseObject(read(sl, "/api/papers", params)).getJSONArray("content");
    }

    @Test
    public void leaderFindsSamplesRejectsLevelsAndTagsPapersAndKeepsReferencePapers() throws Exception {
        // Of the three pairs, only p[2] (A against E) is expected in the arbitration list.
        long[] p = leveled("A", "B", "E");
        // Prefix for counting this work's mark_log rows; callers append an oper_type number and,
        // optionally, a creator filter.
        String logs = "mark_log where work_id=" + workId + " and oper_type=";
        JSONArray arbitrated = list("questionId", questionId, "arbi", true);
        assertEquals(1, arbitrated.size());
        assertEquals(p[2], arbitrated.getJSONObject(0).getLongValue("id"));
        // Looking up by exam number within the question must return p[0] itself.
        String examNumber = paper(p[0]).getString("examNumber");
        assertEquals(p[0], JSON.parseObject(read(sl, "/api/papers/one", "questionId", questionId, "examNumber",
                examNumber)).getLongValue("id"));
        assertEquals(3, JSON.parseObject(read(sl, "/api/papers/listByQuestion", "workId", workId, "subject", "SC",
                "sortBy", 2)).getIntValue("totalElements"));

        // Sampling p[2] at level C flags it as both sample and leader-marked, and the sample
        // filter for level C then finds it first.
        JSONObject sampled = JSON.parseObject(patchJson(sl, "/api/papers/" + p[2],
                "{\"action\":\"sampling\",\"level\":\"C\"}"));
        assertTrue(sampled.getBooleanValue("sample") && sampled.getBooleanValue("markByLeader"));
        assertEquals(p[2], list("questionId", questionId, "level", "C", "isSample", true).getJSONObject(0)
                .getLongValue("id"));
        // Rejecting p[0] toward B with range m1 clears the paper's level and gives only m1 a
        // reject task carrying redoLevel B; m2 gets none, and one type-12 row is logged for m1.
        JSONObject rejected = JSON.parseObject(patchJson(sl, "/api/papers/" + p[0],
                "{\"action\":\"reject\",\"level\":\"B\",\"range\":\"" + m1 + "\"}"));
        assertTrue(rejected.getBooleanValue("rejected"));
        assertNull(rejected.get("level"));
        assertEquals("B", tasks(s1, m1, "LEVEL", true).getJSONObject(0).getString("redoLevel"));
        assertEquals(0, tasks(s2, m2, "LEVEL", true).size());
        assertEquals(1, count(logs + "12 and create_user_id=" + m1));
        // paperIds is a comma-free string holding one id. One-click leveling sets p[1] to B, logs
        // one type-7 row under the leader, sets is_one_click and writes B as the result of every
        // LEVEL task on the paper.
        JSONArray oneClick = JSON.parseArray(patchJson(sl, "/api/papers/batch",
                "{\"action\":\"leveling\",\"level\":\"B\",\"paperIds\":\"" + p[1] + "\"}"));
        assertEquals("B", oneClick.getJSONObject(0).getString("level"));
        assertEquals(1, count(logs + "7 and create_user_id=" + leader));
        assertEquals(1, count("paper where is_one_click=true and id=" + p[1]));
        JSON.parseArray(read(sl, "/api/papers/" + p[1] + "/marktasks", "stage", "LEVEL"))
                .forEach(t -> assertEquals("B", ((JSONObject) t).getString("result")));
        // The tag endpoint with an empty body turns tagged on; the following patch carrying tagged
        // "1" is expected to answer with tagged false.
        patchJson(sl, "/api/papers/" + p[1] + "/tag", "");
        assertTrue(paper(p[1]).getBooleanValue("tagged"));
        assertFalse(JSON.parseObject(patchJson(sl, "/api/papers/" + p[1], "{\"tagged\":\"1\"}")).getBooleanValue("tagged"));

        // A 300x200 JPEG is uploaded as a reference paper for area 11, with the MD5 of its bytes
        // in the md5 header.
        byte[] image = jpeg(300, 200);
        String upload = "/api/papers/" + workId + "/11/SC/uploadPaperFile";
        ok(fileUpload(upload).file(new MockMultipartFile("file", "ref.jpg", "image/jpeg", image))
                .header("md5", DigestUtils.md5Hex(image)).session(admin));
        String url = JSON.parseArray(read(sl, "/api/papers/" + workId + "/SC/viewUploadPaper")).getJSONObject(0)
                .getString("url");
        // The URL is cut from target/upload/files/ onward so that it resolves against the working
        // directory, and the file there must match the upload byte for byte.
        assertArrayEquals(image, Files.readAllBytes(Paths.get(url.substring(url.indexOf("target/upload/files/")))));
        assertTrue(read(admin, "/api/papers/" + workId + "/listUploadPaper").contains(url));
        // A GIF sent without an md5 header is refused, with the allowed extensions jpg, jpeg, png
        // and pdf in the message.
        assertTrue(refused(fileUpload(upload).file(new MockMultipartFile("file", "ref.gif", "image/gif", image))
                .session(admin)).contains("jpg,jpeg,png,pdf"));
    }

    @Test
    public void papersAreReMarkedAndLevelChangesAreAppliedAuditedAndReMarked() throws Exception {
        // Both markers give A to both papers.
        long[] p = leveled("A", "A");
        String logs = "mark_log where work_id=" + workId + " and oper_type=";
        // The sn of p[1]'s first LEVEL task is used as the secret number in the task search, which
        // must lead back to p[1].
        String taskSn = JSON.parseArray(read(sl, "/api/papers/" + p[1] + "/marktasks", "stage", "LEVEL"))
                .getJSONObject(0).getString("sn");
        assertEquals(p[1], JSON.parseObject(read(sl, "/api/task/search", "workId", workId, "type", "task",
                "secretNumber", taskSn, "page", 0, "size", 10)).getJSONArray("content").getJSONObject(0)
                .getLongValue("id"));
        // Re-evaluation of p[0] for both markers answers "true", marks the paper rejected, gives
        // m2 a reject task with originLevel A and writes two type-11 rows.
        assertEquals("true", read(sl, "/api/task/reevaluation", "paperId", p[0], "ranges", m1 + "," + m2));
        assertTrue(paper(p[0]).getBooleanValue("rejected"));
        assertEquals("A", tasks(s2, m2, "LEVEL", true).getJSONObject(0).getString("originLevel"));
        assertEquals(2, count(logs + "11"));
        String apply = "/api/changelevel/" + subjectId + "/changeLevel";
        // While the subject is still leveling, a level-change request is refused with the message
        // that only the scoring stage allows it.
        assertEquals("只有打分阶段才允许改档", refused(with(post(apply), sl, "paperId", p[0], "level", "A",
                "userId", leader)));
        // Both markers re-level p[0] as B, and that becomes its level.
        mark(s1, m1, p[0], "LEVEL", "B");
        mark(s2, m2, p[0], "LEVEL", "B");
        assertEquals("B", paper(p[0]).getString("level"));

        // A new group and an empty next body move the subject to SCORE; publishScore(null) then
        // hands out every waiting score task.
        group("二组", m1, m2);
        ok(next("{}"));
        publishScore(null);
        for (long id : p) {
            mark(s1, m1, id, "SCORE", "85");
            mark(s2, m2, id, "SCORE", "86");
        }
        // An expected 86 from 85 and 86, like 92 from 90 and 93 in MarkingJobTest, matches the
        // mean rounded half up: 85.5 rounds to 86.
        assertEquals(86, paper(p[0]).getIntValue("score"));

        // In SCORE the leader's request to move p[0] from B to A is accepted and appears as a
        // pending change (status 0) with originLevel B and redoLevel A.
        ok(with(post(apply), sl, "paperId", p[0], "level", "A", "userId", leader));
        JSONObject pending = JSON.parseObject(read(sl, "/api/changelevel/list", "workId", workId, "subject", "SC",
                "status", 0)).getJSONArray("content").getJSONObject(0);
        assertEquals("B", pending.getString("originLevel"));
        assertEquals("A", pending.getString("redoLevel"));
        // 按题目查: 可不带科目; 没有试卷的题目查不到申请
        String levels = "/api/changelevel/list";
        assertEquals(1, JSON.parseObject(read(sl, levels, "workId", workId, "questionId", questionId))
                .getIntValue("totalElements"));
        assertEquals(0, JSON.parseObject(read(sl, levels, "workId", workId, "subject", "SC", "questionId", -1))
                .getIntValue("totalElements"));
        // Admin approval (auditStatus 1) sets both shift flags on p[0], clears its level and
        // score, and writes one row each of types 15 and 16.
        ok(with(post("/api/changelevel/changeLevelAudit"), admin, "id", pending.get("id"), "auditStatus", 1, "userId",
                leader));
        JSONObject changed = paper(p[0]);
        assertTrue(changed.getBooleanValue("shift") && changed.getBooleanValue("shiftScore"));
        assertNull(changed.get("level"));
        assertNull(changed.get("score"));
        assertEquals(1, count(logs + "15"));
        assertEquals(1, count(logs + "16"));
        // Each marker first re-levels through its isShift task, which brings the level back to A,
        // then re-scores through its isShiftScore task; two 95s give 95 and clear shiftScore.
        markTask(s1, shift(s1, m1, "isShift"), "LEVEL", "A");
        markTask(s2, shift(s2, m2, "isShift"), "LEVEL", "A");
        assertEquals("A", paper(p[0]).getString("level"));
        markTask(s1, shift(s1, m1, "isShiftScore"), "SCORE", "95");
        markTask(s2, shift(s2, m2, "isShiftScore"), "SCORE", "95");
        assertEquals(95, paper(p[0]).getIntValue("score"));
        assertFalse(paper(p[0]).getBooleanValue("shiftScore"));
    }

    /** 改档后评卷员要复评的那一个任务 */
    private long shift(MockHttpSession s, long markerId, String kind) throws Exception {
        // kind is sent as a parameter name (isShift or isShiftScore) with value true. Exactly one
        // matching task must exist; its id is returned.
        JSONArray list = JSON.parseObject(read(s, "/api/marktasks/shift", "markerId", markerId, "questionId",
                questionId, kind, true)).getJSONArray("content");
        assertEquals(1, list.size());
        return list.getJSONObject(0).getLongValue("id");
    }
}
