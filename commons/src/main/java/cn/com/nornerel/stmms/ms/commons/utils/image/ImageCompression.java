/*
 * Resizes, rotates and makes thumbnails of images with Thumbnailator, producing JPEG output.
 * compress and imageThumbnail share one rule: a target box is derived from the config, then
 * transposed for portrait images so that the box's long side follows the image's long side.
 */
package cn.com.nornerel.stmms.ms.commons.utils.image;

import cn.com.nornerel.stmms.ms.commons.config.ImageCompressionConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * @Description: 图片压缩
 */
public class ImageCompression {

    /**
     * With a null config the image is returned as read, without resizing or re-encoding.
     */
    public static BufferedImage compress(File in, ImageCompressionConfig config) throws IOException {
        if (config == null) {
            return ImageIO.read(in);
        }

        // 1 读取原图尺寸
        BufferedImage image = ImageIO.read(in);
        int originWidth = image.getWidth();
        int originHeight = image.getHeight();

        // 2 配置的最小尺寸
        int sizeWidth = config.getMinWith();
        int sizeHeight = config.getMinHeight();

        // 3 按百分比计算尺寸，不低于最小尺寸
        if (config.getPercent() != null && config.getPercent() > 0 && config.getPercent() <= 100) {
            float percent = config.getPercent() / 100.0f;
            sizeWidth = (int) (Math.max(originWidth, originHeight) * percent);
            sizeHeight = (int) (Math.min(originWidth, originHeight) * percent);
            if (sizeWidth < config.getMinWith()) {
                sizeWidth = config.getMinWith();
            }
            if (sizeHeight < config.getMinHeight()) {
                sizeHeight = config.getMinHeight();
            }
        }

        // 4 计算输出宽高
        int width = sizeWidth;
        int height = sizeHeight;

        // 竖图时交换宽高
        if (originWidth < originHeight) {
            width = sizeHeight;
            height = sizeWidth;
        }

        return Thumbnails.of(image).size(width, height).outputQuality(1.0f).outputFormat("jpg").asBufferedImage();
    }

    /**
     * 图片旋转
     *
     * @param degree 旋转角度
     */
    public static void rotate(File in, File out, int degree) throws IOException {

        BufferedImage image = ImageIO.read(in);
        // Scale 1.0 keeps the original dimensions, so only the rotation and the JPEG re-encoding
        // apply.
        Thumbnails.of(image).scale(1.0).outputQuality(1.0f).rotate(degree).outputFormat("jpg").toFile(out);
    }

    /**
     * 图片缩略图
     */
    public static void imageThumbnail(File in, File out, ImageCompressionConfig config) throws IOException {
        if (config == null) {
            // Without a config the file is written at full size, only re-encoded as JPEG.
            Thumbnails.of(in).scale(1.0).outputQuality(1.0f).outputFormat("jpg").toFile(out);
            return;
        }
        // 1 读取原图尺寸
        BufferedImage image = ImageIO.read(in);
        int originWidth = image.getWidth();
        int originHeight = image.getHeight();

        // 2 配置的最小尺寸
        int sizeWidth = config.getMinWith();
        int sizeHeight = config.getMinHeight();

        // 3 计算输出宽高
        int width = sizeWidth;
        int height = sizeHeight;

        // 竖图时交换宽高
        if (originWidth < originHeight) {
            width = sizeHeight;
            height = sizeWidth;
        }

        Thumbnails.of(in).size(width, height).outputQuality(1.0f).outputFormat("jpg").toFile(out);
    }


}
