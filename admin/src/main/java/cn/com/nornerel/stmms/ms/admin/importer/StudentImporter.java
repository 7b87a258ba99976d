/*
 * Exposes student import endpoints that hand an uploaded file's input stream straight to
 * DataUploadService and return the list of ExcelError rows it produces, plus a GET that serves an
 * import template. No parsing or validation happens here; the service owns the reading of each
 * stream.
 */
package cn.com.nornerel.stmms.ms.admin.importer;

import cn.com.nornerel.stmms.ms.admin.dto.StudentDTO;
import cn.com.nornerel.stmms.ms.admin.service.DataUploadService;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelError;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("api/import/students")
public class StudentImporter {

    @Autowired
    private DataUploadService dataUploadService;

    /**
     * When isAbsent is omitted it is false; the stream is passed still open, and the service reads
     * it.
     */
    @RequestMapping(method = RequestMethod.POST)
    public List<ExcelError> batchAll(@RequestParam Long workId,
                                     @RequestParam(required = false, defaultValue = "false") boolean isAbsent,
                                     @RequestParam MultipartFile file) throws Exception {
        return dataUploadService.uploadStudents(workId, isAbsent, file.getInputStream());
    }

    /**
     * subject is bound from the request parameter by Subject enum constant name, so an unknown
     * name fails the request before the service runs.
     */
    @RequestMapping(value = "batchAllForTrial", method = RequestMethod.POST)
    public List<ExcelError> batchAllForTrial(@RequestParam Long workId,
                                             @RequestParam Subject subject, @RequestParam MultipartFile file) throws Exception {
        return dataUploadService.uploadStudentsForTrial(workId, subject, file.getInputStream());
    }

    @RequestMapping(method = RequestMethod.GET)
    public void download(HttpServletResponse response) {
        // The template carries one sample student so the downloaded sheet shows the expected
        // columns with example values; ExportUtils writes the workbook into the response.
        List<StudentDTO> studentDTOs = new ArrayList<>();
        StudentDTO dto = new StudentDTO();
        dto.setExamNumber("5360001");
        dto.setName("张三");
        dto.setAreaName("示例艺校");
        dto.setAreaCode("1");
        dto.setExamRoom("第1考场");
        dto.setSourceName("四川");
        studentDTOs.add(dto);


        ExportUtils.exportEXCEL("考生导入模板", StudentDTO.class, studentDTOs, response);
    }


    /**
     * Same flow as batchAll, but it calls uploadStudentRelate with only the workId and the stream.
     */
    @RequestMapping(value = "/relateStudent", method = RequestMethod.POST)
    public List<ExcelError> batchRelate(@RequestParam Long workId,
                                        @RequestParam MultipartFile file) throws Exception {
        return dataUploadService.uploadStudentRelate(workId, file.getInputStream());
    }

}
