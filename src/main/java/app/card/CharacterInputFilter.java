/*
 * Accepts typed or pasted text unchanged when every character passes MainActivity.isHexColorChar.
 * Otherwise it returns only the passing characters and carries composing spans over through an
 * offset table.
 */
package app.card;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

import eu.belnevik.circletoshare.MainActivity;

/*
 * Input filter that drops the characters MainActivity.isHexColorChar rejects,
 * carrying composing spans over to the kept text.
 */
public final class CharacterInputFilter implements InputFilter {

  @Override
  public CharSequence filter(CharSequence source, int start, int end,
      Spanned dest, int dstart, int dend) {
    boolean allowed = true;
    for (int i = start; i < end; i++) {
      if (!MainActivity.isHexColorChar(source.charAt(i))) {
        allowed = false;
        break;
      }
    }
    if (allowed) {
      // Returning null tells the framework to keep the source as it is.
      return null;
    }
    var kept = new StringBuilder();
    // map[j] holds the kept length before source offset start+j, and the extra last slot covers
    // end; three characters with the middle one rejected give map = [0,1,1,2].
    int[] map = new int[end - start + 1];
    for (int i = start; i < end; i++) {
      map[i - start] = kept.length();
      if (MainActivity.isHexColorChar(source.charAt(i))) {
        kept.append(source.charAt(i));
      }
    }
    map[end - start] = kept.length();
    var truncated = new SpannableString(kept);
    if (source instanceof Spanned) {
      var sp = (Spanned) source;
      var spans = sp.getSpans(start, end, Object.class);
      int count = spans.length;
      for (int i = 0; i < count; i++) {
        Object span = spans[i];
        int flags = sp.getSpanFlags(span);
        // Only composing spans are copied, and their ends pass through k.x_2.e with start and end
        // before the lookup.
        if ((flags & Spanned.SPAN_COMPOSING) != 0) {
          int spanStart = map[k.x_2.e(sp.getSpanStart(span), start, end) - start];
          int spanEnd = map[k.x_2.e(sp.getSpanEnd(span), start, end) - start];
          // A span over rejected characters only collapses, since 1..2 in that example maps to
          // 1..1, so it is dropped.
          if (spanStart < spanEnd) {
            truncated.setSpan(span, spanStart, spanEnd, flags);
          }
        }
      }
    }

    return truncated;
  }
}
