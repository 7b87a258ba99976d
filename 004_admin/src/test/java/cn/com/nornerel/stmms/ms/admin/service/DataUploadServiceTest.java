package cn.com.nornerel.stmms.ms.admin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/** Student Excel import (StudentImporter POST api/import/students): rows in error abort the import. */
@RunWith(MockitoJUnitRunner.class)
public class DataUploadServiceTest {

    private static final String[] HEADER = {"准考证号", "姓名", "考区名称", "考区代码", "考场", "生源地", "学校"};

    @Mock
    PaperRepo paperRepo;
    @Mock
    ExamQuestionRepo examQuestionRepo;
    @InjectMocks
    DataUploadService service;

    @Test
    public void badHeaderIsReportedOnRowOne() throws Exception {
        String[] header = HEADER.clone();
        header[1] = "名字";
        assertImportFails(xlsx(header), "第1行,表头格式有误,请检查");
    }

    private void assertImportFails(InputStream in, String message) {
        try {
            service.uploadStudents(1L, false, in);
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private InputStream xlsx(String[]... rows) throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                if (rows[r][c] != null) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
