/*
 * Reads the first sheet of an uploaded workbook into objects of the configured data class and
 * collects row-level errors. The header row is checked first against the read-direction column
 * settings inherited from ExcelUtils. Each later row becomes a new instance whose annotated fields
 * are filled by reflection. That instance is passed to the caller's handler, and any error it
 * returns is tagged with the 1-based sheet row.
 */
package cn.com.nornerel.stmms.ms.commons.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * @Description: excel读取
 **/
public class ExcelReader extends ExcelUtils {

    public ExcelReader(Class<?> dataClass) {
        super(dataClass, true);
    }

    /**
     * Returns an empty list when every row passes. A header mismatch returns one error at row 1,
     * and any exception stops reading and adds one error at the row being read. The stream is
     * closed in all cases, early returns included.
     */
    public List<ExcelError> reader(InputStream inputStream, ExcelReaderHandle handle) {
        List<ExcelError> excelErrors = new ArrayList<>();
        // 读取失败时报出的错误, 行号随读取推进
        ExcelError readError = new ExcelError();
        // Starts at 1 so that a failure while opening the workbook or checking the header points
        // at the header row.
        readError.setRow(1);
        try {
            Workbook wb = WorkbookFactory.create(inputStream);
            Sheet sheet = wb.getSheetAt(0);
            //校验表头格式
            Row row0 = sheet.getRow(0);
            for (int j = 0; j < this.getColumnSettings().size(); j++) {
                ColumnSetting columnSetting = this.getColumnSettings().get(j);
                // Annotation indexes are 1-based, so index 1 reads cell 0. A missing header row
                // throws here and is reported by the generic catch below at row 1.
                Cell cell = row0.getCell(columnSetting.getIndex() - 1);
                String value = String.valueOf(convert(cell));
                if (!Objects.equals(columnSetting.getHeader(), value)) {
                    ExcelError error = new ExcelError();
                    error.setRow(1);
                    error.setExcelErrorType("表头格式有误,请检查");
                    excelErrors.add(error);
                    return excelErrors;
                }
            }

            // getLastRowNum is 0-based, so i = 1 is sheet row 2. readError follows along so that
            // an exception names the row that failed.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                readError.setRow(i + 1);
                Row row = sheet.getRow(i);
                // The first missing row ends reading, so rows after a gap are never processed.
                if (row == null) {
                    return excelErrors;
                }
                //按列配置构建数据对象
                Object dto = this.getDataClass().newInstance();
                for (int j = 0; j < this.getColumnSettings().size(); j++) {
                    ColumnSetting columnSetting = this.getColumnSettings().get(j);
                    Cell cell = row.getCell(columnSetting.getIndex() - 1);
                    Object obj = convert(cell);
                    // 反射field
                    Field field = this.getDataClass().getDeclaredField(columnSetting.getFieldName());
                    field.setAccessible(true);
                    // convert yields a Long, a String or null, so the field's type must accept
                    // that value; otherwise set throws and reading stops at this row.
                    field.set(dto, obj);
                }
                // A handler exception does not produce a per-row error. It aborts the loop through
                // the generic catch.
                ExcelError error = handle.handle(dto);
                if (error != null) {
                    error.setRow(i + 1);
                    excelErrors.add(error);
                }
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
            readError.setExcelErrorType("读取失败,请检查:" + e.getMessage());
            excelErrors.add(readError);
        } catch (IOException e) {
            e.printStackTrace();
            readError.setExcelErrorType("读取失败,请检查:" + e.getMessage());
            excelErrors.add(readError);
        } catch (Exception e) {
            e.printStackTrace();
            readError.setExcelErrorType("读取失败,请检查:" + e.getMessage());
            excelErrors.add(readError);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return excelErrors;
    }

    /**
     * Numeric cells are rounded to a Long (2.5 becomes 3, 2.4 becomes 2), and booleans become the
     * strings "true" or "false". Text is returned unchanged. Blank, formula, error and missing
     * cells give null.
     */
    private Object convert(Cell cell) {
        if (cell != null) {
            switch (cell.getCellType()) {
                // 数字
                case Cell.CELL_TYPE_NUMERIC:
                    double d = cell.getNumericCellValue();
                    return Math.round(d);
                // 字符串
                case Cell.CELL_TYPE_STRING:
                    return cell.getStringCellValue().toString();
                case Cell.CELL_TYPE_BOOLEAN:
                    boolean b = cell.getBooleanCellValue();
                    return String.valueOf(b);
                default:
                    break;
            }
        }
        return null;
    }
}
