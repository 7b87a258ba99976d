/*
 * REST endpoints under api/admin/users that create, edit, list and delete user accounts. Marker
 * and leader accounts use the base routes, collector accounts use the collect routes, and
 * inspection accounts use the inspection routes. Create, the collector routes and the inspection
 * listing read the organization from the organizationId request header, which must parse as a
 * long. Several writes check related data first: assigned tasks from MarkTaskRepo, subject stage
 * from MarkSubjectRepo and collection logs from MarkLogRepo. A failed check throws a
 * RuntimeException with a Chinese message. Paged collector results are turned into DTOs by
 * MarkerAssembler.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.commons.web.PageableDTO;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkRight;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.assembler.MarkerAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.MarkerDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/admin/users")
public class UserApi {
	
	@Autowired
	private MarkUserRepo markUserRepo;
	
	@Autowired 
	private MarkSubjectRepo markSubjectRepo;
	
	@Autowired
	private MarkTaskRepo markTaskRepo;	
	
	@Autowired
	private MarkLogRepo markLogRepo;
	
	@Autowired
	MarkerAssembler markerAssembler;
	
	@RequestMapping(value = "{userId}", method = RequestMethod.DELETE)
    public void remove(@PathVariable Long userId) {
		// A user counted as marker on any task cannot be deleted. The count is checked before the
		// delete, so nothing is removed when the check fails.
		long count = markTaskRepo.countByMarkerId(userId);
		if(count>0){
			throw new RuntimeException("已分配任务，不允许删除");
		}
		markUserRepo.delete(userId);
    }

    /**
     * The path variable is resolved to the stored MarkUser, so domain holds the current values and
     * user holds the submitted ones.
     */
    @RequestMapping(value = "{domain}", method = RequestMethod.PUT)
    public void update(@PathVariable MarkUser domain, @RequestBody MarkUser user) {
    	// MarkSubject ids are built as the work id, a hyphen and the subject's string form. For
    	// example, work 12 with a subject whose string is SC gives the key 12-SC.
    	MarkSubject markSubject = markSubjectRepo.findOne(user.getWorkId()+"-"+user.getSubject().toString());
    	
    	if(domain.getRole().equals(Role.MARKER)){
    		// 阅卷员 权重值修改限制
    		if(user.getWeight() - domain.getWeight() != 0 && !markSubject.getStage().equals(MarkStage.INIT)){
            	throw new RuntimeException("请在分档阶段前修改权重");
            }
            // Written as a negated >= so that a NaN weight is rejected as well. A weight of
            // exactly 1.0 passes.
            if(!(user.getWeight() >= 1D)){
            	throw new RuntimeException("评卷员权重必须大于1");
            }
    	}
        // Only these six fields are copied from the request. Role, login name, password, subject
        // and organization keep their stored values.
        domain.setName(user.getName());
        domain.setMarkRight(user.getMarkRight());
        domain.setWeight(user.getWeight());
        domain.setOneClickLevel(user.getOneClickLevel());
        domain.setStandardVolume(user.getStandardVolume());
        domain.setLevelCallback(user.getLevelCallback());
        
        markUserRepo.save(domain);
    }

    @RequestMapping(method = RequestMethod.POST)
    public void create(HttpServletRequest request, @RequestBody MarkUser user) {
    	// Long.valueOf throws NumberFormatException when the header is missing or not numeric,
    	// before any repository is read.
    	Long organizationId = Long.valueOf(request.getHeader("organizationId")); 
    	
    	MarkSubject markSubject = markSubjectRepo.findOne(user.getWorkId()+"-"+user.getSubject().toString());
    	if(markSubject==null){
    		throw new RuntimeException("该科目不存在");
    	}
    	// Only a marker with ALLOW_LEVELING is limited by stage. Other markers and other roles can
    	// be created at any stage of an existing subject.
    	if(user.getRole() == Role.MARKER && user.getMarkRight() == MarkRight.ALLOW_LEVELING){
    		if(!markSubject.getStage().equals(MarkStage.INIT)){
    			throw new RuntimeException("请进入分档阶段前创建");
    		}
    	}
    	// The lookup is by login name alone, so names must be unique across all stored users, not
    	// just within one work or organization.
    	MarkUser markUser = markUserRepo.findByLoginName(user.getLoginName());
    	if(markUser!=null){
    		throw new RuntimeException("该登录名已经存在");
    	}
    	user.setLoginName(user.getLoginName());
    	
    	// 非组长账号关闭一键分档、标准卷和分档回调
    	if(!Objects.equals(user.getRole().name(),Role.MARK_LEADER.name())){
    		user.setOneClickLevel(false);
        	user.setStandardVolume(false);
        	user.setLevelCallback(false);
    	}
    	// The organization always comes from the header and replaces whatever the body held.
    	user.setOrganizationId(organizationId);
        markUserRepo.save(user);
    }

    @RequestMapping(method = RequestMethod.GET)
    public List<MarkUser> list(@RequestParam Long workId, @RequestParam Subject subject,
            @RequestParam(required = false) Role role) {
        if (role != null) {
            // Role filtering happens in the query. The subject filter runs in memory over every
            // user of the work with that role.
            return markUserRepo.findByWorkIdAndRole(workId,role).stream().filter(u -> u.getSubject() == subject).collect(Collectors.toList());
        }
        // Without a role, only markers and mark leaders of the subject are returned, so collector
        // and inspection accounts never appear here.
        return markUserRepo.findByWorkId(workId).stream().filter(u -> u.getSubject() == subject 
        		&& (Objects.equals(u.getRole().name(),Role.MARKER.name()) || Objects.equals(u.getRole().name(),Role.MARK_LEADER.name())))
                .collect(Collectors.toList());
    }
    
    /**
     * 
    * @Description: 采集账号列表
     * @param request
     * @param workId
     * @param role
     * @param pageable
     * @return PageableDTO
     */
    @RequestMapping(value = "collect", method = RequestMethod.GET)
    public PageableDTO listCollect(HttpServletRequest request,@RequestParam Long workId, @RequestParam(required = false,defaultValue = "COLLECTOR") Role role,Pageable pageable) {
    	Long organizationId = Long.valueOf(request.getHeader("organizationId")); 
    	// The three predicates are joined with AND. Role defaults to COLLECTOR, but the same route
    	// can page another role if one is passed.
    	Specification<MarkUser> specification = (Root<MarkUser> root, CriteriaQuery<?> query,CriteriaBuilder builder) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(builder.equal(root.get("role"), role));
			predicates.add(builder.equal(root.get("workId"), workId));
			predicates.add(builder.equal(root.get("organizationId"), organizationId));
			return builder.and(predicates.toArray(new Predicate[predicates.size()]));
		};
    	Page<MarkUser> markUsers = markUserRepo.findAll(specification,pageable);
    	List<MarkerDTO> userDTOList = new ArrayList<MarkerDTO>();
    	markUsers.getContent().forEach(m -> {
    		userDTOList.add(markerAssembler.toScanDTO(m));
    	});
    	// The page number echoes the zero-based index of the incoming Pageable.
    	return new PageableDTO(userDTOList,markUsers.getTotalElements(),markUsers.getTotalPages(),pageable.getPageNumber());
    }
    
    /**
     * 
    * @Description: 创建采集端账号
     * @param request
     * @param user 
     * @return void
     */
    @RequestMapping(value = "collect", method = RequestMethod.POST)
    public void collect(HttpServletRequest request, @RequestBody MarkUser user) {
    	Long organizationId = Long.valueOf(request.getHeader("organizationId")); 
    	MarkUser markUser = markUserRepo.findByLoginName(user.getLoginName());
    	if(markUser != null){
    		throw new RuntimeException("该账号已经存在");
    	}
    	// Collector accounts use their login name as display name. They get role COLLECTOR,
    	// subject SC and all leader features off, whatever the body sent.
    	user.setName(user.getLoginName());
    	user.setRole(Role.COLLECTOR);
    	user.setSubject(Subject.SC);
    	user.setOneClickLevel(false);
    	user.setStandardVolume(false);
    	user.setLevelCallback(false);
    	user.setOrganizationId(organizationId);
    	markUserRepo.save(user);
    }
    
    /**
     * 
    * @Description: 修改采集端账号信息
     * @param domain
     * @param user 
     * @return void
     */
    @RequestMapping(value = "collect/{domain}", method = RequestMethod.PUT)
    public void updateCollect(@PathVariable MarkUser domain, @RequestBody MarkUser user){
    	List<MarkLog> list = markLogRepo.findByCreateUserId(domain.getId());
    	// The login name may change only while no MarkLog rows were created by this account.
    	// Password and enabled flag can change at any time.
    	if(list!=null && list.size()>0 && !domain.getLoginName().equals(user.getLoginName())){
    		throw new RuntimeException("已有采集记录，不能修改账号");
    	}
    	
    	MarkUser markUser = markUserRepo.findByLoginName(user.getLoginName());
    	
    	// A match on the account itself is allowed, so saving with an unchanged login name passes.
    	if(markUser != null && !domain.getId().equals(markUser.getId())){
    		throw new RuntimeException("该账号已经存在");
    	}
    	domain.setLoginName(user.getLoginName());
    	domain.setName(user.getLoginName());
    	domain.setPassword(user.getPassword());
    	domain.setEnabled(user.isEnabled());
        markUserRepo.save(domain);
    }
    
    /**
     * 
    * @Description: 删除采集账号
     * @param userId
     * @return void
     */
    @RequestMapping(value = "collect/{userId}", method = RequestMethod.DELETE)
    public void removeCollect(@PathVariable Long userId) {
    	List<MarkLog> list = markLogRepo.findByCreateUserId(userId);
    	if(list!=null && list.size()>0){
    		throw new RuntimeException("已有采集记录，不能删除");
    	}
    	MarkUser markUser = markUserRepo.findOne(userId);
        // Objects.nonNull guards the Boolean before unboxing, so a null defaultAccount counts as
        // not default.
        if(Objects.equals(Role.COLLECTOR.name(),markUser.getRole().name()) && Objects.nonNull(markUser.getDefaultAccount()) && markUser.getDefaultAccount() ){
            throw  new RuntimeException("系统默认采集账号，不能删除");
        }
		markUserRepo.delete(userId);
    }
    
    @RequestMapping(value = "inspection", method = RequestMethod.GET)
    public List<MarkUser> listInspection(HttpServletRequest request,@RequestParam(required = false, defaultValue = "INSPECTION") Role role) {
    	Long organizationId = Long.valueOf(request.getHeader("organizationId")); 
    	// Returns accounts in the header's organization whose role is the requested one or QC.
    	// With the default, that is INSPECTION plus QC.
    	return  markUserRepo.findByOrganizationIdAndRoleIn(organizationId,new Role[]{role,Role.QC});
    }
    
    @RequestMapping(value = "inspection/updatePwd", method = RequestMethod.POST)
    public ResponseEntity updatePwd(@RequestParam Long userId, @RequestParam(defaultValue = "123456") String password){
        // Without a password parameter, the annotation's default value is stored. Each call raises
        // the change counter by one.
        MarkUser markUser = markUserRepo.findOne(userId);
        markUser.setPassword(password);
        markUser.setPwChangedCount(markUser.getPwChangedCount() +1);
        // saveAndFlush pushes the change to the database right away instead of waiting for the end
        // of the transaction.
        markUserRepo.saveAndFlush(markUser);
        return new ResponseEntity(HttpStatus.OK);
    }
}
