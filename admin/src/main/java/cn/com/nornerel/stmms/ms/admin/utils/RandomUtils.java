/*
 * Draws 8 characters uniformly from 62 letters and digits with SecureRandom, and redraws the whole
 * string until it has at least one letter and one digit.
 */
package cn.com.nornerel.stmms.ms.admin.utils;

import java.security.SecureRandom;

import org.springframework.stereotype.Component;

/**
 * Description: 预置账号随机密码
 */
@Component
public class RandomUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final int LENGTH = 8;

    private final SecureRandom random = new SecureRandom();

    /** 8位字母数字密码，至少含一个字母和一个数字 */
    public String alphanumericPassword() {
        String password;
        do {
            StringBuilder sb = new StringBuilder(LENGTH);
            for (int i = 0; i < LENGTH; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            password = sb.toString();
        } while (!password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*"));
        return password;
    }
}
