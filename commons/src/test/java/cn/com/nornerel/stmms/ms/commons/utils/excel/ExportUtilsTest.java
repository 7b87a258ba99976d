/*
 * Exports one Row into a mock response, reads the bytes back with ExcelReader, and checks each
 * value. It then checks that an unreadable file and a callback that throws are each reported as an
 * error on the expected row.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 导出的模板可被原样读回（考生导入模板：index 从1开始，数字样的值须为文本）
 */
public class ExportUtilsTest {

    /**
     * The declaration order (index 1, 3, 2, 4) differs from the index order, so a column order
     * that did not follow index would put values into the wrong fields on read-back.
     */
    public static class Row {
        @ExcelProperty(index = 1, name = "准考证号")
        private String examNumber;
        @ExcelProperty(index = 3, name = "考区代码")
        private String areaCode;
        @ExcelProperty(index = 2, name = "姓名")
        private String name;
        @ExcelProperty(index = 4, name = "学校")
        private String school;
    }

    @Test
    public void exportedTemplateReadsBack() {
        Row row = new Row();
        // A value that looks numeric must come back as the same text, which relies on the "@" text
        // format used on export.
        row.examNumber = "5360001";
        row.areaCode = "1";
        // school stays null, so export writes an empty string and read-back expects "".
        row.name = "张三";

        MockHttpServletResponse response = new MockHttpServletResponse();
        ExportUtils.exportEXCEL("考生导入模板", Row.class, Arrays.asList(row), response);
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename="));

        List<Row> read = new ArrayList<>();
        List<ExcelError> errors = new ExcelReader(Row.class).reader(
                new ByteArrayInputStream(response.getContentAsByteArray()), dto -> {
                    read.add((Row) dto);
                    // Returning null from the callback counts as a row processed without error in
                    // this test.
                    return null;
                });

        assertTrue(errors.isEmpty());
        assertEquals(1, read.size());
        assertEquals("5360001", read.get(0).examNumber);
        assertEquals("1", read.get(0).areaCode);
        assertEquals("张三", read.get(0).name);
        assertEquals("", read.get(0).school);

        // 读不了的文件、处理出错的行都报为错误, 不当作导入成功
        List<ExcelError> unreadable = new ExcelReader(Row.class).reader(new ByteArrayInputStream("准考证号,姓名".getBytes()), dto -> null);
        // Bytes of plain text are not a workbook, so the reader returns one error on row 1 instead
        // of reading nothing.
        assertEquals(1, unreadable.size());
        assertEquals(1, unreadable.get(0).getRow());
        List<ExcelError> failed = new ExcelReader(Row.class).reader(
                new ByteArrayInputStream(response.getContentAsByteArray()), dto -> {
                    // The only data row sits under the header, so its failure is reported on row
                    // 2, with the exception message at the end of the error text.
                    throw new Exception("考生信息缺失");
                });
        assertEquals(1, failed.size());
        assertEquals(2, failed.get(0).getRow());
        assertTrue(failed.get(0).getExcelErrorType().endsWith("考生信息缺失"));
    }
}
