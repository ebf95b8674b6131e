/*
 * Animates a shared wobble for icon drags and keeps track of one drag as it moves between several
 * drop hosts. An infinitely reversing ValueAnimator sweeps from -5 to 5 and sends each value to
 * every registered AppGridAdapter through setDragOffset. start and stop switch the animating flag
 * and ask each adapter to refresh its holders. The nested DragSession records the dragged item and
 * three hosts: where the drag started, where it should return, and where it is now. It also keeps
 * a copy of the last location event for each host. Hosts forward framework drag events to onDrag,
 * which updates this state and tries a chain of fallback hosts when the drag ends without a drop.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.animation.ValueAnimator;
import android.os.Parcel;
import android.util.Log;
import android.view.DragEvent;

import com.caldano.pagersnappyrecyclerview.recycler.drag.AppGridAdapter;
import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData;

import java.util.HashMap;
import java.util.Set;

public class DragAnimator implements ValueAnimator.AnimatorUpdateListener {

    private static final String logTag = "DragAnimator";
    public final DragSession dragState;
    /**
     * An ArraySet, so registering the same adapter twice leaves one entry.
     */
    private Set<AppGridAdapter> listeners;
    private ValueAnimator animator;
    private boolean animating;
    private float offset = 0f;

    public DragAnimator() {
        dragState = new DragSession();
        listeners = new android.support.v4.util.ArraySet<>();
        // Each sweep lasts 200 ms and reverses forever, so the offset swings between -5 and 5
        // until stop ends the animator.
        animator = ValueAnimator.ofFloat(-5f, 5f);
        animator.setDuration(200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(this);
    }

    public void addListener(AppGridAdapter appGridAdapter) {
        listeners.add(appGridAdapter);
    }

    public void start() {
        animating = true;
        notifyListeners();
        // Seeks to 100 ms, the middle of the 200 ms sweep, before starting.
        animator.setCurrentPlayTime(100);
        animator.start();
    }

    public void stop() {
        // The flag is cleared before notifying, so adapters that refresh their holders read
        // isAnimating() as false.
        animating = false;
        animator.end();
        notifyListeners();
    }

    private void notifyListeners() {
        for (AppGridAdapter listener : listeners) {
            listener.refreshHolders();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value is cached so getOffset can give holders bound later the current offset.
        offset = (float) animation.getAnimatedValue();
        for (AppGridAdapter listener : listeners) {
            listener.setDragOffset(offset);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public float getOffset() {
        return offset;
    }

    /**
     * Drag state exists only between startDrag and reset; the private constructor means only the
     * enclosing DragAnimator creates a session.
     */
    public static final class DragSession {

        private DragHost startHost;

        private DragHost returnHost; //previous host or newly stolen host... this is where icon should go back if it is dropped.
        /**
         * Holds one copied location event per host, filled on ACTION_DRAG_LOCATION; tryDropOn
         * reads it and reset clears it.
         */
        private final HashMap<DragHost, DragEvent> lastEvents = new HashMap<>();
        private IconData item;
        private DragHost currentHost; //host the drag was last over.

        private DragSession() {
        }

        public boolean isDragging() {
            // A non-null item is the only marker of an active drag; reset clears it.
            return item != null;
        }

        public void startDrag(DragHost host, IconData item) {
            // A second startDrag during a drag is logged and ignored, so the first drag keeps its
            // hosts.
            if (isDragging()) {
                Log.e(logTag, "startDragEvent: already in drag! invalid call from " + host);
                return;
            }

            Log.d(logTag, "startDragEvent: " + host + " " + item);
            this.item = item;
            this.startHost = host;
            this.returnHost = host;
            this.currentHost = host;
        }

        public void setReturnHost(DragHost host) {
            Log.d(logTag, "setReturnDragHost: stealing: " + host);
            // Outside a drag, the call is only logged.
            if (isDragging()) {
                returnHost = host;
            }
        }

        private void reset() {
            // Does nothing when no drag is active, so repeated calls are harmless.
            if (!isDragging()) {
                return;
            }

            startHost = null;
            item = null;
            returnHost = null;
            currentHost = null;

            lastEvents.clear();
        }

        public boolean onDrag(DragHost host, DragEvent event) {
            boolean dropped = false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only icon drags are accepted; the host is also told the current return host.
                    if (IconData.isIconDrag(event)) {
                        host.setReturnHost(returnHost);
                        return true;
                    }

                    return false;
                case DragEvent.ACTION_DRAG_ENDED:
                    // The framework sends ACTION_DRAG_ENDED to every view that accepted
                    // ACTION_DRAG_STARTED. The first host to receive it runs the fallback chain
                    // and resets, so the later hosts see no drag and only get onDragEnded.
                    if (isDragging()) {
                        // Fallback order: current host, then return host, then start host, then
                        // start host again, each skipped when it equals the host named before it.
                        // Example: if all three are host A, only A is tried.
                        dropped = tryDropOn(null, currentHost);
                        if (!dropped) {
                            dropped = tryDropOn(currentHost, returnHost);
                            if (!dropped) {
                                dropped = tryDropOn(returnHost, startHost);
                            }
                            if (!dropped) {
                                dropped = tryDropOn(currentHost, startHost);
                            }
                        }
                        if (!dropped) {
                            Log.e(logTag, "onDrag: end failed for all hosts!! " + lastEvents + " " + returnHost + " " + startHost);
                        }
                        // Resets even when every host refused, so a new drag can start.
                        reset();
                    }
                    host.onDragEnded();
                    return dropped;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Entering a host makes it the target for a later drop or end.
                    currentHost = host;
                    host.onDragEnter();
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // After the break this case returns false.
                    host.onDragLocation(event.getX(), event.getY());
                    // the framework recycles the event after dispatch, so keep a copy
                    Parcel copy = Parcel.obtain();
                    event.writeToParcel(copy, 0);
                    copy.setDataPosition(0);
                    lastEvents.put(host, DragEvent.CREATOR.createFromParcel(copy));
                    copy.recycle();
                    currentHost = host;
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // Exiting does not clear currentHost, so the last host left stays the target.
                    host.onDragExit();
                    return true;
                case DragEvent.ACTION_DROP:
                    if (currentHost != null) {
                        // The drop goes to currentHost, which may differ from the host that
                        // received this event.
                        dropped = currentHost.onDrop(item, event);
                    }
                    if (dropped) {
                        // After a successful drop the state is cleared, so the following
                        // ACTION_DRAG_ENDED only calls onDragEnded.
                        reset();
                    } else {
                        Log.e(logTag, "onDrag: drop failed, restore to start? " + returnHost);
                        // Pointing currentHost at the return host makes it the first host tried at
                        // drag end.
                        currentHost = returnHost;
                    }
                    return dropped;
            }
            return false;
        }

        private boolean tryDropOn(DragHost triedHost, DragHost dragHost) {
            // Skips a host that was just tried. The last event may be null if the host never saw a
            // location event.
            if (triedHost == dragHost) {
                return false;
            }
            return dragHost.onDragEndAttempt(item, lastEvents.get(dragHost));
        }

        public interface DragHost {
            void setReturnHost(DragHost returnHost);

            void onDragEnter();

            void onDragLocation(float x, float y);

            boolean onDrop(IconData item, DragEvent event);

            void onDragExit();

            boolean onDragEndAttempt(IconData item, DragEvent lastEvent);

            void onDragEnded();
        }

    }
}
