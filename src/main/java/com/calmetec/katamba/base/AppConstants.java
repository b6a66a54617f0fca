/*
 * Holds one shared string constant, STACK_MAIN, for other classes.
 */
package com.calmetec.katamba.base;

public class AppConstants {

    public static final String STACK_MAIN = "stack_main_identifier";

}
