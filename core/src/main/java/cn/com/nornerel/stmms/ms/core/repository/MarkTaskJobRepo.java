/*
 * Repository for mark task jobs. It finds the unfinished jobs of a work and offers a
 * version-checked native update that marks one job done.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.MarkTaskJob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 评阅分派表
 *
 */
@Repository
public interface MarkTaskJobRepo extends JpaRepository<MarkTaskJob, Long>, JpaSpecificationExecutor<MarkTaskJob> {

    List<MarkTaskJob> findAllByStatusIsFalseAndWorkId(Long workId);

    /**
     * Optimistic update: it succeeds only when the stored version still equals the one read, then
     * sets status true and increments the version. Returns 1 on success and 0 if another update
     * came first; reading version 3 stores 4.
     */
    @Modifying
    @Transactional
    @Query(value = "update mark_task_job set status = true,version = ?2 + 1 where id = ?1 and version = ?2",nativeQuery = true)
    int updateMarkTaskJobByVersion(Long id,Integer version);

}
