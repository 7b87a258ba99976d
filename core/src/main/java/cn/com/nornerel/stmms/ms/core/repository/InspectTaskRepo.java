/*
 * Repository for inspection tasks that link markers and papers to an inspection range within a
 * work. It offers CRUD and specification queries, counts per work/range and per marker, and
 * lookups by marker, paper and range.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.InspectTask;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * 检查任务
 *
 */
@Repository
public interface InspectTaskRepo extends CrudRepository<InspectTask, Long>, JpaSpecificationExecutor<InspectTask> {

    int countByWorkIdAndInspectRangeId(Long workId, Long inspectRangeId);

    int countByMarkerId(Long markerId);

    List<InspectTask> findByMarkerIdAndInspectRangeId(Long markerId, Long inspectRangeId);

    List<InspectTask> findByInspectRangeId(Long inspectRangeId);

    List<InspectTask> findByPaperId(Long paperId);

    List<InspectTask> findByPaperIdAndInspectRangeId(Long paperId, Long inspectRangeId);

    /**
     * Native query that lists each paper id once per range. The driver returns the numeric column
     * as BigInteger, so the values must be converted before they are compared with Long ids.
     */
    @Query(value = "select t.paper_id from inspect_task t where t.inspect_range_id = ?1 group by t.paper_id", nativeQuery = true)
    List<BigInteger> findPaperIdsByInspectRangeId(Long inspectRangeId);

}
