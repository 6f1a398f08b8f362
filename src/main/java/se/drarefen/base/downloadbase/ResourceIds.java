/*
 * Holds the project's resource ids as plain integer constants, grouped into layouts, views and
 * strings. They are fixed literals rather than references to a generated resource class, so they
 * do not follow changes made to the resource files. Each value must equal the id the packaged
 * resources actually carry for the same name.
 */
package se.drarefen.base.downloadbase;

/**
 * Resource ids of the DownloadBase project.
 */
public final class ResourceIds {
	/**
	 * Layout ids, to be used where a layout resource id is expected.
	 */
	public static final class LayoutIds {
		public final static int choose_activity = 0x7f04001b;
		public final static int members_only = 0x7f040024;
	}

	/**
	 * View ids, for finding views inside the layouts above.
	 */
	public static final class ViewIds {
		public final static int members_only_textview = 0x7f0c006e;
		public final static int members_only_webview = 0x7f0c006d;
		public final static int username = 0x7f0c006f;
	}

	/**
	 * String resource ids, to be passed wherever a string resource id is accepted, such as a
	 * Context string lookup.
	 */
	public static final class StringIds {
		public final static int app_name = 0x7f060048;
		public final static int app_not_available = 0x7f060028;
		public final static int cancel = 0x7f060029;
		public final static int choose_language = 0x7f06002a;
		public final static int connecting = 0x7f06002b;
		public final static int download = 0x7f06002c;
		public final static int downloading_file = 0x7f06002d;
		public final static int email_address = 0x7f06002e;
		public final static int error = 0x7f06002f;
		public final static int language = 0x7f06003b;
		public final static int menu_chosen_language = 0x7f06003f;
		public final static int menu_empty_cache = 0x7f060040;
		public final static int no = 0x7f060041;
		public final static int not_connected = 0x7f060042;
		public final static int ok = 0x7f060043;
		public final static int refresh = 0x7f060044;
		public final static int retrieve_list = 0x7f060045;
		public final static int upgrade_neccessary = 0x7f060046;
		public final static int yes = 0x7f060047;

		public final static int download_failed_title = 0x7f060052;
		
		public final static int download_ready_title = 0x7f060054;
		
		public final static int lang_bp = 0x7f060030;
		public final static int lang_de = 0x7f060031;
		public final static int lang_dk = 0x7f060032;
		public final static int lang_en = 0x7f060033;
		public final static int lang_es = 0x7f060034;
		public final static int lang_fi = 0x7f060035;
		public final static int lang_fr = 0x7f060036;
		public final static int lang_it = 0x7f060037;
		public final static int lang_nl = 0x7f060038;
		public final static int lang_no = 0x7f060039;
		public final static int lang_sv = 0x7f06003a;		
		public final static int languagecode = 0x7f06003c;
		public final static int members_only = 0x7f06003d;
		public final static int members_only_description = 0x7f06003e;
	}
}
