package cn.com.nornerel.stmms.ms.core;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Test-only configuration: JPA with every entity and repository of the core module.
 */
@SpringBootApplication
public class CoreTestApplication {
}
