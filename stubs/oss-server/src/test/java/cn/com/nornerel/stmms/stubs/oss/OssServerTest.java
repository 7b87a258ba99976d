package cn.com.nornerel.stmms.stubs.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CopyObjectResult;
import com.aliyun.oss.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in answers the real aliyun-sdk-oss client the way OssUtil and OssUploadUtil use it. */
public class OssServerTest {

    private OssServer server;

    private OSS client;

    @Before
    public void start() throws Exception {
        server = new OssServer(0, Files.createTempDirectory("oss"));
        server.start();
        client = new OSSClientBuilder().build("http://127.0.0.1:" + server.getPort(), "id", "secret");
    }

    @After
    public void stop() {
        client.shutdown();
        server.stop();
    }

    @Test
    public void putGetCopyAndMissingKey() throws Exception {
        byte[] body = "image-bytes".getBytes(StandardCharsets.UTF_8);
        PutObjectResult put = client.putObject("bucket", "stmms/upload/images/1/SC/01/1001.jpg", new ByteArrayInputStream(body));
        assertEquals(DigestUtils.md5Hex(body).toUpperCase(), put.getETag());
        assertNotNull(put.getRequestId());

        CopyObjectResult copy = client.copyObject("bucket", "stmms/upload/images/1/SC/01/1001.jpg", "bucket", "stmms/upload/images/1/SC/01/1001_1.jpg");
        assertEquals(put.getETag(), copy.getETag());
        byte[] read = new byte[body.length];
        new DataInputStream(client.getObject("bucket", "stmms/upload/images/1/SC/01/1001_1.jpg").getObjectContent()).readFully(read);
        assertEquals("image-bytes", new String(read, StandardCharsets.UTF_8));

        try {
            client.getObject("bucket", "stmms/none.jpg");
            fail("missing key must fail");
        } catch (OSSException e) {
            // on JDK 9+ without a JAXB runtime the SDK cannot parse the error XML: it keeps it raw
            assertTrue(e.getRawResponseError().contains("<Code>NoSuchKey</Code>"));
        }
    }
}
