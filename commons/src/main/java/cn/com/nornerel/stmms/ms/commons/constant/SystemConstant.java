/*
 * Shared constants plus two stream copy helpers. One XORs each byte with SECRET_KEY while copying,
 * and the other copies bytes unchanged.
 */
package cn.com.nornerel.stmms.ms.commons.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemConstant {

	public static final String ENCODING = "UTF-8";

	public static final String AES = "AES";

	public static final String AES_MODE = "AES/CBC/PKCS5Padding";

	// 秘钥
	public static final int SECRET_KEY = 153;

	//图片
	public static final int IMAGE = 1;

	//缩略图
	public static final int THUMB = 2;

	public static final int SHEET = 3;
	
	public static final int WATER_MARK = 4;
	
    /**
     * Copies in 8 KB chunks and masks only the bytes read in the current pass. XOR is its own
     * inverse, so running the output through again restores the input. Neither stream is closed,
     * so the caller owns both.
     */
    public static OutputStream writeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int index = 0;
        byte[] bytes = new byte[1024*8];
        byte[] bytesEnc = new byte[1024*8];
        while ((index = inputStream.read(bytes)) != -1) {
            for(int i = 0; i < index; i++) {
            	bytesEnc[i]=(byte) (bytes[i] ^ SECRET_KEY);
            }
            outputStream.write(bytesEnc, 0, index);
        }
        return outputStream;
    }
    

    public static OutputStream writeStreamFomal(InputStream inputStream, OutputStream outputStream) throws IOException {
        int index = 0;
        byte[] bytes = new byte[1024*8];
        while ((index = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, index);
        }
        return outputStream;
    }


}
