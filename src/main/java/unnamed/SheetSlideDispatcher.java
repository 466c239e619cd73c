/*
 * Coalesces sheet state changes into one runnable posted to the sheet's view for the next
 * animation frame. The constructor picks kind 0, a BottomSheetBehavior with an ActivityHolder
 * runnable, or kind 1, a SideSheetBehavior with a DeferredTask runnable; both runnables hold this
 * dispatcher. Each call stores newState in pendingState, but only a call made while posted is
 * false actually posts. So states 3 then 4 arriving before the frame leave pendingState at 4 with
 * one queued runnable. posted is never reset in this class.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

public final class SheetSlideDispatcher {

    public final int kind;

    public final SheetBehaviorBase behavior;
    public final Runnable runnable;
    public boolean posted;
    public int pendingState;

    public SheetSlideDispatcher(BottomSheetBehavior behavior) {
        kind = 0;
        this.behavior = behavior;
        this.runnable = new ActivityHolder(this, 4);
    }

    public SheetSlideDispatcher(SideSheetBehavior behavior) {
        kind = 1;

        this.behavior = behavior;
        runnable = new DeferredTask(this, 18);
    }

    public final void onStateChanged(int newState) {
        int kind = this.kind;
        Runnable runnable = this.runnable;
        SheetBehaviorBase behavior = this.behavior;

        switch (kind) {
            case 0:
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior)behavior;
                Reference reference = bottomSheetBehavior.Y;
                // When the behavior's Y reference is null or cleared, the new state is dropped and
                // nothing is posted.
                if (reference != null && reference.get() != null) {
                    this.pendingState = newState;
                    if (posted) return;

                    View viewReference = (View)bottomSheetBehavior.Y.get();
                    viewReference.postOnAnimation((ActivityHolder)runnable);
                    posted = true;
                }
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior)behavior;
                Reference sheetReference = sideSheetBehavior.p;
                if (sheetReference != null && sheetReference.get() != null) {
                    this.pendingState = newState;
                    if (posted) return;

                    View viewReference = (View)sideSheetBehavior.p.get();
                    viewReference.postOnAnimation((DeferredTask)runnable);
                    posted = true;
                }
        }
    }
}
