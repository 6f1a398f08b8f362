package se.drarefen.books.ikkvold;

import se.drarefen.base.downloadbase.ArchiveSource;
import se.drarefen.books.ikkvold.BookListActivity.BookArgs;

/**
 * Archive source backed by BookArgs. With args present, title, author and path come from
 * gameGroup, gameName and lang; otherwise from the base fields.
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
    public final String title()
    {
        return this.info != null ? this.info.gameGroup : this.title;
    }

    @Override
    public final String author()
    {
        return this.info != null ? this.info.gameName : this.author;
    }

    @Override
    public final String path()
    {
        return this.info != null ? this.info.lang : this.path;
    }
}
