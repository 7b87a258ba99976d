/*
 * Stages a marking subject moves through; new MarkSubjects start at INIT.
 */
package cn.com.nornerel.stmms.ms.core.domain;

public enum MarkStage {

	INIT, LEVEL, SCORE, INSPECT, END

}
