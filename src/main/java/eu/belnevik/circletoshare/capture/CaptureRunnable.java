/*
 * Runnable that carries five untyped arguments and, on run, casts them for the static capture
 * step chosen by kind. The constructor stores them by position. Kind 0 calls
 * ScreenTextReader.finishStart on the screen-text thread; this version has no other kind.
 */
package eu.belnevik.circletoshare.capture;

import android.graphics.Rect;

import java.util.ArrayList;

import app.ocr.LayoutNode;
import app.ocr.ResultHolder;

public final class CaptureRunnable implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;
  public final Object rect;

  /**
   * Each slot's meaning depends on kind, so callers must place the types that run casts for that
   * kind in matching positions.
   */
  public CaptureRunnable(Object first, Object second, Object rect, Object third, Object fourth, int kind) {
    super();
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.rect = rect;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        ArrayList nodes = (ArrayList) this.third;
        ArrayList parents = (ArrayList) this.fourth;
        ScreenTextReader.finishStart((ResultHolder) first, (LayoutNode[]) this.second, (Rect) this.rect, nodes, parents);
        return;
      }
    }
  }
}
