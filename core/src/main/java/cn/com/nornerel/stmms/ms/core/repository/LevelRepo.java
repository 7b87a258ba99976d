/*
 * Repository for the level definitions of a work, each identified by a string code.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.Level;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface LevelRepo extends JpaRepository<Level, Long> {

    List<Level> findByWorkId(Long workId);

    Level findByWorkIdAndCode(Long workId, String code);

    /**
     * The maximum is taken on the string code, so the order is lexicographic: codes "9" and "10"
     * yield "9". Returns null when the work has no levels.
     */
    @Query("select max(l.code) from Level l where l.workId = ?1")
    String findMaxCodeByWorkId(Long workId);

    List<Level> findByWorkIdAndCodeNotIn(Long workId, List<String> codes);

    long countByWorkIdAndCodeIn(Long workId, List<String> codes);

    /**
     * Codes are sorted as strings here as well.
     */
    List<Level> findByWorkIdOrderByCode(Long workId);
}
