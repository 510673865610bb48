/*
 * A COUIRecyclerView that stores an ItemTouchHelper action state for callers and runs one pending
 * task when a touch gesture ends. The task runs on ACTION_UP or ACTION_CANCEL, before the event
 * goes through normal dispatch.
 */
package com.heytap.widgetengine.home.editor.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class CustomCOUIRecyclerView extends COUIRecyclerView {
    private int actionState = ItemTouchHelper.ACTION_STATE_IDLE;
    private Runnable pendingActionUpTask;

    public CustomCOUIRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The task is cleared after running so a later gesture doesn't repeat it. Setting
                // a new task before then replaces the unrun one.
                if (pendingActionUpTask != null) {
                    pendingActionUpTask.run();
                    pendingActionUpTask = null;
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    public int getActionState() {
        return actionState;
    }

    public void setActionState(int actionState) {
        this.actionState = actionState;
    }

    public void setTaskOnActionUpOrCancel(Runnable task) {
        this.pendingActionUpTask = task;
    }
}
