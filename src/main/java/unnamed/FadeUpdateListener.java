/*
 * Forwards each animation frame to TransitionController.update, passing the two views fixed at
 * construction and the animator's current fraction, so the controller can move from the start view
 * toward the end view as the animation runs.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
   public final View endView;
   public final TransitionController controller;
   public final View startView;

   public FadeUpdateListener(TransitionController controller, View startView, View endView) {
      this.controller = controller;
      this.startView = startView;
      this.endView = endView;
   }

   public final void onAnimationUpdate(ValueAnimator animator) {
      View endView = this.endView;
      float fraction = animator.getAnimatedFraction();
      TransitionController controller = this.controller;
      controller.update(this.startView, endView, fraction);
   }
}
