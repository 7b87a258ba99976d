/*
 * Binds image directory settings under sys.config and builds the URLs that point at images, taking
 * the server part from ImageServerConfig. One family of URL methods builds a .jpg path under the
 * upload address from work id, subject, area code and exam number. The other family targets the
 * download endpoint held in path, using work, subject, student and image type ids. Every URL ends
 * with a freshly generated random UUID query value, so repeated calls for the same image return
 * different strings.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "sys.config")
public class SystemConfig {
	
	@Autowired
	private ImageServerConfig imageServerConfig;

	private String imageDir;

	private String thumbDir;

	private String sheetDir;

	private String watermark;

	private String localhostPath;
	
	/**
	 * Prefix for the id-based download URLs. It begins and ends with a slash, so the base server
	 * it is appended to must not end with one.
	 */
	private String path="/api/file/image/download/";
	
	

	public String getWatermark() {
		return watermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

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

	public String getLocalhostPath() {
		return localhostPath;
	}

	public void setLocalhostPath(String localhostPath) {
		this.localhostPath = localhostPath;
	}

	public String getLocalhostPathUrl() {
		return imageServerConfig.getImageServer();
	}

	public String getFilesUrl() {
		return imageServerConfig.getBaseServer();
	}

	
	/**
	 * Example: workId 7, subject "math", areaCode "01" and examNumber "1001" give <upload
	 * address>/thumbs/7/math/01/1001.jpg?random=<uuid>. A null workId is written as "null" by
	 * String.valueOf.
	 */
	public String getThumbUrl(Long workId, String subject, String areaCode, String examNumber) {
		return imageServerConfig.getImageServer() + "/thumbs/" +String.valueOf(workId) + "/" + subject + "/" + areaCode
				+ "/" + examNumber + ".jpg?random=" + UUID.randomUUID().toString();
	}

	public String getImageUrl(Long workId, String subject, String areaCode, String examNumber) {
		return imageServerConfig.getImageServer() + "/images/" +String.valueOf(workId) + "/" + subject + "/" + areaCode
				+ "/" + examNumber + ".jpg?random=" + UUID.randomUUID().toString();
	}

	
	public String getSheetUrl(Long workId, String subject, String areaCode, String examNumber) {
		return imageServerConfig.getImageServer() + "/sheet/" +String.valueOf(workId) + "/" + subject + "/" + areaCode
				+ "/" + examNumber + ".jpg?random=" + UUID.randomUUID().toString();
	}

	public String getWaterMarkUrl(Long workId, String subject, String areaCode, String examNumber) {
		return imageServerConfig.getImageServer() + "/watermark/" +String.valueOf(workId) + "/" + subject + "/" + areaCode
				+ "/" + examNumber + ".jpg?random=" + UUID.randomUUID().toString();
	}

	
	/**
	 * Builds <base
	 * server>/api/file/image/download/workId/subjectId/studentId/imageType?random=<uuid>. The
	 * three id-based methods that follow build the same string, so only imageType tells the kind
	 * of image apart.
	 */
	public String getThumbUrl(Long workId, Integer subjectId, Long studentId,Integer imageType) {
		return imageServerConfig.getBaseServer()+ path +  workId + "/"+ subjectId+"/"+studentId+"/"+imageType
				+"?random=" + UUID.randomUUID().toString();
	}

	public String getImageUrl(Long workId, Integer subjectId, Long studentId,Integer imageType) {
		return imageServerConfig.getBaseServer()+ path + workId + "/"+ subjectId+"/"+studentId+"/"+imageType
				+"?random=" + UUID.randomUUID().toString();
	}
	
	public String getSheetUrl(Long workId, Integer subjectId, Long studentId,Integer imageType) {
		return imageServerConfig.getBaseServer()+ path + workId + "/"+ subjectId+"/"+studentId+"/"+imageType
				+"?random=" + UUID.randomUUID().toString();
	}

	public String getWaterMarkUrl(Long workId, Integer subjectId, Long studentId,Integer imageType) {
		return imageServerConfig.getBaseServer()+ path + workId + "/"+ subjectId+"/"+studentId+"/"+imageType
				+"?random=" + UUID.randomUUID().toString();
	}

	public String getSheetDir() {
		return sheetDir;
	}

	public void setSheetDir(String sheetDir) {
		this.sheetDir = sheetDir;
	}

	
	
	


	
	
}
