/*
 * Builds the upload and base addresses of the image server from properties under
 * sys.config.imageServer. The aliyunOss flag chooses between the Aliyun OSS url and a plain http
 * host and port. A missing host or port is filled in when it is read, and SystemConfig builds all
 * of its image URLs on top of these addresses.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.Resource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "sys.config.imageServer")
public class ImageServerConfig {
	@Resource
	AliYunOssConfig aliYunOssConfig;
	
	@Resource
	SystemConfig systemConfig;

	private String ip;
	
	private String port;
	
	private boolean aliyunOss;
	
	private String dir;

	
	/**
	 * When no ip was bound, the local host address is looked up on the first call and stored, so
	 * later calls reuse it. If the lookup throws, the trace is printed and the unset value (null
	 * or empty) is returned.
	 */
	public String getIp() {
		try {
			if(ip==null||ip.isEmpty()) {
				ip=InetAddress.getLocalHost().getHostAddress();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ip;
	}
	
	

	public String getDir() {
		return dir;
	}



	public void setDir(String dir) {
		this.dir = dir;
	}



	public void setIp(String ip) {
		this.ip = ip;
	}



	/**
	 * A null or empty port falls back to 3000.
	 */
	public String getPort() {
		if(port!=null&&!port.isEmpty()) {
			return port;
		}
		return "3000";
	}



	public void setPort(String port) {
		this.port = port;
	}



	public String getImageServer() {
		if(aliyunOss) {
			return aliYunOssConfig.getUrl()+"/"+getDir()+"/upload";

		}
		return "http://" + getIp() + ":"+getPort()+"/upload";
	}
	
	public String getBaseServer() {
		if(aliyunOss) {
			return "http://" + getIp() + ":"+getPort();

		}
		return "http://" + getIp() + ":"+getPort();
	}



	public AliYunOssConfig getAliYunOssConfig() {
		return aliYunOssConfig;
	}



	public void setAliYunOssConfig(AliYunOssConfig aliYunOssConfig) {
		this.aliYunOssConfig = aliYunOssConfig;
	}



	public boolean isAliyunOss() {
		return aliyunOss;
	}



	public void setAliyunOss(boolean aliyunOss) {
		this.aliyunOss = aliyunOss;
	}



	
	
	
}
