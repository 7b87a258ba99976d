/*
 * Exercises the score search, correction, merge and watermark endpoints on works built through
 * JobTest helpers. work creates a uniquely named work and imports one student row per exam number,
 * leaving the admin session and workId in the fields that search, scores and watermark reuse, so
 * work must come first. watermark starts the background job and polls its progress. openFiles then
 * checks through /proc/self/fd that no file under the work's watermark folder is still open.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class ScoreJobTest extends JobTest {

    private MockHttpSession admin;
    private long workId;

    private void work(String name, String... examNumbers) throws Exception {
        admin = admin();
        workId = createWork(admin, name + System.nanoTime());
        String[][] rows = new String[examNumbers.length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new String[]{examNumbers[i], "考生" + i, "北京考区", "11", "1", "北京", "一中"};
        }
        importStudents(admin, workId, rows);
    }

    private String search(String by, Object... params) throws Exception {
        return call(admin, query("/api/score/search/" + by, params).param("workId", String.valueOf(workId)));
    }

    /** 考生各科分数 */
    private Map<String, Double> scores(String examNumber) throws Exception {
        // Collectors.toMap throws if a student has two score items for one subject, so one item
        // per subject is assumed.
        return parse(search("byExamNumber", "examNumber", examNumber)).getJSONArray("scoreItems").stream()
                .map(o -> (JSONObject) o).collect(Collectors.toMap(i -> i.getString("subject"), i -> i.getDouble("score")));
    }

    /** 加水印, 等后台线程结束, 返回进度 */
    private JSONObject watermark() throws Exception {
        call(admin, post("/api/score/watermark").param("workId", String.valueOf(workId)));
        JSONObject progress = null;
        // Polls every 100 ms, at most 100 times, until watermarking reads false; after about 10 s
        // it returns the last progress even if the job is still running.
        for (int i = 0; i < 100 && (progress == null || progress.getBooleanValue("watermarking")); i++) {
            Thread.sleep(100);
            progress = parse(call(admin, query("/api/score/watermark", "workId", workId)));
        }
        return progress;
    }

    /** 本进程仍开着的、路径含 part 的文件数 */
    private static long openFiles(String part) throws Exception {
        // Reading /proc/self/fd ties this to Linux. A descriptor that closes or can't be resolved
        // while the list is walked does not abort the count.
        try (Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (Exception e) {
                    return "";
                }
            }).filter(f -> f.contains(part)).count();
        }
    }

    /** 考生1 色彩80(评卷得来) 素描90 速写60 总分230; 考生2 色彩70 素描60 速写95 总分225; 考生3 只有色彩100 */
    @Test
    public void scoresAreSearchedCorrectedMergedAndWatermarked() throws Exception {
        String[] students = {examNumber(), examNumber(), examNumber()};
        work("成绩-", students);
        long[][] papers = new long[3][];
        // Students 0 and 1 get SC, SM and SX papers, with SC levelled B; student 2 gets only an SC
        // paper levelled C. papers[s][j] therefore indexes subjects in SC, SM, SX order.
        for (int s = 0; s < 2; s++) {
            papers[s] = new long[]{collect(workId, Subject.SC, students[s], "B"), collect(workId, Subject.SM, students[s], null),
                    collect(workId, Subject.SX, students[s], null)};
        }
        papers[2] = new long[]{collect(workId, Subject.SC, students[2], "C")};
        score(admin, workId, Subject.SC, user(admin, workId, Subject.SC, "MARKER"), "80");  // 考生2、3的色彩任务未打分
        // 总分线: 未打分的试卷按 0 分算
        assertEquals(students[0], JSON.parseArray(search("byTotalScore", "totalScore", 80)).getJSONObject(0).getString("examNumber"));
        int[][] given = {{0, 90, 60}, {70, 60, 95}, {100}};
        for (int s = 0; s < 3; s++) {
            // Starts at j = 1 for student 0 so that its SC score of 80 from marking is kept; the 0
            // in given is never sent.
            for (int j = s == 0 ? 1 : 0; j < given[s].length; j++) {
                setScore(admin, papers[s][j], given[s][j]);
            }
        }

        Map<String, Double> first = scores(students[0]);
        assertEquals(80.0, first.get("SC"), 0);
        assertEquals(90.0, first.get("SM"), 0);
        assertEquals(60.0, first.get("SX"), 0);
        String sn = parse(call(admin, get("/api/papers/" + papers[1][1]))).getString("sn");
        assertEquals(students[1], parse(search("bySecretNumber", "secretNumber", sn)).getString("examNumber"));
        String taskSn = JSON.parseArray(call(admin, query("/api/papers/" + papers[0][0] + "/marktasks", "stage", "SCORE")))
                .getJSONObject(0).getString("sn");
        assertEquals(students[0], parse(search("byTaskSecretNumber", "secretNumber", taskSn)).getString("examNumber"));
        // 总分线: 只算三科齐全的考生
        JSONArray total = JSON.parseArray(search("byTotalScore", "totalScore", 226));
        // Student 0 totals 80+90+60 = 230 and student 1 totals 70+60+95 = 225, so a line of 226
        // leaves only student 0. At 90 both qualify, while student 2, with a single subject, is
        // left out.
        assertEquals(1, total.size());
        assertEquals(students[0], total.getJSONObject(0).getString("examNumber"));
        assertEquals(2, JSON.parseArray(search("byTotalScore", "totalScore", 90)).size());
        // 两科 >= 80 而一科 <= 65: 只有考生1 (别的评卷工作的试卷不算)
        JSONArray range = JSON.parseArray(search("byRange", "hs", 80, "ls", 65));
        // Student 0 has 80 and 90 at or above 80 and 60 at or below 65. Student 1 has only 95 at
        // or above 80, so it fails.
        assertEquals(1, range.size());
        assertEquals(students[0], range.getJSONObject(0).getString("examNumber"));

        // 合分: 任务打完的考生1色彩分重新算出, 任务未打完的保持原分
        setScore(admin, papers[0][0], 10);
        // Merging SC replaces student 0's hand-set 10 with the 80 its finished task gives.
        // Students 1 and 2 keep their hand-set 70 and 100.
        call(admin, get("/api/score/merge/SC"));
        assertEquals(80.0, scores(students[0]).get("SC"), 0);
        assertEquals(70.0, scores(students[1]).get("SC"), 0);
        assertEquals(100.0, scores(students[2]).get("SC"), 0);

        // 水印: 每份有分的试卷一张带水印的图, 图写完即关上
        JSONObject progress = watermark();
        // Seven scored papers: three each for students 0 and 1, plus student 2's one.
        assertEquals(7, progress.getIntValue("watermarkTotal"));
        assertEquals(7, progress.getIntValue("watermarkFinished"));
        for (String subject : new String[]{"SC", "SM", "SX"}) {
            // Unencrypted images are stored under workId, subject and area code 11, named by exam
            // number.
            assertTrue(new File("target/upload/watermark/" + workId + "/" + subject + "/11/" + students[1] + ".jpg").isFile());
        }
        assertEquals(0, openFiles("watermark/" + workId + "/"));
    }

    /** 加密存图的工作: 一次中途出错的水印不挡住下一次; 下一次的水印图按加密名存下, 临时文件都关上 */
    @Test
    public void encryptedWatermarkingGoesOnAfterAFailedRun() throws Exception {
        String student = examNumber();
        work("加密水印-", student);
        // Turns on image encryption in this work's collect parameters, so the stored watermark
        // image follows the encrypted naming rule.
        call(admin, post("/api/param/collect?packageScan=0&nameRule=0&paperStage=0&imageEncrypt=1&workId=" + workId));
        long studentId = parse(search("byExamNumber", "examNumber", student)).getLongValue("id");
        call(admin, fileUpload("/api/students/" + studentId).file(new MockMultipartFile("file", "a.jpg", "image/jpeg",
                jpeg(800, 600))).param("subject", "SC").param("isManual", "true"));
        setScore(admin, parse(search("byExamNumber", "examNumber", student)).getJSONArray("scoreItems").getJSONObject(0)
                .getLongValue("paperId"), 88);

        // Taking the work's settings out of the shared cache makes the first run fail. The flag
        // still reads false after that failure, and restoring the same object lets the second run
        // process the single scored paper.
        ParamSetting param = ParamCache.paramMap.remove(workId);  // 后台线程查不到参数而出错
        assertFalse(watermark().getBooleanValue("watermarking"));
        ParamCache.paramMap.put(workId, param);
        assertEquals(1, watermark().getIntValue("watermarkFinished"));
        // The expected name is MD5Util's image rule applied to work, subject ordinal, area code,
        // exam number and student id.
        String name = MD5Util.getImageRuleMd5(workId, Subject.SC.ordinal(), "11", student, studentId) + ".jpg";
        assertTrue(new File("target/upload/watermark/" + workId + "/SC/11/" + name).isFile());
        assertEquals(0, openFiles("watermark/" + workId + "/"));
    }

    @Test
    public void updateConditionAndMissingFollowTheirRules() throws Exception {
        String student = examNumber();
        work("成绩规则-", student);
        long paper = collect(workId, Subject.SC, student, null);
        // 分数只收 0..100; 缺分数或试卷不存在时什么也不做
        for (Object score : new Object[]{100, 101, -1, null}) {
            setScore(admin, paper, score);
        }
        setScore(admin, -1, 50);
        assertEquals(100.0, scores(student).get("SC"), 0);

        // 按条件查: 不指明时只列手工绑定的试卷
        assertEquals(0, parse(search("byCondition", "areaCode", 11, "subject", "SC")).getIntValue("totalElements"));
        JSONObject page = parse(search("byCondition", "areaCode", 11, "subject", "SC", "isManual", false,
                "startNumber", student, "missing", false));
        assertEquals(1, page.getIntValue("totalElements"));
        assertEquals(paper, page.getJSONArray("content").getJSONObject(0).getLongValue("id"));
        // 缺考标记来回切换
        assertTrue(parse(call(admin, post("/api/score/missing/" + paper))).getBooleanValue("missing"));
        // Once flagged missing, the paper drops out of the missing=false query; the second post
        // flips the flag back to false.
        assertEquals(0, parse(search("byCondition", "areaCode", 11, "subject", "SC", "isManual", false, "missing", false))
                .getIntValue("totalElements"));
        assertFalse(parse(call(admin, post("/api/score/missing/" + paper))).getBooleanValue("missing"));
    }
}
