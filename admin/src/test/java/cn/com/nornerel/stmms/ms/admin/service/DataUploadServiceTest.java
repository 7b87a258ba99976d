/*
 * Exercises DataUploadService with mocked repositories and config. One test feeds a student
 * workbook whose header is wrong and expects the exact error text. The other uploads a JPEG
 * through a stream split in two and compares the stored file byte by byte. Helpers build workbooks
 * in memory and wrap the expected-failure pattern. The upload test writes into a fresh temp
 * directory and puts an entry in the static ParamCache map, which stays there for later tests in
 * the same JVM.
 */
package cn.com.nornerel.stmms.ms.admin.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.when;

import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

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

    /**
     * Expected column titles in order; tests clone this array and change one title to make the
     * header invalid.
     */
    private static final String[] HEADER = {"准考证号", "姓名", "考区名称", "考区代码", "考场", "生源地", "学校"};

    @Mock
    PaperRepo paperRepo;
    @Mock
    ExamQuestionRepo examQuestionRepo;
    @Mock
    StudentRepo studentRepo;
    @Mock
    SystemConfig systemConfig;
    @Mock
    ImageConfig imageConfig;
    @InjectMocks
    DataUploadService service;

    @Test
    public void badHeaderIsReportedOnRowOne() throws Exception {
        String[] header = HEADER.clone();
        // Changing only the second title is enough, and the error is reported against row 1, the
        // header row.
        header[1] = "名字";
        assertImportFails(xlsx(header), "第1行,表头格式有误,请检查");
    }

    /** Manual upload (StudentApi POST api/students/{id}), images kept plain: the whole image is stored even when
     *  the stream's available() tells only a part of it. */
    @Test
    public void manualUploadStoresTheWholeImage() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        when(systemConfig.getImageDir()).thenReturn(dir + "/images");
        when(systemConfig.getThumbDir()).thenReturn(dir + "/thumbs");
        // The path asserted below, images/9/SC/11/1100001.jpg, is built from values given here (9,
        // 11 and 1100001) plus the subject SC.
        when(studentRepo.findOne(1L)).thenReturn(new Student("甲", "1100001", "北京考区", "11", 9L, "1", "北京", "0", "一中"));
        // Whatever the lookup arguments, a fresh Paper comes back, so the upload always finds a
        // paper record.
        when(paperRepo.findByWorkIdAndSubjectAndExamNumberAndTest(anyLong(), any(Subject.class), anyString(), anyInt()))
                .thenReturn(new Paper());
        ParamCache.paramMap.put(9L, ParamSetting.init());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        // SequenceInputStream.available() reports only the current part, 100 bytes here, although
        // the image is longer; a reader that stops at available() would store just 100 bytes.
        service.uploadPaper(1L, Subject.SC, new SequenceInputStream(new ByteArrayInputStream(image, 0, 100),
                new ByteArrayInputStream(image, 100, image.length - 100)), true);
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "images/9/SC/11/1100001.jpg").toPath()));
    }

    private void assertImportFails(InputStream in, String message) {
        try {
            service.uploadStudents(1L, false, in);
            // fail() throws AssertionError, which is an Error rather than an Exception, so the
            // catch below does not swallow a missing exception.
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
                // A null entry creates no cell at all.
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
