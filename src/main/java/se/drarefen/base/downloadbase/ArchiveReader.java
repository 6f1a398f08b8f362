/*
 * Base for readers that load a zip archive into a LanguageSet; subclasses report progress, and
 * nextId hands out ids 1, 2, 3 and on from a synchronized counter.
 */
package se.drarefen.base.downloadbase;

import android.content.Context;

import java.util.zip.ZipFile;

public abstract class ArchiveReader {

	protected LanguageSet languageSet;
		
	public volatile int counter = 0;
	
	public ArchiveReader() {
		this.languageSet = null;
		this.counter = 0;
	}
	
	public abstract int getProgress();
	
	public final synchronized int nextId() {
		return ++this.counter;
	}
	
	public abstract void read(Context context, LanguageSet languageSet, ArchiveSource source, ZipFile zipFile);
}
