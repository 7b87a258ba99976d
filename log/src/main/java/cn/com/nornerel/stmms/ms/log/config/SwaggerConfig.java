/*
 * Declares an empty configuration class with no members or behaviour.
 */
package cn.com.nornerel.stmms.ms.log.config;

public class SwaggerConfig {
}
