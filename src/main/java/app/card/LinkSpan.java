package app.card;

import android.text.style.ClickableSpan;
import android.view.View;

/** A ClickableSpan that delegates its click handling to a single action callback. */
public final class LinkSpan extends ClickableSpan {

  public final g1.a_2 action;

  public LinkSpan(g1.a_2 action) {
    this.action = action;
  }

  @Override
  public final void onClick(View widget) {
    // The callback's return value is ignored; it runs only for its effect.
    this.action.a();
  }
}
