/*
 * Downloads, uploads and copies objects in the one bucket named in AliYunOssConfig. Each operation
 * builds a fresh OSS client from the endpoint and keys in that config, uses it once, and shuts it
 * down in a finally block. Download converts the SDK's OSSException and ClientException into
 * IOException. Upload and copy let those unchecked exceptions pass through unchanged. Upload also
 * closes the caller's input stream.
 */
package cn.com.nornerel.stmms.ms.commons.utils;

import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * @Description: 阿里云oss下载、上传、复制
 */
@Component
public class OssUtil {

    /**
     * This field is injected only when OssUtil is used as a Spring bean. An instance made with new
     * has a null config, and build throws NullPointerException on it.
     */
    @Resource
    AliYunOssConfig aliYunOssConfig;

    /**
     * No client is cached, so every call pays for client setup, and every caller of build must
     * shut its client down.
     */
    private OSS build() {
        return new OSSClientBuilder().build(aliYunOssConfig.getEndpoint(), aliYunOssConfig.getAccessKeyId(),
                aliYunOssConfig.getAccessKeySecret());
    }

    /**
     * 下载对象到本地文件; 对象不存在或OSS不可用时抛 IOException (调用方只捕获 IOException)
     */
    public File ossDownload(String objectKey, String localFilePath) throws IOException {
        File file = new File(localFilePath);
        // getParentFile is null for a bare name such as "a.jpg"; the file is then written relative
        // to the working directory and no directory is created.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OSS ossClient = build();
        try {
            ossClient.getObject(new GetObjectRequest(aliYunOssConfig.getBucket(), objectKey), file);
        } catch (OSSException | ClientException e) {
            // Wrapping keeps the message and cause, so callers that catch only IOException still
            // see a missing key or a network failure.
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs whether the download succeeded or threw, so a failed call does not leave a
            // client open.
            ossClient.shutdown();
        }
        return file;
    }

    /**
     * 上传，上传后关闭输入流
     */
    public void ossUpload(String objectKey, InputStream in) throws IOException {
        OSS ossClient = build();
        try {
            // Unlike download, SDK exceptions from the upload are not converted and reach the
            // caller as unchecked exceptions.
            ossClient.putObject(aliYunOssConfig.getBucket(), objectKey, in);
        } finally {
            // The stream is closed even when the upload fails, so the caller must not reuse it
            // afterwards.
            in.close();
            ossClient.shutdown();
        }
    }

    /**
     * 同一存储空间内复制
     */
    public void ossCopy(String sourceKey, String destKey) {
        OSS ossClient = build();
        try {
            // The source and the destination are both in the configured bucket; only the keys
            // differ.
            ossClient.copyObject(aliYunOssConfig.getBucket(), sourceKey, aliYunOssConfig.getBucket(), destKey);
        } finally {
            ossClient.shutdown();
        }
    }
}
