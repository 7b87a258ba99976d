/*
 * Builds a ciphertext file name as the MD5 hex of the five inputs joined by hyphens, so the same
 * inputs always give the same 32-character name.
 */
package cn.com.nornerel.stmms.ms.commons.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * @Description: 密文命名规则
 */
public class MD5Util {

    /**
     * 图片密文文件名：同一考生同一科目的输入恒得同一名称
     *
     * @param subjectOrdinal 科目序号 subject.ordinal()
     */
    public static String getImageRuleMd5(Long workId, int subjectOrdinal, String areaCode, String examNumber, Long studentId) {
        // String concatenation turns a null workId or studentId into the text "null", so a null
        // gives a name instead of an error.
        return DigestUtils.md5Hex(workId + "-" + subjectOrdinal + "-" + areaCode + "-" + examNumber + "-" + studentId);
    }
}
