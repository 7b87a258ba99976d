/*
 * Covers the SC trial-marking cycle on top of MarkingFixture: importing a trial student list,
 * starting the trial, marking copies, and finishing so that the leader's sample level lands on the
 * formal paper. importTrial and trial build requests scoped to the fixture's admin, workId and SC,
 * and question reads the first question of that subject. The second test checks that import is
 * refused before data is collected, while a paper is still missing, and while a trial is running.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.RequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class TrialJobTest extends MarkingFixture {

    private RequestBuilder importTrial(String examNumber) throws Exception {
        return with(fileUpload("/api/import/students/batchAllForTrial").file("file", xlsx(STUDENT_HEADER,
                new String[]{examNumber, "考生", "北京考区", "11", "第1考场", "北京", "一中"})), admin,
                "workId", workId, "subject", "SC");
    }

    private RequestBuilder trial(String action) {
        return with(get("/api/trial/" + action), admin, "workId", workId, "subject", "SC");
    }

    private JSONObject question() throws Exception {
        return JSON.parseArray(read(admin, "/api/questions", "workId", workId, "subject", "SC")).getJSONObject(0);
    }

    @Test
    public void trialMarksCopiesAndHandsTheLeadersSampleToFormalMarking() throws Exception {
        long[] p = papers(2);
        long m1 = user("MARKER", "ALLOW_ALL"), m2 = user("MARKER", "ALLOW_ALL"), leader = user("MARK_LEADER", null);
        group("一组", m1, m2);
        String examNumber = paper(p[0]).getString("examNumber");
        ok(importTrial(examNumber));
        JSONObject trialQuestion = question();
        assertEquals("试评色彩11", trialQuestion.getString("name"));
        ok(trial("startTrial"));
        assertEquals("LEVEL", subject().getString("stage"));
        assertEquals(2, subject().getIntValue("test"));
        // Switches questionId to the trial question before the markers fetch tasks.
        questionId = trialQuestion.getLongValue("id");
        MockHttpSession s1 = as(m1), s2 = as(m2);
        // The trial works on a copy: its paper id differs from both formal papers, but it carries
        // the same exam number.
        long copy = tasks(s1, m1, "LEVEL", false).getJSONObject(0).getLongValue("paperId");
        assertTrue(copy != p[0] && copy != p[1]);
        assertEquals(examNumber, paper(copy).getString("examNumber"));
        mark(s1, m1, copy, "LEVEL", "A");
        mark(s2, m2, copy, "LEVEL", "B");
        // The markers split A and B, and the leader's sampling action sets C, the level the formal
        // paper must carry after finishTrial.
        patchJson(as(leader), "/api/papers/" + copy, "{\"action\":\"sampling\",\"level\":\"C\"}");
        assertEquals("true", ok(trial("finishTrial")));
        // Finishing removes the test papers and every mark task of the work, without adding a
        // second student row.
        assertEquals(0, count("paper where is_test<>0 and work_id=" + workId));
        assertEquals(0, count("mark_task where work_id=" + workId));
        assertEquals(1, count("student where exam_number='" + examNumber + "'"));
        JSONObject formal = paper(p[0]);
        assertEquals("C", formal.getString("level"));
        assertTrue(formal.getBooleanValue("sample") && formal.getBooleanValue("markByLeader"));
        ok(trial("checkMissionStatus"));
        assertEquals("INIT", subject().getString("stage"));

        // After the trial the first question is read again for formal marking, and a new group is
        // set up before the next stage.
        questionId = question().getLongValue("id");
        group("二组", m1, m2);
        ok(next("{\"taskCount\":2}"));
        // Each LEVEL task on p[0] already holds the leader's C, m1 still has one task, and
        // progress reports one success.
        JSON.parseArray(read(admin, "/api/papers/" + p[0] + "/marktasks", "stage", "LEVEL"))
                .forEach(t -> assertEquals("C", ((JSONObject) t).getString("result")));
        assertEquals(1, tasks(s1, m1, "LEVEL", false).size());
        assertEquals(1, JSON.parseObject(read(admin, "/api/marksubjects/" + subjectId + "/progress"))
                .getIntValue("successCount"));
    }

    @Test
    public void trialImportNeedsCollectedPapersAndNoRunningTrial() throws Exception {
        admin = admin();
        workId = createWork(admin, "试评-" + System.nanoTime());
        subjectId = workId + "-SC";
        String collected = examNumber(), missing = examNumber();
        // Import is refused before any paper is collected, then for a student whose paper is
        // missing. With the collected student and a marker group in place it succeeds, and once
        // the trial has started a second import is refused.
        assertEquals("没有采集数据，不能导入试评数据", refused(importTrial(collected)));
        importStudents(admin, workId, new String[]{collected, "已采", "北京考区", "11", "第1考场", "北京", "一中"},
                new String[]{missing, "未采", "北京考区", "11", "第1考场", "北京", "一中"});
        collect(workId, Subject.SC, collected, null);
        assertTrue(refused(importTrial(missing)).contains("未上传完试卷"));
        long m1 = user("MARKER", "ALLOW_ALL");
        user("MARK_LEADER", null);
        group("一组", m1);
        ok(importTrial(collected));
        ok(trial("startTrial"));
        assertEquals("已经开始试评，请先停止试评再重新导入数据", refused(importTrial(collected)));
    }
}
