/*
 * Serves the /api/task endpoints: a paged search over papers or marking tasks, and a re-evaluation
 * action for one paper. The search builds a JPA Specification for either Paper or MarkTask,
 * depending on type. It pages the matching rows through the repository, turns each into a PaperDTO
 * with PaperAssembler and wraps the page in a PagingAndSortingDTO. Re-evaluation runs in one
 * transaction. It rejects the paper, then for each listed marker resets that marker's task and
 * writes a MarkLog entry. That entry carries forward the data of the marker's latest earlier
 * re-evaluation log.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.commons.utils.specification.PagingAndSortingDTO;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.marking.assembler.PaperAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.PaperDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务/试卷查询
 */
@RestController
@RequestMapping("/api/task")
public class TaskApi {
	@Autowired
	private PaperAssembler paperAssembler;
	@Autowired
	private PaperRepo paperRepo;
	@Autowired
	private MarkTaskRepo markTaskRepo;
	@Autowired
	private MarkLogRepo markLogRepo;
	@Autowired
	private WorkRepo workRepo;
	/**
	 * 根据密封号查询
	 * @param workId
	 * @param secretNumber
	 * @param type --paper 查询试卷
	 * 						--task  查询评卷任务
	 * @param missing --是否缺考
	 * @return 试卷的列表
	 */
	@RequestMapping("/search")
	public PagingAndSortingDTO searchBySecretNumber(@RequestParam("workId")Long workId,
					@RequestParam(required=false)String secretNumber,@RequestParam("type")String type,
					@RequestParam(required=false)Long startNumber,@RequestParam(required=false)Long endNumber,
					@RequestParam(required=false)Boolean missing,@RequestParam("page")Integer page,
					@RequestParam("size")Integer size) {
		// The type value chooses the entity to query; any value other than "paper" or "task" falls
		// through to the null return at the end.
		if("paper".equals(type)) {
			Specification<Paper> specification = (Root<Paper> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {
				List<Predicate> predicates = new ArrayList<>();
				predicates.add(builder.equal(root.get("workId"), workId));
				if(Objects.nonNull(secretNumber)) {
					predicates.add(builder.equal(root.get("secretNumber"), secretNumber));
				}
				// With both bounds, examNumber must lie in the inclusive range, e.g. 100 and 120
				// match 100 through 120. With only startNumber it must equal that value, and an
				// endNumber given alone is ignored.
				if(Objects.nonNull(startNumber) && Objects.nonNull(endNumber)) {
					predicates.add(builder.between(root.get("examNumber"), startNumber, endNumber));
				}else if(Objects.nonNull(startNumber)) {
					predicates.add(builder.equal(root.get("examNumber"), startNumber));
				}
				if(Objects.nonNull(missing)) {
					predicates.add(builder.equal(root.get("isMissing"), missing));
				}
		        // All predicates are ANDed, so with no optional parameters only the workId filter
		        // applies.
		        return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		    };
			// PageRequest page indexes are zero-based, so page=0 returns the first page.
			Page<Paper> paperPage = paperRepo.findAll(specification,new PageRequest(page, size));
			List<PaperDTO> list = new ArrayList<>();
			for(Paper paper : paperPage) {
				list.add(paperAssembler.toDTO(paper));
			}
			return new PagingAndSortingDTO(paperPage.getNumber(),
					paperPage.getSize(), paperPage.getTotalPages(),
					paperPage.getTotalElements(), list);
		}else if("task".equals(type)) {
			// Only workId and secretNumber filter tasks here; startNumber, endNumber and missing
			// have no effect in this branch.
			Specification<MarkTask> specification = (Root<MarkTask> root, CriteriaQuery<?> query, CriteriaBuilder builder) -> {
				List<Predicate> predicates = new ArrayList<>();
				predicates.add(builder.equal(root.get("workId"), workId));
				if(Objects.nonNull(secretNumber)) {
					predicates.add(builder.equal(root.get("secretNumber"), secretNumber));
				}
		        return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		    };
			Page<MarkTask> taskPage = markTaskRepo.findAll(specification,new PageRequest(page, size));
			List<PaperDTO> list = new ArrayList<>();
			for(MarkTask markTask : taskPage) {
				// The DTO is built from the task's paper, and then sn is overwritten with the
				// task's own secret number.
				PaperDTO paperDto =  paperAssembler.toDTO(markTask.getPaper());
				paperDto.setSn(markTask.getSecretNumber());
				list.add(paperDto);
			}
			return new PagingAndSortingDTO(taskPage.getNumber(),
					taskPage.getSize(), taskPage.getTotalPages(),
					taskPage.getTotalElements(), list);
		}
		return null;
	}
	/**
	 * 重评任务(标记试卷重评状态)
	 * @param paperId
	 * @param ranges 逗号分隔的评卷员id，对应任务标记为重评并记录日志
	 * @return
	 */
	@Transactional
	@RequestMapping("/reevaluation")
	public boolean reevaluation(@RequestParam("paperId")Long paperId,@RequestParam("ranges")String ranges) {
		// paperId must refer to an existing paper, since the result is dereferenced straight away.
		Paper paper = paperRepo.findOne(paperId);
		paper.reject(null);
		// Each comma-separated entry is parsed with Long.valueOf. A blank or non-numeric entry
		// throws NumberFormatException, which rolls back the transaction.
		String[] range = ranges.split(",");
		for(String markId : range) {
			MarkTask markTask = markTaskRepo.findByPaperIdAndMarkerId(paperId, Long.valueOf(markId));
			// Markers with no task for this paper are skipped without error.
			if(markTask==null) {
				continue;
			}
			markTask.setRejected(true);
			// The old result must be copied into originLevel before result is cleared, because
			// both the saved task and the log below read originLevel.
			markTask.setOriginLevel(markTask.getResult());
			markTask.setResult(null);
			markTaskRepo.save(markTask);
			// The paper is saved once for each matched task, not once per request.
			paperRepo.save(paper);
			// "-" is used when there is no earlier log or its after-data is null.
			String operResult = "-";
			// Finds the newest re-evaluation log by createTime for this marker, subject (as a
			// string) and exam number, so repeated re-evaluations chain their values.
			MarkLog markLogPrev = markLogRepo
					.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markTask.getMarkerId(),
							MarkLogOperType.REEVALUATION_LEVEl.getId(), markTask.getSubject().toString(),
							paper.getExamNumber());
			if (Objects.nonNull(markLogPrev)) {
				operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse("-");
			}
			// The work is loaded only to put its name in the log entry.
			Work work =workRepo.findOne(paper.getWorkId());
			MarkLog markLog =new MarkLog(markTask.getMarkerId(), markTask.getMarkerName(), Role.MARKER, markTask.getSubject(), paper.getExamNumber(), 
			paper.getStudentName(), MarkLogOperType.REEVALUATION_LEVEl.getId(), paper.getWorkId(), paper.getId(), markTask.getStage(), operResult, markTask.getOriginLevel(), MarkLogOperType.REEVALUATION_LEVEl.getName(), work.getName());
			markLogRepo.save(markLog);
		}
		// Returns true whenever the loop completes, even if no marker matched; failures surface as
		// exceptions instead.
		return true;
	}
	
	
}
