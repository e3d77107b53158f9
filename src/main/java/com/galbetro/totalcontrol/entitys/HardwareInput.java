/*
 * Mutable holder for one int and two short values, with getters, setters and a toString for
 * logging; no field is checked or tied to another.
 */
package com.galbetro.totalcontrol.entitys;

/**
 * WIN API　硬件输入数据
 */

public class HardwareInput {

    private int uMsg;
    /**
     * The setters take short, so a caller holding an int must narrow it first, and values outside
     * -32768..32767 wrap when cast.
     */
    private short wParaml;
    private short wParamh;

    public HardwareInput() {
    }

    public int getuMsg() {
        return uMsg;
    }

    public void setuMsg(int uMsg) {
        this.uMsg = uMsg;
    }

    public short getwParaml() {
        return wParaml;
    }

    public void setwParaml(short wParaml) {
        this.wParaml = wParaml;
    }

    public short getwParamh() {
        return wParamh;
    }

    public void setwParamh(short wParamh) {
        this.wParamh = wParamh;
    }

    @Override
    public String toString() {
        return "HardwareInput{" +
                "uMsg=" + uMsg +
                ", wParaml=" + wParaml +
                ", wParamh=" + wParamh +
                '}';
    }
}
