/*
 * Holds the settings bound from properties under the aliyun.oss prefix as a Spring configuration
 * bean. Because ignoreUnknownFields is false, an unrecognised key under that prefix makes binding
 * fail at startup instead of being skipped. ImageServerConfig reads the url value when it builds
 * upload addresses.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "aliyun.oss", ignoreUnknownFields = false)
public class AliYunOssConfig {

    private String endpoint;
    
    private String endpointInner;

    private String accessKeyId;

    private String accessKeySecret;

    // 指定存储空间名称
    private String bucket;
    
    /**
     * imageDir, thumbDir, sheetDir and watermark share names with fields of SystemConfig, but they
     * are bound from this prefix, so the two sets can hold different values.
     */
    private String imageDir;
    
    private String thumbDir;
    
    private String sheetDir;
    
    private String watermark;
    
    private String util;
    
    /**
     * ImageServerConfig.getImageServer joins this value as url + "/" + dir + "/upload" when its
     * aliyunOss flag is on, so a trailing slash here gives a double slash in that result.
     */
    private String url;
    
    
    

	public String getImageDir() {
		return imageDir;
	}

	public void setImageDir(String imageDir) {
		this.imageDir = imageDir;
	}

	public String getThumbDir() {
		return thumbDir;
	}

	public void setThumbDir(String thumbDir) {
		this.thumbDir = thumbDir;
	}

	public String getSheetDir() {
		return sheetDir;
	}

	public void setSheetDir(String sheetDir) {
		this.sheetDir = sheetDir;
	}

	public String getWatermark() {
		return watermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public String getUtil() {
		return util;
	}

	public void setUtil(String util) {
		this.util = util;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getEndpointInner() {
		return endpointInner;
	}

	public void setEndpointInner(String endpointInner) {
		this.endpointInner = endpointInner;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
    
    
  
}
