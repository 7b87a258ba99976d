/*
 * Exercises the export endpoints of a marked work: score and level workbooks, paper lists, counts
 * and logs, image exports to server folders, a PDF built from data URLs, and rotation. The fields
 * admin, workId, students and papers are filled by collected, or directly by the custom-subject
 * test, and must be set before download or excel run. Those two attach the admin session, and
 * excel also the work id, to each request. excel turns the first sheet into rows of displayed cell
 * text, and rowOf picks a candidate's row by exam number. Background image output is awaited by
 * polling for files.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class ExportJobTest extends JobTest {

    /**
     * The custom-subject test switches this shared bean on and turns it off again in finally, so
     * later tests see the default.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * JUnit creates a new instance for each test method, so these fields never carry over between
     * tests.
     */
    private MockHttpSession admin;
    private long workId;
    private String[] students;
    private long[] papers;

    /** 考生甲、乙各交一份色彩卷 */
    private void collected(String name) throws Exception {
        admin = admin();
        // nanoTime keeps work names distinct between runs.
        workId = createWork(admin, name + System.nanoTime());
        students = new String[]{examNumber(), examNumber()};
        // Both candidates are in area 北京考区, code 11, but come from different origins and schools.
        importStudents(admin, workId, new String[]{students[0], "甲", "北京考区", "11", "1", "北京", "一中"},
                new String[]{students[1], "乙", "北京考区", "11", "1", "天津", "二中"});
        // papers[i] is the SC paper of students[i], collected with no level.
        papers = new long[]{collect(workId, Subject.SC, students[0], null), collect(workId, Subject.SC, students[1], null)};
    }

    private byte[] download(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.session(admin)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    /** 下载的 Excel 第一页各行的文本 */
    private List<List<String>> excel(String url, Object... params) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // workId is added to every query, so excel only works once workId is set; the workbook is
        // closed by try-with-resources.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(download(query(url, params)
                .param("workId", String.valueOf(workId)))))) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastRowNum is the last row's index, hence <=; a missing row is added as an empty
            // list so list indices match sheet rows.
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                List<String> cells = new ArrayList<>();
                Row row = sheet.getRow(r);
                // getLastCellNum is one past the last cell, hence <; DataFormatter returns the
                // text as displayed, so 92 compares as "92" and a decimal cell as "92.0".
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static List<String> rowOf(List<List<String>> rows, String examNumber) {
        // Throws NoSuchElementException, failing the test, if no row holds the exam number.
        return rows.stream().filter(r -> r.contains(examNumber)).findFirst().get();
    }

    private static void waitFor(File file) throws InterruptedException {
        // Waits up to 100 × 100 ms and returns quietly on timeout, so the caller must still assert
        // that the file exists.
        for (int i = 0; i < 100 && !file.isFile(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void markedWorkExportsScoresLevelsPapersAndLogs() throws Exception {
        collected("导出-");
        long m1 = user(admin, workId, Subject.SC, "MARKER"), m2 = user(admin, workId, Subject.SC, "MARKER");
        long leader = user(admin, workId, Subject.SC, "MARK_LEADER");
        // With taskCount 2 both markers receive both papers in the next stage.
        nextStage(admin, workId, Subject.SC, "{\"taskCount\":2}", m1, m2);
        // Both markers give A to students[0] and B to students[1], in collection order.
        mark(m1, workId, Subject.SC, "LEVEL", "A", "B");
        mark(m2, workId, Subject.SC, "LEVEL", "A", "B");
        // Only m1 scores: 92 for paper 1 and 86 for paper 2.
        score(admin, workId, Subject.SC, m1, "92", "86");
        // 卷1设为标准卷; 科组长把卷2一键定档 B -> C
        call(admin, patch("/api/papers/" + papers[0]).contentType(JSON_TYPE).content("{\"action\":\"sampling\",\"level\":\"A\"}"));
        call(loginAs(leader), patch("/api/papers/batch").contentType(JSON_TYPE)
                .content("{\"action\":\"leveling\",\"level\":\"C\",\"originLevel\":\"B\",\"paperIds\":\"" + papers[1] + "\"}"));
        // A single collect log for 甲 with manual 0, exported below as 正常扫描.
        call(admin, post("/api/marklog/saveCollectLog").param("workId", String.valueOf(workId)).param("clientUserId", "1")
                .param("clientUsername", "采集员").param("name", "甲").param("subjectId", "2").param("examNumber", students[0])
                .param("manual", "0").param("time", "2020-08-01 10:00:00").param("clientUserLoginTime", "2020-08-01 09:00:00"));

        List<List<String>> score = excel("/api/export/score");
        // One header row plus one row per candidate; columns 4 to 6 put m1's score between two
        // zeros.
        assertEquals(3, score.size());
        assertEquals(Arrays.asList("0", "92", "0"), rowOf(score, students[0]).subList(4, 7));
        assertEquals(Arrays.asList("0", "86", "0"), rowOf(score, students[1]).subList(4, 7));
        // 两位评卷员的档位, 最终档位, 是否上传/缺考/标准卷/一键定档/改档
        List<List<String>> levels = excel("/api/export/score/exportLevelResult");
        // Two header rows plus two candidates. In columns 4 to 11, paper 1 shows A three times
        // with the standard-paper flag set; paper 2 shows C, from the leader's leveling, in all
        // three level columns with the one-click flag set.
        assertEquals(4, levels.size());
        assertEquals(Arrays.asList("A", "A", "A", "是", "否", "是", "否", "否"), rowOf(levels, students[0]).subList(4, 12));
        assertEquals(Arrays.asList("C", "C", "C", "是", "否", "否", "是", "否"), rowOf(levels, students[1]).subList(4, 12));
        List<List<String>> scores = excel("/api/export/score/exportScoreResult");
        assertEquals(4, scores.size());
        // Columns 6 and 7 show the score as entered and as the decimal final score.
        assertEquals(Arrays.asList("92", "92.0"), rowOf(scores, students[0]).subList(6, 8));

        String base = "/api/export/paper/" + workId + "/SC/";
        // Only paper 1 was sampled, so the sample sheet has one data row.
        assertEquals(Arrays.asList(Arrays.asList("科目", "考号", "标准卷档位"), Arrays.asList("色彩", students[0], "A")),
                excel(base + "sample"));
        // The one-click row gives subject, sequence 1, exam number, original B and new C.
        assertEquals(Arrays.asList("色彩", "1", students[1], "B", "C"), excel(base + "oneClick").get(1));
        // 图片丢失的试卷列为错误试卷
        assertTrue(new File("target/upload/images/" + workId + "/SC/11/" + students[1] + ".jpg").delete());
        assertEquals(Arrays.asList(Arrays.asList("姓名", "准考证号", "科目"), Arrays.asList("乙", students[1], "色彩")),
                excel("/api/export/paper"));
        // The count row gives area code, area name, subject plus area, and the 2 papers.
        assertEquals(Arrays.asList("11", "北京考区", "色彩11", "2"), excel("/api/export/works/" + workId + "/papercount").get(1));
        assertEquals(5, excel("/api/export/log/oper", "operType", 1).size());
        List<List<String>> collectLog = excel("/api/export/log/collect");
        // Header plus the single collect log; columns 3 to 5 hold exam number, name and scan type.
        assertEquals(2, collectLog.size());
        assertEquals(Arrays.asList(students[0], "甲", "正常扫描"), collectLog.get(1).subList(3, 6));
    }

    /** 自定义科目 (sys.open.custom-subject): 一位评卷员, 一份缺考卷; 成绩表各列都在表头之下 */
    @Test
    public void customSubjectExportsPutEachColumnUnderItsHeader() throws Exception {
        // Setting is restored in finally even if an assertion fails.
        imageConfig.setCustomSubject(true);
        try {
            admin = admin();
            String name = "自定义-" + System.nanoTime();
            workId = createWork(admin, name);
            String student = examNumber();
            importStudents(admin, workId, new String[]{student, "甲", "北京考区", "11", "第1考场", "北京", "一中"});
            long paper = collect(workId, Subject.CUSTOM, student, null);
            user(admin, workId, Subject.CUSTOM, "MARKER");
            // Marks the only paper as missing, which shows up below as scores 0 and 0.0.
            call(admin, post("/api/score/missing/" + paper));

            List<List<String>> scores = excel("/api/export/score/exportScoreResult");
            // The first header row ends with the work name as the subject column title.
            assertEquals(Arrays.asList("准考证号", "姓名", "考区", "学校", "考场", "生源地", name), scores.get(0));
            // The second header row puts 最终成绩 at index 7, over the "0.0" in the data row.
            assertEquals("最终成绩", scores.get(1).get(7));
            assertEquals(Arrays.asList(student, "甲", "北京考区", "一中", "第1考场", "北京", "0", "0.0"), scores.get(2));
            List<List<String>> levels = excel("/api/export/score/exportLevelResult");
            assertEquals(Arrays.asList("准考证号", "姓名", "考区", "生源地", name), levels.get(0));
            // The level sheet's second header row names the single marker's column with a title
            // ending in 阅卷员.
            assertTrue(levels.get(1).get(4).endsWith("阅卷员"));
        } finally {
            imageConfig.setCustomSubject(false);
        }
    }

    @Test
    public void scoredImagesExportAsFilesPdfAndRotate() throws Exception {
        collected("图片导出-");
        // Scores 88 and 75, so the range 80 to 100 below picks only 甲.
        setScore(admin, papers[0], 88);
        setScore(admin, papers[1], 75);

        // 分数段内的原图导出到服务器目录 (后台线程): 只有考生甲
        call(admin, query("/api/file/image/exportScorePictures", "workId", workId, "imageType", 2, "isWatermark", 0,
                "isResume", 0, "nameRule", 1, "startScore", 80, "endScore", 100, "savePath", "{{workId}}\\{{subject}}"));
        String dir = "target/upload/image-export/score-images/images-no/" + workId + "/SC/";
        // The export runs on a background thread, so the file is awaited before asserting.
        waitFor(new File(dir + students[0] + "-甲.jpg"));
        assertTrue(new File(dir + students[0] + "-甲.jpg").isFile());
        assertFalse(new File(dir + students[1] + "-乙.jpg").exists());

        // The decrypt export takes no score range and writes both photos.
        assertEquals("导出照片成功,共导出了2张照片", call(admin, query("/api/file/image/exportDecryptPictures", "workId", workId,
                "imageType", 2, "areaId", 11, "subject", "SC")));
        assertTrue(new File("target/upload/图片导出/图片解密/" + workId + "/SC/11/images/" + students[1] + ".jpg").isFile());

        // With startScore 88 the first entry is 甲's paper, whose url ends in the plain stored
        // path.
        JSONObject first = JSON.parseArray(call(admin, query("/api/file/image/getExportData", "workId", workId,
                "imageType", 2, "startScore", 88))).getJSONObject(0);
        assertTrue(first.getString("url").endsWith("/images/" + workId + "/SC/11/" + students[0] + ".jpg"));
        byte[] image = download(query("/api/file/image/exportScorePicturesFromCollect", "workId", workId, "imageType", 2,
                "isWatermark", 1, "nameRule", 2, "studentId", first.get("studentId"), "studentName", "甲", "subject", "SC",
                "areaCode", 11, "examNumber", students[0], "score", 88, "idx", 1));
        // The watermarked download keeps the collected scan's width of 800.
        assertEquals(800, ImageIO.read(new ByteArrayInputStream(image)).getWidth());

        // 网页截图合成 PDF: 每张一页
        String png = "data:image/png;base64," + Base64.getEncoder().encodeToString(jpeg(40, 30));
        byte[] pdf = download(post("/api/exportPdf").contentType(JSON_TYPE).content(json(new JSONObject()
                .fluentPut("content", new String[]{png, png, png}))));
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals(3, document.getNumberOfPages());
        }

        // 旋转 90 度: 原图 800x600 变 600x800, 缩略图随之竖放, 处理完队列为 0
        call(admin, query("/api/images/" + papers[0] + "/rotate", "degree", 90));
        // Same bounded poll as in the collection test; a timeout falls through to the size checks.
        for (int i = 0; i < 100 && !"0".equals(call(admin, get("/api/images/process"))); i++) {
            Thread.sleep(100);
        }
        BufferedImage rotated = ImageIO.read(new File("target/upload/images/" + workId + "/SC/11/" + students[0] + ".jpg"));
        // Width and height swap after the 90-degree turn.
        assertEquals(Arrays.asList(600, 800), Arrays.asList(rotated.getWidth(), rotated.getHeight()));
        BufferedImage thumb = ImageIO.read(new File("target/upload/thumbs/" + workId + "/SC/11/" + students[0] + ".jpg"));
        // The thumbnail is only checked to be taller than it is wide.
        assertTrue(thumb.getHeight() > thumb.getWidth());
    }

    @Test
    public void exportsRefuseBadRequests() throws Exception {
        admin = admin();
        // A content entry without a data URL prefix makes the PDF export fail.
        assertEquals("导出失败", refused(post("/api/exportPdf").session(admin).contentType(JSON_TYPE)
                .content("{\"content\":[\"aGVsbG8=\"]}")));
        // This savePath, with a plain folder after the placeholder, is refused with the
        // path-format message.
        assertEquals("文档路径格式不对", refused(query("/api/file/image/exportScorePictures", "workId", 1, "imageType", 2,
                "isWatermark", 0, "isResume", 0, "nameRule", 1, "savePath", "{{workId}}\\exports")));
        // A blank imageType is refused as unselected.
        assertEquals("请选择图片类型", refused(query("/api/file/image/exportDecryptPictures", "workId", 1, "imageType", " ",
                "areaId", 11, "subject", "SC")));
        // imageType 3 is refused; these tests only ever use types 1 and 2.
        assertEquals("图片类型有误", refused(query("/api/file/image/getExportData", "workId", 1, "imageType", 3)));
    }
}
