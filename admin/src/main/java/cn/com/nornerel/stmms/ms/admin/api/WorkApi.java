/*
 * REST endpoints under api/admin/works that list, create, edit, activate and delete works, manage
 * their levels and build a work overview. Listing and creation take the organization from the
 * organizationId header, which must parse as a long. Reading a work or its overview also prepares
 * RandomUtil state for that work id. getOne additionally reports whether leveling results exist
 * yet. Creation and deletion go through WorkService, while the other endpoints use the
 * repositories directly.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.assembler.WorkOverviewAssembler;
import cn.com.nornerel.stmms.ms.admin.dto.WorkOverview;
import cn.com.nornerel.stmms.ms.admin.service.WorkService;
import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/admin/works")
public class WorkApi {

	@Autowired
	private WorkRepo workRepo;

	@Autowired
	private LevelRepo levelRepo;

	@Autowired
	private MarkUserRepo markUserRepo;

	@Autowired
	private ExamQuestionRepo questionRepo;

	@Autowired
	private WorkService workService;

	@Autowired
	private StudentRepo studentRepo;

	@Autowired
	private WorkOverviewAssembler workOverviewAssembler;

	@Autowired
	private MarkSubjectRepo markSubjectRepo;

	@Autowired
	private MarkTaskRepo markTaskRepo;
	@Autowired
	RandomUtil randomUtil;

	@RequestMapping(method = RequestMethod.GET)
	public List<Work> list(HttpServletRequest request) {
		String organizationId = request.getHeader("organizationId");
		return workRepo.findByOrganizationIdOrderByIdDesc(Long.valueOf(organizationId));
	}

	/**
	 * @Title: getOne
	 * @Description: 根据主键获取 修改分数是否已使用
	 * @param work
	 * @return Work
	 */
	@RequestMapping(value = "{work}", method = RequestMethod.GET)
	public Work getOne(@PathVariable Work work) {
		// Only an active work triggers getRandom with false for its id. Inactive works are
		// returned without touching RandomUtil.
		if (work.isActive()) {
			randomUtil.getRandom(work.getId(), false);
		}
		// modifyOtherVal is true only when no LEVEL-stage task has a result yet. For example, a
		// single leveled task makes it false.
		int count = markTaskRepo.countByWorkIdAndStageAndResultNotNull(work.getId(), MarkStage.LEVEL);
		work.setModifyOtherVal(count == 0);
		return work;
	}

	@RequestMapping(method = RequestMethod.POST)
	public void create(HttpServletRequest request, @RequestBody Work work) {
		String organizationId = request.getHeader("organizationId");
		work.setOrganizationId(Long.valueOf(organizationId));
		workService.save(work);
	}

	@RequestMapping(value = "{workId}", method = RequestMethod.PUT)
	public Work update(@PathVariable Long workId, @RequestBody Work work) {
		markSubjectRepo.findAllByWorkId(workId);
		// createdOn is set to the current time on every update, and the body is then saved as
		// sent.
		work.setCreatedOn(new Date());
		return workRepo.save(work);
	}

	@RequestMapping(value = "{workId}", method = RequestMethod.PATCH)
	public void active(@PathVariable Long workId) {

		Work work = workRepo.findOne(workId);
		// 同一个机构只能有一个激活
		List<Work> works = workRepo.findByOrganizationId(work.getOrganizationId());
		// Every work of the organization is set inactive and the matching one is switched back on.
		// After the single batch save, only the chosen work is active.
		for (Work w : works) {
			w.setActive(false);
			if (w.getId().equals(workId)) {
				w.setActive(true);
			}
		}
		workRepo.save(works);
	}

	@RequestMapping(value = "{workId}", method = RequestMethod.DELETE)
	public void remove(@PathVariable Long workId) {
		workService.delete(workId);
	}

	@RequestMapping(value = "{workId}/levels", method = RequestMethod.GET)
	public List<Level> list(@PathVariable Long workId) {
		return levelRepo.findByWorkId(workId);
	}

	@RequestMapping(value = "{workId}/levels/{levelId}", method = RequestMethod.DELETE)
	public void deleteLevel(@PathVariable Long workId, @PathVariable Long levelId) {
		levelRepo.delete(levelId);
	}

	@RequestMapping(value = "{work}/overview", method = RequestMethod.GET)
	public WorkOverview overview(@PathVariable Work work) {
		// getRandom runs only when the map has no entry for this work id, unlike getOne, which
		// calls it for any active work.
		if (randomUtil.getRandomMap().get(work.getId()) == null) {
			randomUtil.getRandom(work.getId(), false);
		}

		System.out.println("size:" + randomUtil.getRandomMap().size());

		// The assembler builds the returned DTO from the resolved Work entity.
		return workOverviewAssembler.toDTO(work);
	}
}
