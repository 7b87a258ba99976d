/*
 * Starts the Spring Boot application with transaction management, asynchronous execution and cron
 * scheduling switched on. It also holds testRotate, a standalone routine that reads one JPEG,
 * redraws it at the same size onto an RGB canvas with smoothing hints, and writes it back out as a
 * JPEG at maximum quality.
 */
package cn.com.nornerel.stmms.ms;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication
@EnableTransactionManagement
@EnableAsync
@EnableScheduling
public class Application {

    public static void main(String[] args) throws Exception {
        SpringApplication.run(Application.class, args);
    }

    public static void testRotate() throws Exception {
        File src = new File("/Users/sampleuser/Downloads/IMG_0762.JPG");
        File dest = new File("/Users/sampleuser/Downloads/IMG_0762_3.JPG");

        BufferedImage bufferedImage = ImageIO.read(src);
        ColorModel colorModel = bufferedImage.getColorModel();
        System.out.println(colorModel);
        ImageProducer imageProducer = bufferedImage.getSource();
        System.out.println(imageProducer);
        bufferedImage.getData();
        // TYPE_INT_RGB has no alpha channel, so any transparency in the source is flattened when
        // drawn, leaving plain three-channel pixels for the JPEG writer.
        BufferedImage destImage = new BufferedImage(bufferedImage.getWidth(),bufferedImage.getHeight(),BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = (Graphics2D) destImage.getGraphics();

        // 消除锯齿
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Width and height equal the source's, so this yields a smoothed copy at the original size
        // that, drawn at 0,0, fills the canvas exactly.
        Image scaledInstance = bufferedImage.getScaledInstance(bufferedImage.getWidth(), bufferedImage.getHeight(), Image.SCALE_SMOOTH);

        graphics2D.drawImage(scaledInstance,0,0, null);

        //写为输出流
        JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
        //调整精度
        jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
        // Quality 1.0 asks for the least lossy compression; it is honoured only because explicit
        // mode was set on the line before.
        jpegParams.setCompressionQuality(1.0f);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        writer.setOutput(new FileImageOutputStream(dest));
        writer.write(null, new IIOImage(destImage, null, null), jpegParams);
        writer.dispose();
        graphics2D.dispose();
        System.out.println("旋转完成");
    }
}
