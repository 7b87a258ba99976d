/*
 * Repository for mark subjects keyed by a String id, filtered by work together with the enable
 * flag, test values or mark stage.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 考试任务表
 *
 */
public interface MarkSubjectRepo extends JpaRepository<MarkSubject, String> {

    List<MarkSubject> findAllByWorkId(Long workId);

    List<MarkSubject> findAllByWorkIdAndEnableTrue(Long workId);

    /**
     * Excludes the subjects whose test value appears in the list.
     */
    List<MarkSubject> findByWorkIdAndTestNotIn(Long workId, List<Integer> test);

    /**
     * Returns the subjects of the work that are not at the given stage; findAllByWorkIdAndStage
     * returns exactly the rest.
     */
    List<MarkSubject> findAllByWorkIdAndStageNot(Long workId, MarkStage stage);

    List<MarkSubject> findAllByWorkIdAndStage(Long workId, MarkStage stage);
}
