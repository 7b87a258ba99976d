/*
 * Drives the collection client's HTTP flow through MockMvc. An admin session creates a work and a
 * collector account. The collector logs in, reads candidates and levels, uploads scans and writes
 * collect logs, which the admin's equipment monitor and log queries then read back. Every helper
 * request must answer 200, and fetch turns the absolute image URLs found in responses into local
 * requests. Stored scans are read straight from the directories SystemConfig names, so that disk
 * bytes can be compared with served bytes for both a plain work and an XOR-encoded one.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.activation.FileTypeMap;
import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

/** 采集端流程; 明文图片经 /upload/** 提供, 测试的图片目录在 target/upload 下 */
public class CollectJobTest extends JobTest {

    static {
        // MockServletContext 经 JAF 取 MIME 类型, 类路径上只有 javax.activation-api (无实现类); 给它一张最小的表
        FileTypeMap.setDefaultFileTypeMap(new FileTypeMap() {
            @Override
            public String getContentType(File file) {
                // Delegates to the name lookup so that file and name queries always give the same
                // type.
                return getContentType(file.getName());
            }

            @Override
            public String getContentType(String name) {
                // Only the ".jpg" suffix maps to image/jpeg; every other name, including .jpeg or
                // .png, gets the generic binary type. The scans these tests fetch from /upload are
                // all .jpg files.
                return name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            }
        });
    }

    /**
     * Gives the image, thumbnail and export roots, so tests can read or delete the files the
     * server wrote.
     */
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Used after a rotate attempt to read the paper's stored slice MD5 directly.
     */
    @Autowired
    private PaperRepo paperRepo;

    /**
     * Fails the test on any status other than 200 and returns the raw body; body and fetch build
     * on it, so refusals must go through refused instead.
     */
    private byte[] bytes(RequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    private String body(RequestBuilder request) throws Exception {
        // Decoded as UTF-8 because the compared messages and names are Chinese text.
        return new String(bytes(request), "UTF-8");
    }

    /** 管理端建采集账号 (工作自带的扫描账号是停用的), 采集端以它登录 */
    private JSONObject login(MockHttpSession admin, long workId) throws Exception {
        // A null admin skips account creation, so a second login for the same work reuses the
        // account made earlier. The login name is always "采集" plus the work id, with a fixed
        // password.
        if (admin != null) {
            body(post("/api/admin/users/collect").session(admin).header(ORG, "1").contentType(JSON_TYPE)
                    .content("{\"loginName\":\"采集" + workId + "\",\"password\":\"pw1234\",\"workId\":" + workId + ",\"enabled\":true}"));
        }
        // The parsed login answer supplies examId, imageEnc, userId and subjects to the tests.
        return parse(body(post("/api/user/login").param("loginname", "采集" + workId).param("password", "pw1234")));
    }

    /** 采集端记一条采集日志后, 管理端设备监控看到的该采集员最新图片 */
    private JSONObject logAndMonitor(MockHttpSession admin, long workId, JSONObject login, String examNumber, String manual) throws Exception {
        // Every log names candidate 考生0, subject id 2 and fixed times; only the exam number and
        // the manual flag vary between calls.
        body(post("/api/marklog/saveCollectLog").param("workId", String.valueOf(workId)).param("clientUserId", login.getString("userId"))
                .param("clientUsername", "采集" + workId).param("name", "考生0").param("subjectId", "2").param("examNumber", examNumber)
                .param("manual", manual).param("time", "2024-01-02 10:00:00").param("clientUserLoginTime", "2024-01-02 09:00:00"));
        // Takes the first row of the monitor page, which the tests treat as this collector's
        // latest log.
        return parse(body(get("/api/marklog/equipmentMonitor").session(admin).param("workId", String.valueOf(workId))))
                .getJSONArray("content").getJSONObject(0);
    }

    /** 去掉 http://ip:port 与 ?random=..., 在本程序上取该地址 */
    private byte[] fetch(String url) throws Exception {
        return bytes(get(url.replaceFirst("^http://[^/]+", "").replaceFirst("\\?.*$", "")));
    }

    /**
     * params are name/value pairs read two at a time, so their count must be even. Only the first
     * page of 10 is requested, but totalElements still counts all matches.
     */
    private int logCount(MockHttpSession admin, String type, long workId, String... params) throws Exception {
        MockHttpServletRequestBuilder request = get("/api/marklog/" + type)
                .session(admin).param("workId", String.valueOf(workId)).param("curPage", "0").param("pageSize", "10");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return parse(body(request)).getIntValue("totalElements");
    }

    @Test
    public void collectorLogsInLooksUpCandidatesUploadsScansAndIsMonitored() throws Exception {
        // e1 is listed first among the work's three exam numbers and is the one collected and
        // logged below.
        MockHttpSession admin = admin();
        String e1 = examNumber();
        long workId = work(admin, e1, examNumber(), examNumber());
        JSONObject login = login(admin, workId);
        // The login carries the work id as examId; imageEnc is false because this work never had
        // encryption switched on.
        assertEquals(workId, login.getLongValue("examId"));
        assertFalse(login.getBooleanValue("imageEnc"));
        // 采集端把配置作为 JSON 字符串再编码一次发来
        assertEquals("true", body(post("/api/subject/collect-config").header(ORG, "1").contentType(JSON_TYPE)
                .content("{\"subjectId\":2,\"collectConfig\":" + JSON.toJSONString(JSON.toJSONString("{\"dpi\":300}")) + "}")));
        // A fresh login without creating the account again shows that the double-encoded string
        // came back as an object {"dpi":300} for subject 2.
        assertEquals(300, login(null, workId).getJSONArray("subjects").stream().map(o -> (JSONObject) o)
                .filter(s -> s.getIntValue("subjectId") == 2).findFirst().get().getJSONObject("collectConfig").getIntValue("dpi"));
        assertEquals("A", JSON.parseArray(body(get("/api/level/" + workId))).getString(0));
        // Candidate endpoints here answer with the ORG header alone, without a session.
        assertEquals(2, JSON.parseArray(body(get("/api/exam/listStudents/" + e1).header(ORG, "1"))).size());
        assertEquals(3, JSON.parseArray(body(get("/api/exam/students").header(ORG, "1"))).size());
        // The stored name matches the 考生0 that logAndMonitor sends with every log.
        assertEquals("考生0", parse(body(get("/api/exam/getStudent/" + e1).header(ORG, "1"))).getString("name"));

        // After collecting e1 for SC with level A, the work's SC subject reports stage LEVEL.
        collect(workId, Subject.SC, e1, "A");
        assertTrue(parse(body(get("/api/admin/works/" + workId).session(admin))).getJSONArray("subjects").stream()
                .map(o -> (JSONObject) o).anyMatch(s -> "SC".equals(s.getString("subject")) && "LEVEL".equals(s.getString("stage"))));
        JSONObject seen = logAndMonitor(admin, workId, login, e1, "0");
        // In a plain work the file is named by exam number under work id, subject name and area
        // 11.
        String stored = workId + "/SC/11/" + e1 + ".jpg";
        assertTrue(seen.getString("imgSrc"), seen.getString("imgSrc").contains("/upload/images/" + stored));
        // Disk bytes equal the bytes served through the monitor's imgSrc, so /upload serves the
        // plaintext file unchanged.
        assertArrayEquals(Files.readAllBytes(new File(systemConfig.getImageDir(), stored).toPath()), fetch(seen.getString("imgSrc")));
        // The thumbnail is only checked to decode as an image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(fetch(seen.getString("thumbSrc")))));
        // 无此考生的采集日志 (考生不存在, 无试卷) 作为最新一条: 仍列出该采集员, 不带图片
        JSONObject missing = logAndMonitor(admin, workId, login, examNumber(), "0");
        assertEquals("采集" + workId, missing.getString("createUserName"));
        assertNull(missing.getString("imgSrc"));

        // A window around the logged time plus e1 gives exactly 1; the second log used another
        // exam number and is filtered out.
        assertEquals(1, logCount(admin, "selectCollectMarkLog", workId, "examNumber", e1, "startTime", "2024-01-02", "endTime", "2024-01-03"));
        // A start later than both logs leaves nothing.
        assertEquals(0, logCount(admin, "selectCollectMarkLog", workId, "startTime", "2024-01-03"));
        // 操作日志只列 listTypes 的评卷类操作, 采集不在其中
        assertEquals(0, logCount(admin, "selectMarkLog", workId));
        // listTypes is checked as well, so the zero above comes from COLLECT not being listed.
        assertFalse(body(get("/api/marklog/listTypes").session(admin)).contains("COLLECT"));
    }

    @Test
    public void encryptedWorkKeepsScansXorEncodedAndServesThemDecoded() throws Exception {
        MockHttpSession admin = admin();
        String e1 = examNumber();
        long workId = work(admin, e1);
        // The URL ends at "imageEncrypt=", so appending 1 or 0 sets the flag; the 0 form is reused
        // at the end to show the change is refused.
        String param = "/api/param/collect?packageScan=0&nameRule=0&paperStage=0&workId=" + workId + "&imageEncrypt=";
        // Encryption is turned on before any upload, so the scans below are stored encoded.
        body(post(param + 1).session(admin));
        JSONObject login = login(admin, workId);
        assertTrue(login.getBooleanValue("imageEnc"));

        // Different sizes keep the image and the sheet apart after download.
        byte[] image = jpeg(1600, 1200), sheet = jpeg(1000, 800);
        // "upload" sends the image and "uploadsheet" the sheet, each with the MD5 of exactly the
        // bytes sent.
        for (String form : new String[]{"upload", "uploadsheet"}) {
            byte[] sent = "upload".equals(form) ? image : sheet;
            bytes(fileUpload("/api/file/image/" + form + "/" + workId + "/1/" + e1)
                    .file(new MockMultipartFile("file", e1 + ".jpg", "image/jpeg", sent)).header("md5", DigestUtils.md5Hex(sent)));
        }
        // Registers e1's paper and requires a positive paperId for the score and rotate steps.
        long paperId = parse(body(post("/api/upload/student/1").header(ORG, "1").param("examNumber", e1))).getLongValue("paperId");
        assertTrue(paperId > 0);
        // The work was created with e1 alone, so the first student is e1.
        long studentId = parse(body(get("/api/students").session(admin).param("workId", String.valueOf(workId))))
                .getJSONArray("content").getJSONObject(0).getLongValue("id");
        // In an encrypted work the file name comes from MD5Util over work id, SX ordinal, area
        // "11", exam number and student id, not from the exam number.
        String name = MD5Util.getImageRuleMd5(workId, Subject.SX.ordinal(), "11", e1, studentId) + ".jpg";
        byte[] stored = Files.readAllBytes(new File(systemConfig.getImageDir(), workId + "/SX/11/" + name).toPath());
        // Only the first byte is compared: stored equals sent XOR 0x99, so the file on disk is not
        // the plain JPEG.
        assertEquals((byte) (image[0] ^ 0x99), stored[0]);

        // 加密工作的图片地址指向下载接口 (科目用序号), 下载时解密
        JSONObject seen = logAndMonitor(admin, workId, login, e1, "1");
        // The trailing 1 selects the image, and 3 below selects the sheet; both come back
        // byte-identical to what was sent.
        assertTrue(seen.getString("imgSrc"), seen.getString("imgSrc").contains("/api/file/image/download/" + workId + "/0/" + studentId + "/1"));
        assertArrayEquals(image, fetch(seen.getString("imgSrc")));
        assertArrayEquals(sheet, bytes(get("/api/file/image/download/" + workId + "/0/" + studentId + "/3")));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(fetch(seen.getString("thumbSrc")))));

        // 解密导出: 图片类型 1 为答题卡
        setScore(admin, paperId, 90);
        assertEquals("导出照片成功,共导出了1张照片", body(query("/api/file/image/exportDecryptPictures", "workId", workId,
                "imageType", 1, "areaId", 11, "subject", "SX")));
        // The exported sheet is named by exam number and equals the plain sheet bytes.
        assertArrayEquals(sheet, Files.readAllBytes(new File(systemConfig.getLocalhostPath(),
                "图片导出/图片解密/" + workId + "/SX/11/sheet/" + e1 + ".jpg").toPath()));
        // 缩略图丢失, 旋转失败: 试卷不被当作已旋转保存 (切片 MD5 不变)
        assertTrue(new File(systemConfig.getThumbDir(), workId + "/SX/11/" + name).delete());
        call(admin, query("/api/images/" + paperId + "/rotate", "degree", 90));
        // Polls the queue up to 100 times at 100 ms, about 10 s, until it reports "0"; a timeout
        // ends the loop silently and the assertions run anyway.
        for (int i = 0; i < 100 && !"0".equals(call(admin, get("/api/images/process"))); i++) {
            Thread.sleep(100);
        }
        // The slice MD5 still equals the MD5 of the encoded bytes read before rotating.
        assertEquals(DigestUtils.md5Hex(stored), paperRepo.findOne(paperId).getSliceMD5());
        assertEquals("该评卷工作已有采集数据，不能修改图片是否加密、图片命名规则、试卷档位参数", refused(post(param + 0).session(admin)));
    }

    @Test
    public void scanUploadsAreCheckedAgainstTheCandidatesAndTheSentMd5() throws Exception {
        String e1 = examNumber();
        // The work holds only e1, so any other exam number is unknown to it.
        long workId = work(admin(), e1);
        byte[] image = jpeg(400, 300);
        // slice is the ms-slice upload path for e1; md5 is the digest of exactly image.
        String md5 = DigestUtils.md5Hex(image), slice = "/api/file/ms-slice/" + workId + "/2/" + e1;
        // Each request below breaks one rule only, so each message pins one check; here the file
        // is named after another candidate.
        assertEquals("准考证号与学生不匹配", refused(fileUpload("/api/file/ms-sheet/" + workId + "/2/x")
                .file(new MockMultipartFile("file", examNumber() + ".jpg", "image/jpeg", image)).header("md5", md5)));
        // The .gif name is refused even with the correct MD5.
        assertEquals("file文件格式只能为jpg,jpeg,png", refused(fileUpload(slice)
                .file(new MockMultipartFile("file", e1 + ".gif", "image/gif", image)).header("md5", md5)));
        // No md5 header at all.
        assertEquals("request的md5为空", refused(fileUpload(slice).file(new MockMultipartFile("file", e1 + ".jpg", "image/jpeg", image))));
        assertEquals("图片md5值不一致", refused(fileUpload(slice)
                .file(new MockMultipartFile("file", e1 + ".jpg", "image/jpeg", image)).header("md5", DigestUtils.md5Hex("x"))));
        // The two image endpoints used by the encrypted test reject a wrong MD5 as well.
        for (String form : new String[]{"upload", "uploadsheet"}) {
            assertEquals("图片md5值不一致", refused(fileUpload("/api/file/image/" + form + "/" + workId + "/2/" + e1)
                    .file(new MockMultipartFile("file", e1 + ".jpg", "image/jpeg", image)).header("md5", DigestUtils.md5Hex("x"))));
        }
        // An exam number that was never imported is refused.
        assertEquals("无该考生，请处理", refused(get("/api/exam/getStudent/" + examNumber()).header(ORG, "1")));
    }
}
