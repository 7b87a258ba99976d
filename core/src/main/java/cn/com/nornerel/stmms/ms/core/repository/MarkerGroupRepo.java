/*
 * Spring Data JPA repository for MarkerGroup rows, read and removed by work and subject.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.user.MarkerGroup;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MarkerGroupRepo extends JpaRepository<MarkerGroup, Long> {

    List<MarkerGroup> findByWorkIdAndSubject(Long workId, Subject subject);

    /**
     * A derived delete loads the matching groups and removes each one, so the caller needs an
     * active transaction.
     */
    void deleteBySubjectAndWorkId(Subject subject, Long workId);
}
