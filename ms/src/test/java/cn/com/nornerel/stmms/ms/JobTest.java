/*
 * Abstract base for end-to-end tests that run the whole Spring Boot application through MockMvc
 * against a local MariaDB test database, with upload directories under target. Helpers build on
 * one another: admin login, then creating and activating a work, importing students, uploading
 * papers, creating users, grouping markers and advancing stages, and finally marking and scoring.
 * Exam numbers come from a static counter seeded by the clock so they stay unique in a database
 * that keeps data between runs. loginAs only works for users created earlier in the same test
 * instance.
 */
package cn.com.nornerel.stmms.ms;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

/**
 * 作业测试基类: 整个程序 + MockMvc, 连本机 MariaDB 的测试库 (-Dtest.db 可换库名)
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/${test.db:stmms_test}?createDatabaseIfNotExist=true",
        "sys.config.imageDir=target/upload/images", "sys.config.thumbDir=target/upload/thumbs",
        "sys.config.sheetDir=target/upload/sheet", "sys.config.watermark=target/upload/watermark",
        "sys.config.localhostPath=target/upload", "spring.resources.static-locations=file:target/upload/" })
@AutoConfigureMockMvc
public abstract class JobTest {

    // Provided by AutoConfigureMockMvc; requests run in-process with no server.
    @Autowired
    protected MockMvc mvc;

    // The application's own RandomUtil bean, so createWork can watch the pool it fills.
    @Autowired
    protected RandomUtil randomUtil;

    // Header carrying the organization; these helpers always send 1.
    protected static final String ORG = "organizationId";

    /** 以网页端方式登录 (表单参数), 返回带 token 的会话 */
    protected MockHttpSession login(String loginName, String password) throws Exception {
        // A fresh session per login; later calls pass this object back to stay logged in.
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/api/login").session(session).param("loginName", loginName).param("password", password))
                .andExpect(status().isOk());
        return session;
    }

    protected MockHttpSession admin() throws Exception {
        return login("admin", "admin123");
    }

    /** 以 JSON 发出请求体 */
    protected static String json(Object o) {
        return JSON.toJSONString(o);
    }

    protected static JSONObject parse(String s) {
        return JSON.parseObject(s);
    }

    protected static final MediaType JSON_TYPE = MediaType.APPLICATION_JSON_UTF8;

    /** 新建一个评卷工作(机构1)并激活, 等它的随机数池生成好, 返回工作id */
    protected long createWork(MockHttpSession admin, String name) throws Exception {
        long workId = newWork(admin, name);
        // PATCH activates the work; the GET only has to return 200.
        mvc.perform(patch("/api/admin/works/" + workId).session(admin)).andExpect(status().isOk());
        mvc.perform(get("/api/admin/works/" + workId).session(admin)).andExpect(status().isOk());
        // Polls up to 300 times at 100 ms, about 30 seconds, then returns even if the pool never
        // appeared.
        for (int i = 0; i < 300 && randomUtil.getRandomMap().get(workId) == null; i++) {
            Thread.sleep(100);
        }
        return workId;
    }

    /** 考生表: 每行 准考证号, 姓名, 考区名称, 考区代码, 考场, 生源地, 学校 */
    protected static byte[] xlsx(String[] header, String[]... rows) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        // Row 0 is the header and data rows follow; arraycopy copies only the row references.
        String[][] all = new String[rows.length + 1][];
        all[0] = header;
        System.arraycopy(rows, 0, all, 1, rows.length);
        for (int r = 0; r < all.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < all[r].length; c++) {
                // Every cell, numbers included, is written as text.
                row.createCell(c).setCellValue(all[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        return out.toByteArray();
    }

    protected static final String[] STUDENT_HEADER = {"准考证号", "姓名", "考区名称", "考区代码", "考场", "生源地", "学校"};

    // Millis mod 10^9, times 10: for example 123456789 becomes 1234567890, so the first number
    // issued is "111234567891".
    private static final AtomicLong EXAM_NUMBERS = new AtomicLong(System.currentTimeMillis() % 1000000000L * 10);

    /** 全库唯一的准考证号(测试库跨次运行保留数据); 前两位为考区代码 11 */
    protected static String examNumber() {
        // incrementAndGet is atomic, so parallel tests in one JVM still get distinct numbers.
        return "11" + EXAM_NUMBERS.incrementAndGet();
    }

    /** 导入考生(关联考号默认为准考证号, 采集端按它查考生) */
    protected void importStudents(MockHttpSession admin, long workId, String[]... students) throws Exception {
        mvc.perform(fileUpload("/api/import/students").file("file", xlsx(STUDENT_HEADER, students)).session(admin)
                .param("workId", String.valueOf(workId))).andExpect(status().isOk());
    }

    /** 激活一个新工作并导入考生 (考区 11); 返回工作id */
    protected long work(MockHttpSession admin, String... examNumbers) throws Exception {
        // nanoTime keeps the name unique, which matters because newWork finds the id by name.
        long workId = createWork(admin, "采集-" + System.nanoTime());
        String[][] rows = new String[examNumbers.length][];
        for (int i = 0; i < rows.length; i++) {
            // Each student gets area code 11; the first two rows go in room 1 and the rest in room
            // 2.
            rows[i] = new String[]{examNumbers[i], "考生" + i, "北京考区", "11", i < 2 ? "第1考场" : "第2考场", "北京", "一中"};
        }
        importStudents(admin, workId, rows);
        return workId;
    }

    protected static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A filled rectangle over the central half keeps the image from being blank.
        image.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** 采集端上传一份试卷(明文存图): 原图, 切片, 再交考生信息(level 非空时带涂卡等级); 返回试卷id */
    protected long collect(long workId, Subject subject, String examNumber, String level) throws Exception {
        // The URL id is the enum ordinal plus one, so it follows Subject's declaration order: the
        // first constant is 1.
        int subjectId = subject.ordinal() + 1;
        byte[] image = jpeg(800, 600);
        // The hex MD5 of the exact bytes is sent in the md5 header for both the sheet and the
        // slice upload.
        String md5 = DigestUtils.md5Hex(image);
        mvc.perform(fileUpload("/api/file/ms-sheet/" + workId + "/" + subjectId + "/" + examNumber)
                .file(new MockMultipartFile("file", examNumber + ".jpg", "image/jpeg", image)).header("md5", md5))
                .andExpect(status().isOk());
        mvc.perform(fileUpload("/api/file/ms-slice/" + workId + "/" + subjectId + "/" + examNumber)
                .file(new MockMultipartFile("file", examNumber + ".jpg", "image/jpeg", image)).header("md5", md5))
                .andExpect(status().isOk());
        // A null level is sent as an empty string; the paper id is read from the paperId field of
        // the response.
        String body = mvc.perform(post("/api/upload/student/" + subjectId).header(ORG, "1")
                .param("examNumber", examNumber).param("level", level == null ? "" : level))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return parse(body).getLongValue("paperId");
    }

    /** 新建评卷工作(机构1)但不激活(不生成随机数池), 返回工作id */
    protected long newWork(MockHttpSession admin, String name) throws Exception {
        mvc.perform(post("/api/admin/works").session(admin).header(ORG, "1").contentType(JSON_TYPE)
                .content("{\"name\":\"" + name + "\"}")).andExpect(status().isOk());
        // Lists organization 1's works and takes the first with this name; get() throws if none
        // matches.
        return JSON.parseArray(mvc.perform(get("/api/admin/works").session(admin).header(ORG, "1")).andReturn()
                .getResponse().getContentAsString()).stream().map(o -> (JSONObject) o)
                .filter(w -> name.equals(w.getString("name"))).findFirst().get().getLongValue("id");
    }

    /** 请求须被拒绝: 返回接口抛出的异常(最内层)的消息 */
    protected String refused(RequestBuilder request) {
        // Walks the cause chain to the innermost exception; a request that ends without throwing,
        // whatever its status, counts as accepted.
        try {
            mvc.perform(request);
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            return cause.getMessage();
        }
        throw new AssertionError("request was accepted");
    }

    /** GET 请求, 参数按 名, 值, 名, 值 ... 给出 */
    protected static MockHttpServletRequestBuilder query(String url, Object... params) {
        MockHttpServletRequestBuilder request = get(url);
        // Reads params in name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(String.valueOf(params[i]), String.valueOf(params[i + 1]));
        }
        return request;
    }

    /** 以 session 发出请求, 要求 200, 返回响应正文 */
    protected String call(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.session(session)).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString();
    }

    /** 成绩修改接口给试卷定分 */
    protected void setScore(MockHttpSession admin, long paperId, Object score) throws Exception {
        // Sends {"score": score} and requires 200.
        call(admin, put("/api/score/update/" + paperId).contentType(JSON_TYPE).content(json(new JSONObject()
                .fluentPut("score", score))));
    }

    // Per test instance, so ids from another test method are not found here.
    private final Map<Long, String> loginNames = new HashMap<>();

    /** 经管理员接口建账号(评卷员/科组长可分档打分, 复评专家走专家接口), 返回其id; 密码 123456 */
    protected long user(MockHttpSession admin, long workId, Subject subject, String role) throws Exception {
        return user(admin, workId, subject, role, "ALLOW_ALL");
    }

    /** 同上, 指定评卷权限(为 null 时不传) */
    protected long user(MockHttpSession admin, long workId, Subject subject, String role, String markRight)
            throws Exception {
        // Reusing the exam-number counter makes login names unique across runs.
        String loginName = "u" + examNumber();
        // Inspectors are created and listed through their own endpoint; every other role uses the
        // users endpoint.
        String url = "INSPECTOR".equals(role) ? "/api/admin/inspectors" : "/api/admin/users";
        call(admin, post(url).header(ORG, "1").contentType(JSON_TYPE).content(json(new JSONObject()
                .fluentPut("loginName", loginName).fluentPut("password", "123456").fluentPut("name", loginName)
                .fluentPut("workId", workId).fluentPut("subject", subject).fluentPut("role", role)
                .fluentPut("markRight", markRight).fluentPut("weight", 1))));
        // Finds the new account by listing users for the work, subject and role, then matching the
        // login name.
        long id = JSON.parseArray(call(admin, query(url, "workId", workId, "subject", subject, "role", role))).stream()
                .map(o -> (JSONObject) o).filter(u -> loginName.equals(u.getString("loginName"))).findFirst().get()
                .getLongValue("id");
        loginNames.put(id, loginName);
        return id;
    }

    /** 以 user(..) 建的账号登录 */
    protected MockHttpSession loginAs(long userId) throws Exception {
        // An id not created through user(..) gives a null login name.
        return login(loginNames.get(userId), "123456");
    }

    /** 管理员把评卷员编为一组 (subjectId 为 "工作id-科目"), 返回组id */
    protected long markerGroup(MockHttpSession admin, String subjectId, String name, long... markerIds)
            throws Exception {
        JSONArray markers = new JSONArray();
        for (long id : markerIds) {
            markers.add(new JSONObject().fluentPut("id", id));
        }
        return parse(call(admin, post("/api/marksubjects/" + subjectId + "/markergroups").contentType(JSON_TYPE)
                .content(json(new JSONObject().fluentPut("name", name).fluentPut("markers", markers)))))
                .getLongValue("id");
    }

    /** 把评卷员编为一组, 推进科目到下一阶段(body 为推进参数) */
    protected void nextStage(MockHttpSession admin, long workId, Subject subject, String body, long... markerIds)
            throws Exception {
        // Each call creates another group named 组 before advancing.
        markerGroup(admin, workId + "-" + subject.name(), "组", markerIds);
        call(admin, patch("/api/marksubjects/" + workId + "-" + subject.name()).contentType(JSON_TYPE).content(body));
    }

    /** 评卷员登录, 按试卷id顺序给自己本阶段的任务依次评 results (LEVEL 为档位, SCORE 为分数) */
    protected void mark(long markerId, long workId, Subject subject, String stage, String... results) throws Exception {
        MockHttpSession session = loginAs(markerId);
        // Uses the first question returned for the work and subject.
        long questionId = JSON.parseArray(call(session, query("/api/questions", "workId", workId, "subject", subject)))
                .getJSONObject(0).getLongValue("id");
        JSONArray tasks = parse(call(session, query("/api/marktasks", "markerId", markerId, "workId", workId, "stage",
                stage, "questionId", questionId, "size", 100))).getJSONArray("content");
        // Sorting by paperId makes results[i] go to the i-th paper in id order; more results than
        // tasks throws.
        tasks.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("paperId"), ((JSONObject) b).getLongValue("paperId")));
        for (int i = 0; i < results.length; i++) {
            call(session, patch("/api/marktasks/" + tasks.getJSONObject(i).getLongValue("id")).contentType(JSON_TYPE)
                    .content(json(new JSONObject().fluentPut("stage", stage).fluentPut("result", results[i]))));
        }
    }

    /** 分档之后进入打分: 评卷员编组, 各档任务一次发布, 评卷员按试卷id顺序打 scores */
    protected void score(MockHttpSession admin, long workId, Subject subject, long markerId, String... scores)
            throws Exception {
        nextStage(admin, workId, subject, "{}", markerId);
        String markSubject = "/api/marksubjects/" + workId + "-" + subject.name();
        JSONArray settings = JSON.parseArray(call(admin, get(markSubject + "/scoreProgress")));
        // Setting taskCount to totalCount for each entry publishes every task of every level in
        // one request.
        settings.forEach(o -> ((JSONObject) o).put("taskCount", ((JSONObject) o).getIntValue("totalCount")));
        call(admin, post(markSubject + "/publishScore").contentType(JSON_TYPE)
                .content(json(new JSONObject().fluentPut("taskList", settings))));
        mark(markerId, workId, subject, "SCORE", scores);
    }
}
