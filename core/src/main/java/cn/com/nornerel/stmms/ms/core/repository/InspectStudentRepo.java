/*
 * Plain CRUD repository for inspected students, each grouped under an inspection range id.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.InspectStudent;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * 检查准考证
 *
 */
@Repository
public interface InspectStudentRepo extends CrudRepository<InspectStudent, Long> {

    /**
     * Derived delete: Spring Data loads the students matching the range id and removes each one.
     */
    void deleteByInspectRangeId(Long inspectRangeId);

    List<InspectStudent> findByInspectRangeId(Long inspectRangeId);

}
