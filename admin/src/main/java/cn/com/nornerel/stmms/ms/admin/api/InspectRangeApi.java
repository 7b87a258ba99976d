/*
 * Exposes REST endpoints that manage the re-inspection sampling ranges of one marking work: list,
 * create, edit, delete and start. Creating a range is refused while any paper of the work is still
 * unscored. Editing is refused once the range is active, and deletion is refused once inspect
 * tasks exist for it. Starting requires at least one inspector for every subject except CUSTOM and
 * then passes the range id to InspectRangeService.start.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.service.InspectRangeService;
import cn.com.nornerel.stmms.ms.core.domain.InspectRange;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.InspectRangeRepo;
import cn.com.nornerel.stmms.ms.core.repository.InspectTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 复评抽查范围REST服务
 *
 */
@RestController
@RequestMapping("api/admin/inspect-range")
public class InspectRangeApi {

	/**
	 * Used to list and delete ranges; create and update save through inspectRangeService instead.
	 */
	@Autowired
	private InspectRangeRepo inspectRangeRepo;

	@Autowired
	private InspectRangeService inspectRangeService;
	
	@Autowired
	private MarkUserRepo markUserRepo;
	
	@Autowired
	private PaperRepo paperRepo;
	
	@Autowired
	private MarkTaskRepo markTaskRepo;

	@Autowired
	private InspectTaskRepo inspectTaskRepo;

	@GetMapping
	public List<InspectRange> list(@RequestParam Long workId) {
		// Returns every range of the work, whether active or not.
		return this.inspectRangeRepo.findByWorkId(workId);
	}

	@PostMapping
	public void create(@RequestBody InspectRange inspectRange) {
		InspectRange.InspectRangeType type = inspectRange.getType();
		Integer condition = inspectRange.getCondition();
		Long workId = inspectRange.getWorkId();
		
		// All three fields are required, and the check runs before any database query.
		if (type == null || condition == null || workId == null) {
			throw new RuntimeException("接口参数缺失");
		}
		
		// A paper counts as unfinished while its score is null, so one unscored paper among 500
		// blocks creation.
		long unfinishedPaperCount = paperRepo.countByWorkIdAndScoreIsNull(workId);
		if(unfinishedPaperCount > 0) {
			throw new RuntimeException("打分还没有完成，不能进行抽查工作。");
		}

		inspectRangeService.save(inspectRange);
	}

	@DeleteMapping("{domain}")
	public void delete(@PathVariable("domain") InspectRange domain) {
		
		// Deletion depends on whether inspect tasks exist for this work and range, not on the
		// active flag.
		int inspectTaskCount = this.inspectTaskRepo.countByWorkIdAndInspectRangeId(domain.getWorkId(),domain.getId());
		if(inspectTaskCount > 0) {
			throw new RuntimeException("抽查已经启动，不可以删除！");
		}
		
		this.inspectRangeRepo.delete(domain);
	}

	@PutMapping("{domain}")
	public void update(@PathVariable InspectRange domain, @RequestBody InspectRange inspectRange) {
		// Once a range has started, its condition and type are fixed.
		if(domain.isActive()) {
			throw new RuntimeException("抽查已经启动了,无法修改抽查范围。");
		}
		
		domain.setCondition(inspectRange.getCondition());
		// After an edit the range is still not started, and starting stays a separate PATCH call.
		domain.setActive(false);
		domain.setType(inspectRange.getType());

		inspectRangeService.save(domain);
	}

	@PatchMapping("{domain}/start")
	public void start(@PathVariable InspectRange domain) {

		if (domain.isActive()) {
			throw new RuntimeException("抽查已经启动了");
		}
		
		// Subjects are checked in enum order, and the first one without an inspector aborts before
		// anything starts.
		for (Subject subject : Subject.values()) {
			// 复评任务只按色彩、速写、素描生成(InspectRangeService.start), 自定义科目不需要专家
			if (subject == Subject.CUSTOM) {
				continue;
			}
			List<MarkUser> inspectors4Subject = markUserRepo.findByWorkIdAndSubjectAndRole(domain.getWorkId(), subject,Role.INSPECTOR);
			// A null result and an empty list both count as having no inspector.
			if(inspectors4Subject == null || inspectors4Subject.size() < 1) {
				throw new RuntimeException("至少添加一个"+subject.getName()+"复评专家");
			}
		}

		// Reached only when every non-CUSTOM subject has at least one inspector in this work.
		inspectRangeService.start(domain.getId());
	}
}
