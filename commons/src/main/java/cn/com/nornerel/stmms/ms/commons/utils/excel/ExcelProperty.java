package cn.com.nornerel.stmms.ms.commons.utils.excel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: excel读写字段标记
 **/
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelProperty {
    //字段名
    String name() default "";

    //宽度
    int width() default 0;

    //顺序
    int index();

    //0 读取导入文件 1 生成导出文件 2 读取和生成都有
    int type() default 2;
}
