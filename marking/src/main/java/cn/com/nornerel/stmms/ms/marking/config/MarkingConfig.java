/*
 * Carries the marking module's settings, which Spring Boot binds from the app.config properties
 * onto this single injected component; the class only stores them and leaves their use to other
 * code.
 */
package cn.com.nornerel.stmms.ms.marking.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binding calls the setters, so a key missing from the configuration leaves its field at 0, false
 * or null.
 */
@Component
@ConfigurationProperties(prefix = "app.config")
public class MarkingConfig {

    // 平均分分差
    private int deviation;
    // 图片服务器
    private String imagePath;
    // true -  使用两个相同的进行仲裁，取多数作为最终 / false - 使用三个不同的进行仲裁，取中作为最终
    private boolean majority;
    //true 标记下给分/false 标记上给分
    private boolean roundUp;

    public int getDeviation() {
        return deviation;
    }

    public void setDeviation(int deviation) {
        this.deviation = deviation;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isMajority() {
        return majority;
    }

    public void setMajority(boolean majority) {
        this.majority = majority;
    }

    public boolean isRoundUp() {
        return roundUp;
    }

    public void setRoundUp(boolean roundUp) {
        this.roundUp = roundUp;
    }
}
