/*
 * Defers a transition on a FrameLayout scene root until the root is attached and about to draw.
 * beginTransitionOnAttach ignores roots already in pendingViews or not yet laid out. Otherwise it
 * records the root, clones the chosen or default transition and pauses any transitions that
 * getRunningTransitions lists for that root. It then captures start values and registers one
 * AttachListener for both the attach and the pre-draw callbacks. getRunningTransitions keeps one
 * map per thread behind a WeakReference, so a collected map is replaced by a fresh empty one on
 * the next call.
 */
package ui.transition;

import android.widget.FrameLayout;

import collection.CompactMap;

import eu.belnevik.circletoshare.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Starts a transition on a laid-out scene root once it is attached and about to draw.
 */
public abstract class SceneTransitions {

  /**
   * Default transition set that consists of {@link SceneFadeTransition},
   * {@link SceneScaleTransition} and {@link SceneFadeTransition}
   */
  public static final TransitionSet defaultTransition;

  /**
   * Per-thread map from scene root to its running transitions, held weakly so
   * getRunningTransitions can lazily rebuild it after collection.
   */
  public static final ThreadLocal<WeakReference<CompactMap>> transitionsPerThread;
  /**
   * Scene roots that already have a pending transition.
   */
  public static final ArrayList<FrameLayout> pendingViews;

  static {
    TransitionSet set = new TransitionSet();
    set.transitions = new ArrayList<>();
    set.playTogether = false;
    set.changeFlags = 0;
    set.started = false;
    set.addTransition(new SceneFadeTransition(2));
    set.addTransition(new SceneScaleTransition());
    set.addTransition(new SceneFadeTransition(1));
    defaultTransition = set;
    transitionsPerThread = new ThreadLocal<>();
    pendingViews = new ArrayList<>();
  }

  /**
   * Listens for window attach and pre-draw and then begins the transition.
   *
   * @param sceneHierarchyRoot The root of the scene graph to run the transition on.
   *                           Nothing happens unless the scene root is laid out.
   * @param transition         The transition to use. If this is null
   *                           {@link #defaultTransition} will be used instead.
   */
  public static void beginTransitionOnAttach(final FrameLayout sceneHierarchyRoot, final Transition transition) {
    if (pendingViews.contains(sceneHierarchyRoot) || !sceneHierarchyRoot.isLaidOut()) {
      return;
    }

    // Listed before any other work, so a repeated call for the same root returns early at the
    // check above while the root stays in this list.
    pendingViews.add(sceneHierarchyRoot);
    // The clone, not the shared default or the caller's instance, receives the captured start
    // values and goes to the listener.
    Transition transitionSet = (transition != null ? transition : defaultTransition).clone();

    // pause old transitions
    ArrayList oldTransitions = (ArrayList) getRunningTransitions().get(sceneHierarchyRoot);
    if (oldTransitions != null && oldTransitions.size() > 0) {
      for (Object oldTransition : oldTransitions) {
        ((Transition) oldTransition).pause(sceneHierarchyRoot);
      }
    }

    // capture the start values of the scene
    transitionSet.captureValues(sceneHierarchyRoot, true);

    // no value of the expected type is ever stored under this tag, so any value fails the cast
    if (sceneHierarchyRoot.getTag(R.id.scene_transitions_tag_scene) != null) {
      throw new ClassCastException();
    }
    sceneHierarchyRoot.setTag(R.id.scene_transitions_tag_scene, null);

    // listen for attach and pre-draw
    AttachListener attachListener = new AttachListener();
    attachListener.transition = transitionSet;
    attachListener.sceneRoot = sceneHierarchyRoot;

    // One AttachListener object takes both callbacks, so both see the same transition clone and
    // sceneRoot set just above.
    sceneHierarchyRoot.addOnAttachStateChangeListener(attachListener);
    sceneHierarchyRoot.getViewTreeObserver().addOnPreDrawListener(attachListener);
  }

  public static CompactMap getRunningTransitions() {
    CompactMap transitions;
    WeakReference<CompactMap> runningTransitions = transitionsPerThread.get();
    if (runningTransitions == null || (transitions = runningTransitions.get()) == null) {
      transitions = new CompactMap(0);
      transitionsPerThread.set(new WeakReference<>(transitions));
    }
    return transitions;
  }
}
