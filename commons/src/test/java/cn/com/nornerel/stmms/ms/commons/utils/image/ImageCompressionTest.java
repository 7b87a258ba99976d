/*
 * Writes a blank JPEG of the given size to a temporary file and compresses it with a config that
 * sets only the percent, then checks the thumbnail's size.
 */
package cn.com.nornerel.stmms.ms.commons.utils.image;

import cn.com.nornerel.stmms.ms.commons.config.ImageCompressionConfig;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * 缩略图按原图的百分比计算尺寸, 不低于最小尺寸
 */
public class ImageCompressionTest {

    private static BufferedImage compress(int width, int height, int percent) throws Exception {
        File in = File.createTempFile("scan", ".jpg");
        in.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", in);
        ImageCompressionConfig config = new ImageCompressionConfig();
        config.setPercent(percent);
        return ImageCompression.compress(in, config);
    }

    @Test
    public void percentOfTheScanButNotBelowTheMinimum() throws Exception {
        // 2400×1800 at 60% gives a width of 1440, and 1800×2400 gives a height of 1440, so the
        // percent applies to each side whatever the orientation.
        assertEquals(1440, compress(2400, 1800, 60).getWidth());
        assertEquals(1440, compress(1800, 2400, 60).getHeight());
        // 50% 低于最小尺寸 1200x850: 取最小尺寸 (按比例)
        assertEquals(850, compress(2000, 1500, 50).getHeight());
    }
}
