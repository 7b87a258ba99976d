/*
 * REST endpoints under "api" for a scanning client and for image export, all built on one active
 * work per organization, looked up from the "organizationId" header or taken from a path or
 * request parameter. Login checks the account and returns the active work with its subjects. The
 * student endpoints list the default-trial students, and the upload endpoints record papers or
 * write images, thumbnails and sheets under directories keyed by work, subject and area code, then
 * compare the stored bytes with an MD5 request header. Download and export endpoints find the same
 * files on local disk or in OSS, as chosen by imageServerConfig.isAliyunOss(), and may stamp a
 * score watermark from createWaterImage. File names come from MD5Util.getImageRuleMd5 of work,
 * subject ordinal, area code, exam number and student id, and the static paramMap cache supplies
 * each work's name rule and image-encryption flag. Bulk score exports run on the shared ten-thread
 * executor after the request has returned.
 */
package cn.com.nornerel.stmms.ms.collect.api;

import cn.com.nornerel.stmms.ms.accesscontrol.config.LoginConfig;
import cn.com.nornerel.stmms.ms.admin.service.DataUploadService;
import cn.com.nornerel.stmms.ms.collect.dto.CollectStuDTO;
import cn.com.nornerel.stmms.ms.collect.dto.CollectSubjectDTO;
import cn.com.nornerel.stmms.ms.collect.dto.LoginDTO;
import cn.com.nornerel.stmms.ms.collect.util.OssUploadUtil;
import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageCompressionConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.constant.SystemConstant;
import cn.com.nornerel.stmms.ms.commons.utils.CommandUtil;
import cn.com.nornerel.stmms.ms.commons.utils.FileUtil;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.commons.utils.OssUtil;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.commons.utils.image.ImageCompression;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.ParamSettingRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.assertj.core.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static cn.com.nornerel.stmms.ms.core.cache.ParamCache.paramMap;

/**
 * <p>
 * 〈阅卷采集端接口〉
 * </p>
 *
 */
@RestController
@RequestMapping("api")
public class CollectApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectApi.class);

    /**
     * Labels passed to ossUploadUtil.ossUpload to say which kind of image is being sent: the
     * original sheet, the thumbnail, or the sliced image.
     */
    private static final String SHEET = "SHEET";
    private static final String THUMB = "THUMB";
    private static final String IMAGE = "IMAGE";

    @Autowired
    private LoginConfig loginConfig;

    @Autowired
    private WorkRepo workRepo;

    @Autowired
    private StudentRepo studentRepo;

    @Autowired
    private MarkUserRepo markUserRepo;

    @Autowired
    private MarkSubjectRepo markSubjectRepo;

    @Autowired
    private ParamSettingRepo paramSettingRepo;

    @Autowired
    private DataUploadService dataUploadService;

    @Autowired
    private LevelRepo levelRepo;

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private ImageCompressionConfig compressionConfig;

    @Autowired
    ImageConfig imageConfig;

    /**
     * Supplies the external upload command and the remote directories used by ossUpload, and the
     * public URL prefix that getExportData puts in front of OSS image links.
     */
    @Resource
    AliYunOssConfig aliYunOssConfig;

    @Autowired
    SqlUtil sqlUtil;

    /**
     * Runs the hand-built SQL of the export endpoints. Each row comes back as a map keyed by the
     * column aliases in the SELECT clause, such as "studentId" or "areaCode".
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Pushes freshly saved images to OSS after the MD5 check passes, and gives imageDownload an
     * input stream when OSS is enabled.
     */
    @Autowired
    OssUploadUtil ossUploadUtil;

    /**
     * Downloads an OSS object into a local file. Both score exports use the returned File as the
     * source for watermarking or as the finished export.
     */
    @Autowired
    OssUtil ossUtil;

    /**
     * isAliyunOss() decides whether downloads and exports read OSS keys or local paths. getDir()
     * is the first OSS key segment, and getImageServer() is the base of the local image URLs built
     * in getExportData.
     */
    @Autowired
    ImageServerConfig imageServerConfig;

    /**
     * Pool of ten threads shared by every exportScorePictures call. Tasks submitted there run
     * after the HTTP request has already returned, so more than ten rows simply queue up.
     */
    ExecutorService executors = Executors.newFixedThreadPool(10);

    /**
     * 登录
     *
     * @param loginname
     * @param password
     * @return
     * @throws Exception
     */
    @RequestMapping("user/login")
    public LoginDTO login(@RequestParam String loginname, @RequestParam String password) throws Exception {
        LoginDTO loginDTO = null;
        Work activeWork = null;

        // The checks run in this order: the account exists, it is enabled, its role is COLLECTOR
        // or ADMIN, and the password matches. The first failing check throws a RuntimeException
        // whose message is sent back. The password is compared by exact string equality with the
        // stored value, so the client must send it in the same form it is stored.
        MarkUser markUser = markUserRepo.findByLoginName(loginname);
        if (Objects.isNull(markUser)) {
            throw new RuntimeException("账号不存在");
        }
        if (!markUser.isEnabled()) {
            throw new RuntimeException("账号已禁用");
        }
        if (!(Objects.equals(Role.COLLECTOR, markUser.getRole())
                || Objects.equals(Role.ADMIN, markUser.getRole()))) {
            throw new RuntimeException("非采集端账号或者机构管理员账号");
        }
        if (!Objects.equals(markUser.getPassword(), password)) {
            throw new RuntimeException("密码错误");
        }

        // Each organization has at most one active work in this lookup. If none is found, a
        // checked Exception is thrown rather than a RuntimeException.
        activeWork = workRepo.findByActiveTrueAndOrganizationId(markUser.getOrganizationId());
        if (Objects.isNull(activeWork)) {
            throw new Exception("没有work");
        }
        // A collector account is bound to a single work and may only log in while that work is
        // active. Admin accounts skip this check.
        if (Objects.equals(Role.COLLECTOR, markUser.getRole())
                && !Objects.equals(markUser.getWorkId(), activeWork.getId())) {
            throw new RuntimeException("此采集账号与当前工作文件夹不匹配");
        }

        loginDTO = new LoginDTO();
        loginDTO.setOrganizationId(activeWork.getOrganizationId());
        loginDTO.setUserId(markUser.getId());
        loginDTO.setExamId(activeWork.getId());
        loginDTO.setExamName(activeWork.getName());
        // The client is told to expect encrypted images when the cached setting imageEncrypt
        // equals 1. If paramMap has no entry for the work, this line throws a
        // NullPointerException.
        loginDTO.setImageEnc(Objects.equals(paramMap.get(activeWork.getId()).getImageEncrypt(), 1));

        final List<CollectSubjectDTO> collectSubjectDTOs = new ArrayList<>();
        activeWork.getSubjects().forEach(s -> {
            // Subject ids sent to the client are the enum ordinal plus one, so the first Subject
            // constant is id 1. The upload endpoints undo this with subjectId - 1.
            int id = s.getSubject().ordinal() + 1;
            CollectSubjectDTO collectSubjectDTO = new CollectSubjectDTO(id, s.getName());
            // collectConfig is stored as a JSON string and parsed with json-lib before it is
            // returned. When the string is null or empty, the DTO's config stays unset.
            if (!Strings.isNullOrEmpty(s.getCollectConfig())) {
                JSONObject json = JSONObject.fromObject(s.getCollectConfig());
                collectSubjectDTO.setCollectConfig(json);
            }
            collectSubjectDTOs.add(collectSubjectDTO);
        });
        loginDTO.setSubjects(collectSubjectDTOs);

        // The parameter settings are read fresh from the repository here, while imageEnc above
        // comes from the in-memory paramMap cache.
        ParamSetting paramSetting = paramSettingRepo.findByWorkId(activeWork.getId());
        loginDTO.setParamSetting(paramSetting);

        return loginDTO;
    }

    /**
     * 获取学生信息
     *
     * @param examNumber 准考号
     * @return
     */
    @RequestMapping(value = "exam/listStudents/{examNumber}", method = RequestMethod.GET)
    public List<CollectStuDTO> listStudents(HttpServletRequest request, @PathVariable String examNumber) {
        // A missing or non-numeric organizationId header makes Long.valueOf throw, so the request
        // fails before any lookup.
        Long organizationId = Long.valueOf(request.getHeader("organizationId"));

        List<CollectStuDTO> list = new ArrayList<>();
        Work activeWork = workRepo.findByActiveTrueAndOrganizationId(organizationId);
        Consumer<Student> consumer = s -> {
            CollectStuDTO collectStuDTO = new CollectStuDTO();
            collectStuDTO.setExamId(activeWork.getId());
            // The exam number returned here is the student's relate exam number, while getStudents
            // returns getExamNumber().
            collectStuDTO.setExamNumber(s.getRelateExamNumber());
            collectStuDTO.setName(s.getName());
            collectStuDTO.setSiteCode(s.getAreaName());
            collectStuDTO.setRoomCode(s.getExamRoom());
            list.add(collectStuDTO);
        };

        // The exam number only locates the student's exam room. The result then lists every
        // default-trial student in that room, the given student included. An unknown exam number
        // leaves student null, and reading the room on the next statement throws.
        Student student = studentRepo.findByWorkIdAndRelateExamNumber(activeWork.getId(),
                examNumber);

        studentRepo.findByWorkIdAndTestAndExamRoom(activeWork.getId(), String.valueOf(TrialEnum.DEFAULT.getId()),
                student.getExamRoom()).forEach(consumer);

        return list;
    }

    /**
     * Returns one default-trial student of the active work by relate exam number, or throws "无该考生"
     * when there is none. Here the test column is matched against the string form of
     * TrialEnum.DEFAULT.ordinal(), while the other lookups in this class use getId().
     */
    @RequestMapping(value = "exam/getStudent/{examNumber}", method = RequestMethod.GET)
    public CollectStuDTO getStudent(HttpServletRequest request, @PathVariable String examNumber) {
        Long organizationId = Long.valueOf(request.getHeader("organizationId"));

        Work activeWork = workRepo.findByActiveTrueAndOrganizationId(organizationId);

        Student student = studentRepo.findByWorkIdAndRelateExamNumberAndTest(activeWork.getId(), examNumber,
                String.valueOf(TrialEnum.DEFAULT.ordinal()));

        if (student == null) {
            throw new RuntimeException("无该考生，请处理");
        }
        CollectStuDTO collectStuDTO = new CollectStuDTO();
        collectStuDTO.setExamId(activeWork.getId());
        collectStuDTO.setExamNumber(student.getRelateExamNumber());
        collectStuDTO.setName(student.getName());
        collectStuDTO.setSiteCode(student.getAreaName());
        collectStuDTO.setRoomCode(student.getExamRoom());

        return collectStuDTO;
    }

    /**
     * 获取学生信息
     *
     * @param
     * @return
     */
    @RequestMapping(value = "exam/students", method = RequestMethod.GET)
    public List<CollectStuDTO> getStudents(HttpServletRequest request) {
        // Returns every default-trial student of the organization's active work, with no room
        // filter, using getExamNumber() as the exam number.
        List<CollectStuDTO> list = new ArrayList<>();
        Long organizationId = Long.valueOf(request.getHeader("organizationId"));

        Work activeWork = workRepo.findByActiveTrueAndOrganizationId(organizationId);
        Consumer<Student> consumer = s -> {
            CollectStuDTO collectStuDTO = new CollectStuDTO();
            collectStuDTO.setExamId(activeWork.getId());
            collectStuDTO.setExamNumber(s.getExamNumber());
            collectStuDTO.setName(s.getName());
            collectStuDTO.setSiteCode(s.getAreaName());
            collectStuDTO.setRoomCode(s.getExamRoom());
            list.add(collectStuDTO);
        };

        studentRepo.findByWorkIdAndTest(activeWork.getId(), String.valueOf(TrialEnum.DEFAULT.getId())).forEach(consumer);

        return list;
    }

    /**
     * 上传学生相关信息（分数、答题卡、状态等）
     *
     * @param subjectId
     * @param dto
     * @return
     * @throws Exception
     */
    @CrossOrigin(maxAge = 3600)
    @RequestMapping(value = "upload/student/{subjectId}", method = RequestMethod.POST)
    public CollectStuDTO saveStudent(HttpServletRequest request, @PathVariable Integer subjectId,
            CollectStuDTO dto) throws Exception {
        // subjectId is one-based, as sent at login. A value of 0, or one larger than the number of
        // Subject constants, throws ArrayIndexOutOfBoundsException.
        Subject subject = Subject.values()[subjectId - 1];
        Long organizationId = Long.valueOf(request.getHeader("organizationId"));
        Work activeWork = workRepo.findByActiveTrueAndOrganizationId(organizationId);
        List<CollectStuDTO> list = new ArrayList<>();

        // The time part uses hyphens, not colons, so a time of 9:05:30 is reported as "09-05-30".
        // A new formatter is made on every request because SimpleDateFormat cannot be shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        Student student = studentRepo.findByWorkIdAndRelateExamNumberAndTest(activeWork.getId(),
                dto.getExamNumber(), String.valueOf(TrialEnum.DEFAULT.getId()));

        Paper paper = null;
        // Absent students get no paper row, so the returned DTO keeps whatever paperId the client
        // sent, if any.
        if (!dto.isAbsent()) {
            paper = dataUploadService.savePaper(student, subject, dto.isManual(), dto.getLevel());
        }

        // Uploading a level for the first time moves the subject out of INIT into LEVEL. Subjects
        // already in any other stage are left alone. The MarkSubject key is "<workId>-<SUBJECT>",
        // so work 12 with a constant named X looks up "12-X".
        if (Objects.nonNull(dto.getLevel()) && !"".equals(dto.getLevel())) {
            //判断学科当前状态是否为初始化，初始化的将学科状态设为LEVEL
            MarkSubject markSubject = markSubjectRepo.findOne(activeWork.getId() + "-" + subject.name());
            if (markSubject.getStage().name().equals(MarkStage.INIT.name())) {
                markSubject.setStage(MarkStage.LEVEL);
                markSubjectRepo.saveAndFlush(markSubject);
            }
        }

        // The DTO is bound from request parameters, since it has no @RequestBody, and is echoed
        // back with the server's upload time and the new paper id added.
        dto.setUploadTime(sdf.format(new Date()));
        if (paper != null) {
            dto.setPaperId(paper.getId());
        }

        return dto;
    }

    /**
     * 上传原图
     *
     * @param workId
     * @param subjectId
     * @param fileName
     * @param file
     */
    @RequestMapping(value = "file/image/uploadsheet/{workId}/{subjectId}/{fileName}", method = RequestMethod.POST)
    public void imageUploadSheet(@PathVariable Long workId, @PathVariable Integer subjectId,
            @PathVariable String fileName, MultipartFile file,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        long start = System.currentTimeMillis();
        LOGGER.info("准备生成原图:{}", start);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Streams the upload straight to disk while encrypting and hashing it, and only afterwards
        // compares the hash with the client's "md5" header. If the check fails, the sheet file
        // stays on disk.
        try {
            inputStream = file.getInputStream();
            Student student = studentRepo.findByWorkIdAndRelateExamNumberAndTest(workId, fileName,
                    String.valueOf(TrialEnum.DEFAULT.getId()));
            Subject subject = Subject.values()[subjectId - 1];
            // 保存原图
            String sheetDir = systemConfig.getSheetDir()
                    + File.separator + workId
                    + File.separator + subject
                    + File.separator + student.getAreaCode();
            File out = new File(sheetDir);
            if (!out.exists()) {
                out.mkdirs();
            }
            // This name is built from the same five inputs that imageDownload and the exports use,
            // so the file can be found again without storing its path.
            String imageMd5 = MD5Util.getImageRuleMd5(workId, subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
            File sheetFile = new File(sheetDir + File.separator + imageMd5 + ".jpg");
            LOGGER.info("sheet存放目录:{}", sheetFile.getPath());
            outputStream = new FileOutputStream(sheetFile);
            // Every chunk is XORed byte by byte with SystemConstant.SECRET_KEY into bytesEnc
            // before it is written. The digest is fed the plain bytes, so the check matches an MD5
            // the client took over the unencrypted image. Only the first index bytes of the reused
            // buffer are valid on each pass.
            byte[] bytes = new byte[8192];
            byte[] bytesEnc = new byte[8192];
            int index = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            while ((index = inputStream.read(bytes)) != -1) {
                for (int i = 0; i < index; i++) {
                    bytesEnc[i] = (byte)(bytes[i] ^ SystemConstant.SECRET_KEY);
                }
                outputStream.write(bytesEnc, 0, index);
                digest.update(bytes, 0, index);
            }

            long end = System.currentTimeMillis();
            LOGGER.info("生成原图耗时：{}", (end - start) / 1000 + "s");
            // If the "md5" header is missing, md5 is null and equalsIgnoreCase throws. That
            // exception is wrapped by the catch below like any other failure.
            String md5 = request.getHeader("md5");
            String sheetMD5 = new String(Hex.encodeHex(digest.digest()));

            LOGGER.info("request里的MD5,生成的MD5:{}", md5, sheetMD5);

            if (!md5.equalsIgnoreCase(sheetMD5)) {
                throw new Exception("图片md5值不一致");
            }
        } catch (Exception e) {
            // Every failure, checked or not, is rethrown as a RuntimeException that carries the
            // original message and cause.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The input is closed before the output is flushed and closed. Each close only runs
            // when that stream was actually opened.
            if (Objects.nonNull(inputStream)) {
                inputStream.close();
            }
            if (Objects.nonNull(outputStream)) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    /**
     * 上传原图和切片
     *
     * @param workId
     * @param subjectId
     * @param fileName
     * @param file
     */
    @RequestMapping(value = "file/image/upload/{workId}/{subjectId}/{fileName}", method = RequestMethod.POST)
    public void imageUpload(@PathVariable Long workId, @PathVariable Integer subjectId,
            @PathVariable String fileName, MultipartFile file,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Writes an XOR-encrypted copy of the upload to the image directory and a plain temporary
        // copy next to it. It makes the thumbnail from the plain copy and deletes the copy in
        // finally, whether or not the MD5 check passes.
        long start = System.currentTimeMillis();
        LOGGER.info("准备生成裁切原图和缩略图:{}", start);
        File imageFileTemp = null;
        try {
            InputStream inputStream = file.getInputStream();
            Student student = studentRepo.findByWorkIdAndRelateExamNumberAndTest(workId, fileName,
                    String.valueOf(TrialEnum.DEFAULT.getId()));
            Subject subject = Subject.values()[subjectId - 1];
            // 保存原图
            String imageDir = systemConfig.getImageDir()
                    + File.separator + workId
                    + File.separator + subject
                    + File.separator + student.getAreaCode();

            File out = new File(imageDir);
            if (!out.exists()) {
                out.mkdirs();
            }
            String imageMd5 = MD5Util.getImageRuleMd5(workId, subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
            File imageFile = new File(imageDir + File.separator + imageMd5 + ".jpg");
            //用于缩略图生成
            imageFileTemp = new File(imageDir + File.separator + imageMd5 + "temp" + ".jpg");
            LOGGER.info("image存放目录:{}", imageFile.getPath());

            //复制文件
            OutputStream outputStream = new FileOutputStream(imageFile);
            OutputStream outputStreamTemp = new FileOutputStream(imageFileTemp);
            int index = 0;
            byte[] bytes = new byte[8192];
            byte[] bytesEnc = new byte[8192];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Same loop as the sheet upload, but the plain bytes also go to the temporary file,
            // and the digest again covers the plain image.
            while ((index = inputStream.read(bytes)) != -1) {
                for (int i = 0; i < index; i++) {
                    bytesEnc[i] = (byte)(bytes[i] ^ SystemConstant.SECRET_KEY);
                }
                outputStream.write(bytesEnc, 0, index);
                outputStreamTemp.write(bytes, 0, index);
                digest.update(bytes, 0, index);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            outputStreamTemp.flush();
            outputStreamTemp.close();

            // 保存缩略图
            String thumbDir = systemConfig.getThumbDir()
                    + File.separator + workId
                    + File.separator + subject
                    + File.separator + student.getAreaCode();
            File thumb = new File(thumbDir);
            if (!thumb.exists()) {
                thumb.mkdirs();
            }

            // ImageCompression reads the plain temporary file using the sizing rules in
            // compressionConfig.
            BufferedImage bufferedImage = ImageCompression.compress(imageFileTemp, compressionConfig);
            File thumbFile = new File(thumbDir + File.separator + imageMd5 + ".jpg");
            LOGGER.info("thumb存放目录:{}", thumbFile.getPath());
            //复制文件
            OutputStream outputStream1 = new FileOutputStream(thumbFile);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "jpg", os);
            InputStream inputStream1 = new ByteArrayInputStream(os.toByteArray());
            SystemConstant.writeStream(inputStream1, outputStream1);
            long end = System.currentTimeMillis();
            LOGGER.info("生成原图和缩略图耗时：{}", (end - start) / 1000 + "s");
            inputStream1.close();
            outputStream1.flush();
            outputStream1.close();

            // The MD5 check runs only after the image and thumbnail are both on disk. A mismatch
            // throws, but both files are kept.
            String md5 = request.getHeader("md5");
            String sliceMD5 = new String(Hex.encodeHex(digest.digest()));

            LOGGER.info("request里的MD5,生成的MD5:{}", md5, sliceMD5);

            if (!md5.equalsIgnoreCase(sliceMD5)) {
                throw new Exception("图片md5值不一致");
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The temporary plain copy is removed on success and on failure alike. The encrypted
            // image and the thumbnail stay.
            if (Objects.nonNull(imageFileTemp) && imageFileTemp.exists()) {
                imageFileTemp.delete();
            }
        }
    }

    /**
     * 下载原图和切片
     * @param workId 业务ID
     * @param subjectId 学科ID
     * @param studentId 学生ID（字段）
     * @param imageType 图片类型
     */
    @RequestMapping(value = "file/image/download/{workId}/{subjectId}/{studentId}/{imageType}", method = RequestMethod.GET)
    public void imageDownload(@PathVariable Long workId, @PathVariable Integer subjectId,
            @PathVariable Long studentId, @PathVariable Integer imageType, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Streams one stored image back as image/jpg, either from OSS or from the local directory
        // chosen by imageType.
        long start = System.currentTimeMillis();
        LOGGER.info("准备读取图片:{},imageType:{}", start, imageType);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            response.setContentType("image/jpg");

            Student student = studentRepo.findOne(studentId);
            // In this endpoint subjectId is used as a zero-based index, unlike the upload
            // endpoints, which subtract one. The same number 1 therefore means the second Subject
            // constant here but the first one there.
            Subject subject = Subject.values()[subjectId];

            String path = null;
            // OSS keys are built as getDir()/<local root with backslashes turned into
            // slashes>/<student's workId>/<subject name>/<areaCode>/<md5>.jpg. For example, dir
            // "root", image root "data\img", work 3 and area "A1" give
            // "root/data/img/3/<subject>/A1/<md5>.jpg". An unknown imageType gives an empty root
            // segment.
            if (imageServerConfig.isAliyunOss()) {
                String dir;
                switch (imageType) {
                    case SystemConstant.IMAGE:
                        //图片
                        dir = systemConfig.getImageDir();
                        break;
                    case SystemConstant.THUMB:
                        //缩略图
                        dir = systemConfig.getThumbDir();
                        break;
                    case SystemConstant.SHEET:
                        //sheet
                        dir = systemConfig.getSheetDir();
                        break;
                    default:
                        dir = "";
                        break;
                }
                StringJoiner ossSavePath = new StringJoiner("/").add(imageServerConfig.getDir())
                        .add(dir.replace("\\", "/")).add(String.valueOf(student.getWorkId())).add(subject.name())
                        .add(student.getAreaCode());
                // The name uses the workId path variable, while the OSS directory above uses the
                // student's own workId.
                String md5 = MD5Util.getImageRuleMd5(workId, subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
                String ossFilePath = ossSavePath.toString().concat("/").concat(md5).concat(".jpg");
                inputStream = ossUploadUtil.ossDownload(ossFilePath);
            } else {
                // Locally, any imageType other than IMAGE, THUMB or SHEET falls through to the
                // watermark directory, which the OSS branch has no case for.
                switch (imageType) {
                    case SystemConstant.IMAGE:
                        //图片
                        path = systemConfig.getImageDir()
                                + File.separator + workId
                                + File.separator + subject
                                + File.separator + student.getAreaCode();
                        break;
                    case SystemConstant.THUMB:
                        //缩略图
                        path = systemConfig.getThumbDir()
                                + File.separator + workId
                                + File.separator + subject
                                + File.separator + student.getAreaCode();
                        break;
                    case SystemConstant.SHEET:
                        //sheet
                        path = systemConfig.getSheetDir()
                                + File.separator + workId
                                + File.separator + subject
                                + File.separator + student.getAreaCode();
                        break;
                    default:
                        //水印图
                        path = systemConfig.getWatermark()
                                + File.separator + workId
                                + File.separator + subject
                                + File.separator + student.getAreaCode();
                        break;
                }

                String md5 = MD5Util.getImageRuleMd5(workId, subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
                File file = new File(path + File.separator + md5 + ".jpg");
                inputStream = new FileInputStream(file);
            }
            // Bytes are copied through SystemConstant.writeStream into the buffered servlet
            // output. The finally block flushes and closes that output.
            outputStream = new BufferedOutputStream(response.getOutputStream());
            SystemConstant.writeStream(inputStream, outputStream);

            long end = System.currentTimeMillis();
            LOGGER.info("读取图片耗时：{}", (end - start) / 1000 + "s");
        } catch (Exception e) {
            // Failures, including an unknown student id or a missing file, are only printed. The
            // client gets whatever was written before the error, with the image content type
            // already set.
            e.printStackTrace();
        } finally {
            if (Objects.nonNull(outputStream)) {
                outputStream.flush();
                outputStream.close();
            }
            if (Objects.nonNull(inputStream)) {
                inputStream.close();
            }
        }
    }

    @CrossOrigin(maxAge = 3600)
    @RequestMapping(value = "file/ms-slice/{workId}/{subjectId}/{examNumber}", method = {RequestMethod.PUT,
            RequestMethod.POST})
    /**
     * 上传考生答题卡
     *
     * @param workId
     * @param subjectId
     * @param examNumber
     * @param file
     * @return
     * @throws Exception
     */
    public void upload(@PathVariable Long workId, @PathVariable Integer subjectId,
            @PathVariable String examNumber, @RequestParam MultipartFile file,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Accepts a jpg, jpeg or png answer sheet for the exam number in the path, stores it under
        // its plain bytes (no XOR here), makes a thumbnail, and checks the MD5 header before
        // sending both files to OSS.
        if (Objects.isNull(file)) {
            throw new Exception("file文件不能为空");
        }

        // The extension starts at the first dot, so "A1.png" gives ".png", accepted whatever its
        // case, while "A1.v2.jpg" gives ".v2.jpg" and is rejected. A name with no dot makes
        // indexOf return -1, and substring then throws. format is never null at this point.
        int dotIndex = file.getOriginalFilename().indexOf(".");
        String format = file.getOriginalFilename().substring(dotIndex, file.getOriginalFilename().length());
        if (Objects.nonNull(format) && !format.equalsIgnoreCase(".jpg")
                && !format.equalsIgnoreCase(".jpeg")
                && !format.equalsIgnoreCase(".png")) {
            throw new Exception("file文件格式只能为jpg,jpeg,png");
        }

        // 保存原图
        InputStream inputStream = file.getInputStream();
        // The student must exist among the default-trial students of the path's work. Otherwise
        // the upload stops before anything is written.
        Student student = studentRepo.findByWorkIdAndRelateExamNumberAndTest(workId, examNumber,
                String.valueOf(TrialEnum.DEFAULT.getId()));
        if (Objects.isNull(student)) {
            throw new Exception("准考证号与学生不匹配");
        }
        //图片保存路径
        Subject subject = Subject.values()[subjectId - 1];
        String savePath = systemConfig.getImageDir()
                + File.separator + workId
                + File.separator + subject
                + File.separator + student.getAreaCode();
        File imageOut = new File(savePath);
        if (!imageOut.exists()) {
            imageOut.mkdirs();
        }
        // The stored name is the exam number unless the work's name rule is 1, in which case it is
        // the image-rule MD5. Only nameRule is consulted here, while the exports also switch to
        // the MD5 name when imageEncrypt is 1.
        String fileName = student.getExamNumber();
        //密文命名规则
        if (paramMap.get(student.getWorkId()).getNameRule() == 1) {
            fileName = MD5Util.getImageRuleMd5(workId, subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
        }
        File outImageFile = new File(savePath + File.separator + fileName + ".jpg");
        OutputStream outputImageStream = new FileOutputStream(outImageFile);

        int index = 0;
        byte[] bytes = new byte[8192];
        while ((index = inputStream.read(bytes)) != -1) {
            outputImageStream.write(bytes, 0, index);
        }
        inputStream.close();
        outputImageStream.flush();
        outputImageStream.close();

        // 保存缩略图
        String thumbDir = systemConfig.getThumbDir()
                + File.separator + workId
                + File.separator + subject
                + File.separator + student.getAreaCode();
        File thumb = new File(thumbDir);
        if (!thumb.exists()) {
            thumb.mkdirs();
        }

        // The thumbnail is made from the saved file and written with ImageIO. Its own MD5 is
        // computed below for the OSS upload, and it is not checked against the request.
        BufferedImage bufferedImage = ImageCompression.compress(outImageFile, compressionConfig);
        String thumbFileName = thumbDir + File.separator + fileName + ".jpg";
        File outThumbFile = new File(thumbFileName);
        ImageIO.write(bufferedImage, "jpg", outThumbFile);

        // 生成MD5
        FileInputStream thumbIn = new FileInputStream(outThumbFile);
        String thumbMD5 = DigestUtils.md5Hex(thumbIn);
        thumbIn.close();

        // The header is checked only after both files are saved. A missing or mismatched md5
        // throws, and the image and thumbnail stay on disk with nothing sent to OSS.
        String md5 = request.getHeader("md5");
        if (Objects.isNull(md5)) {
            throw new Exception("request的md5为空");
        }
        FileInputStream in = new FileInputStream(outImageFile);
        String sliceMD5 = DigestUtils.md5Hex(in);
        if (!md5.equalsIgnoreCase(sliceMD5)) {
            throw new Exception("图片md5值不一致");
        }
        in.close();

        //保存完图片后，判断开启阿里云则上传图片到阿里云
        if (outImageFile.exists()) {
            // Each file is uploaded with its kind label, its local root (so the OSS key can mirror
            // the directory layout), and its MD5.
            ossUploadUtil.ossUpload(student, subject, outImageFile, IMAGE, systemConfig.getImageDir(), sliceMD5);
        }
        if (outThumbFile.exists()) {
            ossUploadUtil.ossUpload(student, subject, outThumbFile, THUMB, systemConfig.getThumbDir(), thumbMD5);
        }
    }

    /**
     * Creates savePath if needed, names the file by exam number or by the image-rule MD5 when the
     * work's name rule is 1, and copies the whole stream into it. Spring's FileCopyUtils.copy
     * closes both streams when done. The caller gets the written file back so it can hash it.
     */
    private File saveImage(Student student, InputStream inputStream, String savePath, Subject subject)
            throws IOException, FileNotFoundException {
        File out = new File(savePath);
        if (!out.exists()) {
            out.mkdirs();
        }
        String fileName = student.getExamNumber();
        //密文命名规则
        if (paramMap.get(student.getWorkId()).getNameRule() == 1) {
            fileName = MD5Util.getImageRuleMd5(student.getWorkId(), subject.ordinal(), student.getAreaCode(), student.getExamNumber(), student.getId());
        }
        File outFile = new File(savePath + File.separator + fileName + ".jpg");
        FileCopyUtils.copy(inputStream, new FileOutputStream(outFile));
        return outFile;
    }

    /**
     * Here the exam number is taken from the uploaded file's original name; the {fileName} path
     * segment is not bound to any parameter.
     */
    @RequestMapping(value = "file/ms-sheet/{workId}/{subjectId}/{fileName}", method = {RequestMethod.PUT,
            RequestMethod.POST})
    /**
     * 上传扫描图片
     *
     * @param workId
     * @param file
     * @return
     * @throws Exception
     */
    public void uploadsheet(@PathVariable Long workId, @PathVariable Integer subjectId,
            @RequestParam MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Objects.isNull(file)) {
            throw new Exception("file文件不能为空");
        }

        int dotIndex = file.getOriginalFilename().indexOf(".");
        // Everything before the first dot is the exam number, so "A1001.png" gives exam number
        // "A1001" and format ".png".
        String examNumber = file.getOriginalFilename().substring(0, dotIndex);
        String format = file.getOriginalFilename().substring(dotIndex, file.getOriginalFilename().length());
        if (Objects.nonNull(format) && !format.equalsIgnoreCase(".jpg")
                && !format.equalsIgnoreCase(".jpeg")
                && !format.equalsIgnoreCase(".png")) {
            throw new Exception("file文件格式只能为jpg,jpeg,png");
        }
        Student student = studentRepo.findByWorkIdAndRelateExamNumberAndTest(workId, examNumber,
                String.valueOf(TrialEnum.DEFAULT.getId()));
        if (Objects.isNull(student)) {
            throw new Exception("准考证号与学生不匹配");
        }
        Subject subject = Subject.values()[subjectId - 1];

        InputStream inputStream = file.getInputStream();
        String savePath = systemConfig.getSheetDir()
                + File.separator + workId
                + File.separator + subject
                + File.separator + student.getAreaCode();
        // The sheet is written unencrypted through saveImage, under the same naming rule as the
        // answer-sheet upload.
        File outFile = saveImage(student, inputStream, savePath, subject);

        String md5 = request.getHeader("md5");
        if (Objects.isNull(md5)) {
            throw new Exception("request的md5为空");
        }
        // The MD5 is taken over the bytes as stored. Only a match lets the sheet go on to OSS, and
        // a mismatched file stays on disk.
        FileInputStream in = new FileInputStream(outFile);
        String sheetMD5 = DigestUtils.md5Hex(in);
        if (!md5.equalsIgnoreCase(sheetMD5)) {
            throw new Exception("图片md5值不一致");
        }
        in.close();

        //保存完图片后，判断开启阿里云则上传图片到阿里云
        ossUploadUtil.ossUpload(student, subject, outFile, SHEET, systemConfig.getSheetDir(), sheetMD5);
    }

    /**
     * 采集客户端保存配置
     *
     * @param collectSubjectDTO
     * @return
     */
    @RequestMapping(value = "subject/collect-config", method = RequestMethod.POST)
    public boolean updateConfig(HttpServletRequest request, @RequestBody CollectSubjectDTO collectSubjectDTO) {
        // subjectId is one-based, as issued at login, and the MarkSubject key is
        // "<activeWorkId>-<subject>".
        Subject subject = Subject.values()[collectSubjectDTO.getSubjectId() - 1];
        Long organizationId = Long.valueOf(request.getHeader("organizationId"));
        Work activeWork = workRepo.findByActiveTrueAndOrganizationId(organizationId);
        MarkSubject markSubject = markSubjectRepo
                .findOne(activeWork.getId() + "-" + subject.toString());

        // The config's toString() has its first and last characters removed and all backslashes
        // deleted. If it yields "\"{\\\"k\\\":1}\"", for example, the stored value is {"k":1}. A
        // null config makes Optional.get() throw NoSuchElementException, and nothing is saved.
        String config = Optional.ofNullable(collectSubjectDTO.getCollectConfig()).map(Object::toString)
                .map(s -> s.substring(1, s.length() - 1)).map(s -> s.replaceAll("\\\\", "")).get();

        // The stored string is what login later parses back with JSONObject.fromObject, so it must
        // be valid JSON after the stripping.
        markSubject.setCollectConfig(config);
        markSubjectRepo.save(markSubject);
        return true;
    }


    /**
     * 手动上传至阿里云
     * @param workId 业务ID
     * @return 操作结果
     */
    @CrossOrigin(maxAge = 3600)
    @RequestMapping(value = "oss/upload/{workId}", method = RequestMethod.GET)
    public boolean ossUpload(@PathVariable Long workId) {
        // For each local root (image, thumb, sheet and watermark), it runs "<util> <local root>
        // <remote dir>" through CommandUtil.run if the root has a folder for this work. It then
        // logs the command output and deletes that work's local folder.
        try {
            File imageFile = new File(systemConfig.getImageDir() + File.separator + workId);
            if (Objects.nonNull(imageFile) && imageFile.exists()) {
                // The command is given the whole root directory, not just the work's subfolder.
                // The folder is deleted whatever the command printed.
                String imageResult = CommandUtil.run(new StringJoiner("")
                        .add(aliYunOssConfig.getUtil()).add(" ")
                        .add(systemConfig.getImageDir()).add(" ")
                        .add(aliYunOssConfig.getImageDir())
                        .toString());
                LOGGER.info("ossUpload imageResult:{}", imageResult);
                FileUtil.deleteFile(imageFile);
            }
            File thumbFile = new File(systemConfig.getThumbDir() + File.separator + workId);
            if (Objects.nonNull(thumbFile) && thumbFile.exists()) {
                String thumbResult = CommandUtil.run(new StringJoiner("")
                        .add(aliYunOssConfig.getUtil()).add(" ")
                        .add(systemConfig.getThumbDir()).add(" ")
                        .add(aliYunOssConfig.getThumbDir())
                        .toString());
                LOGGER.info("ossUpload thumbResult:{}", thumbResult);
                FileUtil.deleteFile(thumbFile);
            }
            File sheetFile = new File(systemConfig.getSheetDir() + File.separator + workId);
            if (Objects.nonNull(sheetFile) && sheetFile.exists()) {
                String sheetResult = CommandUtil.run(new StringJoiner("")
                        .add(aliYunOssConfig.getUtil()).add(" ")
                        .add(systemConfig.getSheetDir()).add(" ")
                        .add(aliYunOssConfig.getSheetDir())
                        .toString());
                LOGGER.info("ossUpload sheetResult:{}", sheetResult);
                FileUtil.deleteFile(sheetFile);
            }
            File watermarkFile = new File(systemConfig.getWatermark() + File.separator + workId);
            if (Objects.nonNull(watermarkFile) && watermarkFile.exists()) {
                String watermarkResult = CommandUtil.run(new StringJoiner("")
                        .add(aliYunOssConfig.getUtil()).add(" ")
                        .add(systemConfig.getWatermark()).add(" ")
                        .add(aliYunOssConfig.getWatermark())
                        .toString());
                LOGGER.info("ossUpload watermarkResult:{}", watermarkResult);
                FileUtil.deleteFile(watermarkFile);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 采集客户端获取控制评级给分的code
     *
     * @param workId
     * @return
     */
    @RequestMapping(value = "level/{workId}", method = RequestMethod.GET)
    public List<String> getLevelCodes(@PathVariable Long workId) {
        // Returns the codes of the work's levels in the order the repository gives them. A work
        // with no levels yields an empty list.
        List<Level> levels = levelRepo.findByWorkId(workId);
        List<String> codes = levels.stream().map(m -> m.getCode()).collect(Collectors.toList());
        return codes;
    }

    /**
     * 导出分数段图片
     * @param workId work
     * @param imageType 图片类型 {1 答题卡，2 图像}
     * @param isWatermark 是否有水印 {1 是，0 否}
     * @param nameRule 命名规则 {1:考号+姓名  2:流水号}
     * @param startScore 开始分数
     * @param endScore 结束分数
     * @param savePath 文件路径
     * @throws Exception
     */
    @RequestMapping(value = "file/image/exportScorePictures", method = RequestMethod.GET)
    public void exportScorePictures(
            @RequestParam(defaultValue = "score-images") String exportType,
            @RequestParam Long workId,
            @RequestParam String imageType,
            @RequestParam String isWatermark,
            @RequestParam String isResume,
            @RequestParam String nameRule,
            @RequestParam(required = false) Integer startScore,
            @RequestParam(required = false) Integer endScore,
            @RequestParam String savePath) throws Exception {
        // Copies scored images of a work to local folders built from a path template, optionally
        // stamping the score as a watermark. One task per paper goes on the shared executor, and
        // the method returns as soon as they are queued.
        if (StringUtils.isBlank(imageType)) {
            throw new RuntimeException("请选择图片类型");
        }
        if (StringUtils.isBlank(nameRule)) {
            throw new RuntimeException("请选择命名规则");
        }
        if (StringUtils.isBlank(savePath)) {
            throw new RuntimeException("请输入文档路径");
        }

        //可以使用的文档路径变量
        String[] pathVariables = {"{{workId}}", "{{areaCode}}", "{{school}}", "{{subject}}"};
        List<String> pathVariableList = Arrays.asList(pathVariables);
        String[] savePaths = savePath.split("\\\\");
        for (String string : savePaths) {
            if (!StringUtils.isEmpty(string)) {
                if (!pathVariableList.contains(string)) {
                    throw new Exception("文档路径格式不对");
                }
            }
        }
        //导出目录须在导出根目录内
        if (!Paths.get(systemConfig.getLocalhostPath(), "image-export", exportType).normalize()
                .startsWith(Paths.get(systemConfig.getLocalhostPath(), "image-export").normalize())) {
            throw new RuntimeException("导出类型有误");
        }
        try {
            // Selects scored papers of the work, joined to student on work id and exam number.
            // 0+cast(p.score as char) turns the score into a plain number, which is later parsed
            // with Double.parseDouble.
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT " +
                    "s.id studentId,s.name studentName,s.school, p.work_id workId, p.subject, p.area_code areaCode, p.exam_number examNumber, 0+cast(p.score as char) as score " +
                    "FROM paper p LEFT JOIN student s ON p.work_id = s.work_id AND p.exam_number = s.exam_number " +
                    "WHERE p.score is not null and p.work_id = ").append(workId);
            // With both bounds the range is inclusive; with only one bound the score must equal
            // it. startScore 60 with no endScore keeps only papers scored exactly 60, and no
            // bounds keeps every scored paper.
            if (startScore != null && endScore != null) {
                sql.append(" and p.score >= ").append(startScore);
                sql.append(" and p.score <= ").append(endScore);
            }
            if (startScore != null && endScore == null) {
                sql.append(" and p.score = ").append(startScore);
            }
            if (startScore == null && endScore != null) {
                sql.append(" and p.score = ").append(endScore);
            }
            List<Map<String, Object>> paperList = jdbcTemplate.queryForList(sql.toString());

            // Serial numbers for nameRule 2 come from this counter, shared by the tasks. Numbers
            // follow the order in which the pool threads run, not the query order.
            AtomicInteger atomicInteger = new AtomicInteger(0);
            LOGGER.info("==========================导出分数图片开始，共{}数据================================", paperList.size());
            for (Map map : paperList) {
                // Each row gets its own task. Errors inside a task are logged there and never
                // reach the caller, and the closing log line below is written before the tasks
                // finish.
                executors.submit(() -> {
                    synchronized (map.get("examNumber")) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        long start = System.currentTimeMillis();
                        try {
                            Long studentId = Long.valueOf(map.get("studentId").toString());
                            String studentName = map.get("studentName").toString();
                            String subject = map.get("subject").toString();
                            Subject subject1 = Subject.valueOf(subject);
                            String areaCode = map.get("areaCode").toString();
                            String school = String.valueOf(map.get("school"));
                            String examNumber = map.get("examNumber").toString();
                            Double score = Double.parseDouble(map.get("score").toString());
                            String fileName = examNumber;
                            //密文命名规则
                            if (paramMap.get(workId).getNameRule() == 1 || Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                                fileName = MD5Util.getImageRuleMd5(workId, subject1.ordinal(), areaCode, examNumber, studentId);
                            }
                            // Output folder:
                            // <localhost>/image-export/<exportType>/<sheet|images|default>-<yes|no|default>.
                            // For example, imageType "1" with isWatermark "0" gives
                            // ".../sheet-no".
                            StringJoiner expSj = new StringJoiner(File.separator);
                            expSj.add(systemConfig.getLocalhostPath()).add("image-export").add(exportType);
                            //文件夹名称
                            String imageTypeStr = Objects.equals("1", imageType) ? "sheet" : Objects.equals("2", imageType) ? "images" : "default";
                            String waterTypeStr = Objects.equals("1", isWatermark) ? "yes" : Objects.equals("0", isWatermark) ? "no" : "default";
                            expSj.add(imageTypeStr.concat("-").concat(waterTypeStr));

                            LOGGER.info("【{}，{}】开始导出，参数：图片类型：{}，是否有水印：{}，是否续传：{},命名规则：{}", examNumber, studentName, imageTypeStr, waterTypeStr, Objects.equals(isResume, "1") ? "是" : "否", Objects.equals(nameRule, "1") ? "考号+姓名" : "流水号");
                            //文档路径变量替换
                            for (String spath : savePaths) {
                                if (stringPath("workId").equals(spath)) {
                                    expSj.add(String.valueOf(workId));

                                }
                                if (stringPath("areaCode").equals(spath)) {
                                    expSj.add(areaCode);
                                }
                                if (stringPath("school").equals(spath)) {
                                    expSj.add(school);
                                }
                                if (stringPath("subject").equals(spath)) {
                                    expSj.add(subject);
                                }
                            }

                            File out = new File(expSj.toString());
                            if (!out.exists()) {
                                out.mkdirs();
                            }

                            //图片命名规则
                            String outFileName;
                            // nameRule 1 gives "<examNumber>-<studentName>", and 2 gives the next
                            // serial number. Any other value throws inside the task, and the catch
                            // below only logs it.
                            if (Objects.equals("1", nameRule)) {
                                StringJoiner sj = new StringJoiner("-");
                                sj.add(examNumber).add(studentName);
                                outFileName = sj.toString();
                            } else if (Objects.equals("2", nameRule)) {
                                outFileName = String.valueOf(atomicInteger.incrementAndGet());
                            } else {
                                throw new RuntimeException("命名参数有误");
                            }
                            //原图文件路径上级目录
                            String path;
                            //oss上级目录
                            String dir;
                            // path is the local source directory and dir is the root that the OSS
                            // key mirrors. Any imageType other than "1" or "2" ends this row's
                            // task with an error.
                            if (Objects.equals("1", imageType)) {
                                path = systemConfig.getSheetDir()
                                        + File.separator + workId
                                        + File.separator + subject1
                                        + File.separator + areaCode;
                                dir = systemConfig.getSheetDir();
                            } else if (Objects.equals("2", imageType)) {
                                path = systemConfig.getImageDir()
                                        + File.separator + workId
                                        + File.separator + subject1
                                        + File.separator + areaCode;
                                dir = systemConfig.getImageDir();
                            } else {
                                throw new RuntimeException("图片类型有误");
                            }

                            String outFile = expSj.toString() + File.separator + outFileName + ".jpg";
                            if (imageServerConfig.isAliyunOss()) {
                                // In resume mode an existing output file skips only this row. The
                                // return leaves the lambda, not the loop.
                                if (Objects.equals("1", isResume) && new File(outFile).exists()) {
                                    //续传判断
                                    return;
                                }
                                // The OSS key has the same layout as in imageDownload:
                                // getDir()/root/workId/subject/areaCode/<fileName>.jpg.
                                StringJoiner ossSavePath = new StringJoiner("/")
                                        .add(imageServerConfig.getDir())
                                        .add(dir.replace("\\", "/"))
                                        .add(String.valueOf(workId))
                                        .add(subject)
                                        .add(areaCode);
                                String saveFileName = fileName + ".jpg";
                                String saveFile = ossSavePath.toString().concat("/").concat(saveFileName);
                                //无水印
                                if (Objects.equals("0", isWatermark)) {
                                    ossUtil.ossDownload(saveFile, outFile);
                                }
                                //有水印
                                if (Objects.equals("1", isWatermark)) {
                                    long s1 = System.currentTimeMillis();
                                    LOGGER.info("【{}，{}】下载临时原图开始", examNumber, studentName);
                                    // The temporary download is named after the output with
                                    // "_<task start millis>" appended, so it does not collide with
                                    // the final file in the same folder.
                                    String outSheetFile = expSj.toString() + File.separator + outFileName + "_" + start + ".jpg";
                                    //临时下载原图
                                    File sheetFileTemp = ossUtil.ossDownload(saveFile, outSheetFile);
                                    long s2 = System.currentTimeMillis();
                                    LOGGER.info("【{}，{}】下载临时原图结束，总耗时：{}秒", examNumber, studentName, (s2 - s1) / 1000);

                                    File expFile = new File(outFile);
                                    //水印加在图片上
                                    long s3 = System.currentTimeMillis();
                                    LOGGER.info("【{}，{}】加水印开始，总耗时：{}秒", examNumber, studentName, (s3 - s2) / 1000);
                                    // The score is truncated to an int, so 89.5 becomes "89分".
                                    // Thumbnails keeps the size (scale 1.0), re-encodes at quality
                                    // 0.98, and places the watermark at bottom centre, fully
                                    // opaque.
                                    BufferedImage watermarkImage = createWaterImage(score.intValue() + "分");
                                    Thumbnails.of(sheetFileTemp).scale(1.0).outputQuality(0.98f).
                                            watermark(Positions.BOTTOM_CENTER, watermarkImage, 1.0f).toFile(expFile);
                                    long s4 = System.currentTimeMillis();
                                    LOGGER.info("【{}，{}】加水印结束，总耗时：{}秒", examNumber, studentName, (s4 - s3) / 1000);

                                    //删除临时原图
                                    sheetFileTemp.delete();
                                }
                            } else {
                                // Locally the source is read straight from path, and the same
                                // resume check applies before any stream is opened.
                                File file = new File(path + File.separator + fileName + ".jpg");
                                File expFile = new File(outFile);
                                if (Objects.equals("1", isResume) && expFile.exists()) {
                                    //续传判断
                                    return;
                                }
                                //无水印
                                if (Objects.equals("0", isWatermark)) {
                                    inputStream = new FileInputStream(file);
                                    outputStream = new FileOutputStream(expFile);

                                    // When the work encrypts images the copy goes through
                                    // writeStream, otherwise through writeStreamFomal. The
                                    // returned stream replaces outputStream so that the closes
                                    // below and in finally act on it.
                                    if (Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                                        outputStream = SystemConstant.writeStream(inputStream, outputStream);
                                    } else {
                                        outputStream = SystemConstant.writeStreamFomal(inputStream, outputStream);
                                    }
                                    inputStream.close();
                                    outputStream.flush();
                                    outputStream.close();
                                }
                                //有水印
                                if (Objects.equals("1", isWatermark)) {
                                    // The watermark step reads the stored file directly with
                                    // Thumbnails and writes the stamped copy to the export path.
                                    BufferedImage watermarkImage = createWaterImage(score.intValue() + "分");
                                    //Thumbnails生成缩略图 scale表示缩放比例,outputQuality表示图片质量,watermark添加水印,参数一表示水印位置,参数二表示水印图片，参数三表示水印透明度，toFile
                                    Thumbnails.of(file).scale(1.0).outputQuality(0.98f).
                                            watermark(Positions.BOTTOM_CENTER, watermarkImage, 1).toFile(expFile);
                                }
                            }
                            long end = System.currentTimeMillis();
                            LOGGER.info("【{}，{}】结束导出，总耗时：{}秒", examNumber, studentName, (end - start) / 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LOGGER.info("导出失败：{}", e.getMessage());
                        } finally {
                            // A second flush or close of streams already closed above is swallowed
                            // here.
                            try {
                                if (Objects.nonNull(outputStream)) {
                                    outputStream.flush();
                                    outputStream.close();
                                }
                                if (Objects.nonNull(inputStream)) {
                                    inputStream.close();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
            LOGGER.info("==========================导出分数图片结束================================");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequestMapping(value = "file/image/exportDecryptPictures", method = RequestMethod.GET)
    public String exportDecryptPictures(@RequestParam(defaultValue = "图片解密") String exportType,
                                        @RequestParam Long workId,
                                        @RequestParam String imageType,
                                        @RequestParam Long areaId,
                                        @RequestParam String subject) throws IOException {
        // Copies every scored paper of one work, subject and area into
        // "<localhost>/图片导出/<exportType>/<workId>/<subject>/<areaId>/<sheet|images>", named by
        // plain exam number, and returns how many were copied. Unlike the score export, it runs in
        // the request thread.
        if (StringUtils.isBlank(imageType)) {
            throw new RuntimeException("请选择图片类型");
        }
        if (areaId == null) {
            throw new RuntimeException("请选择考点");
        }
        if (StringUtils.isBlank(subject)) {
            throw new RuntimeException("请选择科目");
        }
        //导出目录须在导出根目录内
        if (!Paths.get(systemConfig.getLocalhostPath(), "图片导出", exportType).normalize()
                .startsWith(Paths.get(systemConfig.getLocalhostPath(), "图片导出").normalize())) {
            throw new RuntimeException("导出类型有误");
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        int count = 0;
        try {
            // The subject is passed as a bound parameter, while workId and areaId are appended as
            // numbers.
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT " +
                    "s.id studentId, p.work_id workId, p.subject, p.area_code areaCode, p.exam_number examNumber " +
                    "FROM paper p LEFT JOIN student s ON p.work_id = s.work_id AND p.exam_number = s.exam_number " +
                    "WHERE p.score is not null and p.work_id = ").append(workId)
                    .append(" AND p.subject = ?");

            if (areaId != null) {
                sql.append(" and p.area_code = ").append(areaId);
            }
            List<Map<String, Object>> paperList = jdbcTemplate.queryForList(sql.toString(), subject);

            String path;
            File file;
            for (Map map : paperList) {
                Long studentId = Long.valueOf(map.get("studentId").toString());
                String subject0 = map.get("subject").toString();
                Subject subject1 = Subject.valueOf(subject0);
                String areaCode = map.get("areaCode").toString();
                String examNumber = map.get("examNumber").toString();
                String fileName = examNumber;
                //密文命名规则
                if (paramMap.get(workId).getNameRule() == 1 || Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                    fileName = MD5Util.getImageRuleMd5(workId, subject1.ordinal(), areaCode, examNumber, studentId);
                }
                if (Objects.equals("1", imageType)) {
                    path = systemConfig.getSheetDir()
                            + File.separator + workId
                            + File.separator + subject1
                            + File.separator + areaCode;
                } else if (Objects.equals("2", imageType)) {
                    path = systemConfig.getImageDir()
                            + File.separator + workId
                            + File.separator + subject1
                            + File.separator + areaCode;
                } else {
                    // An unknown imageType throws on the first row. The outer catch stops the
                    // loop, and the method still returns the success text with a count of 0.
                    throw new Exception("图片类型有误");
                }

                file = new File(path + File.separator + fileName + ".jpg");

                StringJoiner expSj = new StringJoiner(File.separator);
                expSj.add(systemConfig.getLocalhostPath()).add("图片导出").add(exportType)
                        .add(String.valueOf(workId))
                        .add(subject);
                if (areaId != null) {
                    expSj.add(String.valueOf(areaId));
                }

                if (Objects.equals("1", imageType)) {
                    expSj.add("sheet");
                } else if (Objects.equals("2", imageType)) {
                    expSj.add("images");
                }

                File out = new File(expSj.toString());
                if (!out.exists()) {
                    out.mkdirs();
                }
                File expFile = new File(expSj.toString() + File.separator + examNumber + ".jpg");
                inputStream = new FileInputStream(file);
                outputStream = new FileOutputStream(expFile);

                // writeStream is used for encrypted works and writeStreamFomal otherwise, matching
                // the local no-watermark branch of the score export.
                if (Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                    outputStream = SystemConstant.writeStream(inputStream, outputStream);
                } else {
                    outputStream = SystemConstant.writeStreamFomal(inputStream, outputStream);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                count++;
                LOGGER.info("studentId:{},subjdect:{},md5:{}", studentId, subject1, fileName);
            }
        } catch (Exception e) {
            // A failure on any row, such as a missing source file, stops the loop. The message
            // then reports only the files copied before it.
            e.printStackTrace();
        } finally {
            if (Objects.nonNull(outputStream)) {
                outputStream.flush();
                outputStream.close();
            }
            if (Objects.nonNull(inputStream)) {
                inputStream.close();
            }
        }

        // The returned count is the number of files fully copied, so a failure on the third row
        // reports 2.
        return "导出照片成功,共导出了" + count + "张照片";
    }


    /**
     * 创建水印图片(纯文字，透明背景)
     * @param str 水印内容
     * @return BufferedImage
     */
    public static BufferedImage createWaterImage(String str) {
        // Builds a 220×220 translucent image with the text drawn in red, bold 100-point 宋体,
        // baseline at y=100, starting at x=0. Text wider than the canvas is clipped. If the font
        // is not installed, AWT substitutes its default logical font.
        try {
            int width = 220;//图片宽
            int height = 220;//图片高
            Font font = new Font("宋体", Font.BOLD, 100);//水印字体
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);//创建图片
            Graphics2D g = image.createGraphics();//创建画笔
            g.setBackground(Color.WHITE);//设置背景颜色
            g.clearRect(0, 0, width, height);//清空画布
            g.setPaint(new Color(255, 0, 0, 0));//设置画笔颜色
            g.fillRect(0, 0, width, height);//绘制矩形区域
            // 换成透明背景的兼容图片重新绘制
            image = g.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
            g = image.createGraphics();
            g.setColor(Color.red);
            g.setFont(font);
            // 在指定的坐标将此图形上下文的当前字体和颜色名称所规定的文本
            g.drawString(str, 0, 100);
            g.dispose();//销毁此图形上下文并释放它所使用的所有系统资源
            return image;
        } catch (Exception e) {
            // Any failure while drawing is reported as one fixed RuntimeException, without the
            // cause.
            throw new RuntimeException("生成分数水印失败");
        }
    }

    /**
     * Wraps a name in double braces, so "areaCode" becomes "{{areaCode}}", matching the template
     * segments accepted by exportScorePictures.
     */
    private String stringPath(String s) {
        StringJoiner stringJoiner = new StringJoiner("", "{{", "}}");
        stringJoiner.add(s);
        return stringJoiner.toString();
    }

    @RequestMapping("/file/image/getExportData")
    public List<Map<String, Object>> getExportData(@RequestParam Long workId,
                                                   @RequestParam String imageType,
                                                   @RequestParam(required = false) Integer startScore,
                                                   @RequestParam(required = false) Integer endScore) {
        // Lists scored papers of a work, with the same score filters as exportScorePictures,
        // adding the area name and the subject name from mark_subject. mark_subject is matched on
        // "<workId>-<subject>", so work 7 and subject S join to id "7-S".
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT s.id studentId,s.name studentName,s.school, p.work_id workId, p.subject, p.area_code areaCode,s.area_name areaName, p.exam_number examNumber,ms.name subjectName, 0+cast(p.score as char) as score " +
                "FROM paper p LEFT JOIN student s ON p.work_id = s.work_id AND p.exam_number = s.exam_number left join mark_subject ms on concat(p.work_id,'-', p.subject) = ms.id " +
                "WHERE p.score is not null and p.work_id = ").append(workId);
        if (startScore != null && endScore != null) {
            sql.append(" and p.score >= ").append(startScore);
            sql.append(" and p.score <= ").append(endScore);
        }
        if (startScore != null && endScore == null) {
            sql.append(" and p.score = ").append(startScore);
        }
        if (startScore == null && endScore != null) {
            sql.append(" and p.score = ").append(endScore);
        }
        List<Map<String, Object>> paperList = jdbcTemplate.queryForList(sql.toString());
        String suffix = ".jpg";
        //oss上级目录
        String dir;
        String localUrl;
        // imageType "1" selects sheets and "2" selects images. Anything else throws before any URL
        // is built, even when the query returned no rows.
        if (Objects.equals("1", imageType)) {
            dir = systemConfig.getSheetDir();
            localUrl = imageServerConfig.getImageServer() + "/sheet";
        } else if (Objects.equals("2", imageType)) {
            dir = systemConfig.getImageDir();
            localUrl = imageServerConfig.getImageServer() + "/images";
        } else {
            throw new RuntimeException("图片类型有误");
        }

        if (paperList != null && paperList.size() > 0) {
            // The mapping puts "url" into each row map in place. The collected list is not kept,
            // so those changed maps inside paperList are what the method returns.
            paperList.stream().map(m -> {
                Long studentId = Long.valueOf(m.get("studentId").toString());
                String subject = m.get("subject").toString();
                Subject subject1 = Subject.valueOf(subject);
                String areaCode = m.get("areaCode").toString();
                String examNumber = m.get("examNumber").toString();

                String fileName = examNumber;
                if (paramMap.get(workId).getNameRule() == 1 || Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                    fileName = MD5Util.getImageRuleMd5(workId, subject1.ordinal(), areaCode, examNumber, studentId);
                }

                String filePath = null;
                if (imageServerConfig.isAliyunOss()) {
                    // OSS links are the OSS URL, getDir(), the root with backslashes turned into
                    // slashes, work id, subject and area code, all joined with "/".
                    StringJoiner ossPath = new StringJoiner("/").add(aliYunOssConfig.getUrl())
                            .add(imageServerConfig.getDir())
                            .add(dir.replace("\\", "/"))
                            .add(String.valueOf(workId))
                            .add(subject)
                            .add(areaCode);
                    filePath = ossPath.toString().concat("/").concat(fileName + suffix);
                } else {
                    // Local links join the image server URL, "/sheet" or "/images", and the path
                    // segments with File.separator.
                    String path = localUrl
                            + File.separator + workId
                            + File.separator + subject1
                            + File.separator + areaCode;
                    filePath = path + File.separator + fileName + suffix;
                }
                //图片地址
                m.put("url", filePath);
                return m;
            }).collect(Collectors.toList());
        }
        return paperList;
    }

    /**
     * 浏览器导出图片
     */
    @RequestMapping("/file/image/exportScorePicturesFromCollect")
    public void exportScorePicturesFromCollect(@RequestParam Long workId,
                              @RequestParam String imageType,
                              @RequestParam String isWatermark,
                              @RequestParam String nameRule,
                              @RequestParam Long studentId,
                              @RequestParam String studentName,
                              @RequestParam String subject,
                              @RequestParam String areaCode,
                              @RequestParam String examNumber,
                              @RequestParam Double score,
                              @RequestParam Integer idx,
                              HttpServletRequest request,
                              HttpServletResponse response) {
        // Exports one image to the browser. It writes the file, watermarked or not, under
        // "<localhost>/image-export/<type>-<y|n>", streams it as an attachment through
        // exportImage, and deletes the local copy there. The caller supplies every row value,
        // including the serial idx used by nameRule 2.
        String suffix = ".jpg";
        try {
            if (StringUtils.isBlank(imageType)) {
                throw new RuntimeException("请选择图片类型");
            }
            if (StringUtils.isBlank(nameRule)) {
                throw new RuntimeException("请选择命名规则");
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            long start = System.currentTimeMillis();
            try {
                Subject subject1 = Subject.valueOf(subject);
                String fileName = examNumber;
                // Uses the same MD5 naming rule as the bulk export, so a row returned by
                // getExportData can be passed back here unchanged.
                if (paramMap.get(workId).getNameRule() == 1 || Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                    fileName = MD5Util.getImageRuleMd5(workId, subject1.ordinal(), areaCode, examNumber, studentId);
                }
                StringJoiner expSj = new StringJoiner(File.separator);
                expSj.add(systemConfig.getLocalhostPath()).add("image-export");
                String imageTypeStr = Objects.equals("1", imageType) ? "sheet" : Objects.equals("2", imageType) ? "images" : "default";
                String waterTypeStr = Objects.equals("1", isWatermark) ? "y" : Objects.equals("0", isWatermark) ? "n" : "default";
                expSj.add(imageTypeStr.concat("-").concat(waterTypeStr));

                LOGGER.info("【{}，{}】开始导出，参数：图片类型：{}，是否有水印：{}，命名规则：{}", examNumber, studentName, imageTypeStr, waterTypeStr, Objects.equals(nameRule, "1") ? "考号+姓名" : "流水号");
                File out = new File(expSj.toString());
                if (!out.exists()) {
                    out.mkdirs();
                }

                String outFileName;
                if (Objects.equals("1", nameRule)) {
                    StringJoiner sj = new StringJoiner("-");
                    sj.add(examNumber).add(studentName);
                    outFileName = sj.toString();
                } else if (Objects.equals("2", nameRule)) {
                    outFileName = String.valueOf(idx);
                } else {
                    throw new RuntimeException("命名参数有误");
                }
                //oss上级目录
                String dir;
                if (Objects.equals("1", imageType)) {
                    dir = systemConfig.getSheetDir();
                } else if (Objects.equals("2", imageType)) {
                    dir = systemConfig.getImageDir();
                } else {
                    throw new RuntimeException("图片类型有误");
                }
                String outFile = expSj.toString() + File.separator + outFileName + suffix;
                //导出文件须在导出目录内
                if (!Paths.get(outFile).normalize().startsWith(Paths.get(expSj.toString()).normalize())) {
                    throw new RuntimeException("命名参数有误");
                }
                File expFile = null;
                // Sheets are re-encoded at quality 0.98 and images at 0.99. The 1f case is never
                // reached, because any other imageType has already been rejected above.
                float outputQuality = Objects.equals("1", imageType) ? 0.98f : (Objects.equals("2", imageType) ? 0.99f : 1f);
                if (imageServerConfig.isAliyunOss()) {
                    StringJoiner ossSavePath = new StringJoiner("/")
                            .add(imageServerConfig.getDir())
                            .add(dir.replace("\\", "/"))
                            .add(String.valueOf(workId))
                            .add(subject)
                            .add(areaCode);
                    String saveFileName = fileName + suffix;
                    String saveFile = ossSavePath.toString().concat("/").concat(saveFileName);
                    //无水印
                    if (Objects.equals("0", isWatermark)) {
                        expFile = ossUtil.ossDownload(saveFile, outFile);
                    }
                    //有水印
                    if (Objects.equals("1", isWatermark)) {
                        long s1 = System.currentTimeMillis();
                        LOGGER.info("【{}，{}】下载临时原图开始", examNumber, studentName);
                        String outSheetFile = expSj.toString() + File.separator + outFileName + "_" + start + suffix;
                        File sheetFileTemp = ossUtil.ossDownload(saveFile, outSheetFile);
                        long s2 = System.currentTimeMillis();
                        LOGGER.info("【{}，{}】下载临时原图结束，总耗时：{}秒", examNumber, studentName, (s2 - s1) / 1000);

                        expFile = new File(outFile);
                        long s3 = System.currentTimeMillis();
                        LOGGER.info("【{}，{}】加水印开始，总耗时：{}秒", examNumber, studentName, (s3 - s2) / 1000);
                        BufferedImage watermarkImage = createWaterImage(score.intValue() + "分");
                        // Same steps as the bulk export's OSS watermark branch, but the watermark
                        // is drawn at 0.8 opacity instead of fully opaque.
                        Thumbnails.of(sheetFileTemp).scale(1.0).outputQuality(outputQuality).
                                watermark(Positions.BOTTOM_CENTER, watermarkImage, 0.8f).toFile(expFile);

                        long s4 = System.currentTimeMillis();
                        LOGGER.info("【{}，{}】加水印结束，总耗时：{}秒", examNumber, studentName, (s4 - s3) / 1000);

                        sheetFileTemp.delete();
                    }
                } else {
                    String path = dir
                            + File.separator + workId
                            + File.separator + subject1
                            + File.separator + areaCode;
                    File file = new File(path + File.separator + fileName + suffix);
                    //原图须在图片目录内
                    if (!file.toPath().normalize().startsWith(Paths.get(dir).normalize())) {
                        throw new RuntimeException("图片路径有误");
                    }
                    expFile = new File(outFile);
                    //无水印
                    if (Objects.equals("0", isWatermark)) {
                        inputStream = new FileInputStream(file);
                        outputStream = new FileOutputStream(expFile);

                        if (Objects.equals(paramMap.get(workId).getImageEncrypt(), 1)) {
                            outputStream = SystemConstant.writeStream(inputStream, outputStream);
                        } else {
                            outputStream = SystemConstant.writeStreamFomal(inputStream, outputStream);
                        }
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                    }
                    //有水印
                    if (Objects.equals("1", isWatermark)) {
                        BufferedImage watermarkImage = createWaterImage(score.intValue() + "分");
                        //Thumbnails生成缩略图 scale表示缩放比例,outputQuality表示图片质量,watermark添加水印,参数一表示水印位置,参数二表示水印图片，参数三表示水印透明度，toFile
                        Thumbnails.of(file).scale(1.0).outputQuality(outputQuality).
                                watermark(Positions.BOTTOM_CENTER, watermarkImage, 1).toFile(expFile);
                    }
                }
                // exportImage is called with isDeleteLocal true, so the exported file is removed
                // after it is sent. If isWatermark was neither "0" nor "1", expFile is still null,
                // and exportImage fails inside its own catch blocks.
                exportImage(outFileName + suffix, expFile, response, true);

                long end = System.currentTimeMillis();
                LOGGER.info("【{}，{}】结束导出，总耗时：{}秒", examNumber, studentName, (end - start) / 1000);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.info("导出失败：{}", e.getMessage());
            } finally {
                try {
                    if (Objects.nonNull(outputStream)) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (Objects.nonNull(inputStream)) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // Validation failures for imageType and nameRule land here and are only printed, so
            // the client gets an empty response.
            e.printStackTrace();
        }
    }

    /**
     * Sends a file as a JPEG attachment and, when isDeleteLocal is true, deletes it whether or not
     * the send succeeded.
     */
    public static void exportImage(String fileName, File file, HttpServletResponse response, boolean isDeleteLocal) {
        try {
            try {
                if (!file.exists()) {
                    // sendError does not return early. The next line then throws
                    // FileNotFoundException, which is caught below.
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found!");
                }
                BufferedInputStream br = new BufferedInputStream(new FileInputStream(file));
                byte[] buf = new byte[1024];
                int len = 0;

                // The name's bytes in the platform default charset are reread as ISO-8859-1, so
                // non-ASCII names reach the header byte for byte.
                String fName = new String(fileName.getBytes(), "ISO-8859-1");
                // reset() clears any headers or buffered output set earlier, so only this content
                // type and disposition go out with the file.
                response.reset();
                response.setContentType("image/jpeg");
                response.setHeader("Content-Disposition", "attachment; filename=" + fName);
                OutputStream outStream = response.getOutputStream();
                // Copies in 1 KB chunks until read returns -1. The first read that yields nothing
                // ends the loop.
                while ((len = br.read(buf)) > 0)
                    outStream.write(buf, 0, len);
                br.close();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (isDeleteLocal) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  测试的main方法
    public static void main(String[] args) throws IOException {
        String msg1 = "90分";
        BufferedImage bi = createWaterImage(msg1);
        ImageIO.write(bi, "png", new File("D:\\company\\example-corp\\bat-pro\\export-202008\\export\\result.png"));
    }

}
