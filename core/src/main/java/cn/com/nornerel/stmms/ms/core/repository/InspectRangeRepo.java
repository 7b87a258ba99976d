/*
 * Repository for the inspection ranges of a work, with lookups for all ranges, for the one
 * matching an active flag, and a count.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.InspectRange;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 检查范围
 *
 */
@Repository
public interface InspectRangeRepo extends JpaRepository<InspectRange, Long> {

    List<InspectRange> findByWorkId(Long workId);

    /**
     * Single-result lookup: more than one range of a work with the same flag raises an exception.
     */
    InspectRange findByWorkIdAndActive(Long workId, boolean active);

    int countByWorkId(Long workId);
}
