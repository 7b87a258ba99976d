/*
 * Serves REST endpoints for exam papers. They fetch single papers, return filtered pages of papers
 * for paper management and for marking, apply leveling, sampling, reject and tag changes through
 * MarkingService, add up scores per student, and store or list one reference file per question and
 * subject on local disk. Most queries are JPA Specifications built from request parameters, and a
 * parameter that is not sent adds no predicate. The upload endpoint and the two file-listing
 * endpoints share the directory layout root/files/workId/id/subject, so a url appears in a listing
 * only after a file has been uploaded to the matching directory.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.web.PageableDTO;
import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.MarkTaskAssembler;
import cn.com.nornerel.stmms.ms.marking.assembler.PaperAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.MarkTaskDTO;
import cn.com.nornerel.stmms.ms.marking.dto.PaperDTO;
import cn.com.nornerel.stmms.ms.marking.service.MarkingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Each handler reads through the repositories and turns entities into DTOs with the assemblers
 * before returning them. Only the three PATCH handlers and the upload handler change stored state.
 */
@RestController
@RequestMapping("api/papers")
public class PaperApi {
    @Autowired
    private PaperAssembler paperAssembler;
    @Autowired
    private PaperRepo paperRepo;
    @Autowired
    private MarkTaskRepo markTaskRepo;
    @Autowired
    private MarkSubjectRepo markSubjectRepo;
    @Autowired
    private MarkTaskAssembler markTaskAssembler;
    @Autowired
    private MarkingService markingService;
    @Autowired
    ExamQuestionRepo examQuestionRepo;
    /**
     * Supplies the local storage root (getLocalhostPath) and the public URL prefix (getFilesUrl)
     * that the file endpoints combine into paths and links.
     */
    @Autowired
    SystemConfig systemConfig;

    @RequestMapping(value = "{paperId}", method = RequestMethod.GET)
    public PaperDTO get(@PathVariable Long paperId) {
        // Looks the paper up by primary key and converts it with the general-purpose toDTO.
        return paperAssembler.toDTO(paperRepo.findOne(paperId));
    }

    @RequestMapping(value = "/one", method = RequestMethod.GET)
    public PaperDTO getOne(@RequestParam Long questionId,
                           @RequestParam(required = false) String sn,
                           @RequestParam(required = false) String examNumber) {
        PaperDTO paperDTO = null;
        // questionId always constrains the query. sn and examNumber add an equality test only when
        // they are sent, so with questionId alone any paper of that question can match.
        Specification<Paper> specification = (Root<Paper> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get("questionId"), questionId));
            if (sn != null) {
                predicates.add(
                        builder.equal(root.get("secretNumber"), sn));
            }
            if (examNumber != null) {
                predicates.add(
                        builder.equal(root.get("examNumber"), examNumber));
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        // Page 0 with size 1 fetches at most one row, and no sort is given, so with several
        // matches the database decides which one comes back. When nothing matches, paperDTO stays
        // null.
        Optional<Paper> paperOptional = paperRepo.findAll(specification,
                new PageRequest(0, 1)).getContent().stream().findFirst();
        if (paperOptional.isPresent()) {
            paperDTO = paperAssembler.toDTO(paperOptional.get());
        }
        return paperDTO;
    }

    @RequestMapping(value = "search/byTaskSecretNumber", method = RequestMethod.GET)
    public PaperDTO getByTaskSecretNumber(@RequestParam Long questionId, @RequestParam String sn) {
        PaperDTO paperDTO = null;
        // Searches mark tasks rather than papers. The task's paper must belong to the question and
        // the task's own secretNumber must equal sn, and the result is that task's paper.
        Specification<MarkTask> specification = (Root<MarkTask> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get("paper").get("questionId"), questionId));
            if (sn != null) {
                predicates.add(builder.equal(root.get("secretNumber"), sn));
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        Optional<MarkTask> taskOptional = markTaskRepo.findAll(specification, new PageRequest(0, 1)).getContent().stream().findFirst();
        if (taskOptional.isPresent()) {
            paperDTO = paperAssembler.toDTO(taskOptional.get().getPaper());
        }
        return paperDTO;
    }

    @RequestMapping(value = "listByQuestion", method = RequestMethod.GET)
    public PageableDTO listByQuestion(@RequestParam Long workId,
                                     @RequestParam(required = false) String areaCode,
                                     @RequestParam Subject subject,
                                     @RequestParam(required = false) Long startNumber,
                                     @RequestParam(required = false) Long endNumber,
                                     @RequestParam(required = false) Boolean isManual,
                                     @RequestParam(required = false) Boolean missing,
                                     @RequestParam(required = false) String studentName,
                                     @RequestParam(required = false) String sortBy,
                                     Pageable pageable) {
        // sortBy "1" puts the newest uploads first and "2" orders by exam number ascending. Any
        // other value leaves sort null, so the page is unsorted. Any sort carried by the incoming
        // pageable is dropped because only its page number and size are copied.
        Sort sort = null;
        if (Objects.equals("1", sortBy)) {
            sort = new Sort(Sort.Direction.DESC, "uploadedOn");
        }
        if (Objects.equals("2", sortBy)) {
            sort = new Sort(Sort.Direction.ASC, "examNumber");
        }

        Pageable pageable1 = new PageRequest(
                pageable.getPageNumber(),
                pageable.getPageSize(),
                sort);

        Specification<Paper> specification = (Root<Paper> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {

            List<Predicate> predicates = new ArrayList<>();

            predicates.add(builder.equal(root.get("workId"), workId));
            // An empty areaCode or studentName is treated the same as an absent one.
            if (areaCode != null && !areaCode.isEmpty()) {
                predicates.add(builder.equal(root.get("areaCode"), areaCode));
            }
            if (subject != null) {
                predicates.add(builder.equal(root.get("subject"), subject));
            }
            // Both bounds give an inclusive range, so 100 and 200 match 100 through 200. A single
            // bound becomes an exact match, so startNumber=150 alone matches only 150.
            if (startNumber != null && endNumber != null) {
                predicates.add(builder.between(root.get("examNumber"), startNumber, endNumber));
            } else if (startNumber != null && endNumber == null) {
                predicates.add(builder.equal(root.get("examNumber"), startNumber));
            } else if (startNumber == null && endNumber != null) {
                predicates.add(builder.equal(root.get("examNumber"), endNumber));
            }
            if (isManual != null) {
                predicates.add(builder.equal(root.get("isManual"), isManual));
            }
            if (missing != null) {
                predicates.add(builder.equal(root.get("isMissing"), missing));
            }
            if (studentName != null && !studentName.isEmpty()) {
                predicates.add(builder.equal(root.get("studentName"), studentName));
            }
            // Whatever else is sent, only rows whose test column equals 0 are returned.
            predicates.add(builder.equal(root.get("test"), 0));

            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };
        List<PaperDTO> paperDTOs = new ArrayList<>();
        Page<Paper> paperPage = paperRepo.findAll(specification, pageable1);
        // isManual is passed to the assembler as well, so the DTO is built with the same flag that
        // filtered the rows, and that flag may be null.
        paperPage.getContent().forEach(p -> paperDTOs.add(paperAssembler.toDTOForPaperManager(p, isManual)));
        return new PageableDTO(paperDTOs,
                paperPage.getTotalElements(),
                paperPage.getTotalPages(),
                pageable1.getPageNumber());
    }

    @RequestMapping(method = RequestMethod.GET)
    public PageableDTO list(@RequestParam Long questionId,
                            @RequestParam(required = false) String level,
                            @RequestParam(required = false) Boolean isSample,
                            @RequestParam(required = false) Boolean markedLogic,
                            @RequestParam(required = false) Boolean arbi,
                            @RequestParam(required = false) Boolean reject,
                            @RequestParam(defaultValue = "false") Boolean isScore,
                            Pageable pageable) {
        Specification<Paper> specification = (Root<Paper> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {

            List<Predicate> predicates = new ArrayList<>();

            predicates.add(builder.equal(root.get("questionId"), questionId));

            // There are four cases. isScore with no level selects papers that have a level and a
            // scoreBatchNo but no score yet. isScore with a level selects papers at that level
            // that already have a score. Without isScore, no level selects papers with no level,
            // and a level selects papers at that level whether scored or not.
            if (isScore) {
                if (Objects.isNull(level)) {
                    predicates.add(builder.isNotNull(root.get("level")));
                    predicates.add(builder.isNull(root.get("score")));
                    predicates.add(builder.isNotNull(root.get("scoreBatchNo")));
                } else {
                    predicates.add(builder.equal(root.get("level"), level));
                    predicates.add(builder.isNotNull(root.get("score")));
                }
            } else {
                if (Objects.isNull(level)) {
                    predicates.add(builder.isNull(root.get("level")));
                } else {
                    predicates.add(builder.equal(root.get("level"), level));
                }
            }
            if (arbi != null) {
                predicates.add(builder.equal(root.get("isArbitrated"), arbi));
            }
            if (reject != null) {
                predicates.add(builder.equal(root.get("isRejected"), reject));
            }
            if (isSample != null) {
                predicates.add(builder.equal(root.get("isSample"), isSample));
            }
            if (markedLogic != null) {
                predicates.add(builder.equal(root.get("markedLogic"), markedLogic));
            }
            // Missing papers are excluded in every case above.
            predicates.add(builder.equal(root.get("isMissing"), false));

            return builder.and(predicates.toArray(new Predicate[predicates.size()]));

        };
        Page<Paper> papers = paperRepo.findAll(specification, pageable);
        List<PaperDTO> paperDTOs = new ArrayList<>();
        papers.forEach(p -> paperDTOs.add(paperAssembler.toDTO(p)));
        // The sort runs after paging, so it reorders only the rows of this page by ascending
        // sortSum. Which rows land on the page is still decided by the sort inside pageable.
        paperDTOs.sort(Comparator.comparingInt(PaperDTO::getSortSum));
        return new PageableDTO(paperDTOs, papers.getTotalElements(), papers.getTotalPages(), pageable.getPageNumber());
    }

    @RequestMapping(value = "{paper}", method = RequestMethod.PATCH)
    @Transactional
    public ResponseEntity marking(@PathVariable Paper paper, @RequestBody HashMap<String, String> body) {
        String action = body.get("action");
        String level = body.get("level");
        String tagged = body.get("tagged");
        String ranges = body.get("range");
        // An action runs only when both action and level are sent. Action values other than
        // leveling, sampling and reject are ignored without error. Sampling is leveling with the
        // last flag set to true, and range is used only by reject.
        if (action != null && level != null) {
            if (action.equals("leveling")) {
                markingService.levelMarkPaper(paper, level, false);
            } else if (action.equals("sampling")) {
                markingService.levelMarkPaper(paper, level, true);
            } else if (action.equals("reject")) {
                markingService.reject(paper, level, ranges);
            }
        }
        // 标记
        if (tagged != null) {
            // Any value for tagged, even an empty one, flips the flag, so two requests that both
            // carry tagged bring the paper back to its first state.
            boolean isTagged = paper.isTagged();
            paper.setTagged(!isTagged);
            paperRepo.save(paper);
        }
        // The response is the DTO of the paper after the action and the tag change have been
        // applied.
        return new ResponseEntity(paperAssembler.toDTO(paper), HttpStatus.OK);
    }

    @RequestMapping(value = "batch", method = RequestMethod.PATCH)
    @Transactional
    public ResponseEntity marking(@RequestBody HashMap<String, String> body) {
        String action = body.get("action");
        String level = body.get("level");
        String tagged = body.get("tagged");
        String paperIds = body.get("paperIds");
        if (paperIds.length() > 0) {
            List<PaperDTO> list = new ArrayList<>();
            String[] ids = paperIds.split(",");
            // Every id is handled in the given order with the same action, level, range and tagged
            // values. A non-numeric id makes Long.valueOf throw NumberFormatException, which ends
            // the request. An id listed twice is toggled twice when tagged is sent, which leaves
            // its flag unchanged.
            for (String id : ids) {
                Paper paper = paperRepo.findOne(Long.valueOf(id));
                String ranges = body.get("range");
                if (action != null && level != null) {
                    if (action.equals("leveling")) {
                        markingService.levelMarkPaper(paper, level, false);
                    } else if (action.equals("sampling")) {
                        markingService.levelMarkPaper(paper, level, true);
                    } else if (action.equals("reject")) {
                        markingService.reject(paper, level, ranges);
                    }
                }
                // 标记
                if (tagged != null) {
                    boolean isTagged = paper.isTagged();
                    paper.setTagged(!isTagged);
                    paperRepo.save(paper);
                }
                PaperDTO paperDTO = paperAssembler.toDTO(paper);
                list.add(paperDTO);
            }
            // The list holds one DTO per id, in input order.
            return new ResponseEntity(list, HttpStatus.OK);
        }
        return null;
    }

    @RequestMapping(value = "{paper}/tag", method = RequestMethod.PATCH)
    @Transactional
    public Paper tagging(@PathVariable Paper paper) {
        // Toggles the tag exactly as the tagged key does, but returns the entity itself instead of
        // a DTO.
        boolean isTagged = paper.isTagged();
        paper.setTagged(!isTagged);
        paperRepo.save(paper);
        return paper;
    }

    @RequestMapping(value = "{paperId}/marktasks", method = RequestMethod.GET)
    public List<MarkTaskDTO> markTasks(@PathVariable Long paperId, @RequestParam MarkStage stage) {
        List<MarkTaskDTO> markTaskDTOs = new ArrayList<>();
        // Tasks of the paper in the given stage are sorted ascending by the natural ordering of
        // getMarker.
        markTaskRepo.findByPaperIdAndStage(paperId, stage).forEach(o -> markTaskDTOs.add(markTaskAssembler.toDTO(o)));
        Collections.sort(markTaskDTOs, Comparator.comparing(MarkTaskDTO::getMarker));
        return markTaskDTOs;
    }

    @RequestMapping(value = "/studentScore", method = RequestMethod.GET)
    public List<Map> markTasks(@RequestParam Long workId,
                               @RequestParam(required = false) Long questionId,
                               @RequestParam(required = false) Subject subject,
                               @RequestParam(required = false) String type,
                               @RequestParam(required = false) String number,
                               @RequestParam(required = false) String studentName) {

        // StringUtils.isEmpty(Object) is true only for null or "", so on these Long and enum
        // parameters each check works as a null check.
        Specification<Paper> specification = (Root<Paper> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {

            List<Predicate> predicates = new ArrayList<>();

            if (!StringUtils.isEmpty(workId)) {
                predicates.add(builder.equal(root.get("workId"), workId));
            }
            if (!StringUtils.isEmpty(questionId)) {
                predicates.add(builder.equal(root.get("questionId"), questionId));
            }
            if (!StringUtils.isEmpty(subject)) {
                predicates.add(builder.equal(root.get("subject"), subject));
            }

            // type chooses which identifier number is matched against, and both type and number
            // must be non-empty. An unknown type adds no predicate, so number is then ignored.
            if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(number)) {
                if (Objects.equals(type, "examNumber")) {
                    predicates.add(builder.equal(root.get("examNumber"), number));
                } else if (Objects.equals(type, "paper")) {
                    predicates.add(builder.equal(root.get("secretNumber"), number));
                } else if (Objects.equals(type, "task")) {
                    // For "task", a repository query runs while the Specification is being built.
                    // The paper of the first task with that secret number in the work becomes the
                    // only allowed id. When no task is found, an equality test against null is
                    // added instead.
                    List<MarkTask> markTasks = markTaskRepo.findByWorkIdAndSecretNumber(workId, number);
                    if (Objects.isNull(markTasks) || markTasks.size() == 0) {
                        predicates.add(builder.equal(root.get("id"), null));
                    } else {
                        predicates.add(builder.equal(root.get("id"), markTasks.get(0).getPaper().getId()));
                    }
                }
            }
            if (!StringUtils.isEmpty(studentName)) {
                predicates.add(builder.equal(root.get("studentName"), studentName));
            }
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        };

        List<Paper> papers = paperRepo.findAll(specification);
        // Papers are grouped under the key examNumber + ":" + studentName, so exam "2001" with
        // name "abc" gives "2001:abc" and each student gets one entry. groupingBy collects into a
        // HashMap, so the order of the output list is not defined.
        Map<String, List<Paper>> groupPaper = papers.stream().collect(Collectors.groupingBy(p -> p.getExamNumber() + ":" + p.getStudentName()));
        List<Map> mapList = new ArrayList<>();
        for (Map.Entry<String, List<Paper>> entry : groupPaper.entrySet()) {
            Map map = new HashMap<>();
            String key = entry.getKey();
            List<Paper> paperList = entry.getValue();
            // Splitting the key on ":" recovers its two parts, so "2001:abc" yields "2001" and
            // "abc".
            map.put("examNumber", key.split(":")[0]);
            map.put("name", key.split(":")[1]);
            // Null scores are skipped, and intValue truncates the sum, so scores of 7.5 and 8 give
            // 15.5 and then 15.
            double sumScore = paperList.stream().filter(m -> Objects.nonNull(m.getScore()))
                    .mapToDouble(Paper::getScore).sum();
            map.put("sumScore", Optional.ofNullable(sumScore).orElse(0.0).intValue());
            List<PaperDTO> paperDTOs = new ArrayList<>();
            paperList.forEach(p -> paperDTOs.add(paperAssembler.toDTO(p)));
            // scores holds a full DTO for each paper of that student.
            map.put("scores", paperDTOs);
            mapList.add(map);
        }
        return mapList;
    }


    @RequestMapping(value = "/{workId}/listUploadPaper", method = RequestMethod.GET)
    public List<Map> uploadPaperFile(@PathVariable Long workId) {
        // findByWorkId returns raw rows. Index 0 is used as the question id and directory name,
        // and index 1 as the display name.
        List<Object[]> questions = examQuestionRepo.findByWorkId(workId);
        List<MarkSubject> subjects = markSubjectRepo.findAllByWorkId(workId);

        List<Map> mapList = new ArrayList<>();
        // Every question is paired with every subject of the work, so 3 questions and 4 subjects
        // give 3 entries that each hold 4 subject maps.
        for (Object[] question : questions) {
            Map map = new HashMap();
            map.put("questionId", question[0]);
            map.put("questionName", question[1]);
            List<Map> subjectList = new ArrayList<>();
            for (MarkSubject subject : subjects) {
                Map subjectMap = new HashMap();
                subjectMap.put("subject", subject.getSubject().name());
                subjectMap.put("subjectName", subject.getName());
                subjectMap.put("enable", subject.isEnable());
                String subjectUrl = null;
                StringBuilder stringBuilder = new StringBuilder();
                // The path follows the same layout the upload endpoint writes:
                // root/files/workId/questionId/subjectName.
                String path = stringBuilder.append(systemConfig.getLocalhostPath()).append(File.separator)
                        .append("files").append(File.separator)
                        .append(workId).append(File.separator)
                        .append(question[0]).append(File.separator)
                        .append(subject.getSubject().name()).toString();
                File pathFile = new File(path);
                // Only the first entry returned by listFiles is used. The upload endpoint clears
                // the directory before writing, so that entry is the latest upload. A directory
                // that does not exist leaves url null.
                if (pathFile.exists()) {
                    File[] file = pathFile.listFiles();
                    if (file.length > 0) {
                        subjectUrl = file[0].getPath();
                    }
                }
                // The url is filesUrl, then a separator, then the whole local path including the
                // configured root, not a path relative to that root.
                subjectMap.put("url", Objects.isNull(subjectUrl) ? null : systemConfig.getFilesUrl() + File.separator + subjectUrl);
                subjectList.add(subjectMap);
            }
            map.put("subjects", subjectList);
            mapList.add(map);
        }
        return mapList;
    }

    @RequestMapping(value = "/{workId}/{questionId}/{subject}/uploadPaperFile", method = RequestMethod.POST)
    public void uploadPaperFile(@PathVariable Long workId,
                                @PathVariable Long questionId,
                                @PathVariable Subject subject,
                                @RequestParam MultipartFile file,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception {
        // Checks run in a fixed order: file present, extension allowed, md5 header present, digest
        // matching. Each failure throws a plain Exception before anything is written to disk.
        if (Objects.isNull(file)) {
            throw new Exception("file文件不能为空");
        }
        // The extension is taken from the last dot and keeps the dot. "scan.PNG" gives ".PNG",
        // which passes because the comparison ignores case, and "a.tar.pdf" gives ".pdf". A name
        // with no dot gives "", which is rejected.
        int dotIndex = file.getOriginalFilename().lastIndexOf(".");
        String format = dotIndex < 0 ? "" : file.getOriginalFilename().substring(dotIndex);
        if (Objects.nonNull(format)
                && ((!format.equalsIgnoreCase(".jpg"))
                && (!format.equalsIgnoreCase(".jpeg"))
                && (!format.equalsIgnoreCase(".png"))
                && (!format.equalsIgnoreCase(".pdf")))) {
            throw new Exception("file文件格式只能为jpg,jpeg,png,pdf");
        }
        // The client sends the hex MD5 of the whole file in the md5 header. It is compared,
        // ignoring case, with md5Hex of the received bytes, so content that changed on the way is
        // rejected.
        String md5 = request.getHeader("md5");
        if (Objects.isNull(md5)) {
            throw new Exception("request的md5为空");
        }
        String sliceMD5 = DigestUtils.md5Hex(file.getBytes());
        if (!md5.equalsIgnoreCase(sliceMD5)) {
            throw new Exception("图片md5值不一致");
        }
        StringBuilder stringBuilder = new StringBuilder();
        String savePath = stringBuilder.append(systemConfig.getLocalhostPath()).append(File.separator)
                .append("files").append(File.separator)
                .append(workId).append(File.separator)
                .append(questionId).append(File.separator)
                .append(subject.name()).toString();
        File fileSave = new File(savePath);
        // mkdirs also creates any missing parent directories.
        if (!fileSave.exists()) {
            fileSave.mkdirs();
        }

        // Every existing entry is deleted before the new file is written, so the directory holds
        // only the new upload and the listing endpoints read it as the first entry.
        File[] oldFiles = fileSave.listFiles();
        if (oldFiles.length > 0) {
            for (File oldFile : oldFiles) {
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
        }

        // The file name is the MD5 hex of "workId-questionId-SUBJECT" plus the uploaded extension.
        // The stem is therefore the same for every upload to this slot, and only the extension can
        // differ.
        File outSheetFile = new File(savePath + File.separator + DigestUtils.md5Hex(workId + "-" + questionId + "-" + subject.name()) + format);
        try (InputStream inputStream = file.getInputStream();
             OutputStream outputSheetStream = new FileOutputStream(outSheetFile)) {
            // Copies the upload in 8 KB chunks until read returns -1. try-with-resources closes
            // both streams even when the copy throws.
            int index = 0;
            byte[] bytes = new byte[1024 * 8];
            while ((index = inputStream.read(bytes)) != -1) {
                outputSheetStream.write(bytes, 0, index);
            }
            outputSheetStream.flush();
        }
    }

    @RequestMapping(value = "/{workId}/{subject}/viewUploadPaper", method = RequestMethod.GET)
    public List<Map> viewPaperFile(@PathVariable Long workId,
                                   @PathVariable Subject subject) {
        List<ExamQuestion> questions = examQuestionRepo.findByWorkIdAndSubject(workId, subject);

        List<Map> mapList = new ArrayList<>();
        for (ExamQuestion question : questions) {
            Map map = new HashMap();
            // Here areaCode fills questionId and areaName fills questionName. areaCode also names
            // the directory, so this view reads directories keyed by area code, not the question
            // ids used in listUploadPaper.
            map.put("questionId", question.getAreaCode());
            map.put("questionName", question.getAreaName());
            // The mark subject is looked up by the string key workId + "-" + the subject's enum
            // name, so work 12 gives "12-" followed by that name. The key is the same for every
            // question in the loop.
            MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + subject.name());
            map.put("subject", markSubject.getSubject().name());
            map.put("subjectName", markSubject.getName());
            String subjectUrl = null;
            StringBuilder stringBuilder = new StringBuilder();
            String path = stringBuilder.append(systemConfig.getLocalhostPath()).append(File.separator)
                    .append("files").append(File.separator)
                    .append(workId).append(File.separator)
                    .append(question.getAreaCode()).append(File.separator)
                    .append(markSubject.getSubject().name()).toString();
            File pathFile = new File(path);
            if (pathFile.exists()) {
                File[] file = pathFile.listFiles();
                if (file.length > 0) {
                    subjectUrl = file[0].getPath();
                }
            }
            // The url is built the same way as in listUploadPaper, with filesUrl in front of the
            // full local path.
            map.put("url", Objects.isNull(subjectUrl) ? null : systemConfig.getFilesUrl() + File.separator + subjectUrl);
            mapList.add(map);
        }
        return mapList;
    }
}
