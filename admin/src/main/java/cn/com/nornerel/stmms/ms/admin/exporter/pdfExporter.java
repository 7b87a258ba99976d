/*
 * Turns a posted list of base64 images into one downloadable PDF. The handler writes each decoded
 * image as a PNG into a new folder named after the current millisecond. It then asks PdfUtils to
 * merge the written images into a PDF in that folder. Finally it hands the PDF and the folder path
 * to outputFile, which streams the file to the client and then calls delete on the folder.
 */
package cn.com.nornerel.stmms.ms.admin.exporter;

import cn.com.nornerel.stmms.ms.admin.utils.PdfUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/exportPdf")
public class pdfExporter {

    @SuppressWarnings("unchecked")
    @PostMapping
    public void pdf(@RequestBody Map map, HttpServletResponse response) {
        // Serialising the "content" value and parsing it back yields a List<String> whatever JSON
        // array type the body map held, and each element becomes one image.
        List<String> bases = JSONObject.parseArray(JSONObject.toJSONString(map.get("content")), String.class);

        try {
            ArrayList<String> imageUrllist = new ArrayList<>();
            File file = new File("d://" + String.valueOf(System.currentTimeMillis()));
            if (!file.exists()) {
                file.mkdirs();
            }
            for (String base : bases) {
                // 序号保证同一毫秒内生成的图片不会互相覆盖
                String imgFilePath = file + File.separator + System.currentTimeMillis() + "_" + imageUrllist.size() + ".png";
                // Only images that PdfUtils reports as converted go into the PDF; an element that
                // fails is skipped without error.
                boolean convertFlag = PdfUtils.base64ToImage(base, imgFilePath);
                if (convertFlag == true) {
                    imageUrllist.add(imgFilePath);
                }
            }
            // An empty or all-failed list stops here; the catch below turns this and every other
            // failure into the same plain "导出失败" RuntimeException, without the cause.
            if (imageUrllist.size() == 0) {
                throw new RuntimeException("导出失败");
            }
            String pdfFilePath = file + File.separator + System.currentTimeMillis() + ".pdf";
            PdfUtils.imageToPdf(imageUrllist, pdfFilePath);

            outputFile(response, new File(pdfFilePath), "导出pdf" + System.currentTimeMillis() + ".pdf", file.getPath());
        } catch (Exception e) {
            throw new RuntimeException("导出失败");
        }

    }

    /**
     * Streams the file to the response as an attachment in 1024-byte chunks, then removes the
     * files under rootPath. An IOException also removes them before being rethrown wrapped; a
     * FileNotFoundException is only printed, and cleanup still runs.
     */
    public static void outputFile(HttpServletResponse response, File file, String fileName, String rootPath) {
        try {
            if (!file.exists()) {
                response.sendError(404, "File not found!");
            }
            try (BufferedInputStream br = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buf = new byte[1024];
                int len = 0;

                // The name's bytes in the platform default charset are reread as ISO-8859-1, so
                // the header carries those raw bytes one per character.
                String fName = new String(fileName.getBytes(), "ISO-8859-1");
                // reset clears any status, headers and buffered output set earlier, so only the
                // download headers below reach the client.
                response.reset();
                response.setContentType("application/x-msdownload");
                response.setHeader("Content-Disposition", "attachment; filename=" + fName);

                OutputStream out = response.getOutputStream();
                while ((len = br.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                br.close();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            delete(rootPath);
            throw new RuntimeException("导出失败", e);
        }

        delete(rootPath);
    }

    /**
     * For a folder, deletes every file under it and recurses into each subfolder; a path that does
     * not exist returns at once.
     */
    public static void delete(String path) {
        File file = new File(path);
        // 如果文件路径所对应的文件不存在,返回
        if (!file.exists()) {
            return;
        }

        // 如果是一个文件,则直接删除
        if (file.isFile()) {
            file.delete();
        }

        // 如果文件夹下有子文件或者文件夹
        File[] files = file.listFiles();
        for (File f : files) {
            // 是文件就删除
            if (f.isFile()) {
                f.delete();
            } else {
                // 是文件夹,递归
                delete(f.getAbsolutePath());
            }
        }
    }

    /**
     * Running the class directly just calls delete on one fixed folder path.
     */
    public static void main(String[] args) throws Exception {
        delete("D:\\1596164055913");
    }
}
