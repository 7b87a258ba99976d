/*
 * Starts a process from a command line split on whitespace, without a shell, and collects its
 * merged output line by line.
 */
package cn.com.nornerel.stmms.ms.commons.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * @Description: 执行外部命令
 */
public class CommandUtil {

    /**
     * 执行命令并等待结束，返回标准输出与错误输出；退出码非0时抛出异常
     */
    public static String run(String command) throws Exception {
        // Quoted arguments containing spaces become several arguments, and error output is merged
        // into standard output.
        Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        // Output is read to the end before waiting, so the child never blocks on a full pipe.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("命令执行失败,exitCode:" + exitCode + ",输出:" + sb);
        }
        return sb.toString();
    }
}
