/*
 * Spring Data JPA repository for Work rows, found by name, organization or the active flag.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.Work;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WorkRepo extends JpaRepository<Work, Long> {

    /**
     * 根据活动状态查询作业
     *
     * @return
     */
    Work findByActiveTrue();

    Work findByName(String name);

    List<Work> findAllByActiveTrue();

    /**
     * Returns null if none matches, and Spring Data throws if several active works share the
     * organization.
     */
    Work findByActiveTrueAndOrganizationId(Long organizationId);

    List<Work> findByOrganizationId(Long organizationId);

    List<Work> findByOrganizationIdOrderByIdDesc(Long organizationId);

}
