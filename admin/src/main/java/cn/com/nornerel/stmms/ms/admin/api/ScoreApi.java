/*
 * Serves the api/score endpoints, which do several jobs: look up a student's papers by exam
 * number, secret number, mark-task secret number, total score or score band; edit a single paper
 * score; merge finished SCORE-stage mark-task results into paper scores; page through papers by
 * filter; toggle a paper's missing flag; and stamp score text onto paper images. Each lookup loads
 * a Student and its Paper list from the repositories and hands both to ScoreAssembler to build a
 * ScoreCheckDTO. Watermarking runs on a background thread started by POST /watermark. That thread
 * updates the static counters and flag that GET /watermark reports, so a client starts a run once
 * and then polls it for progress.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.assembler.ScoreAssembler;
import cn.com.nornerel.stmms.ms.admin.dto.ScoreCheckDTO;
import cn.com.nornerel.stmms.ms.admin.utils.WaterMarkUtils;
import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.commons.utils.OssUtil;
import cn.com.nornerel.stmms.ms.commons.web.PageableDTO;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.PaperAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.PaperDTO;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/score")
public class ScoreApi {

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private MarkTaskRepo markTaskRepo;

    @Autowired
    private StudentRepo studentRepo;

    @Autowired
    private WorkRepo workRepo;

    @Autowired
    private ScoreAssembler scoreAssembler;

    @Autowired
    private PaperAssembler paperAssembler;

    // 水印打印所需
    @Autowired
    ImageConfig imageConfig;

    @Resource
    OssUtil ossUtil;

    @Resource
    AliYunOssConfig aliYunOssConfig;

    @Resource
    ImageServerConfig imageServerConfig;

    /**
     * Root directory of the source images, laid out as root/workId/subject/areaCode/fileName.
     */
    @Value("${sys.config.imageDir}")
    private String imagePath;

    /**
     * Root directory for watermarked output, laid out the same way as imagePath.
     */
    @Value("${sys.config.watermark}")
    private String watermark;

    /**
     * Number of papers in the latest watermark run; it is static, so every instance and request
     * sees the same value.
     */
    private static int watermarkTotal;

    /**
     * The 1-based position of the paper being handled. It is set before the paper is processed and
     * also advances past papers skipped for having no score.
     */
    private static int watermarkFinished;

    @RequestMapping(value = "search/byExamNumber", method = RequestMethod.GET)
    public ScoreCheckDTO getByExamNumber(@RequestParam Long workId, @RequestParam String examNumber) {
        // The student may be null when no record matches; it is passed to the assembler unchanged.
        Student student = studentRepo.findByWorkIdAndExamNumber(workId, examNumber);
        List<Paper> papers = paperRepo.findByWorkIdAndExamNumber(workId, examNumber);
        return scoreAssembler.toDTO(student, papers);
    }

    @RequestMapping(value = "search/bySecretNumber", method = RequestMethod.GET)
    public ScoreCheckDTO getBySecretNumber(@RequestParam Long workId, @RequestParam String secretNumber) {
        // Returns null when no paper matches. Otherwise the student is looked up from the first
        // paper's exam number.
        List<Paper> papers = paperRepo.findByWorkIdAndSecretNumber(workId, secretNumber);
        if (papers.isEmpty()) {
            return null;
        }
        String examNumber = papers.get(0).getExamNumber();
        Student student = studentRepo.findByWorkIdAndExamNumber(workId, examNumber);
        return scoreAssembler.toDTO(student, papers);
    }

    @RequestMapping(value = "search/byTaskSecretNumber", method = RequestMethod.GET)
    public ScoreCheckDTO getByTaskSecretNumber(@RequestParam Long workId, @RequestParam String secretNumber) {
        List<Paper> papers = new ArrayList<>();
        // Adds one paper per matching mark task with no de-duplication, so a paper reached by two
        // tasks appears twice.
        List<MarkTask> markTasks = markTaskRepo.findByWorkIdAndSecretNumber(workId, secretNumber);
        for (MarkTask markTask : markTasks) {
            papers.add(markTask.getPaper());
        }
        if (papers.isEmpty()) {
            return null;
        }
        String examNumber = papers.get(0).getExamNumber();
        Student student = studentRepo.findByWorkIdAndExamNumber(workId, examNumber);
        return scoreAssembler.toDTO(student, papers);
    }

    @RequestMapping(value = "search/byTotalScore", method = RequestMethod.GET)
    public ResponseEntity getByTotalScore(@RequestParam Long workId, @RequestParam Long totalScore) {
        List<ScoreCheckDTO> scoreDTOs = new ArrayList<>();
        List<Paper> papers = paperRepo.findByWorkId(workId);
        // Groups every paper of the work by exam number. Only groups with exactly three papers
        // whose summed score reaches totalScore are returned, and a null score counts as 0.
        // Example: scores 40, 35 and null give 75, which qualifies when totalScore is 70.
        Map<String, List<Paper>> group = papers.stream().collect(Collectors.groupingBy(Paper::getExamNumber));
        group.forEach((k, v) -> {
            long total = 0;
            for (Paper p : v) {
                total += Objects.isNull(p.getScore()) ? 0 : p.getScore();
            }
            if (v.size() == 3 && total >= totalScore) {
                Student student = studentRepo.findByWorkIdAndExamNumber(workId, k);
                scoreDTOs.add(scoreAssembler.toDTO(student, v));
            }
        });
        return ResponseEntity.ok(scoreDTOs);
    }

    @RequestMapping(value = "search/byRange", method = RequestMethod.GET)
    public ResponseEntity getByScoreRange(@RequestParam Long workId, @RequestParam Double hs, @RequestParam Double ls) {
        List<ScoreCheckDTO> scoreDTOs = new ArrayList<>();
        // Keeps only papers of the requested work, grouped by exam number. A group is returned
        // when it has three papers and exactly two of them score at least hs. Example: with hs 85,
        // scores 92, 88 and 70 give a count of 2, so the group is included.
        List<Paper> papers = paperRepo.findByScoreRange(hs, ls);
        Map<String, List<Paper>> group = papers.stream().filter(p -> workId.equals(p.getWorkId())).collect(Collectors.groupingBy(Paper::getExamNumber));
        group.forEach((k, v) -> {
            long ct = v.stream().mapToDouble(Paper::getScore).filter(s -> s >= hs).count();
            if (v.size() == 3 && ct == 2) {
                Student student = studentRepo.findByWorkIdAndExamNumber(workId, k);
                scoreDTOs.add(scoreAssembler.toDTO(student, v));
            }
        });
        return ResponseEntity.ok(scoreDTOs);
    }

    @RequestMapping(value = "update/{paperId}", method = RequestMethod.PUT)
    public ResponseEntity updateScore(@PathVariable Long paperId, @RequestBody ModelMap body) {
        // Always answers 200. An unknown paper, a missing score, or a score outside 0 to 100
        // leaves the data unchanged. A non-numeric score makes Double.valueOf throw
        // NumberFormatException.
        Paper paper = paperRepo.findOne(paperId);
        if (paper == null || body.get("score") == null) {
            return new ResponseEntity(HttpStatus.OK);
        }
        Double score = Double.valueOf(body.get("score").toString());
        if (score >= 0 && score <= 100) {
            paper.setScore(score);
            paperRepo.save(paper);
        }
        return new ResponseEntity(HttpStatus.OK);
    }

    @RequestMapping(value = "merge/{subject}", method = RequestMethod.GET)
    public ResponseEntity merge(@PathVariable Subject subject) {
        // Works only on papers of the currently active work for the given subject.
        Work activedWork = workRepo.findByActiveTrue();
        List<Paper> papers = paperRepo.findByWorkIdAndSubject(activedWork.getId(), subject);
        Iterator<Paper> paperIterator = papers.iterator();
        long count = 0;
        while (paperIterator.hasNext()) {
            Paper paper = paperIterator.next();
            List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), MarkStage.SCORE);
            // A paper is merged only when none of its SCORE-stage tasks lacks a result. A paper
            // with no SCORE tasks at all also passes this check and gets score 0 through orElse.
            long leftCount = markTasks.stream().filter(i -> i.getResult() == null).count();
            if (leftCount == 0) {
                // The average is rounded half up to a whole number. Example: results 80, 85 and 86
                // average 83.67, which is stored as 84.0.
                OptionalDouble finalScore = markTasks.stream().map(m -> m.getResult()).mapToInt(Integer::valueOf).average();
                // 四舍五入
                double fs = Math.round(finalScore.orElse(0));
                paper.setScore(fs);
                paperRepo.save(paper);
                count += 1;
            }

            // count only grows on merged papers and starts at 0. The line is therefore printed for
            // every paper visited while count sits at a multiple of 500, including the papers
            // visited before the first merge.
            if (count % 500 == 0) {
                System.out.println(subject.toString() + ":" + count);
            }
        }
        // Answers 200 with an empty body once all papers are visited.
        return ResponseEntity.ok(null);
    }

    // 加水印
    private static boolean watermarking = false;

    /**
     * The watermarking flag blocks a second run while one is in progress. synchronized only covers
     * starting the run, because the method returns as soon as the thread starts and the flag is
     * cleared in that thread's finally block.
     */
    @PostMapping("/watermark")
    public synchronized void watermark(@RequestParam("workId") Long workId) {
        if (watermarking) {
            throw new RuntimeException("请勿重复生成");
        }
        watermarking = true;
        watermarkTotal = 0;
        watermarkFinished = 0;
        // 字体
        Font font = new Font("宋体", Font.PLAIN, 60);
        // 字体颜色
        Color markContentColor = new Color(254, 3, 10, 255);
        //查询出来所有满足要求的试卷
        List<Paper> papers = paperRepo.findByWorkId(workId);
        // Set before the thread starts so the progress endpoint shows the total at once.
        watermarkTotal = papers.size();
        new Thread(() -> {
            try {
                for (int i = 0; i < watermarkTotal; i++) {
                    watermarkFinished = i + 1;
                    Paper paper = papers.get(i);
                    // The inspect score takes precedence over the marking score. A paper with
                    // neither is skipped and no image is written for it.
                    Double score = paper.getInspectScore() == null ? paper.getScore() : paper.getInspectScore();
                    if (!Objects.isNull(score)) {
                        String examNumber = paper.getExamNumber();
                        String areaCode = paper.getAreaCode();
                        Subject subject = paper.getSubject();
                        //需要水印的文件路径
                        String imageFile = null;
                        String watermarkFile = null;
                        String imageMd5 = null;
                        StringJoiner watermarkSj = null;
                        // With imageEncrypt equal to 1, the file name is an MD5 built from work,
                        // subject ordinal, area, exam number and student id, so the student record
                        // must exist. A workId missing from ParamCache throws here, outside the
                        // inner try, which ends the whole run through the finally block.
                        if (Objects.equals(ParamCache.paramMap.get(workId).getImageEncrypt(), 1)) {
                            Student student = studentRepo.findByWorkIdAndExamNumber(workId, examNumber);
                            imageMd5 = MD5Util.getImageRuleMd5(workId, subject.ordinal(), areaCode,
                                    examNumber, student.getId());
                            //需要水印的文件路径
                            imageFile = imagePath + "/" + workId + "/" + subject.toString() + "/" + areaCode + "/" + imageMd5;
                            //水印文件路径
                            watermarkFile = watermark + "/" + workId + "/" + subject.toString() + "/" + areaCode + "/" + imageMd5;
                        } else if (imageConfig.isCustomSubject() && imageServerConfig.isAliyunOss()) {
                            // 阿里云oss
                            String imageDirName = aliYunOssConfig.getImageDir();
                            String watermarkDirName = aliYunOssConfig.getWatermark();
                            // Turns the configured directory into an object-key prefix. It keeps
                            // the text from "bucket/" up to the last "/" and then strips
                            // "bucket/". Example: "oss/mybucket/paper/image/" becomes
                            // "mybucket/paper/image", then "paper/image".
                            imageDirName = imageDirName.substring(
                                    imageDirName.indexOf(aliYunOssConfig.getBucket() + File.separator),
                                    imageDirName.lastIndexOf("/")).replace(
                                    aliYunOssConfig.getBucket() + File.separator, "");
                            watermarkDirName = watermarkDirName.substring(
                                    watermarkDirName.indexOf(aliYunOssConfig.getBucket() + File.separator),
                                    watermarkDirName.lastIndexOf("/")).replace(
                                    aliYunOssConfig.getBucket() + File.separator, "");
                            // paper /image /workId/subject/areaCode/examNumber.jpg
                            StringJoiner imageSj = new StringJoiner("").add(imageDirName).add(File.separator)
                                    .add(String.valueOf(paper.getWorkId())).add(File.separator).add(paper.getSubject().toString())
                                    .add(File.separator).add(paper.getAreaCode()).add(File.separator).add(paper.getExamNumber())
                                    .add(".jpg");
                            watermarkSj = new StringJoiner("").add(watermarkDirName).add(File.separator)
                                    .add(String.valueOf(paper.getWorkId())).add(File.separator).add(paper.getSubject().toString())
                                    .add(File.separator).add(paper.getAreaCode()).add(File.separator).add(paper.getExamNumber())
                                    .add(".jpg");
                            // Local paths into which the OSS objects are downloaded and from which
                            // the stamped image is later read.
                            imageFile = imagePath + "/" + workId + "/" + subject.toString() + "/" + areaCode + "/"
                                    + examNumber + ".jpg";
                            watermarkFile = watermark + "/" + workId + "/" + subject.toString() + "/" + areaCode + "/"
                                    + examNumber + ".jpg";
                            // Download failures are only printed. Processing then continues with
                            // whatever local files exist, and a missing source file surfaces later
                            // as a stamping error.
                            try {
                                // 下载指定图片至服务器临时文件夹
                                ossUtil.ossDownload(imageSj.toString(), imageFile);
                                ossUtil.ossDownload(watermarkSj.toString(), watermarkFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //需要水印的文件路径
                            imageFile = imagePath + "/" + workId + "/" + subject.toString() + "/" + areaCode + "/"
                                    + examNumber + ".jpg";
                            //水印文件路径
                            watermarkFile = watermark + "/" + workId + "/" + subject.toString() + "/" + areaCode + "/"
                                    + examNumber + ".jpg";
                        }
                        File targetFile = new File(watermarkFile);
                        // Creates the output directory tree so the watermark writer can create the
                        // file.
                        targetFile.getParentFile().mkdirs();
                        // The label uses the integer part of the score. Example: exam number 12345
                        // with score 87.9 gives 【12345】【name】【87分】.
                        String txt = "【" + paper.getExamNumber() + "】【" + paper.getStudentName() + "】【"
                                + String.valueOf(score.intValue()) + "分】";
                        String text = new String(txt.getBytes(), Charset.forName("UTF-8"));
                        try {
                            if (Objects.equals(ParamCache.paramMap.get(workId).getImageEncrypt(), 1)) {
                                // Encrypted images go through the variant that also receives the
                                // MD5 file name.
                                WaterMarkUtils.addTextWatermarkNew(imageMd5, text, "jpg", imageFile, watermarkFile);
                            } else {
                                // 上传到另一个路径
                                File watermarkF = WaterMarkUtils.addTextWatermark(text, "jpg", imageFile, watermarkFile);
                                if (imageConfig.isCustomSubject() && imageServerConfig.isAliyunOss()) {
                                    ossUtil.ossUpload(watermarkSj.toString(), new FileInputStream(watermarkF));
                                    watermarkF.delete();
                                }
                            }
                            System.out.println(watermarkFile + "生成成功");
                        } catch (IOException e) {
                            System.out.println(watermarkFile + "生成失败");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // Always clears the flag, even when the loop throws, so a later POST can start a
                // new run.
                watermarking = false;
            }
        }).start();
    }

    @GetMapping("/watermark")
    public Map<String, Object> watermarkProgress(@RequestParam("workId") Long workId) {
        // Returns the shared counters of the most recent run whatever workId is passed. Example:
        // {watermarkTotal: 1200, watermarkFinished: 300, watermarking: true}.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("watermarkTotal", watermarkTotal);
        resultMap.put("watermarkFinished", watermarkFinished);
        resultMap.put("watermarking", watermarking);
        return resultMap;
    }

    @RequestMapping(value = "search/byCondition", method = RequestMethod.GET)
    public PageableDTO byCondition(@RequestParam Long workId, @RequestParam String areaCode,
                                   @RequestParam Subject subject, @RequestParam(required = false) Long startNumber,
                                   @RequestParam(required = false) Long endNumber,
                                   @RequestParam(required = false) Boolean isManual,
                                   @RequestParam(required = false) Boolean missing, Pageable pageable) {
        // All predicates are joined with AND.
        Specification<Paper> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get("workId"), workId));
            predicates.add(builder.equal(root.get("areaCode"), areaCode));
            predicates.add(builder.equal(root.get("subject"), subject));
            // With both bounds the exam number must fall inclusively between them. With only
            // startNumber it must equal it. With only endNumber no exam-number filter is applied.
            if (startNumber != null && endNumber != null) {
                predicates.add(builder.between(root.get("examNumber"), startNumber, endNumber));
            } else if (startNumber != null) {
                predicates.add(builder.equal(root.get("examNumber"), startNumber));
            }
            if (Objects.nonNull(missing)) {
                predicates.add(builder.equal(root.get("isMissing"), missing));
            }
            // When isManual is absent it defaults to true, so non-manual papers are listed only
            // when the client sends isManual=false.
            predicates.add(builder.equal(root.get("isManual"), Optional.ofNullable(isManual).orElse(true)));
            // 虚拟生
            predicates.add(builder.equal(root.get("test"), 0));
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        List<PaperDTO> paperDTOs = new ArrayList<>();
        // The returned page number is the one requested, while the totals come from the query.
        Page<Paper> paperPage = paperRepo.findAll(specification, pageable);
        paperPage.getContent().forEach(p -> paperDTOs.add(paperAssembler.toDTOForSheet(p)));
        return new PageableDTO(paperDTOs, paperPage.getTotalElements(), paperPage.getTotalPages(),
                pageable.getPageNumber());
    }

    @PostMapping("/missing/{id}")
    public ResponseEntity doMissing(@PathVariable("id") Long id) {
        // The paper must exist. The flag is inverted and saved, and the new value is returned as
        // {"missing": value}.
        Paper paper = paperRepo.findOne(id);
        paper.setIsMissing(!paper.getIsMissing());
        paperRepo.save(paper);
        Map map = new HashMap();
        map.put("missing", paper.getIsMissing());
        return ResponseEntity.ok(map);
    }
}
