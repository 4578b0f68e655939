/*
 * Marker interface with no methods, implemented by the package's bridge and handler classes.
 */
package com.selnotia.ad;

public interface PRO {
}
