/*
 * Binds two on/off switches from properties under the sys.open prefix; unset keys leave them
 * false, and an unknown key under the prefix fails binding because ignoreUnknownFields is false.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "sys.open", ignoreUnknownFields = false)
public class ImageConfig {

	private boolean imageEnc;
	  
	private boolean customSubject;

	

	public boolean isCustomSubject() {
		return customSubject;
	}

	public void setCustomSubject(boolean customSubject) {
		this.customSubject = customSubject;
	}

	public boolean isImageEnc() {
		return imageEnc;
	}

	public void setImageEnc(boolean imageEnc) {
		this.imageEnc = imageEnc;
	}
	
	


}
