/*
 * Builds the options screen from the list's BookArgs. onCreate loads the packs, finds the set's
 * FrontConfig for the chosen language and starts an asynchronous cover load. It then makes a
 * billing controller over one key per language of the set. The purchase state is shown again on
 * create, after a language change and on each controller start or stop. The controller may be
 * null, so every use checks for it. It is stopped in onPause, resumed in onResume and cleared in
 * onDestroy.
 */
package se.drarefen.books.ikkvold;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.DownloadUiFactory;
import se.drarefen.base.downloadbase.LanguageSet;
import se.drarefen.base.downloadbase.TextUtil;
import se.drarefen.books.ikkvold.BookConfig2.FrontConfig;
import se.drarefen.books.ikkvold.BookListActivity.BookArgs;
import se.drarefen.books.ikkvold.PageRenderer2.CachedBitmap;
import se.drarefen.books.ikkvold.PageRenderer2.ImageLoadTask;

/**
 * Options of one book, started by the list with BookArgs extras: cover, name and description, read
 * aloud, the book's language, buy with the purchase state, order information, and read.
 */
public class BookOptionsActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ImageLoadTask.ImageLoadListener, DownloadUiFactory.Callback
{
	/**
	 * The book's arguments. lang and tts change on this screen, and the read button passes them on
	 * to the reader.
	 */
	protected BookArgs args;
	protected ImageView cover;
	protected Button language;
	protected TextView purchaseState;
	protected Button buy;
	protected DownloadController controller;

	/**
	 * The SKU base of a pack in a language, "pack_lang"; IkkvoldApplication.stripLastUnderscoreSuffix
	 * gives the pack back.
	 */
	public static String buildKey(String pack, String lang)
	{
		// Pack "k" in "en" gives "k_en", the same form as the base SKUs that
		// PurchaseStates.baseSku gives back.
		return pack + "_" + lang;
	}

	protected final String key()
	{
		return buildKey(args.gameGroup, args.lang);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_options);
		args = new BookArgs(getIntent().getExtras());

		final IkkvoldApplication application = (IkkvoldApplication) getApplication();
		// The packs are read once per process, as the list does.
		application.loadLanguage(this);
		final LanguageSet set = application.getStore().getFileEntry(args.gameGroup, args.gameName);
		// The set holds one entry per language, and this screen takes the one for args.lang as a
		// FrontConfig.
		final FrontConfig entry = (FrontConfig) set.entryFor(args.lang);
		((TextView) findViewById(R.id.name)).setText(entry.getName());
		((TextView) findViewById(R.id.description)).setText(entry.extraText);

		cover = (ImageView) findViewById(R.id.cover);
		// The cover is read from the pack's zip, named relative to the store directory.
		if (entry.frontPath != null)
			new ImageLoadTask(this, getAssets(), application, this).execute(entry.frontPath,
					set.getGameGroup().getPath());

		final CheckBox readAloud = (CheckBox) findViewById(R.id.read_aloud);
		readAloud.setChecked(args.tts);
		readAloud.setOnCheckedChangeListener(this);

		language = (Button) findViewById(R.id.language);
		showLanguage();

		purchaseState = (TextView) findViewById(R.id.purchase_state);
		buy = (Button) findViewById(R.id.buy);
		findViewById(R.id.read).setOnClickListener(this);
		language.setOnClickListener(this);
		buy.setOnClickListener(this);
		findViewById(R.id.order_information).setOnClickListener(this);

		// One key per language of the set, so the state is known for whichever language is chosen.
		final Set<String> keys = new HashSet<String>();
		for (final String lang : set.getLangs())
			keys.add(buildKey(args.gameGroup, lang));
		// The key set covers every language, so the state can still be shown after the chooser
		// switches to another language without a new controller.
		controller = application.createController(0, this, 3, this, keys);
		if (controller != null)
			controller.restoreState(savedInstanceState);
		showPurchaseState();
	}

	protected final void showLanguage()
	{
		final StringBuilder textBuilder = new StringBuilder(getString(R.string.menu_chosen_language));
		final int langId = LanguageSet.langNameId(args.lang);
		// The language's name resource, when langNameId finds one, goes in place of "s1"; an
		// unknown code such as "xx" is shown as it is.
		TextUtil.replaceText(textBuilder, "s1", langId >= 0 ? getString(langId) : args.lang);
		language.setText(textBuilder.toString());
	}

	/**
	 * -1 unknown, 0 not bought, 1 bought; only a book known not to be bought can be bought.
	 */
	protected final void showPurchaseState()
	{
		// With no controller, the state is -1 and the screen shows unknown.
		final int state = controller != null ? controller.enqueueDownload(key(), false) : -1;
		purchaseState.setText(state == 1 ? R.string.purchase_bought
				: state == 0 ? R.string.purchase_not_bought : R.string.purchase_unknown);
		// Buy is disabled while the state is bought or unknown.
		buy.setEnabled(state == 0);
	}

	@Override
	public void onClick(final View view)
	{
		final int id = view.getId();
		if (id == R.id.read)
		{
			final Intent intent = new Intent(this, BookReaderActivity.class);
			// The args carry the language and read-aloud choice made here, so the reader opens
			// with them.
			args.putExtrasInto(intent);
			startActivity(intent);
		}
		else if (id == R.id.language)
		{
			final Intent intent = new Intent(this, ChooseLangActivity.class);
			// The chooser receives the current language and the set, and hands the chosen language
			// back under the same "lang" extra.
			intent.putExtra("se.drarefen.alfagrid.lang", args.lang);
			intent.putExtra("se.drarefen.alfagrid.gamegroup", args.gameGroup);
			intent.putExtra("se.drarefen.alfagrid.game", args.gameName);
			startActivityForResult(intent, 0);
		}
		else if (id == R.id.buy)
		{
			if (controller != null)
				controller.remove(key());
		}
		else if (id == R.id.order_information)
		{
			final Intent intent = new Intent(this, SendFeedbackActivity.class);
			// The feedback screen receives the key of the book in its current language.
			intent.putExtra("se.drarefen.books.ikkvold.s", key());
			startActivity(intent);
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean checked)
	{
		IkkvoldApplication.setTtsEnabled(this, checked);
		// The setting is saved for the whole application and is also kept in args, so the next
		// read intent carries it.
		args.tts = checked;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// 0 is the language chooser, 3 the controller's own request and 4 the purchase flow.
		switch (requestCode)
		{
			case 0: {
				// Only RESULT_FIRST_USER means a language was chosen; in that case data is read
				// without a null check.
				if (resultCode == RESULT_FIRST_USER)
				{
					args.lang = data.getStringExtra("se.drarefen.alfagrid.lang");
					showLanguage();
					// The key now names another language, so its purchase state is looked up
					// again.
					showPurchaseState();
				}
				break;
			}
			case 3: {
				if (controller != null)
					controller.canHandle(requestCode, resultCode);
				break;
			}
			case 4: {
				if (controller != null)
					controller.handleActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onPause()
	{
		// The controller is stopped before the activity pauses and resumed after it resumes, so it
		// only runs while the screen is in front.
		if (controller != null)
			controller.stop();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		if (controller != null)
			controller.resume();
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		if (controller != null)
		{
			controller.clear();
			controller = null;
		}
		super.onDestroy();
	}

	// ---- DownloadUiFactory.Callback: the billing controller's news ----

	@Override
	public void onStarted()
	{
		showPurchaseState();
	}

	@Override
	public void onStopped()
	{
		showPurchaseState();
	}

	@Override
	public void onProgress(final int messageId, final int response)
	{
		// Only the message is shown; the response code is not used.
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}

	// ---- ImageLoadTask.ImageLoadListener: the cover ----

	@Override
	public Drawable getPlaceholderDrawable()
	{
		// No placeholder size: the cover is decoded at full size.
		return null;
	}

	@Override
	public Point getTargetSize()
	{
		// With no target size and no placeholder, the loader gets no size to scale the cover to.
		return null;
	}

	@Override
	public void setTargetSize(final Point size)
	{
	}

	@Override
	public void onLoaded(final CachedBitmap image)
	{
		cover.setImageBitmap(image.bitmap);
	}

	@Override
	public void onError(final int placeholderId)
	{
		// On a failed load, the listener shows the placeholder resource the loader names.
		cover.setImageResource(placeholderId);
	}
}
