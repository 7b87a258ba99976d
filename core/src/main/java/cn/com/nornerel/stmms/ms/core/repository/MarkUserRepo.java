/*
 * Spring Data JPA repository for MarkUser rows keyed by Long id. Method names become queries over
 * work, subject, role, login name or organization, and JpaSpecificationExecutor adds
 * criteria-based queries.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MarkUserRepo extends JpaRepository<MarkUser, Long>, JpaSpecificationExecutor {

    List<MarkUser> findByWorkIdAndSubjectAndRole(Long workId, Subject subject, Role role);

    List<MarkUser> findByWorkIdAndRole(Long workId, Role role);

    /**
     * Returns null when no user has the login name, and Spring Data throws when more than one
     * does.
     */
    MarkUser findByLoginName(String loginName);

    List<MarkUser> findByWorkId(Long workId);

    long countByWorkIdAndRole(Long workId, Role role);

    List<MarkUser> findByRole(Role role);

    List<MarkUser> findByOrganizationIdAndRoleIn(Long organizationId, Role[] roles);
}
