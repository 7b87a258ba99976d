/*
 * Two GET endpoints stream mark logs as spreadsheet downloads. Each one builds a JPA Specification
 * from the optional request filters and loads every matching MarkLog through MarkLogRepo. It maps
 * each entity to a flat DTO with string dates, then hands the list to ExportUtils, which writes
 * the workbook to the HTTP response. The operation export lets the caller pick the operation type,
 * while the collect export pins it to COLLECT and adds a creator filter instead.
 */
package cn.com.nornerel.stmms.ms.admin.exporter;

import cn.com.nornerel.stmms.ms.admin.dto.MarkLogCollectDTO;
import cn.com.nornerel.stmms.ms.admin.dto.MarkLogOperDTO;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/export/log")
public class MarkLogExporter {

  @Autowired
  MarkLogRepo markLogRepo;

  /**
   * Each filter that is not null adds one AND predicate, and an absent parameter adds none. An
   * empty string still counts as present: subject="" only matches an empty subject, while
   * studentName="" becomes the pattern "%%" and matches any name that is not null.
   */
  @GetMapping("/oper")
  public void oper(@RequestParam(required = false) Long workId,
                   @RequestParam(required = false) String subject,
                   @RequestParam(required = false) String examNumber,
                   @RequestParam(required = false) String studentName,
                   @RequestParam(required = false) Integer operType,
                   @RequestParam(required = false) String startTime,
                   @RequestParam(required = false) String endTime,
                   HttpServletResponse response) {
    // A new formatter is made per request because SimpleDateFormat keeps mutable state and is not
    // thread-safe across concurrent requests.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Specification<MarkLog> specification = (Root<MarkLog> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
      List<Predicate> predicates = new ArrayList<>();
      if (Objects.nonNull(subject)) {
        predicates.add(cb.equal(root.get("subject").as(String.class), subject));
      }
      if (Objects.nonNull(examNumber)) {
        predicates.add(cb.equal(root.get("examNumber").as(String.class), examNumber));
      }
      if (Objects.nonNull(studentName)) {
        // The name is a substring match, so "Li" matches any student name containing it. The
        // examNumber and subject filters above are exact.
        predicates.add(cb.like(root.get("studentName").as(String.class), "%" + studentName + "%"));
      }
      if (Objects.nonNull(operType)) {
        predicates.add(cb.equal(root.get("operType").as(Integer.class), operType));
      }
      if (Objects.nonNull(startTime)) {
        // createTime is cast to a string and compared as text, so the bounds only order correctly
        // if they use the same fixed-width layout as the database text, for example yyyy-MM-dd
        // HH:mm:ss.
        predicates.add(cb.greaterThanOrEqualTo(root.get("createTime").as(String.class), startTime));
      }
      if (Objects.nonNull(endTime)) {
        predicates.add(cb.lessThanOrEqualTo(root.get("createTime").as(String.class), endTime));
      }
      if (Objects.nonNull(workId)) {
        predicates.add(cb.equal(root.get("workId").as(Long.class), workId));
      }
      // With no filters the list is empty, and cb.and of no predicates is an always-true
      // conjunction, so every log in the table is exported.
      return cb.and(predicates.toArray(new Predicate[predicates.size()]));
    };
    List<MarkLog> result = markLogRepo.findAll(specification);
    List<MarkLogOperDTO> markLogOperDTOS = new ArrayList<>();
    for (MarkLog markLog : result) {
      MarkLogOperDTO markLogOperDTO = new MarkLogOperDTO();
      markLogOperDTO.setWorkName(markLog.getWorkName());
      markLogOperDTO.setCreateUserName(markLog.getCreateUserName());
      markLogOperDTO.setCreateRole(markLog.getCreateRole());
      markLogOperDTO.setSubject(markLog.getSubject());
      markLogOperDTO.setExamNumber(markLog.getExamNumber());
      markLogOperDTO.setStudentName(markLog.getStudentName());
      markLogOperDTO.setOperType(markLog.getOperType());
      // Null before and after values become empty strings, so the cells come out blank.
      markLogOperDTO.setOperDataBefore(Objects.isNull(markLog.getOperDataBefore()) ? "" : markLog.getOperDataBefore());
      markLogOperDTO.setOperDataAfter(Objects.isNull(markLog.getOperDataAfter()) ? "" : markLog.getOperDataAfter());
      markLogOperDTO.setCreateTime(sdf.format(markLog.getCreateTime()));
      markLogOperDTOS.add(markLogOperDTO);
    }
    // The first argument becomes the download's file and sheet title; the DTO class drives the
    // column layout.
    ExportUtils.exportEXCEL("操作日志导出", MarkLogOperDTO.class, markLogOperDTOS, response);
  }

  /**
   * Uses the same filter pattern as oper, but swaps operType for an exact createUserId match. An
   * operType is always added at the end, so only collection logs are returned.
   */
  @GetMapping("collect")
  public void collect(@RequestParam(required = false) Long workId,
                      @RequestParam(required = false) String subject,
                      @RequestParam(required = false) String examNumber,
                      @RequestParam(required = false) String studentName,
                      @RequestParam(required = false) String createUserId,
                      @RequestParam(required = false) String startTime,
                      @RequestParam(required = false) String endTime,
                      HttpServletResponse response) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Specification<MarkLog> specification = (Root<MarkLog> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
      List<Predicate> predicates = new ArrayList<>();
      if (Objects.nonNull(subject)) {
        predicates.add(cb.equal(root.get("subject").as(String.class), subject));
      }
      if (Objects.nonNull(examNumber)) {
        predicates.add(cb.equal(root.get("examNumber").as(String.class), examNumber));
      }
      if (Objects.nonNull(studentName)) {
        predicates.add(cb.like(root.get("studentName").as(String.class), "%" + studentName + "%"));
      }
      if (Objects.nonNull(createUserId)) {
        predicates.add(cb.equal(root.get("createUserId").as(String.class), createUserId));
      }
      if (Objects.nonNull(startTime)) {
        predicates.add(cb.greaterThanOrEqualTo(root.get("createTime").as(String.class), startTime));
      }
      if (Objects.nonNull(endTime)) {
        predicates.add(cb.lessThanOrEqualTo(root.get("createTime").as(String.class), endTime));
      }
      if (Objects.nonNull(workId)) {
        predicates.add(cb.equal(root.get("workId").as(Long.class), workId));
      }
      // Added without a condition, so the caller cannot widen this export to other operation
      // types.
      predicates.add(cb.equal(root.get("operType").as(Integer.class), MarkLogOperType.COLLECT.getId()));
      return cb.and(predicates.toArray(new Predicate[predicates.size()]));
    };
    List<MarkLog> result = markLogRepo.findAll(specification);
    List<MarkLogCollectDTO> markLogCollectDTOS = new ArrayList<>();
    for (MarkLog markLog : result) {
      MarkLogCollectDTO markLogCollectDTO = new MarkLogCollectDTO();
      markLogCollectDTO.setWorkName(markLog.getWorkName());
      markLogCollectDTO.setSubject(markLog.getSubject());
      markLogCollectDTO.setStudentName(markLog.getStudentName());
      markLogCollectDTO.setExamNumber(markLog.getExamNumber());
      markLogCollectDTO.setCreateUserName(markLog.getCreateUserName());
      markLogCollectDTO.setCreateTime(sdf.format(markLog.getCreateTime()));
      // A missing remark is written as an empty cell, not as null.
      markLogCollectDTO.setRemark(Objects.isNull(markLog.getRemark()) ? "" : markLog.getRemark());
      markLogCollectDTO.setLoginTime(sdf.format(markLog.getLoginTime()));
      markLogCollectDTOS.add(markLogCollectDTO);
    }
    ExportUtils.exportEXCEL("采集日志导出", MarkLogCollectDTO.class, markLogCollectDTOS, response);
  }

}
