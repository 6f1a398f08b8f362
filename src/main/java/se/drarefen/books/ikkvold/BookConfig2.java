/*
 * A LanguageSet whose entries are FrontConfig objects. newEntry supplies them, and each
 * FrontConfig's load runs the base loading and then reads the indexed "bookfront" property into
 * frontPath, using the given language and substitution count. Only the base load's result decides
 * what load returns.
 */
package se.drarefen.books.ikkvold;

import java.util.Properties;

import se.drarefen.base.downloadbase.DownloadEntry;
import se.drarefen.base.downloadbase.LanguageSet;
import se.drarefen.base.downloadbase.PackRegistry;

public final class BookConfig2
    extends LanguageSet
{
    public BookConfig2(DownloadEntry entry)
    {
        super(entry);
    }

    @Override
    public final LanguageEntry newEntry()
    {
        return new FrontConfig(this);
    }

    public final class FrontConfig
        extends LanguageEntry
    {
        /**
         * Read as the indexed "bookfront" property; null whenever PackRegistry finds nothing for
         * this language and count.
         */
        String frontPath;

        public FrontConfig(BookConfig2 arg1)
        {
            super(arg1);
        }

        @Override
        public final boolean load(Properties properties, String lang, int substCount)
        {
            boolean result = true;

            result &= super.load(properties, lang, substCount);
            this.frontPath =
                PackRegistry.getIndexedProperty(properties, "bookfront",
                    substCount, lang);

            return result;
        }
    }
}
