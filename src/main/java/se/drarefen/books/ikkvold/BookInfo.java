package se.drarefen.books.ikkvold;

import se.drarefen.base.downloadbase.ArchiveSource;
import se.drarefen.books.ikkvold.BookListActivity.BookArgs;

/**
 * Archive source backed by BookArgs. With args present, gameGroup, gameName and lang come from
 * the args; otherwise from the base fields.
 */
public final class BookInfo
    extends ArchiveSource
{
    final BookArgs info;

    public BookInfo(BookArgs entry)
    {
        this.info = entry;
    }

    @Override
    public final String gameGroup()
    {
        return this.info != null ? this.info.gameGroup : this.gameGroup;
    }

    @Override
    public final String gameName()
    {
        return this.info != null ? this.info.gameName : this.gameName;
    }

    @Override
    public final String lang()
    {
        return this.info != null ? this.info.lang : this.lang;
    }
}
