/*
 * Uploads a student's image file to Alibaba Cloud OSS, records each attempt in an attachment row,
 * and reads objects back into memory. ossUpload does nothing when OSS is disabled. Otherwise it
 * reuses or creates the attachment, builds the object key and uploads the file. It marks success
 * only on an ETag match with the given md5, and then deletes the local file. Each call builds and
 * shuts down its own OSS client.
 */
package cn.com.nornerel.stmms.ms.collect.util;

import cn.com.nornerel.stmms.ms.commons.config.AliYunOssConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Attachment;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.repository.AttachmentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;
import java.util.StringJoiner;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Component
public class OssUploadUtil {
    private static final String SUCCESS = "SUCCESS";
    private static final String FAIL = "FAIL";
    private static final Logger LOGGER = LoggerFactory.getLogger(OssUploadUtil.class);

    @Resource
    AliYunOssConfig aliYunOssConfig;
    @Autowired
    ImageServerConfig imageServerConfig;
    @Autowired
    SystemConfig systemConfig;

    @Autowired
    private AttachmentRepo attachmentRepo;

    public void ossUpload(Student student, Subject subject, File file, String type, String dir, String md5) {

        if (!imageServerConfig.isAliyunOss()) {//不上传到oss
            return;
        }
        Attachment att = null;
        OSS ossClient = null;
        try {
            //----------保存到附件表中,无论是否上传成功，记录存储路径
            att = attachmentRepo.findByWorkIdAndSubjectAndFileTypeAndExamNumber(student.getWorkId(),
                    subject.name(), type, student.getExamNumber());
            // When a row already matches, it is overwritten rather than duplicated on a repeat
            // upload.
            if (att == null) {
                att = new Attachment();
            }
            att.setWorkId(student.getWorkId());
            att.setSubject(subject.name());
            att.setExamNumber(student.getExamNumber());
            att.setFilePathLocal(file.getPath());
            att.setFileName(file.getName());
            att.setFileType(type);
            String ext = getExtension(file.getName());
            att.setFileExt(ext);
            att.setTime(new Date());

            String fileName = student.getExamNumber();
            // Under name rule 1, the name is MD5-derived from the student's fields. A missing
            // cache entry for the work id throws here, and the row is saved with the error message
            // but no object key.
            if (ParamCache.paramMap.get(student.getWorkId()).getNameRule() == 1) {
                fileName = MD5Util.getImageRuleMd5(student.getWorkId(), subject.ordinal(), student.getAreaCode(),
                        student.getExamNumber(), student.getId());
            }

            //准备上传
            StringJoiner ossSavePath = new StringJoiner("/")
                    .add(imageServerConfig.getDir())
                    .add(dir.replace("\\", "/"))
                    .add(String.valueOf(student.getWorkId()))
                    .add(subject.name())
                    .add(student.getAreaCode());

            // .jpg is used whatever the source extension, which is kept separately in fileExt.
            String saveFileName = fileName + ".jpg";

            // For example, root img, dir a\b, work id 7, subject S, area 0101 and exam number 123
            // give img/a/b/7/S/0101/123.jpg.
            String saveFile = ossSavePath.toString().concat("/").concat(saveFileName);

            att.setObjectKey(saveFile);
            att.setOssName(saveFileName);
            // Both statuses start as FAIL and change only after a verified upload, so any
            // exception leaves the row marked failed.
            att.setOssStatus(FAIL);
            att.setDeleteStatus(FAIL);
            String endpoint = aliYunOssConfig.getEndpoint();
            String accessKeyId = aliYunOssConfig.getAccessKeyId();
            String accessKeySecret = aliYunOssConfig.getAccessKeySecret();
            String bucketName = aliYunOssConfig.getBucket();
            att.setBucket(bucketName);
            ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);

            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, saveFile, file);
            PutObjectResult por = ossClient.putObject(putObjectRequest);
            // The ETag of a simple OSS put is the hex MD5 of the content, so comparing it with the
            // caller's md5, ignoring case, checks that the stored bytes match.
            if (Objects.nonNull(por.getRequestId())
                    && por.getResponse() == null
                    && Objects.nonNull(por.getETag())
                    && por.getETag().equalsIgnoreCase(md5)) {
                att.setOssStatus(SUCCESS);
                att.setOssFailMsg(null);
                // A failed delete is recorded in deleteStatus, not thrown.
                boolean del = file.delete();
                att.setDeleteStatus(del ? SUCCESS : FAIL);
            }
        } catch (Exception e) {
            // The exception is swallowed: its message goes onto the row and the caller gets no
            // signal.
            if (att != null) {
                att.setOssFailMsg(e.getMessage());
            }
        } finally {
            // 关闭OSSClient。
            if (ossClient != null) {
                ossClient.shutdown();
            }
        }
        if (att != null) {
            attachmentRepo.save(att);
        }

    }

    /**
     * Copies the whole object into memory, so the returned stream stays readable after the client
     * shuts down. Errors from getObject propagate.
     */
    public InputStream ossDownload(String objectName) throws IOException {
        InputStream inputStream = null;

        String endpoint = aliYunOssConfig.getEndpoint();
        String accessKeyId = aliYunOssConfig.getAccessKeyId();
        String accessKeySecret = aliYunOssConfig.getAccessKeySecret();
        String bucketName = aliYunOssConfig.getBucket();

        OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        try {
            OSSObject ossObject = ossClient.getObject(bucketName, objectName);
            inputStream = new ByteArrayInputStream(StreamUtils.copyToByteArray(ossObject.getObjectContent()));
            ossObject.getRequestId();
        } finally {
            ossClient.shutdown();
        }
        return inputStream;
    }

    /**
     * For example, photo.JPG gives JPG, while .hidden or a name without a dot gives an empty
     * string.
     */
    protected String getExtension(String fileName) {
        int k = fileName.lastIndexOf(".");
        String ext = "";
        if (k > 0) {
            ext = fileName.substring(k + 1);
        }
        return ext;
    }
}
