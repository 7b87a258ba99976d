/*
 * Three GET endpoints produce paper-related spreadsheet downloads. One checks each paper of a work
 * against its expected image file on disk and lists those without an image. The other two list the
 * sample papers and the one-click re-graded papers for a work and subject. Both resolve the
 * subject's display name from MarkSubjectRepo and fall back to the enum name.
 */
package cn.com.nornerel.stmms.ms.admin.exporter;

import cn.com.nornerel.stmms.ms.admin.dto.OneClickExpDTO;
import cn.com.nornerel.stmms.ms.admin.dto.PaperExpDTO;
import cn.com.nornerel.stmms.ms.admin.dto.SampleExpDTO;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/export/paper")
public class PaperExporter {

  @Autowired
  private PaperRepo paperRepo;

  @Autowired
  MarkLogRepo markLogRepo;

  @Autowired
  private MarkSubjectRepo markSubjectRepo;

  /**
   * The root folder that the export method resolves image paths against, read from configuration.
   */
  @Value("${sys.config.imageDir}")
  private String imagesFolder;

  @GetMapping
  public void export(@RequestParam Long workId, HttpServletResponse response) {
    List<PaperExpDTO> expPapers = new ArrayList<>();
    List<Paper> allPapers = paperRepo.findByWorkId(workId);
    for (Paper paper : allPapers) {
      // Builds the path root/workId/subject/areaCode/examNumber.jpg; for example, root "/img",
      // work 5, area "11" and exam number "A01" give "/img/5/<subject toString>/11/A01.jpg".
      String filePath = imagesFolder + "/" + paper.getWorkId() + "/" + paper.getSubject().toString() + "/" + paper
              .getAreaCode() + "/" + paper.getExamNumber() + ".jpg";
      File file = new File(filePath);
      // Only papers whose image file is absent are listed, so a work with every image present
      // exports an empty sheet.
      if (!file.exists()) {
        expPapers.add(new PaperExpDTO(paper.getStudentName(), paper.getExamNumber(), paper.getSubject().getName()));
      }
    }
    // Sorts by exam number in plain string order, so "100" comes before "99". A null exam number
    // would throw in compareTo.
    ExportUtils.exportEXCEL("错误试卷", PaperExpDTO.class, expPapers.stream()
            .sorted((p1, p2) -> p1.getExamNumber().compareTo(p2.getExamNumber()))
            .collect(Collectors.toList()), response);
  }

  @GetMapping("{workId}/{subject}/sample")
  public void exportSample(@PathVariable Long workId, @PathVariable Subject subject, HttpServletResponse response) {
    // MarkSubject ids have the form workId-ENUMNAME; for example, work 7 and constant X look up
    // "7-X".
    MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + subject.name());
    String subjectName = Objects.isNull(markSubject) ? subject.name() : markSubject.getName();
    List<SampleExpDTO> sampleExpDTOS = new ArrayList<>();
    List<Paper> papers = paperRepo.findByWorkIdAndSubjectAndIsSampleTrue(workId, subject);
    for (Paper paper : papers) {
      SampleExpDTO sampleExpDTO = new SampleExpDTO();
      sampleExpDTO.setSubject(subjectName);
      sampleExpDTO.setExamNumber(paper.getExamNumber());
      sampleExpDTO.setLevel(paper.getLevel());
      sampleExpDTOS.add(sampleExpDTO);
    }
    ExportUtils.exportEXCEL("标准卷信息", SampleExpDTO.class, sampleExpDTOS, response);
  }

  @GetMapping("{workId}/{subject}/oneClick")
  public void exportOneClick(@PathVariable Long workId, @PathVariable Subject subject, HttpServletResponse response) {
    MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + subject.name());
    String subjectName = Objects.isNull(markSubject) ? subject.name() : markSubject.getName();
    List<OneClickExpDTO> oneClickExpDTOS = new ArrayList<>();
    List<Paper> papers = paperRepo.findByWorkIdAndSubjectAndIsOneClickTrue(workId, subject);
    // When no paper is flagged one-click, the log query is skipped and an empty sheet is still
    // written.
    if (papers != null && papers.size() > 0) {
      List<Long> paperIds = papers.stream().map(Paper::getId).collect(Collectors.toList());
      // Loads only the ONE_CLICK_LEVEl logs of the flagged papers. A paper re-graded more than
      // once yields one row per log.
      List<MarkLog> marklogs = markLogRepo.findByWorkIdAndSubjectAndOperTypeAndPaperIdIn(workId, subject.name(),
              MarkLogOperType.ONE_CLICK_LEVEl.getId(), paperIds);
      for (int i = 0; i < marklogs.size(); i++) {
        MarkLog markLog = marklogs.get(i);
        OneClickExpDTO oneClickExpDTO = new OneClickExpDTO();
        oneClickExpDTO.setSubject(subjectName);
        // The sequence number is the 1-based position in the order the repository returns the
        // logs.
        oneClickExpDTO.setSeqNo(i + 1);
        oneClickExpDTO.setExamNumber(markLog.getExamNumber());
        // A null original level is written as an empty cell, while the new level is passed through
        // as is.
        oneClickExpDTO.setOriginLevel(markLog.getOperDataBefore() == null ? "" : markLog.getOperDataBefore());
        oneClickExpDTO.setLevel(markLog.getOperDataAfter());
        oneClickExpDTOS.add(oneClickExpDTO);
      }
    }
    ExportUtils.exportEXCEL("专家复评导出", OneClickExpDTO.class, oneClickExpDTOS, response);
  }

}
