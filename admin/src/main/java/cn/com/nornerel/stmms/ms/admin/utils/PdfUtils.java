/*
 * Turns base64 text into image files and image files into a PDF. The two methods are independent:
 * decoded image paths can be passed to imageToPdf in whatever page order the caller wants.
 */
package cn.com.nornerel.stmms.ms.admin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: base64图片转文件，图片合成PDF（每张图片一页）
 */
public class PdfUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfUtils.class);

    /** base64（可带 data:image/...;base64, 前缀）写成图片文件，成功返回true */
    public static boolean base64ToImage(String base64, String imgFilePath) {
        // The file is opened before decoding, so a failure leaves an empty or partial file behind.
        // Try-with-resources closes it before the catch block runs, which lets the delete there
        // succeed.
        try (OutputStream out = new FileOutputStream(imgFilePath)) {
            if (base64.startsWith("data:")) {
                // Keeps only the text after the first comma, so data:image/png;base64,AAAA becomes
                // AAAA. The MIME decoder then also skips line breaks.
                base64 = base64.substring(base64.indexOf(',') + 1);
            }
            out.write(Base64.getMimeDecoder().decode(base64));
            return true;
        } catch (Exception e) {
            LOGGER.error("base64转图片失败:{}", e.getMessage());
            new File(imgFilePath).delete();
            return false;
        }
    }

    /** 按顺序每张图片一页（页面与图片同尺寸）生成PDF */
    public static void imageToPdf(List<String> imagePaths, String pdfFilePath) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String imagePath : imagePaths) {
                PDImageXObject image = PDImageXObject.createFromFileByContent(new File(imagePath), document);
                // Page size in points equals image size in pixels, so a 1000x1400 image gives a
                // 1000x1400 page that the drawing at 0,0 fills exactly.
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(image, 0, 0);
                }
            }
            document.save(pdfFilePath);
        }
    }
}
