/*
 * Abstract class with six abstract methods, each taking an int statusCode. Five also take a
 * message, and c takes curWait, timeGap, nextPeriod, tickUrls and totalAllowCount.
 */
package com.nf4;

public abstract class b_2 {
    public abstract void a(int statusCode, String message);

    public abstract void b(int statusCode, String message);

    public abstract void c(int statusCode, String curWait, int timeGap, int nextPeriod, String tickUrls, int totalAllowCount);

    public abstract void d(int statusCode, String message);

    public abstract void e(int statusCode, String message);

    public abstract void f(int statusCode, String message);
}
