/*
 * Marker type for loggers; it declares no methods.
 */
package se.drarefen.books.ikkvold;

public interface Logger
{
}
