/*
 * Exports a list of objects as an xlsx download. The first exportEXCEL gets the column settings
 * from ExcelUtils, writes a header row, then writes one row per object, reading each column's
 * field by reflection and storing every value as text. It then hands the streaming workbook to the
 * second exportEXCEL, which sets the response headers, writes the workbook, disposes its temporary
 * files and closes the stream.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: excel导出
 **/
public class ExportUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtils.class);

    /**
     * 按 @ExcelProperty(type 1或2) 导出，列按 index 排序后依次排列，值均写为文本
     */
    public static void exportEXCEL(String fileName, Class<?> clazz, List<?> data, HttpServletResponse response) {
        // The trailing {} creates an anonymous subclass of ExcelUtils just to obtain the column
        // settings for clazz; the order of the returned list becomes the column order.
        List<ColumnSetting> columnSettings = new ExcelUtils(clazz, false) {
        }.getColumnSettings();
        // SXSSFWorkbook streams rows to temporary files, so every path must end in dispose, which
        // is why the error path below also calls it.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        // createSafeSheetName replaces characters that sheet names do not allow and cuts the name
        // to 31 characters.
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(fileName));
        CellStyle textStyle = wb.createCellStyle();
        // "@" is Excel's text format, so values that look like numbers, such as exam numbers, stay
        // text and are not turned into numbers.
        textStyle.setDataFormat(wb.createDataFormat().getFormat("@"));

        //表头
        Row header = sheet.createRow(0);
        for (int col = 0; col < columnSettings.size(); col++) {
            ColumnSetting columnSetting = columnSettings.get(col);
            if (columnSetting.getWidth() > 0) {
                // POI measures width in 1/256 of a character, so a width of 20 gives 5120.
                sheet.setColumnWidth(col, columnSetting.getWidth() * 256);
            }
            // The text style is also set as the column default, so cells that users later type
            // below the data are text as well.
            sheet.setDefaultColumnStyle(col, textStyle);
            header.createCell(col).setCellValue(columnSetting.getHeader());
        }

        //数据
        try {
            // Each field is looked up once per column, not once per row. getDeclaredField finds
            // only fields declared on clazz itself, so an inherited field throws
            // NoSuchFieldException.
            Field[] fields = new Field[columnSettings.size()];
            for (int col = 0; col < fields.length; col++) {
                fields[col] = clazz.getDeclaredField(columnSettings.get(col).getFieldName());
                // Needed because the annotated fields are usually private.
                fields[col].setAccessible(true);
            }
            for (int i = 0; i < data.size(); i++) {
                // Data starts at row 1 because row 0 holds the header.
                Row row = sheet.createRow(i + 1);
                for (int col = 0; col < fields.length; col++) {
                    Object value = fields[col].get(data.get(i));
                    Cell cell = row.createCell(col);
                    cell.setCellStyle(textStyle);
                    // null is written as an empty string; every other value is written as its
                    // String.valueOf text.
                    cell.setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            // The second exportEXCEL will not run on this path, so the temporary files are
            // disposed here before rethrowing.
            wb.dispose();
            throw new IllegalStateException(e);
        }
        // From here the second exportEXCEL owns the workbook and disposes it.
        exportEXCEL(fileName, wb, response);
    }

    /**
     * 输出已生成的工作簿
     */
    public static void exportEXCEL(String fileName, SXSSFWorkbook wb, HttpServletResponse response) {
        // out starts as null so the finally block can tell whether getOutputStream was reached.
        OutputStream out = null;
        try {
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Content-Disposition",
                    "attachment; filename=" + new String((fileName + ".xlsx").getBytes("UTF-8"), "ISO-8859-1"));
            out = response.getOutputStream();
            wb.write(out);
            out.flush();
        } catch (IOException e) {
            // The failure is only logged, so the caller gets no exception and the response may be
            // partly written.
            LOGGER.error("导出excel失败:{}", fileName, e);
        } finally {
            // Disposal runs whether or not writing succeeded.
            wb.dispose();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.error("关闭输出流失败", e);
                }
            }
        }
    }
}
