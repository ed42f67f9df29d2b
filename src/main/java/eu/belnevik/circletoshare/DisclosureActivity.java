/*
 * Builds the disclosure screen. It lays the content out edge to edge and swaps in other title and
 * message strings when the launching intent's boolean extra "update" is set. It then installs an
 * insets listener on the content view and gives three buttons their own DisclosureClickListener,
 * told apart by the index 0, 1 or 2.
 */
package eu.belnevik.circletoshare;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
    this.setContentView(2131427356);
    // A missing extra reads as false and keeps the layout's own texts.
    if (this.getIntent().getBooleanExtra("update", false)) {
      View title = findViewById(2131230907);
      ((TextView) title).setText(2131755117);
      View message = findViewById(2131230905);
      ((TextView) message).setText(2131755112);
    }
    View content = findViewById(2131230906);
    ActionCallback callback = new ActionCallback(3);
    ViewCompat.setOnApplyWindowInsetsListener(content, callback);
    View button = findViewById(2131230835);
    ((Button) button).setOnClickListener(new DisclosureClickListener(this, 0));
    View semanticButton = findViewById(2131230834);
    ((Button) semanticButton).setOnClickListener(new DisclosureClickListener(this, 1));
    View readButton = findViewById(2131230833);
    ((Button) readButton).setOnClickListener(new DisclosureClickListener(this, 2));
  }
}
