/*
 * Lets the user pick one language from a single-choice list and returns it to the caller. onCreate
 * reads the current language and the possible sources from the intent extras, builds one LangItem
 * per language code and checks the row that matches the current language. A tap returns that code
 * in the "se.drarefen.alfagrid.lang" extra with RESULT_FIRST_USER and finishes; Back returns
 * RESULT_CANCELED.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Set;

public class ChooseLangActivity extends ListActivity {
	
	/**
	 * A list row: ArrayAdapter shows toString, which looks up the localized name of the code. The
	 * context is held weakly, so once it is gone the label is null.
	 */
	protected static final class LangItem {
		
		protected final WeakReference<Context> contextRef;
		protected final String lang;
		
		public LangItem(final Context context, final String lang) {
			this.contextRef = new WeakReference<Context>(context);
			this.lang = lang;
		}
		
		public final String toString() {
			final Context context = this.contextRef.get();
			if (context != null) {
				final int nameId = LanguageSet.langNameId(this.lang);
				return context.getString(nameId);
			} else
				return null;
		}
	}

	@Override
    public void onBackPressed() {
		this.setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.choose_activity);
		
		final Bundle bundle = this.getIntent().getExtras();
		final String lang = bundle.getString("se.drarefen.alfagrid.lang");
		final String gameGroup = bundle.getString("se.drarefen.alfagrid.gamegroup");
		final String game = bundle.getString("se.drarefen.alfagrid.game");
		final String langs = bundle.getString("se.drarefen.alfagrid.langs");

		// Stays -1 when the current language is null or not among the listed codes; then no row is
		// checked or scrolled to.
		int initLangPos = -1;
		int langPos = 0;
		
		LangItem[] items;
		// Sources in priority order: the languages of a stored game, then the comma-separated
		// "langs" extra, then every known language. A game the store no longer holds has none.
		final DownloadApplication application = (DownloadApplication)this.getApplication();
		final LanguageSet languageSet = gameGroup != null && game != null
				? application.getStore().getFileEntry(gameGroup, game) : null;
		if (languageSet != null) {
			final Set<String> gameGroupLangs = languageSet.getLangs();
			items = new LangItem[gameGroupLangs.size()];
			// Rows follow the key set of the stored game's entries, which for a HashMap is in no
			// sorted order.
			for (String nextLang : gameGroupLangs) {
				if (lang != null && lang.equals(nextLang))
					initLangPos = langPos;
				items[langPos++] = new LangItem(this, nextLang);
			}			
		} else if (langs != null) {
			final String[] langsArr = langs.split(",");
			items = new LangItem[langsArr.length];
			for (String nextLang : langsArr) {
				if (lang != null && lang.equals(nextLang))
					initLangPos = langPos;
				items[langPos++] = new LangItem(this, nextLang); 
			}
		} else {
			// The array is sized by LANG_NAME_IDS but filled from LANG_CODES; both hold 11 items
			// in the same order.
			items = new LangItem[LanguageSet.LANG_NAME_IDS.length];
			for (String nextLang : LanguageSet.LANG_CODES) {
				if (lang != null && lang.equals(nextLang))
					initLangPos = langPos;
				items[langPos++] = new LangItem(this, nextLang); 
			}
		}
		
		final ListView listView = this.getListView();
		final ArrayAdapter<LangItem> adapter = new ArrayAdapter<LangItem>(this,				
				android.R.layout.simple_list_item_single_choice, items);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.setListAdapter(adapter);
		if (initLangPos >= 0) {
			listView.setSelection(initLangPos);
			listView.setItemChecked(initLangPos, true);
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		
		// The language code is returned, not the name shown in the row.
		LangItem item = (LangItem)listView.getItemAtPosition(position);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra("se.drarefen.alfagrid.lang", item.lang);
		this.setResult(Activity.RESULT_FIRST_USER, resultIntent);
		this.finish();
	}	
}
