/*
 * Shared sentinel and boolean-as-int values, with null standing for an invalid string.
 */
package com.talnovik.panobike.data;

public class Constant {

    public static final int  INVALID_INT      = -1;
    public static final int  TRUE_INT         = 1;
    public static final int  FALSE_INT        = 0;

    public static final String INVALID_STRING = null;

}
