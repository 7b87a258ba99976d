/*
 * Stamps one line of text at the bottom-left of an image read with ImageIO and writes the result
 * as JPEG. addTextWatermark and addTextWatermarkNew draw red bold 60-point SansSerif text at 40%
 * opacity and encode at quality 1.0; addWaterMark takes the colour and font from the caller, sets
 * no transparency and uses ImageIO's default JPEG settings. addTextWatermarkNew works on paths
 * without extension: it copies the source to a temp file, watermarks into a second temp file,
 * copies that to the final .jpg and deletes both temps. The size helpers read the current font's
 * metrics from the Graphics2D.
 */
package cn.com.nornerel.stmms.ms.admin.utils;

import cn.com.nornerel.stmms.ms.commons.constant.SystemConstant;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterMarkUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaterMarkUtils.class);

    /**
     * Returns the destination file, overwriting it if present; IOExceptions from reading or
     * writing reach the caller.
     */
    public static File addTextWatermark(String text, String type, String sourcePath, String destinationPath) throws IOException {

        long start = System.currentTimeMillis();
        LOGGER.info("准备生成水印图:{}", start);

        File source = new File(sourcePath);
        File destination = new File(destinationPath);

        // ImageIO.read returns null when no reader accepts the file, and the next line then throws
        // NullPointerException.
        BufferedImage image = ImageIO.read(source);

        int sourceImageWidth = image.getWidth();
        int sourceImageHeight = image.getHeight();

        // The copy has no alpha channel, so transparent source pixels land on the black a new
        // TYPE_INT_RGB image starts with.
        BufferedImage watermarked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D w = (Graphics2D) watermarked.getGraphics();
        w.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        w.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The scaled instance has the source's own size, so the picture is copied at scale 1.
        w.drawImage(image.getScaledInstance(image.getWidth(), image.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);

        // Transparency is set only after the base image is drawn, so the picture stays opaque and
        // just the text is blended at 40%.
        AlphaComposite alphaChannel = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
        w.setComposite(alphaChannel);
        w.setColor(Color.red);
        w.setFont(new Font("SansSerif", Font.BOLD, 60));


        FontMetrics fontMetrics = w.getFontMetrics();
        Rectangle2D rect = fontMetrics.getStringBounds(text, w);


        int x = 0;
        // y is the text baseline: a 1000-pixel-high image with string bounds 70 pixels high gives
        // y = 1000 - 70 + 50 = 980.
        int y = image.getHeight() - (int) rect.getHeight() + 50;
        w.drawString(text, x, y);

        JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
        // Explicit mode must be set before setCompressionQuality, which otherwise throws
        // IllegalStateException; 1.0 requests the least compression.
        jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpegParams.setCompressionQuality(1.0F);
        // next() throws NoSuchElementException if no JPEG writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        // try-with-resources closes the stream even if write fails; writer and graphics are
        // disposed only after a successful write.
        try (FileImageOutputStream output = new FileImageOutputStream(destination)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(watermarked, null, null), jpegParams);
        }

        writer.dispose();
        w.dispose();


        long end = System.currentTimeMillis();
        // Integer division reports whole seconds, e.g. 1999 ms logs "1s".
        LOGGER.info("生成水印图耗时：{}",((end - start) / 1000) + "s");

        return destination;
    }



    /**
     * 添加文字水印
     *
     * @param srcImgPath 需要添加水印的图片的路径
     * @param tarImgPath 添加水印后图片输出的路径
     * @param waterMarkContent 水印的文字
     * @param markContentColor 水印文字的颜色
     * @param font 水印文字的字体
     */
    public static void addWaterMark(
        String srcImgPath, String tarImgPath, String waterMarkContent, Color markContentColor, Font font) {
        // Any failure, checked or not, is rethrown as a RuntimeException carrying the original as
        // cause, so no IOException is declared.
        try {
            // 读取原图片信息
            File srcImgFile = new File(srcImgPath);//得到文件
            Image srcImg = ImageIO.read(srcImgFile);//文件转化为图片
            // A null observer is enough here because ImageIO.read returns a fully loaded
            // BufferedImage whose size is known.
            int srcImgWidth = srcImg.getWidth(null);//获取图片的宽
            int srcImgHeight = srcImg.getHeight(null);//获取图片的高
            // 加水印

            BufferedImage bufImg = new BufferedImage(srcImgWidth, srcImgHeight, BufferedImage.TYPE_INT_RGB);

            Graphics2D g = bufImg.createGraphics();
            g.drawImage(srcImg, 0, 0, srcImgWidth, srcImgHeight, null);
            // No composite is set, so the text is drawn with the full alpha of markContentColor.
            g.setColor(markContentColor); //根据图片的背景设置水印颜色
            g.setFont(font);              //设置字体


            //设置水印的坐标

            int x = 0;
            // Uses the font's line height rather than string bounds; a line height of 70 on a
            // 600-pixel-high image gives y = 600 - 70 + 50 = 580.
            int y = srcImgHeight - getWatermarkHeight(g) + 50;


            g.drawString(waterMarkContent, x, y);  //画出水印
            g.dispose();


            FileOutputStream outImgStream = new FileOutputStream(tarImgPath);
            // ImageIO.write uses the default JPEG quality, unlike the quality-1.0 writer of the
            // other two methods.
            ImageIO.write(bufImg, "jpg", outImgStream);
            System.out.println("添加水印完成");
            outImgStream.flush();
            outImgStream.close();
        } catch (Exception e) {
            throw new RuntimeException("添加水印失败", e);
        }
    }

    // 设定文字水印宽度
    private static int getWatermarkWidth(String waterMarkContent, Graphics2D g) {
        // Pixel advance of the whole string in the current font, summed character by character.
        return g.getFontMetrics(g.getFont()).charsWidth(waterMarkContent.toCharArray(), 0, waterMarkContent.length());
    }

    // 设定文字水印高度
    private static int getWatermarkHeight(Graphics2D g) {
        // FontMetrics line height: ascent plus descent plus leading.
        return g.getFontMetrics(g.getFont()).getHeight();
    }

    public static void addTextWatermarkNew(String md5, String text, String type, String sourcePath, String destinationPath) throws IOException {

        long start = System.currentTimeMillis();
        LOGGER.info("准备生成水印图:{}", start);

        // Paths come without extension: for sourcePath "/img/a" the method reads "/img/a.jpg" and
        // decodes the copy "/img/atemp.jpg".
        String sourceTempPath = sourcePath + "temp.jpg";
        InputStream inputStream = new FileInputStream(sourcePath + ".jpg");
        OutputStream outputStream = new FileOutputStream(sourceTempPath);
        // The original file is only read; decoding happens on the copy, which is removed at the
        // end.
        SystemConstant.writeStream(inputStream, outputStream);
        inputStream.close();
        outputStream.flush();
        outputStream.close();

        File source = new File(sourceTempPath);
        // The encoder writes to destinationPath + "temp.jpg" first; the final file is produced by
        // copying that one.
        File destinationTemp = new File(destinationPath + "temp.jpg");

        BufferedImage image = ImageIO.read(source);

        int sourceImageWidth = image.getWidth();
        int sourceImageHeight = image.getHeight();

        BufferedImage watermarked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D w = (Graphics2D) watermarked.getGraphics();
        w.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        w.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        w.drawImage(image.getScaledInstance(image.getWidth(), image.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);

        AlphaComposite alphaChannel = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
        w.setComposite(alphaChannel);
        w.setColor(Color.red);
        w.setFont(new Font("SansSerif", Font.BOLD, 60));


        FontMetrics fontMetrics = w.getFontMetrics();
        Rectangle2D rect = fontMetrics.getStringBounds(text, w);


        int x = 0;
        int y = image.getHeight() - (int) rect.getHeight() + 50;
        w.drawString(text, x, y);

        JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
        jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpegParams.setCompressionQuality(1.0F);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        try (FileImageOutputStream output = new FileImageOutputStream(destinationTemp)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(watermarked, null, null), jpegParams);
        }

        writer.dispose();
        w.dispose();

        InputStream inputStream1 = new FileInputStream(destinationTemp);
        // The temp output is copied to destinationPath + ".jpg", replacing any earlier file there.
        File watermarkFile = new File(destinationPath + ".jpg");
        LOGGER.info("watermark存放目录:{}", watermarkFile.getPath());
        OutputStream outputStream1 = new FileOutputStream(watermarkFile);
        SystemConstant.writeStream(inputStream1, outputStream1);
        inputStream1.close();
        outputStream1.flush();
        outputStream1.close();

        // Only the two temp files are deleted; the original source and the final watermark remain.
        if (Objects.nonNull(source) && source.exists()) {
            source.delete();
        }

        if (Objects.nonNull(destinationTemp) && destinationTemp.exists()) {
            destinationTemp.delete();
        }


        long end = System.currentTimeMillis();
        LOGGER.info("生成水印图耗时：{}",((end - start) / 1000) + "s");
    }
}
