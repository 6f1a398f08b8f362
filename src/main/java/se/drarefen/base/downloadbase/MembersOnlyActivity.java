/*
 * Shows a members-only notice in a WebView, styled with the label's text color, with the
 * description's "s1 " and " s2" markers turned into a subscribe link. It also collects a user
 * name. Back returns that name with RESULT_FIRST_USER only when it has an '@' after its first
 * character and differs from the prefilled value; in every other case the result is cancelled.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

public class MembersOnlyActivity extends Activity
{
  protected String savedUsername = null;
  
  @Override
  public void onBackPressed()
  {
    EditText usernameView = (EditText)findViewById(ResourceIds.ViewIds.username);
    String username = usernameView.getText().toString();
    // indexOf('@') <= 0 rejects names without an '@' and names starting with it, so "a@b" passes
    // and "@b" fails.
    if(username.length() == 0 || username.indexOf('@') <= 0)
      setResult(RESULT_CANCELED);
    else
    {
      // Returning the unchanged prefilled name counts as a cancel.
      if(savedUsername != null && savedUsername.equals(username))
        setResult(RESULT_CANCELED);
      else
      {
        Intent intent = new Intent();
        intent.putExtra("se.drarefen.alfagrid.username", username);
        setResult(RESULT_FIRST_USER, intent);
      }
    }
    finish();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.LayoutIds.members_only);
    
    TextView label = (TextView)findViewById(ResourceIds.ViewIds.members_only_textview);
    ColorStateList textColors = label.getTextColors();
    // The mask drops alpha for the CSS color, so 0xFF333333 becomes "333333" and black "000000".
    int textColorInt = textColors.getDefaultColor() & 0xffffff;
    WebView webView = (WebView)findViewById(ResourceIds.ViewIds.members_only_webview);
    webView.setBackgroundColor(Color.TRANSPARENT);
    DownloadApplication app = (DownloadApplication)getApplication();

    StringBuilder buf = new StringBuilder(1000);
    buf.append("<html><head><style type=\"text/css\">body { color: #")
      .append(String.format("%06x", textColorInt))
      .append(";}</style></head><body>");
    
    StringBuilder sb = new StringBuilder(getString(ResourceIds.StringIds.members_only_description));
    StringBuilder sb2 = new StringBuilder("<a href=\"");
    sb2.append(app.getBaseUrl());
    DownloadApplication.appendSubscribe(sb2);
    // "s1 " becomes an opening anchor to the base URL plus the subscribe suffix, and " s2" closes
    // it, so the spaces next to the markers are consumed.
    TextUtil.replaceText(sb, "s1 ", sb2.append("\">").toString());
    TextUtil.replaceText(sb, " s2", "</a>");
    buf.append(sb);
    buf.append("</body></html>");
    // With a null mime type the data is loaded as HTML, decoded as UTF-8, with no base URL.
    webView.loadDataWithBaseURL(null, buf.toString(), null, "utf-8", null);
    
    EditText username = (EditText)findViewById(ResourceIds.ViewIds.username);
    username.setInputType(android.text.InputType.TYPE_CLASS_TEXT
      | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    // The prefill comes from app.getCachedLanguage(); a null or empty value leaves the field
    // blank.
    savedUsername = app.getCachedLanguage();
    
    if(savedUsername != null && savedUsername.length() != 0)
      username.setText(savedUsername);
  }
}
