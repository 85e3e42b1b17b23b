/*
 * Empty bean declaring no fields, methods or constructors of its own.
 */
package ralsaRo.beans;

public class RalsaRoKeywordBean {
}
