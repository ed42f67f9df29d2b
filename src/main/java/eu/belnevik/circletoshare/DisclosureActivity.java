/*
 * Builds the disclosure screen. It lays the content out edge to edge and swaps in other title and
 * message strings when the launching intent's boolean extra "update" is set. It then installs an
 * insets listener on the content view and gives three buttons their own DisclosureClickListener,
 * told apart by the index 0, 1 or 2.
 */
package eu.belnevik.circletoshare;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.callbacks.ActionCallback;

import app.ui.DisclosureClickListener;

/**
 * Disclosure screen. When started with the "update" extra it shows the update title and text.
 */
public final class DisclosureActivity extends AppCompatActivity {
  public static final int DEFAULT_STATE = 0;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With false the decor no longer fits system windows, so the content view handles insets
    // itself through the listener set below.
    WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
    this.setContentView(R.layout.activity_disclosure);
    // A missing extra reads as false and keeps the layout's own texts.
    if (this.getIntent().getBooleanExtra("update", false)) {
      ((TextView) findViewById(R.id.disclosure_title)).setText(R.string.disclosure_update_title);
      ((TextView) findViewById(R.id.disclosure_message)).setText(R.string.disclosure_update_message);
    }
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.disclosure_content), new ActionCallback(3));
    findViewById(R.id.btn_disclosure_statement).setOnClickListener(new DisclosureClickListener(this, 0));
    findViewById(R.id.btn_disclosure_decline).setOnClickListener(new DisclosureClickListener(this, 1));
    findViewById(R.id.btn_disclosure_accept).setOnClickListener(new DisclosureClickListener(this, 2));
  }
}
