/*
 * Holds one complex number as a real and an imaginary part, fixed at construction and read back
 * through the two accessors.
 */
package com.solnetro.core.util.dspLib;

/**
 * An immutable complex number.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }
}
