/*
 * Checked exception with no fields or constructors beyond the default.
 */
package com.test.rebuilttool.execptions;

public class LoggingExecption extends Exception {
}
