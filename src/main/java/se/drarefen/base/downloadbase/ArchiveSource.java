package se.drarefen.base.downloadbase;

/**
 * What an archive session reads: the pack (title), the set inside it (author) and the language
 * (path). openSession looks the set up by getGroupName and getFileName.
 */
public abstract class ArchiveSource {

	protected String title;
	protected String author;
	protected String path;

	public String title() {
		return title;
	}

	public String author() {
		return author;
	}

	public String path() {
		return path;
	}

	public final String getGroupName() {
		return title();
	}

	public final String getFileName() {
		return author();
	}
}
