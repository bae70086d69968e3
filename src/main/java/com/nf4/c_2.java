/*
 * Abstract class with one abstract method taking a statusCode and a message.
 */
package com.nf4;

public abstract class c_2 {
    public abstract void a(int statusCode, String message);
}
