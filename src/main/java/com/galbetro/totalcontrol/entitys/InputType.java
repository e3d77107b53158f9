/*
 * Three-constant enum used as the type of Input's inputType field.
 */
package com.galbetro.totalcontrol.entitys;

/**
 * 操作类型枚举
 */

public enum InputType {

    Mouse, Keyboard, Hardware

}
