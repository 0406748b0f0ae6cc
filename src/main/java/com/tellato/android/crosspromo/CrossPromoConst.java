/*
 * Declares an empty interface with no constants or methods.
 */
package com.tellato.android.crosspromo;

public interface CrossPromoConst {
}
