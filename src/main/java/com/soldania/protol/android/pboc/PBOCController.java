/*
 * Declares an empty public class with no fields or methods.
 */
package com.soldania.protol.android.pboc;

public class PBOCController {
}
