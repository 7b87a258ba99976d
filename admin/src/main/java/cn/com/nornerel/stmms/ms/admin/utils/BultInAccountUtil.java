/*
 * Creates the preset login accounts of a work's organization from the entries of
 * BuiltInAccountEnum.listAccounts(). SCAN entries yield ten disabled accounts tied to the work,
 * named abbreviation-workId-codeNN; every other entry yields one account named abbreviation-code
 * with work id 0, so it belongs to the organization rather than the work and is created only the
 * first time. Login names that already exist are skipped, and the new users, each with a random
 * alphanumeric password, are saved together at the end.
 */
package cn.com.nornerel.stmms.ms.admin.utils;

import cn.com.nornerel.stmms.ms.core.domain.Organization;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.BuiltInAccountEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.OrganizationRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description: 预置账号工具
 */
@Component
public class BultInAccountUtil {
	
	@Autowired
    MarkUserRepo markUserRepo;
	@Autowired
	OrganizationRepo organizationRepo;
	@Autowired
	RandomUtils randomUtils;

	
    /**
     * Description: 新建预置账号
     */
	public void createAccout(Work work) {
        
		List<MarkUser> userList = new ArrayList<>();
		Organization organization = organizationRepo.findOne(work.getOrganizationId());
		// A missing organization aborts before any account is built; called from WorkService.save,
		// this also undoes the new work.
		if(organization == null) { throw new RuntimeException("机构不存在");}
		List<Map> mapList = BuiltInAccountEnum.listAccounts();
		// An empty account list saves nothing.
		if(mapList.size()>0) {
			for(Map map : mapList) {
				// 扫描账号按任务生成10个，默认禁用
				if(Objects.equals(BuiltInAccountEnum.SCAN.name(), map.get("type").toString()))
				for(int i=1;i<=10;i++) {
					// The if above governs this whole loop, and the else below pairs with that if.
					// Example: abbreviation "ABC", work 12, code "X" and i=3 give "abc-12-x03".
					StringJoiner stringJoiner = new StringJoiner("-");
					String tempName = map.get("code").toString().toLowerCase() + lpad(2, i);
					stringJoiner.add(organization.getAbbreviation().toLowerCase()).add(work.getId().toString()).add(tempName);
					String loginName = stringJoiner.toString();
					// Existing login names are left untouched, so running again for the same work
					// adds only the missing numbers.
					MarkUser markUser = markUserRepo.findByLoginName(loginName);
					if(markUser == null) {
						String password = randomUtils.alphanumericPassword();
						markUser =  new MarkUser(loginName, password, work.getId(), Subject.SC, loginName, Role.findByName((String) map.get("name")), null);
						markUser.setOrganizationId(organization.getId());
						markUser.setEnabled(false);
						userList.add(markUser);
					}
				}else{
					StringJoiner stringJoiner = new StringJoiner("-");
					String tempName =  map.get("code").toString().toLowerCase();
					stringJoiner.add(organization.getAbbreviation().toLowerCase()).add(tempName);
					String loginName = stringJoiner.toString();
					MarkUser markUser = markUserRepo.findByLoginName(loginName.toLowerCase());
					if(markUser == null) {
						String password = randomUtils.alphanumericPassword();
						// Work id 0 and a name without the work id make this an organization-wide
						// account; abbreviation "ABC" with code "Y" gives "abc-y".
						markUser =  new MarkUser(loginName, password, 0L, Subject.SC, loginName, Role.findByName((String) map.get("name")), null);
						markUser.setOrganizationId(organization.getId());
						userList.add(markUser);
					}
				}
			}
			// One batch save; the list may be empty when every account already exists.
			markUserRepo.save(userList);
		}
	
	}
	
    /** 字符串长度不足向前补0 */
	private static String lpad(int length, int number) {
        // Builds a pattern such as "%02d": lpad(2, 3) gives "03", while wider numbers stay whole,
        // e.g. lpad(2, 10) gives "10".
        String f = "%0" + length + "d";
        return String.format(f, number);
    }
}
