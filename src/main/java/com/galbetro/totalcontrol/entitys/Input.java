/*
 * Bundles an InputType tag with three optional payload objects, each set on its own through a
 * setter; nothing ties the tag to which payload is filled, so a reader has to check both.
 */
package com.galbetro.totalcontrol.entitys;

/**
 * WIN API　单一数据封装
 */

public class Input {

    /**
     * Null until setInputType is called, and toString then prints null.
     */
    private InputType inputType;

    private MouseInput mi;

    private KeyBdInput ki;

    private HardwareInput hi;

    public Input() {
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public MouseInput getMi() {
        return mi;
    }

    public void setMi(MouseInput mi) {
        this.mi = mi;
    }

    public KeyBdInput getKi() {
        return ki;
    }

    public void setKi(KeyBdInput ki) {
        this.ki = ki;
    }

    public HardwareInput getHi() {
        return hi;
    }

    public void setHi(HardwareInput hi) {
        this.hi = hi;
    }

    @Override
    public String toString() {
        return "Input{" +
                "inputType=" + inputType +
                ", mi=" + mi +
                ", ki=" + ki +
                ", hi=" + hi +
                '}';
    }
}
