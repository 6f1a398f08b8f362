/*
 * Shows the details of one order as bought on this device and on other devices, and wires the
 * download controller to the activity lifecycle. onCreate reads the order id from the intent
 * extras, asks the application for a controller and shows a blocking progress dialog. When the
 * controller's listener fires, it creates the item for this order, collects every item its filter
 * is given into the other-devices text, then calls refreshOrderInfo and closes the dialog. The
 * controller is resumed in onResume, stopped in onPause and cleared in onDestroy.
 */
package se.drarefen.books.ikkvold;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;

import se.drarefen.base.downloadbase.DownloadController;
import se.drarefen.base.downloadbase.TextUtil;

/**
 * Activity for sending feedbacks related to a specific order.
 */
public class SendFeedbackActivity extends Activity {
    protected TextView orderInfoView;
    protected EditText messageField;
    protected EditText emailField;
    protected Button sendButton;
    protected DownloadController session;
    protected DownloadController.Item purchase;
    protected StringBuilder otherDevices;
    /**
     * Scratch buffer reused for each item, because appendOrderInfo empties its builder before
     * writing; the finished text is then copied into otherDevices.
     */
    protected StringBuilder otherDevicesBuilder;
    protected String orderId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        orderInfoView = (TextView) findViewById(R.id.order_info);

        final IkkvoldApplication app =
            (IkkvoldApplication) getApplication();

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        orderId = extras.getString("se.drarefen.books.ikkvold.s");
        // Without an order id nothing can be looked up, so the activity finishes before any
        // controller exists.
        if (orderId == null) {
            finish();
            return;
        }
        
        purchase = null;
        otherDevices = new StringBuilder();
        otherDevicesBuilder = new StringBuilder();
        session = app.createController(0, this, 1, null, null);

        // Because of this early finish, the lifecycle methods below all check session for null.
        if (session == null) {
            finish();
            return;
        }
        
        session.restoreState(savedInstanceState);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait_fetching_order_information));
        dialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user; only dialog.cancel in the listener closes
        // it, once the order data has arrived.
        dialog.setCancelable(false);
        dialog.show();

        session.setListener(new DownloadController.Listener() {
                @Override
                public final void onDownloadReady(final DownloadController.Factory factory) {
                    // purchase may be null here, and refreshOrderInfo then shows the no-purchases
                    // text instead.
                    purchase = factory.createItem(
                        orderId, new DownloadController.Filter() {
                            // Every item passed here is appended to the other-devices text.
                            @Override
                            public final boolean matches(final DownloadController.Item item) {
                                appendOrderInfo(SendFeedbackActivity.this,
                                    otherDevicesBuilder, item);
                                // Each item adds a newline and then its text, so two items give
                                // "\n<first>\n<second>".
                                otherDevices.append("\n");
                                otherDevices.append(otherDevicesBuilder);
                                return true;
                            }
                        }
                    );
                    // Runs after createItem returns, so otherDevices already holds every item the
                    // filter was given.
                    refreshOrderInfo();

                    dialog.cancel();
                }
            }
        );        
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // Only request code 1 is passed on to the controller; results for any other code are
        // ignored.
        case 1:
            {
                if (session != null) {
                    session.canHandle(requestCode, resultCode);
                }
            }
            break;
            
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        if (session != null) {
            session.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (session != null) {
            session.stop();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (emailField != null) {
            emailField.setOnEditorActionListener(null);
            emailField = null;
        }

        if (messageField != null) {
            messageField.setOnEditorActionListener(null);
            messageField = null;
        }

        if (sendButton != null) {
            sendButton.setOnClickListener(null);
            sendButton = null;
        }

        if (session != null) {
            session.clear();
            session = null;
        }
        super.onDestroy();
    }

    /**
     * If a purchase exists, its text is built first and the "on this device" label is put in
     * front. Otherwise the no-purchases text is used. The other-devices section is added only when
     * some item was collected. Then the send button is enabled and the send action is set on each
     * input field that exists.
     */
    public final void refreshOrderInfo() {
        final StringBuilder builder = new StringBuilder();
        if (purchase == null) {
            builder.append(getString(R.string.no_purchases_on_this_device));
        } else {
            appendOrderInfo(this, builder, purchase);
            // The label is inserted at position 0 after the call because appendOrderInfo clears
            // the builder first and would wipe out a label added earlier.
            builder.insert(0, getString(R.string.on_this_device));
        }
            
        builder.append("\n");

        if (otherDevices.length() > 0) {
            builder.append("\n");
            builder.append(getString(R.string.on_other_devices));
            builder.append(otherDevices);
        }

        orderInfoView.setText(builder.toString());

        if (sendButton != null) {
            sendButton.setEnabled(true);
        }

        if (messageField != null) {
            messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }

        if (emailField != null) {
            emailField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }
    }

    /**
     * Replaces the builder's contents with the order_info string and fills its placeholders d1, s1
     * and da1 from the item.
     */
    public static void appendOrderInfo(final Context context, final StringBuilder builder,
                                       final DownloadController.Item item) {
        builder.setLength(0);
        builder.append(context.getString(R.string.order_info));
        final String fileExtension = IkkvoldApplication.getFileExtension(item.key);
        // A missing extension is passed as an empty string, never as null.
        TextUtil.replaceText(builder, "d1", fileExtension != null ? fileExtension : "");
        TextUtil.replaceText(builder, "s1", item.fileName);
        // item.bytes is formatted as epoch milliseconds, giving a date in the default locale's
        // style.
        TextUtil.replaceText(builder, "da1", DateFormat.getDateInstance().format(Long.valueOf(item.bytes)));
    }
}
