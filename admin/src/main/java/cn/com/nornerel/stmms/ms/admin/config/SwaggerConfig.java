/*
 * Declares an empty class with no members or annotations.
 */
package cn.com.nornerel.stmms.ms.admin.config;

public class SwaggerConfig {
}
