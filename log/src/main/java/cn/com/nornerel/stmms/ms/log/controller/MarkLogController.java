/*
 * Serves REST endpoints under api/marklog for reading and writing mark log records. The two paged
 * queries build a JPA Specification from whichever optional filters are present. They run it
 * through the mark log repository sorted newest first by createTime and wrap the page in a
 * PagingAndSortingDTO. The collect-log endpoint reads form parameters sent by a collecting client
 * and looks up the work and any paper matching the work and exam number, then saves one MarkLog of
 * the COLLECT operation type. The equipment monitor endpoint pages logs whose ids the repository
 * returns for a work and attaches image links from each linked paper.
 */
package cn.com.nornerel.stmms.ms.log.controller;

import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.commons.utils.specification.PagingAndSortingDTO;
import cn.com.nornerel.stmms.ms.commons.web.PageableDTO;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.PaperAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.PaperDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/marklog")
public class MarkLogController {
	@Autowired
	MarkLogRepo markLogRepo;
	@Autowired
	PaperRepo paperRepo;
	@Autowired
	WorkRepo workRepo;
	@Autowired
	SqlUtil sqlUtil;
	@Autowired
	private PaperAssembler paperAssembler;
	JdbcTemplate jdbcTemplate;

	@GetMapping("/selectMarkLog")
	public PagingAndSortingDTO selectMarkLog(@RequestParam(required = false) String subject,
			@RequestParam(required = false) Long examNumber, @RequestParam(required = false) String studentName,
			@RequestParam(required = false) Integer operType, @RequestParam(required = false) String startTime,
			@RequestParam(required = false) String endTime, @RequestParam(required = false) Long workId,
			@RequestParam Integer curPage, @RequestParam Integer pageSize) {
		// curPage goes straight to PageRequest, so pages count from zero; for example curPage 2
		// with pageSize 20 returns rows 41 to 60 of the createTime-descending order.
		Pageable pageable = new PageRequest(curPage, pageSize, Sort.Direction.DESC, "createTime");
		// Each non-null filter adds one predicate and all of them are ANDed, so with no filters
		// the query is limited only by the operation-type list below.
		Specification<MarkLog> specification = (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<Predicate>();
			if (Objects.nonNull(subject))
				predicates.add(cb.equal(root.get("subject").as(String.class), subject));
			if (Objects.nonNull(examNumber))
				predicates.add(cb.equal(root.get("examNumber").as(String.class), examNumber));
			if (Objects.nonNull(studentName))
				predicates.add(cb.like(root.get("studentName").as(String.class), "%" + studentName + "%"));
			if (Objects.nonNull(operType))
				predicates.add(cb.equal(root.get("operType").as(Integer.class), operType));
			// createTime is cast to text and compared with startTime, and with endTime below, so
			// both bounds are inclusive and compared as strings.
			if (Objects.nonNull(startTime))
				predicates.add(cb.greaterThanOrEqualTo(root.get("createTime").as(String.class), startTime));
			if (Objects.nonNull(endTime))
				predicates.add(cb.lessThanOrEqualTo(root.get("createTime").as(String.class), endTime));
			if (Objects.nonNull(workId))
				predicates.add(cb.equal(root.get("workId").as(Long.class), workId));

			// Limits results to the operation types from MarkLogOperType.listTypes, using each
			// map's id entry; this predicate is added whenever that list is non-empty, even when
			// operType is also given, so an operType outside the list matches nothing.
			List<Map> mapList = MarkLogOperType.listTypes();
			if (mapList != null && mapList.size() > 0) {
				CriteriaBuilder.In<Object> in = cb.in(root.get("operType"));
				for (Map map : mapList) {
					in.value(map.get("id"));
				}
				predicates.add(cb.and(cb.and(in)));
			}

			// Passing the predicates as an array lets cb.and take any number of them; an empty
			// array gives a conjunction that matches every row.
			return cb.and(predicates.toArray(new Predicate[predicates.size()]));
		};

		// The page's content and its totals both come from the same Specification, and
		// result.getNumber() echoes the requested zero-based page.
		Page<MarkLog> result = markLogRepo.findAll(specification, pageable);

		PagingAndSortingDTO dto = new PagingAndSortingDTO(result.getNumber(), result.getSize(), result.getTotalPages(),
				result.getTotalElements(), result.getContent());

		return dto;
	}

	@GetMapping("/selectCollectMarkLog")
	public PagingAndSortingDTO selectCollectMarkLog(@RequestParam(required = false) String subject,
			@RequestParam(required = false) Long examNumber, @RequestParam(required = false) String studentName,
			@RequestParam(required = false) String createUserId, @RequestParam(required = false) String startTime,
			@RequestParam(required = false) String endTime, @RequestParam(required = false) Long workId,
			@RequestParam Integer curPage, @RequestParam Integer pageSize) {
		// Filters the same way as selectMarkLog, except that createUserId takes the place of
		// operType and no operation-type list is applied.
		Pageable pageable = new PageRequest(curPage, pageSize, Sort.Direction.DESC, "createTime");
		Specification<MarkLog> specification = (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<Predicate>();
			if (Objects.nonNull(subject))
				predicates.add(cb.equal(root.get("subject").as(String.class), subject));
			if (Objects.nonNull(examNumber))
				predicates.add(cb.equal(root.get("examNumber").as(String.class), examNumber));
			if (Objects.nonNull(studentName))
				predicates.add(cb.like(root.get("studentName").as(String.class), "%" + studentName + "%"));
			if (Objects.nonNull(createUserId))
				predicates.add(cb.equal(root.get("createUserId").as(String.class), createUserId));
			if (Objects.nonNull(startTime))
				predicates.add(cb.greaterThanOrEqualTo(root.get("createTime").as(String.class), startTime));
			if (Objects.nonNull(endTime))
				predicates.add(cb.lessThanOrEqualTo(root.get("createTime").as(String.class), endTime));
			if (Objects.nonNull(workId))
				predicates.add(cb.equal(root.get("workId").as(Long.class), workId));
			// This predicate is unconditional, so the endpoint returns only collect logs whatever
			// other filters are given.
			predicates.add(cb.equal(root.get("operType").as(Integer.class), MarkLogOperType.COLLECT.getId()));

			return cb.and(predicates.toArray(new Predicate[predicates.size()]));
		};

		Page<MarkLog> result = markLogRepo.findAll(specification, pageable);

		PagingAndSortingDTO dto = new PagingAndSortingDTO(result.getNumber(), result.getSize(), result.getTotalPages(),
				result.getTotalElements(), result.getContent());

		return dto;
	}

	/**
	 * 采集日志：添加至数据库
	 * 
	 * @param workId 任务id
	 * @param httpServletRequest 采集端提交的参数
	 * @return 保存后的日志
	 * @throws ParseException 时间格式错误
	 */
	@SuppressWarnings("static-access")
	@RequestMapping(value = "/saveCollectLog", method = RequestMethod.POST)
	public Object saveCollectLog(Long workId, HttpServletRequest httpServletRequest) throws ParseException {
		// id
		Long clientUserId = Long.valueOf(httpServletRequest.getParameter("clientUserId"));
		// 操作人用户名
		String clientUsername = httpServletRequest.getParameter("clientUsername");
		// 考生姓名
		String name = httpServletRequest.getParameter("name");
		// 科目id
		Integer subjectId = Integer.valueOf(httpServletRequest.getParameter("subjectId"));
		// examNumber stays as text; it both selects the paper and is copied onto the log.
		String examNumber = httpServletRequest.getParameter("examNumber");

		// Papers are found by work and exam number; only the first match is used below, and an
		// empty result still saves a log with no paper id.
		List<Paper> paperList = paperRepo.findByWorkIdAndExamNumber(workId, examNumber);
		// 操作类型
		Integer operType = MarkLogOperType.COLLECT.getId();

		// subjectId is one-based: subjectId 1 selects Subject.values()[0], while 0 or a value
		// above the enum count throws ArrayIndexOutOfBoundsException.
		Subject subject = Subject.values()[subjectId - 1];
		// The work's name is copied onto the log, so the work must exist for the save to go ahead.
		Work work = workRepo.findOne(workId);

		MarkLog markLog = new MarkLog();
		// 操作人id
		markLog.setCreateUserId(clientUserId);
		// 操作人用户名
		markLog.setCreateUserName(clientUsername);
		// 角色
		markLog.setCreateRole(Role.COLLECTOR.getName());
		// 科目
		markLog.setSubject(subject.toString());
		// 考号
		markLog.setExamNumber(examNumber);
		// 姓名
		markLog.setStudentName(name);
		// 操作类型
		markLog.setOperType(operType);
		// 任务id
		markLog.setWorkId(workId);
		// 任务名
		markLog.setWorkName(work.getName());
		// 答案卡id
		if (paperList != null && paperList.size() > 0) {
			// When several papers match, the first in repository order is linked.
			Paper paper = paperList.get(0);
			// 试卷Id
			markLog.setPaperId(paper.getId());
		}
		// 阶段
		markLog.setStage(MarkStage.INIT);
		// 备注信息
		String manual = httpServletRequest.getParameter("manual");
		// The remark is chosen in order: no matching paper gives the examinee-not-found text;
		// otherwise manual 0 gives normal scan and 1 gives manual binding, and any other value,
		// including none, leaves the remark null.
		markLog.setRemark(paperList == null || paperList.size() == 0 ? "考生不存在" : "0".equals(manual) ? "正常扫描" : "1"
				.equals(manual) ? "手工绑定" : null);

		// The formatter is created per request, so no formatter state is shared between threads;
		// both timestamps must follow the yyyy-MM-dd HH:mm:ss pattern.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 添加时间
		String time = httpServletRequest.getParameter("time");
		// Text that does not fit the pattern throws ParseException, which this method declares,
		// and then nothing is saved.
		markLog.setCreateTime(formatter.parse(time));
		// 登陆时间
		String clientUserLoginTime = httpServletRequest.getParameter("clientUserLoginTime");
		markLog.setLoginTime(formatter.parse(clientUserLoginTime));
		// saveAndFlush writes at once, and the saved entity is returned as the response body.
		return markLogRepo.saveAndFlush(markLog);
	}

	@RequestMapping(value = "/equipmentMonitor", method = RequestMethod.GET)
	public Object equipmentMonitor(Long workId, Pageable pageable) {
		// Only the id entry of each returned map is used, turned into a Long through its string
		// form.
		List<Map> mapList = markLogRepo.findByWorkId(workId);
		// An empty list ends the request with a null body.
		if (!mapList.isEmpty() && mapList.size() > 0) {
			List<Long> ids = mapList.stream().map(m -> Long.valueOf(m.get("id").toString()))
					.collect(Collectors.toList());
			// The Specification limits the query to those ids, so the page contents and total
			// counts come from the database rather than from mapList.
			Specification<MarkLog> specification = (root, query, builder) -> {
				List<Predicate> predicates = new ArrayList<Predicate>();
				if (ids != null && ids.size() > 0) {
					CriteriaBuilder.In<Object> in = builder.in(root.get("id"));// 等价于 id in [1,2,3,4]
					for (Long id : ids) {
						in.value(id);
					}
					predicates.add(builder.and(builder.and(in)));
				}
				return builder.and(predicates.toArray(new Predicate[predicates.size()]));
			};
			Page<MarkLog> markLogs = markLogRepo.findAll(specification, pageable);
			List<MarkLog> list = markLogs.getContent();
			List<Map> arrayList = new ArrayList<Map>();
			// Each log becomes a map with the operator name and, when a paper is linked, its image
			// and thumbnail links from PaperAssembler; logs without a paper still add an entry
			// holding only the name.
			for (MarkLog markLog : list) {
				Map map = new HashMap();
				// 采集员
				map.put("createUserName", markLog.getCreateUserName());
				if (markLog.getPaperId() != null) {
					// One paper lookup runs per linked log, so a page with n linked logs makes n
					// extra queries.
					Paper paper = paperRepo.findOne(markLog.getPaperId());
					PaperDTO paperDTO = paperAssembler.toDTO(paper);
					map.put("imgSrc", paperDTO.getImgSrc());
					map.put("thumbSrc", paperDTO.getThumbSrc());
				}
				arrayList.add(map);
			}
			// The page number is taken from the request's Pageable, while the totals come from the
			// query result.
			return new PageableDTO(arrayList, markLogs.getTotalElements(), markLogs.getTotalPages(),
					pageable.getPageNumber());
		} else
			return null;
	}

	@RequestMapping(value = "/listTypes", method = RequestMethod.GET)
	public Object listTypes() {
		// Returns the same type list that selectMarkLog uses to limit its results by operType.
		return MarkLogOperType.listTypes();
	}
}
