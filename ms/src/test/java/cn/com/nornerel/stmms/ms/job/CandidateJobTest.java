/*
 * Tests candidate management for one work: template download and Excel import, search filters and
 * the area/school/room tree, editing and deletion, image upload, row checks on import, related
 * exam numbers, and trial import. Each test first calls newWork, which sets the admin and workId
 * fields that upload, students and studentId read. Files are built either by filling the
 * downloaded POI template or with the base class's xlsx helper. Several tests end by checking that
 * candidates become locked once papers are uploaded or collected.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class CandidateJobTest extends JobTest {

    /**
     * Column order of the related-number import; each relate row below supplies values in this
     * order.
     */
    private static final String[] RELATE_HEADER = {"准考证号", "姓名", "关联考号", "考区名称", "考区代码", "考场", "生源地"};

    @Autowired
    private SystemConfig systemConfig;

    /**
     * Both fields are set only by newWork.
     */
    private MockHttpSession admin;

    private long workId;

    /**
     * Fixed area, code "11", origin and school; only exam number, name and room vary between rows.
     */
    private static String[] row(String examNumber, String name, String room) {
        return new String[]{examNumber, name, "北京考区", "11", room, "北京", "一中"};
    }

    /**
     * Fails unless the status is 200 and returns the raw response text.
     */
    private String body(RequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * Sends the file under part name "file" together with the current workId.
     */
    private MockHttpServletRequestBuilder upload(String url, byte[] file) {
        return fileUpload(url).file("file", file).session(admin).param("workId", String.valueOf(workId));
    }

    /** 考生列表 (每对参数为 名, 值) */
    private JSONObject students(String... params) throws Exception {
        // Extra params are name/value pairs, so an odd count throws on the last name.
        MockHttpServletRequestBuilder request = get("/api/students").session(admin).param("workId", String.valueOf(workId));
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return parse(body(request));
    }

    private long studentId(String examNumber) throws Exception {
        // Filters by startNumber and takes the first row of the page, so it relies on that
        // candidate being listed first.
        return students("startNumber", examNumber).getJSONArray("content").getJSONObject(0).getLongValue("id");
    }

    private void newWork(String name) throws Exception {
        admin = admin();
        // Assigns the shared session and work id; call it before any other helper in a test.
        workId = createWork(admin, name + System.nanoTime());
    }

    @Test
    public void templateFilledInIsImportedSearchedTreedAndCleared() throws Exception {
        newWork("考生-");
        // The downloaded template carries a sample row whose first cell is "5360001".
        XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(mvc.perform(get("/api/import/students").session(admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray()));
        Sheet sheet = wb.getSheetAt(0);
        assertEquals("5360001", sheet.getRow(1).getCell(0).getStringCellValue());
        String e1 = examNumber(), e2 = examNumber();
        String[][] rows = {row(e1, "张一", "第1考场"), row(e2, "张二", "第1考场"), {examNumber(), "李三", "天津考区", "12", "第2考场", "天津", "二中"}};
        for (int r = 0; r < rows.length; r++) {
            // The first data row overwrites the sample row so the sample is not imported as a
            // candidate.
            Row row = r == 0 ? sheet.getRow(1) : sheet.createRow(r + 1);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        wb.write(filled);
        // An empty error list "[]" means every row was imported.
        assertEquals("[]", body(upload("/api/import/students", filled.toByteArray())));

        assertEquals(3, students().getIntValue("totalElements"));
        // The name filter matches by part, so "张" finds 张一 and 张二 but not 李三.
        assertEquals(2, students("studentName", "张").getIntValue("totalElements"));
        // The range includes both ends: e1 to e2 returns both candidates.
        assertEquals(2, students("startNumber", e1, "endNumber", e2).getIntValue("totalElements"));
        assertEquals("李三", students("examRoom", "第2考场").getJSONArray("content").getJSONObject(0).getString("name"));
        // A candidate added by hand with an empty areaName still forms its own node in the tree.
        body(post("/api/students").session(admin).contentType(JSON_TYPE).content("{\"workId\":" + workId + ",\"examNumber\":\""
                + examNumber() + "\",\"name\":\"王四\",\"areaCode\":\"13\",\"areaName\":\"\",\"examRoom\":\"第3考场\",\"school\":\"三中\"}"));
        // The tree groups area, then school, then rooms; each of the three areas is checked as one
        // exact JSON fragment.
        String tree = body(get("/api/students/select/" + workId).session(admin));
        assertTrue(tree, tree.contains("{\"areaCode\":\"13\",\"areaName\":\"\",\"schools\":[{\"rooms\":[\"第3考场\"],\"school\":\"三中\"}]}"));
        assertTrue(tree, tree.contains("{\"areaCode\":\"12\",\"areaName\":\"天津考区\",\"schools\":[{\"rooms\":[\"第2考场\"],\"school\":\"二中\"}]}"));
        assertTrue(tree, tree.contains("{\"areaCode\":\"11\",\"areaName\":\"北京考区\",\"schools\":[{\"rooms\":[\"第1考场\"],\"school\":\"一中\"}]}"));

        // Clearing the work's candidates succeeds here because nothing has been uploaded yet.
        body(delete("/api/students").session(admin).param("workId", String.valueOf(workId)));
        assertEquals(0, students().getIntValue("totalElements"));
    }

    @Test
    public void editDeleteAndManualUploadThenUploadedCandidatesAreLocked() throws Exception {
        newWork("考生改-");
        String e1 = examNumber(), e2 = examNumber(), e3 = examNumber();
        importStudents(admin, workId, row(e1, "张一", "第1考场"), row(e2, "张二", "第1考场"), row(e3, "张三", "第1考场"));
        long id1 = studentId(e1), id2 = studentId(e2);
        // The edit keeps e2's number and moves the candidate to room 9.
        String edited = "{\"name\":\"张二改\",\"examNumber\":\"" + e2 + "\",\"examRoom\":\"第9考场\",\"areaCode\":\"11\",\"areaName\":\"北京考区\"}";
        body(put("/api/students/" + id2).session(admin).contentType(JSON_TYPE).content(edited));
        assertEquals("第9考场", parse(body(get("/api/students/" + id2).session(admin))).getString("examRoom"));
        // Reusing e1's exam number for candidate 2 is refused.
        assertEquals("该考号已存在", refused(put("/api/students/" + id2).session(admin).contentType(JSON_TYPE).content(edited.replace(e2, e1))));
        body(delete("/api/students/" + studentId(e3)).session(admin));
        assertEquals(2, students().getIntValue("totalElements"));

        byte[] image = jpeg(1600, 1200);
        // isManual marks this as a manual upload for subject SM.
        body(fileUpload("/api/students/" + id1).file(new MockMultipartFile("file", "a.jpg", "image/jpeg", image))
                .session(admin).param("subject", "SM").param("isManual", "true"));
        // Files are stored as workId/subject/areaCode/examNumber.jpg under both the image and the
        // thumbnail directories.
        String stored = workId + File.separator + Subject.SM + File.separator + "11" + File.separator + e1 + ".jpg";
        // The stored image must match the upload byte for byte, and the thumbnail must be
        // non-empty.
        assertArrayEquals(image, Files.readAllBytes(new File(systemConfig.getImageDir(), stored).toPath()));
        assertTrue(new File(systemConfig.getThumbDir(), stored).length() > 0);
        // uploadStatus lists SX, SC and SM in that order, with 1 for each uploaded subject.
        assertEquals("SX:0,SC:0,SM:1", parse(body(get("/api/students/" + id1).session(admin))).getString("uploadStatus"));
        // 不是图片的文件: 上传失败, 不算上传
        refused(fileUpload("/api/students/" + id1).file(new MockMultipartFile("file", "b.jpg", "image/jpeg", new byte[]{1, 2}))
                .session(admin).param("subject", "SC"));
        assertEquals("SX:0,SC:0,SM:1", parse(body(get("/api/students/" + id1).session(admin))).getString("uploadStatus"));
        // 参数里没有图片加密值时按不加密存; 同一考生两科同时上传, 两科都记为已上传
        ParamCache.paramMap.get(workId).setImageEncrypt(null);
        // Two threads upload SC and SX for the same candidate at once; the expected "SX:1,SC:1"
        // shows neither status update may overwrite the other.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<?>[] uploads = new Future<?>[2];
        for (int i = 0; i < 2; i++) {
            String subject = i == 0 ? "SC" : "SX";
            uploads[i] = pool.submit(() -> body(fileUpload("/api/students/" + id2).file(new MockMultipartFile("file", "a.jpg",
                    "image/jpeg", image)).session(admin).param("subject", subject)));
        }
        for (Future<?> upload : uploads) {
            // get() rethrows any failure from a worker thread, so a failed upload fails the test.
            upload.get();
        }
        pool.shutdown();
        assertEquals("SX:1,SC:1,SM:0", parse(body(get("/api/students/" + id2).session(admin))).getString("uploadStatus"));

        // Once a subject is uploaded, editing, deleting and clearing are refused, and so is any
        // further student import.
        assertEquals("该考生已上传，无法修改", refused(put("/api/students/" + id1).session(admin).contentType(JSON_TYPE).content(edited.replace(e2, e1))));
        assertEquals("该考生已上传，无法删除", refused(delete("/api/students/" + id1).session(admin)));
        assertEquals("有考生已上传，无法清空", refused(delete("/api/students").session(admin).param("workId", String.valueOf(workId))));
        assertEquals("已有采集数据，不能导入考生数据", refused(upload("/api/import/students", xlsx(STUDENT_HEADER, row(examNumber(), "王五", "第1考场")))));
    }

    @Test
    public void importRowsAreCheckedAndAFaultyFileLeavesNothingBehind() throws Exception {
        newWork("考生错-");
        // Only six columns, so the school is missing.
        String[] missingSchool = {examNumber(), "缺学校", "北京考区", "11", "第1考场", "北京"};
        // The header is row 1, so the second data row is "第3行". The test then expects the valid
        // first row not to be saved either.
        assertEquals("第3行,考生信息缺失", refused(upload("/api/import/students",
                xlsx(STUDENT_HEADER, row(examNumber(), "张一", "第1考场"), missingSchool))));
        assertEquals(0, students().getIntValue("totalElements"));

        // 考区代码为空时取准考证号前两位; 再次导入同一考号即更新该考生
        String e1 = examNumber();
        importStudents(admin, workId, new String[]{e1, "无代码", "北京考区", "", "第1考场", "北京", "一中"});
        importStudents(admin, workId, new String[]{e1, "改名", "北京考区", "", "第2考场", "北京", "一中"});
        assertEquals(1, students().getIntValue("totalElements"));
        JSONObject student = students().getJSONArray("content").getJSONObject(0);
        // Re-importing the same number updated the name and room in place, so the count stays 1.
        assertEquals("11/改名/第2考场", student.getString("areaCode") + "/" + student.getString("name") + "/" + student.getString("examRoom"));

        // 缺考导入: 已有考生标为缺考, 不在库中的不新增
        body(upload("/api/import/students", xlsx(STUDENT_HEADER, row(e1, "改名", "第2考场"), row(examNumber(), "新人", "第1考场")))
                .param("isAbsent", "true"));
        // Exactly one candidate is marked absent, and the total shows that the unknown second row
        // was not added.
        assertEquals(1, students("isAbsent", "true").getIntValue("totalElements"));
        assertEquals(1, students().getIntValue("totalElements"));
    }

    @Test
    public void relatedNumberIsWhatTheCollectClientUsesUntilMarkingStarts() throws Exception {
        newWork("关联-");
        String e1 = examNumber(), related = examNumber();
        importStudents(admin, workId, row(e1, "张一", "第1考场"));
        // Row 2's name mismatches and row 3's exam number is unknown. Errors are joined with ";"
        // and name rows counted from the header as row 1.
        assertEquals("第2行,考生信息与系统数据不匹配;第3行,考生不存在", refused(upload("/api/import/students/relateStudent",
                xlsx(RELATE_HEADER, new String[]{e1, "别人", related, "北京考区", "11", "第1考场", "北京"},
                        new String[]{examNumber(), "张一", related, "北京考区", "11", "第1考场", "北京"}))));
        byte[] relate = xlsx(RELATE_HEADER, new String[]{e1, "张一", related, "北京考区", "11", "第1考场", "北京"});
        assertEquals("[]", body(upload("/api/import/students/relateStudent", relate)));

        // The collect client's lookup by related number carries only the organization header and
        // no session.
        assertEquals("张一", parse(body(get("/api/exam/getStudent/" + related).header(ORG, "1"))).getString("name"));
        // Collecting under the related number with level "B" records SC as uploaded on e1's
        // candidate.
        collect(workId, Subject.SC, related, "B");
        assertEquals("SX:0,SC:1,SM:0", students("startNumber", e1).getJSONArray("content").getJSONObject(0).getString("uploadStatus"));
        // 带涂卡等级的上传使该科进入分档阶段, 此后不能再导入关联考号
        assertEquals("已进入分档或者打分阶段，不能导入关联考生数据", refused(upload("/api/import/students/relateStudent", relate)));
    }

    @Test
    public void trialImportNeedsCollectedPapersOfFullyUploadedCandidates() throws Exception {
        newWork("试评-");
        String e1 = examNumber(), e2 = examNumber();
        importStudents(admin, workId, row(e1, "张一", "第1考场"), row(e2, "张二", "第1考场"));
        // Trial import is refused while the work has no collected papers.
        assertEquals("没有采集数据，不能导入试评数据", refused(upload("/api/import/students/batchAllForTrial",
                xlsx(STUDENT_HEADER, row(e1, "张一", "第1考场"))).param("subject", "SC")));
        // Collecting SC for e1 with no level provides the collected data the next call needs.
        collect(workId, Subject.SC, e1, null);
        // e2 has no uploaded papers, so the trial import names that row and candidate.
        assertEquals("第2行,学生张二未上传完试卷", refused(upload("/api/import/students/batchAllForTrial",
                xlsx(STUDENT_HEADER, row(e2, "张二", "第1考场"))).param("subject", "SC")));
    }
}
