/*
 * Repository for exam questions, each tied to a work, a subject, an area code and a test value.
 * Derived queries filter and delete by combinations of these fields, and two JPQL queries
 * aggregate area codes per work.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ExamQuestionRepo extends JpaRepository<ExamQuestion, Long> {


    List<ExamQuestion> findByWorkIdAndSubject(Long workId, Subject subject);

    /**
     * Counts distinct area codes, not rows: three matching questions in areas A, A and B give 2.
     */
    @Query("select count(distinct s.areaCode) from ExamQuestion s where s.workId = ?1 and s.test = ?2")
    long countByWorkIdAndTest(Long workId, int test);

    long countByWorkIdAndAreaCode(Long workId, String areaCode);

    List<ExamQuestion> findByWorkIdAndAreaCode(Long workId, String areaCode);

    /**
     * Single-result lookup that throws if several questions share the same work, subject and area
     * code; the overload below also filters on test.
     */
    ExamQuestion findByWorkIdAndSubjectAndAreaCode(Long workId, Subject subject, String areaCode);

    ExamQuestion findByWorkIdAndSubjectAndAreaCodeAndTest(Long workId, Subject subject, String areaCode, int test);

    void deleteByWorkId(Long workId);

    void deleteByWorkIdAndSubjectAndTest(Long workId, Subject subject, int test);

    List<ExamQuestion> findAllByAreaCodeAndSubjectAndWorkId(String areaCode, Subject subject, Long workId);

    List<ExamQuestion> findByWorkIdAndSubjectAndTest(Long workId, Subject subject, int test);

    /**
     * Returns one Object[] per distinct pair, with element 0 the area code and element 1 the area
     * name, not ExamQuestion entities.
     */
    @Query("select distinct s.areaCode, s.areaName from ExamQuestion s where s.workId = ?1")
    List<Object[]> findByWorkId(Long workId);


    /**
     * Complement of findByWorkIdAndSubjectAndTest: returns the questions whose test value differs
     * from the argument.
     */
    List<ExamQuestion> findByWorkIdAndSubjectAndTestNot(Long workId, Subject subject, int test);
}
