/*
 * Starts delayed transitions on a FrameLayout and tracks running transitions for each thread.
 * beginDelayedTransition ignores a layout that is already pending or not yet laid out. Otherwise
 * it marks the layout pending, clones the given transition or the default set, and calls beginOn
 * on each transition already running for that layout. It then plays the clone and hooks a
 * TransitionListener to the layout's attach-state and pre-draw events. The running-transition map
 * sits behind a thread-local weak reference and is rebuilt when it is missing or has been
 * collected.
 */
package app.transition;

import android.widget.FrameLayout;

import collection.CompactMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TransitionManager {

    public static final TransitionSet DEFAULT_TRANSITION;
    public static final ThreadLocal sRunningTransitions;
    public static final ArrayList sPendingTransitions;

    static {
        // The default set is built with mPlayTogether false and three members added in this order:
        // FadeTransition(2), AutoTransition, FadeTransition(1).
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.mTransitions = new ArrayList<>();
        transitionSet.mPlayTogether = false;
        transitionSet.mCurrentListenerCount = 0;
        transitionSet.mStarted = false;
        transitionSet.addTransition(new FadeTransition(2));
        transitionSet.addTransition(new AutoTransition());
        transitionSet.addTransition(new FadeTransition(1));
        DEFAULT_TRANSITION = transitionSet;
        sRunningTransitions = new ThreadLocal<>();
        sPendingTransitions = new ArrayList<>();
    }

    public static void beginDelayedTransition(final FrameLayout frameLayout, Transition transition) {
        ArrayList pendingTransitions = sPendingTransitions;
        if (!pendingTransitions.contains(frameLayout) && frameLayout.isLaidOut()) {
            pendingTransitions.add(frameLayout);
            if (transition == null) {
                transition = DEFAULT_TRANSITION;
            }
            // The clone, not the shared instance such as DEFAULT_TRANSITION, is the one that is
            // played and handed to the listener.
            Transition copyRecursive = transition.clone();
            ArrayList runningTransitions = (ArrayList) getRunningTransitions().get(frameLayout);
            // Only transitions already listed for this exact layout get beginOn; a missing or
            // empty list skips the loop.
            if (runningTransitions != null && runningTransitions.size() > 0) {
                int size = runningTransitions.size();
                int i = 0;
                while (i < size) {
                    Object runningTransition = runningTransitions.get(i);
                    i++;
                    ((Transition) runningTransition).beginOn(frameLayout);
                }
            }
            copyRecursive.playTransition(frameLayout, true);
            if (frameLayout.getTag(2131231220) != null) {
                throw new ClassCastException();
            }
            frameLayout.setTag(2131231220, null);
            TransitionListener transitionListener = new TransitionListener();
            transitionListener.transition = copyRecursive;
            transitionListener.view = frameLayout;
            frameLayout.addOnAttachStateChangeListener(transitionListener);
            frameLayout.getViewTreeObserver().addOnPreDrawListener(transitionListener);
            return;
        }
    }

    public static CompactMap getRunningTransitions() {
        // The map is held weakly, so a thread's first call, or a call after the map was collected,
        // creates a fresh empty CompactMap and stores it for later calls on the same thread.
        WeakReference weakReference = (WeakReference) sRunningTransitions.get();
        if (weakReference != null) {
            CompactMap existing = (CompactMap) weakReference.get();
            if (existing != null) {
                return existing;
            }
        }
        CompactMap runningTransitions = new CompactMap(0);
        sRunningTransitions.set(new WeakReference<>(runningTransitions));
        return runningTransitions;
    }
}
