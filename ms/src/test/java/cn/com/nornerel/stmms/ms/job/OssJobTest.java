/*
 * Runs image jobs with OSS storage switched on. The OSS endpoint is an OssServer started once per
 * class on a free port, keeping each object as a file under a temp directory, and pushes go
 * through the ossutil script in ../stubs with OSS_ENDPOINT set. Before each test the injected
 * config beans are copied into spare instances, pointed at that server, and the OSS flag is turned
 * on. After each test the flags are cleared and the saved values copied back, so the changes do
 * not outlive the test in the shared application context. The tests collect, upload, push, rotate,
 * watermark and export images, then check the object files, the local directories and the
 * Attachment records.
 */
package cn.com.nornerel.stmms.ms.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.nornerel.stmms.ms.JobTest;
import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.core.domain.Attachment;
import cn.com.nornerel.stmms.ms.core.repository.AttachmentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.stubs.oss.OssServer;

/** 图片存阿里云OSS (sys.config.imageServer.aliyun-oss: true) 时的作业, 对着 OSS 替身 (stubs/oss-server) 与 ossutil 替身 */
public class OssJobTest extends JobTest {

    /**
     * Temp root under which the server writes each object as bucket/key; object resolves paths
     * against it.
     */
    private static Path oss;

    private static OssServer server;

    @Autowired
    private ImageServerConfig imageServerConfig;

    @Autowired
    private AliYunOssConfig aliYunOssConfig;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private ImageConfig imageConfig;

    @Autowired
    private AttachmentRepo attachmentRepo;

    /**
     * Holds the OSS settings from before each test, which ossOff copies back.
     */
    private final AliYunOssConfig savedOss = new AliYunOssConfig();

    /**
     * Holds the local directory settings, which the upload-push test changes.
     */
    private final SystemConfig savedDirs = new SystemConfig();

    private MockHttpSession admin;

    @BeforeClass
    public static void startOss() throws Exception {
        oss = Files.createTempDirectory("oss");
        // Port 0 lets the server choose a free port, which getPort reports to ossOn.
        server = new OssServer(0, oss);
        server.start();
    }

    @AfterClass
    public static void stopOss() {
        server.stop();
    }

    /** 开 OSS, 指向替身; 各图片目录在 OSS 上的位置与本机目录同名 (如程序的配置 upload/images 与 oss://.../stmms/upload/images/) */
    @Before
    public void ossOn() throws Exception {
        // The current values must be copied before anything below changes them.
        BeanUtils.copyProperties(aliYunOssConfig, savedOss);
        BeanUtils.copyProperties(systemConfig, savedDirs);
        String endpoint = "http://127.0.0.1:" + server.getPort();
        aliYunOssConfig.setEndpoint(endpoint);
        // Base address for browser-facing object URLs: the endpoint followed by the bucket name.
        aliYunOssConfig.setUrl(endpoint + "/stmms-bucket");
        aliYunOssConfig.setUtil(ossutil(endpoint));
        // The OSS dirs are derived from the current local dirs, so they must be rebuilt whenever
        // those change.
        ossDirs();
        imageServerConfig.setAliyunOss(true);
        admin = admin();
    }

    @After
    public void ossOff() {
        // customSubject is reset here because the watermark test turns it on.
        imageServerConfig.setAliyunOss(false);
        imageConfig.setCustomSubject(false);
        BeanUtils.copyProperties(savedOss, aliYunOssConfig);
        BeanUtils.copyProperties(savedDirs, systemConfig);
    }

    private static String ossutil(String endpoint) {
        // Command prefix for directory pushes: env sets OSS_ENDPOINT, the script path is made
        // absolute from the working directory, and cp -r follows.
        return "env OSS_ENDPOINT=" + endpoint + " " + new File("../stubs/ossutil").getAbsolutePath() + " cp -r";
    }

    private void ossDirs() {
        aliYunOssConfig.setImageDir("oss://stmms-bucket/stmms/" + systemConfig.getImageDir() + "/");
        aliYunOssConfig.setThumbDir("oss://stmms-bucket/stmms/" + systemConfig.getThumbDir() + "/");
        aliYunOssConfig.setSheetDir("oss://stmms-bucket/stmms/" + systemConfig.getSheetDir() + "/");
        aliYunOssConfig.setWatermark("oss://stmms-bucket/stmms/" + systemConfig.getWatermark() + "/");
    }

    /** OSS 上的对象 (替身把它存为文件): 目录 + 工作/科目/考区/文件名 */
    private Path object(String dir, String key) {
        // Uses the same bucket/stmms prefix as ossDirs, so the file found here is the object a job
        // wrote to that dir.
        return oss.resolve("stmms-bucket/stmms/" + dir + "/" + key);
    }

    private long studentId(long workId, String examNumber) throws Exception {
        // Only the first page of the work's students is searched; get throws if the exam number is
        // not on it.
        return parse(call(admin, query("/api/students", "workId", workId))).getJSONArray("content").stream()
                .map(o -> (JSONObject) o).filter(s -> examNumber.equals(s.getString("examNumber"))).findFirst().get()
                .getLongValue("id");
    }

    @Test
    public void scansFromTheCollectClientLandInOssAndAreRecordedAsAttachments() throws Exception {
        String e1 = examNumber(), e2 = examNumber();
        long workId = work(admin, e1, e2);
        collect(workId, Subject.SC, e1, null);
        // Object keys are work/SC/11/exam number.jpg.
        String key = workId + "/SC/11/" + e1 + ".jpg";
        // Sheet and image objects must equal the collected 800x600 JPEG, the thumbnail only has to
        // decode, and none of the three may remain in its local dir.
        assertArrayEquals(jpeg(800, 600), Files.readAllBytes(object(systemConfig.getSheetDir(), key)));
        assertArrayEquals(jpeg(800, 600), Files.readAllBytes(object(systemConfig.getImageDir(), key)));
        assertNotNull(ImageIO.read(object(systemConfig.getThumbDir(), key).toFile()));
        for (String dir : new String[]{systemConfig.getSheetDir(), systemConfig.getImageDir(), systemConfig.getThumbDir()}) {
            assertFalse(dir, new File(dir, key).exists());
        }
        Attachment sheet = attachmentRepo.findByWorkIdAndSubjectAndFileTypeAndExamNumber(workId, "SC", "SHEET", e1);
        // The sheet attachment records success for both the upload and the local delete, and its
        // object key is stmms/, then the sheet dir, then the key.
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "stmms/" + systemConfig.getSheetDir() + "/" + key),
                Arrays.asList(sheet.getOssStatus(), sheet.getDeleteStatus(), sheet.getObjectKey()));

        // OSS 连不上: 图片留在本机, 附件记为失败
        aliYunOssConfig.setEndpoint("http://127.0.0.1:1");
        // Only the endpoint is changed, so collection still succeeds: e2's image stays in the
        // local image dir and its IMAGE attachment records FAIL with a message.
        collect(workId, Subject.SC, e2, null);
        assertTrue(new File(systemConfig.getImageDir(), workId + "/SC/11/" + e2 + ".jpg").isFile());
        Attachment image = attachmentRepo.findByWorkIdAndSubjectAndFileTypeAndExamNumber(workId, "SC", "IMAGE", e2);
        assertEquals("FAIL", image.getOssStatus());
        assertNotNull(image.getOssFailMsg());
    }

    @Test
    public void ossUploadPushesTheWorksFoldersAndEncryptedScansAreServedDecodedFromOss() throws Exception {
        String e1 = examNumber(), e2 = examNumber();
        long workId = work(admin, e1, e2);
        // Turns imageEncrypt on for this work; the downloads at the end must still match the
        // uploaded bytes.
        call(admin, post("/api/param/collect?packageScan=0&nameRule=0&paperStage=0&imageEncrypt=1&workId=" + workId));
        // ossutil 上传整个图片目录: 让本工作的图片单独成目录
        String root = "target/oss-upload-" + workId;
        // ossDirs is called again after these changes so that the OSS dirs follow the new local
        // roots.
        systemConfig.setImageDir(root + "/images");
        systemConfig.setThumbDir(root + "/thumbs");
        systemConfig.setSheetDir(root + "/sheet");
        ossDirs();
        byte[] image = jpeg(600, 400), sheet = jpeg(800, 600);
        // Uploads e1's image and sheet and then e2's image. upload sends the 600x400 image and
        // uploadsheet the 800x600 sheet, each with its MD5 in the md5 header.
        for (String[] upload : new String[][]{{"upload", e1}, {"uploadsheet", e1}, {"upload", e2}}) {
            byte[] bytes = "upload".equals(upload[0]) ? image : sheet;
            call(admin, fileUpload("/api/file/image/" + upload[0] + "/" + workId + "/1/" + upload[1])
                    .file(new MockMultipartFile("file", upload[1] + ".jpg", "image/jpeg", bytes)).header("md5", DigestUtils.md5Hex(bytes)));
        }
        // 推送失败 (OSS 连不上): 本机目录保留
        aliYunOssConfig.setUtil(ossutil("http://127.0.0.1:1"));
        // The push endpoint answers "true" or "false"; with ossutil aimed at port 1 it answers
        // false and leaves the local images folder in place.
        assertEquals("false", call(admin, get("/api/oss/upload/" + workId)));
        assertTrue(new File(root + "/images/" + workId).isDirectory());

        aliYunOssConfig.setUtil(ossutil("http://127.0.0.1:" + server.getPort()));
        // After a successful push, this work's folder is gone from the images, thumbs and sheet
        // dirs.
        assertEquals("true", call(admin, get("/api/oss/upload/" + workId)));
        for (String dir : new String[]{"images", "thumbs", "sheet"}) {
            assertFalse(dir, new File(root + "/" + dir + "/" + workId).exists());
        }
        // The download path ends with the student id and a type number: 1 must return the uploaded
        // image and 3 the uploaded sheet.
        String download = "/api/file/image/download/" + workId + "/0/" + studentId(workId, e1) + "/";
        assertArrayEquals(image, mvc.perform(get(download + 1)).andReturn().getResponse().getContentAsByteArray());
        assertArrayEquals(sheet, mvc.perform(get(download + 3)).andReturn().getResponse().getContentAsByteArray());
    }

    @Test
    public void rotationRotatesTheOssCopiesAndKeepsABackupOfTheOriginal() throws Exception {
        String e1 = examNumber();
        long workId = work(admin, e1);
        long paperId = collect(workId, Subject.SC, e1, null);
        // Rotation runs in the background; /api/images/process is polled until it answers "0", for
        // up to about ten seconds.
        call(admin, query("/api/images/" + paperId + "/rotate", "degree", 90));
        for (int i = 0; i < 100 && !"0".equals(call(admin, get("/api/images/process"))); i++) {
            Thread.sleep(100);
        }
        Path dir = object(systemConfig.getImageDir(), workId + "/SC/11");
        BufferedImage rotated = ImageIO.read(dir.resolve(e1 + ".jpg").toFile());
        // A 90-degree turn swaps the sides, so the 800x600 original becomes 600 wide and 800 high.
        assertEquals(Arrays.asList(600, 800), Arrays.asList(rotated.getWidth(), rotated.getHeight()));
        try (Stream<Path> files = Files.list(dir)) {
            // The backup is the first file in the same OSS folder whose name starts with the exam
            // number and an underscore, and it must hold the original bytes.
            Path backup = files.filter(f -> f.getFileName().toString().startsWith(e1 + "_")).findFirst().get();
            assertArrayEquals(jpeg(800, 600), Files.readAllBytes(backup));
        }
        BufferedImage thumb = ImageIO.read(object(systemConfig.getThumbDir(), workId + "/SC/11/" + e1 + ".jpg").toFile());
        // The thumbnail must be taller than wide as well, and no local copy of the image may
        // remain.
        assertTrue(thumb.getHeight() > thumb.getWidth());
        assertFalse(new File(systemConfig.getImageDir(), workId + "/SC/11/" + e1 + ".jpg").exists());
    }

    @Test
    public void watermarkingPutsTheMarkedImagesIntoOss() throws Exception {
        String e1 = examNumber();
        long workId = work(admin, e1);
        setScore(admin, collect(workId, Subject.SC, e1, null), 88);
        // customSubject is switched on for the watermark run; ossOff switches it off again.
        imageConfig.setCustomSubject(true);
        call(admin, post("/api/score/watermark").param("workId", String.valueOf(workId)));
        JSONObject progress = null;
        // Starting from null forces at least one progress read; polling then continues while
        // watermarking is true, up to 100 reads.
        for (int i = 0; i < 100 && (progress == null || progress.getBooleanValue("watermarking")); i++) {
            Thread.sleep(100);
            progress = parse(call(admin, query("/api/score/watermark", "workId", workId)));
        }
        assertEquals(1, progress.getIntValue("watermarkFinished"));
        Path marked = object(systemConfig.getWatermark(), workId + "/SC/11/" + e1 + ".jpg");
        // The marked object keeps the 800-pixel width, but its bytes must differ from the
        // collected JPEG.
        assertEquals(800, ImageIO.read(marked.toFile()).getWidth());
        assertFalse(Arrays.equals(jpeg(800, 600), Files.readAllBytes(marked)));
    }

    @Test
    public void scorePictureExportsReadTheImagesFromOss() throws Exception {
        String e1 = examNumber(), e2 = examNumber();
        long workId = work(admin, e1, e2);
        setScore(admin, collect(workId, Subject.SC, e1, null), 88);
        setScore(admin, collect(workId, Subject.SC, e2, null), 75);

        // Sheets (imageType 1) are exported without watermark for scores 80 to 100, so e1 at 88 is
        // exported and e2 at 75 is not. {{workId}} in savePath becomes the work-id folder seen in
        // the expected path.
        call(admin, query("/api/file/image/exportScorePictures", "workId", workId, "imageType", 1, "isWatermark", 0,
                "isResume", 0, "nameRule", 1, "startScore", 80, "endScore", 100, "savePath", "{{workId}}"));
        File exported = new File(systemConfig.getLocalhostPath() + "/image-export/score-images/sheet-no/" + workId + "/" + e1 + "-考生0.jpg");
        // The export file appears asynchronously, so it is polled for up to about ten seconds.
        for (int i = 0; i < 100 && !exported.isFile(); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(jpeg(800, 600), Files.readAllBytes(exported.toPath()));
        assertFalse(new File(exported.getParent(), e2 + "-考生1.jpg").exists());

        // 浏览器导出: 列表给出 OSS 上的地址, 单张带分数水印
        JSONObject first = JSON.parseArray(call(admin, query("/api/file/image/getExportData", "workId", workId,
                "imageType", 2, "startScore", 88))).getJSONObject(0);
        // The listed URL is read straight from the OSS server over HTTP and must be the unmarked
        // original.
        try (InputStream in = new URL(first.getString("url")).openStream()) {
            assertArrayEquals(jpeg(800, 600), StreamUtils.copyToByteArray(in));
        }
        // Exporting one picture with isWatermark 1 must still return an image 800 pixels wide.
        byte[] image = mvc.perform(query("/api/file/image/exportScorePicturesFromCollect", "workId", workId, "imageType", 2,
                "isWatermark", 1, "nameRule", 2, "studentId", first.get("studentId"), "studentName", "考生0", "subject", "SC",
                "areaCode", 11, "examNumber", e1, "score", 88, "idx", 1).session(admin)).andReturn().getResponse().getContentAsByteArray();
        assertEquals(800, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
    }
}
