/*
 * A callback type with no methods, so an empty anonymous class satisfies it.
 */
package com.zalvovan.tas;

public interface OnMessageListener {
}
