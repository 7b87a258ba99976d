/*
 * Manages inspector accounts of a marking work, meaning MarkUser rows that are listed and exported
 * by the INSPECTOR role. Creation is refused once the work has an active inspect range or when the
 * login name already exists. The organization is copied from the work. Deletion is refused once
 * the user has inspect tasks. Export maps each inspector to MarkUserDTO through the assembler and
 * writes an Excel file to the response.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.assembler.MarkUserAssembler;
import cn.com.nornerel.stmms.ms.admin.dto.MarkUserDTO;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.InspectRange;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.InspectRangeRepo;
import cn.com.nornerel.stmms.ms.core.repository.InspectTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 复评专家REST服务
 *
 */
@RestController
@RequestMapping("api/admin/inspectors")
public class InspectorApi {

	@Autowired
	private MarkUserRepo markUserRepo;

	@Autowired
	private MarkUserAssembler markUserAssembler;
	
	@Autowired
	private InspectTaskRepo inspectTaskRepo;
	
	@Autowired
	private InspectRangeRepo inspectRangeRepo;

	@Autowired
	private WorkRepo workRepo;

	@GetMapping
	public List<MarkUser> list(@RequestParam Long workId) {
		// Only users with the INSPECTOR role are returned; other roles of the same work are left
		// out.
		return this.markUserRepo.findByWorkIdAndRole(workId, Role.INSPECTOR);
	}

	@PostMapping
	public void create(@RequestBody MarkUser inspectUser) {
		Long workId = inspectUser.getWorkId();
		// A non-null active range means inspection has started for this work.
		InspectRange inspectRange = inspectRangeRepo.findByWorkIdAndActive(workId, true);
		
		if(inspectRange != null) {
			throw new RuntimeException("评卷工作已启动，不能再新建复评专家了！");
		}
		
		// The lookup takes no work id, so login names must be unique across all works.
		MarkUser inspector = markUserRepo.findByLoginName(inspectUser.getLoginName());
		if(inspector != null) {
			throw new RuntimeException("该登录名已经存在");
		}

		inspectUser.setLoginName(inspectUser.getLoginName());
		// 机构取自评卷工作 (MarkUser.organizationId 不能为空)
		inspectUser.setOrganizationId(workRepo.findOne(workId).getOrganizationId());
		this.markUserRepo.save(inspectUser);
	}

	@PutMapping("{domain}")
	public void update(@PathVariable MarkUser domain, @RequestBody MarkUser inspectUser) {
		// Only the name is copied from the body; the login name, role, work and organization stay
		// as stored.
		domain.setName(inspectUser.getName());
		this.markUserRepo.save(domain);
	}

	@DeleteMapping("{domain}")
	public void delete(@PathVariable MarkUser domain) {
		// Any inspect task with this user as marker blocks deletion.
		int taskCount = this.inspectTaskRepo.countByMarkerId(domain.getId());
		if(taskCount > 0) {
			throw new RuntimeException("该复评专家已经有复评任务了，不能删除！");
		}
		
		this.markUserRepo.delete(domain.getId());
	}

	@GetMapping("export")
	public void export(@RequestParam Long workId, HttpServletResponse response) {

		final List<MarkUserDTO> markUserDTOs = new ArrayList<>();
		Stream<MarkUser> markUserStream = this.markUserRepo.findByWorkIdAndRole(workId, Role.INSPECTOR).stream();
		// DTOs are added in the order the repository returns the inspectors.
		markUserStream.forEach(u -> markUserDTOs.add(this.markUserAssembler.toDTO(u)));

		String fileName = "复评专家列表";
		// The workbook columns follow MarkUserDTO, and the file name is fixed whatever the work.
		ExportUtils.exportEXCEL(fileName, MarkUserDTO.class, markUserDTOs, response);
	}
}
