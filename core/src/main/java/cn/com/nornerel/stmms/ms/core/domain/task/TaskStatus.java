package cn.com.nornerel.stmms.ms.core.domain.task;

/**
 * No explicit codes, so reordering constants changes their ordinal() values.
 */
public enum TaskStatus {
    INIT, // 第一次分发，未评
    ARBITRATED, // 仲裁一次
    REDO, // 补评
    COMPLETE; // 复评完
}
