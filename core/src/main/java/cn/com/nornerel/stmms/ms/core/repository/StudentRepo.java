/*
 * Spring Data JPA repository for Student rows, looked up by work together with exam number,
 * related exam number, area code, exam room or test. Here the test flag is a String, while Paper
 * uses an int.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.Student;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface StudentRepo extends JpaRepository<Student, Long>, JpaSpecificationExecutor<Student> {

    Student findByWorkIdAndExamNumber(Long workId, String examNumber);

    Student findByWorkIdAndExamNumberAndTest(Long workId, String examNumber, String test);

    Student findByWorkIdAndRelateExamNumberAndTest(Long workId, String relateExamNumber, String test);

    void deleteByWorkId(Long workId);

    List<Student> findByWorkIdAndTest(Long workId, String test);

    /**
     * A native join lists students whose paper for the subject is flagged missing, matching paper
     * to student on work, exam number and area code. Rows are [exam_number, name, area_name,
     * area_code, exam_room, source_name, school].
     */
    @Query(value = "select s.exam_number, s.name, s.area_name , s.area_code, s.exam_room, s.source_name, s.school" +
            " from paper p join student s on p.work_id = s.work_id and p.exam_number = s.exam_number and" +
            " p.area_code = s.area_code where p.work_id = ? and p.subject = ? and p.is_missing = true", nativeQuery = true)
    List<Object[]> listMissingBySubject(Long workId, String subject);

    void deleteByWorkIdAndTest(Long workId, String test);

    List<Student> findByWorkIdAndTestAndExamRoom(Long workId, String test, String examRoom);

    Student findByWorkIdAndRelateExamNumber(Long workId, String relateExamNumber);

    List<Student> findByWorkId(Long workId);

    Student findByWorkIdAndAreaCodeAndExamNumber(Long workId, String areaCode, String examNumber);
}
