package com.galbetro.totalcontrol.entitys;

/**
 * WIN API　键盘输入数据；Input的ki字段，目前没有调用者填写
 */
public class KeyBdInput {
}
