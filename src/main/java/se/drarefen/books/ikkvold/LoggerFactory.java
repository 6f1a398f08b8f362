/*
 * Creates loggers that only hold the name they were created with, kept in NamedLogger's public
 * field.
 */
package se.drarefen.books.ikkvold;

public final class LoggerFactory
{
    public static Logger create(String className)
    {
        return new NamedLogger(className);
    }

    public static final class NamedLogger
        implements Logger
    {
        public final String className;

        public NamedLogger(String logName)
        {
            this.className = logName;
        }
    }
}
