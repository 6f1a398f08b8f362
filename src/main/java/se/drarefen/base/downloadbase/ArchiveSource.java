/*
 * Holds the pack, set and language a session is opened for. getGroupName and getFileName are final
 * but read through the overridable accessors, so a subclass that overrides gameGroup or gameName
 * changes both.
 */
package se.drarefen.base.downloadbase;

/**
 * What an archive session reads: the pack (gameGroup), the set inside it (gameName) and the
 * language. openSession looks the set up by getGroupName and getFileName.
 */
public abstract class ArchiveSource {

	protected String gameGroup;
	protected String gameName;
	protected String lang;

	public String gameGroup() {
		return gameGroup;
	}

	public String gameName() {
		return gameName;
	}

	public String lang() {
		return lang;
	}

	public final String getGroupName() {
		return gameGroup();
	}

	public final String getFileName() {
		return gameName();
	}
}
