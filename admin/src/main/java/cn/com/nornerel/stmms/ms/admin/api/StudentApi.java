/*
 * Serves the api/students endpoints for listing, reading, editing, creating and clearing a work's
 * students, uploading a paper for one student, and building an area, school and room tree. Editing
 * and deleting are refused once any paper exists for the student's work and exam number. Creating
 * is refused once the work has a SCORE-stage mark subject, or when the exam number already exists
 * in the same area. The {domain} endpoints receive a Student bound from the path value.
 */
package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.service.DataUploadService;
import cn.com.nornerel.stmms.ms.commons.utils.specification.PagingAndSortingDTO;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.specification.StudentSpecification;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("api/students")
public class StudentApi {

    @Autowired
    private DataUploadService dataUploadService;

    @Autowired
    private StudentRepo studentRepo;

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    MarkSubjectRepo markSubjectRepo;

    @RequestMapping(method = RequestMethod.GET)
    public PagingAndSortingDTO list(StudentSpecification params) {
        // Filtering, paging and sorting all come from the bound StudentSpecification.
        Page<Student> result = studentRepo.findAll(params.getSpecification(), params.getPageRequest());

        return new PagingAndSortingDTO(result.getNumber(), result.getSize(), result.getTotalPages(),
                result.getTotalElements(), result.getContent());
    }

    @RequestMapping(value = "{domain}", method = RequestMethod.GET)
    public Student getOne(@PathVariable Student domain) {
        return domain;
    }

    @RequestMapping(value = "{domain}", method = RequestMethod.DELETE)
    public void remove(@PathVariable Student domain) {
        // The check uses the stored exam number, so a student with uploaded papers cannot be
        // removed.
        Long isExist = paperRepo.countByWorkIdAndExamNumber(domain.getWorkId(), domain.getExamNumber());
        if (isExist > 0) {
            throw new RuntimeException("该考生已上传，无法删除");
        }
        studentRepo.delete(domain);
    }

    @RequestMapping(value = "{domain}", method = RequestMethod.PUT)
    public Student update(@PathVariable Student domain, @RequestBody Student student) {
        // The lock is checked against the exam number as currently stored, before any change.
        Long isExist = paperRepo.countByWorkIdAndExamNumber(domain.getWorkId(), domain.getExamNumber());
        if (isExist > 0) {
            throw new RuntimeException("该考生已上传，无法修改");
        }
        // The new exam number must be unique across the whole work, not just the area. Finding the
        // same student record again is allowed, so an unchanged number passes.
        Student temp = studentRepo.findByWorkIdAndExamNumber(domain.getWorkId(), student.getExamNumber());
        if (temp != null && !Objects.equals(domain.getId(), temp.getId())) {
            throw new RuntimeException("该考号已存在");
        }
        domain.setName(student.getName());
        domain.setExamNumber(student.getExamNumber());
        domain.setExamRoom(student.getExamRoom());
        domain.setAreaCode(student.getAreaCode());
        domain.setAreaName(student.getAreaName());
        domain.setSchool(student.getSchool());
        // The related exam number always follows the newly set exam number.
        domain.setRelateExamNumber(student.getExamNumber());
        return studentRepo.save(domain);
    }

    @RequestMapping(method = RequestMethod.POST)
    public Student create(@RequestBody Student domain) throws Exception {
        try {
            List<MarkSubject> markSubjects
                    = markSubjectRepo.findAllByWorkIdAndStage(domain.getWorkId(), MarkStage.SCORE);
            // Any mark subject of this work at SCORE stage blocks adding students.
            if (!markSubjects.isEmpty() && markSubjects.size() > 0) {
                throw new RuntimeException("进入打分阶段，不能添加考生");
            }
            domain.setTest("0");
            domain.setRelateExamNumber(domain.getExamNumber());
            // The duplicate check here is limited to the same area, unlike update, which checks
            // the whole work.
            Student student = studentRepo.findByWorkIdAndAreaCodeAndExamNumber(domain.getWorkId(), domain.getAreaCode(),
                    domain.getExamNumber());
            if (student != null) {
                throw new RuntimeException("添加失败，同一个考区不允许有重复的考号");
            }
            return studentRepo.save(domain);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    @RequestMapping(method = RequestMethod.DELETE)
    public void clear(@RequestParam Long workId) {
        dataUploadService.clearStudents(workId);
    }

    /**
     * 针对给定的考生手动上传一张试卷
     */
    @RequestMapping(value = "{studentId}", method = RequestMethod.POST)
    public void addPaper(@PathVariable Long studentId, @RequestParam Subject subject,
            @RequestParam(required = false) boolean isManual, @RequestParam MultipartFile file) throws Exception {
        // When isManual is omitted it binds as false.
        dataUploadService.uploadPaper(studentId, subject, file.getInputStream(), isManual);
    }

    /**
     * 考区，考场，学校关联列表
     */
    @RequestMapping(value = "select/{workId}", method = RequestMethod.GET)
    public List<Map> listAreas(@PathVariable Long workId) {
        // Builds distinct "code:name" keys per area. The split limit of -1 keeps an empty name,
        // and a null name becomes the text "null".
        List<Student> students = studentRepo.findByWorkId(workId);
        //获取考区名称集合
        List<String> areaNames = students.stream().map(s -> s.getAreaCode() + ":" + s.getAreaName()).distinct()
                .collect(Collectors.toList());
        List<Map> areaList = new ArrayList<>();
        for (String areas : areaNames) {
            String[] as = areas.split(":", -1);
            String areaCode = as[0];
            String areaName = as[1];
            Map areaMap = new HashMap();
            areaMap.put("areaCode", areaCode);
            areaMap.put("areaName", areaName);
            //考区下面学校
            List<String> schools =
                    students.stream().filter(s -> Objects.equals(String.valueOf(s.getAreaName()), areaName)).map(student -> student.getSchool())
                            .distinct().collect(Collectors.toList());
            List<Map> schList = new ArrayList<>();
            for (String school : schools) {
                Map schMap = new HashMap();
                schMap.put("school", school);
                //考场
                List<String> rooms = students.stream()
                        .filter(s -> Objects.equals(String.valueOf(s.getAreaName()), areaName) && Objects.equals(s.getSchool(), school))
                        .map(student -> student.getExamRoom()).distinct().collect(Collectors.toList());
                schMap.put("rooms", rooms);
                schList.add(schMap);
            }
            areaMap.put("schools", schList);
            areaList.add(areaMap);
        }
        return areaList;
    }
}
