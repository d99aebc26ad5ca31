/*
 * Routes a view's drag events to simple hooks for dropping a card. onDrag reads the card id from
 * the EXTRA_CARD_ID extra of the first clip item's intent, maps each DragEvent action to a hook,
 * and reports the event handled. Only onDragDrop must be implemented; the other hooks default to
 * doing nothing. Returning true on ACTION_DRAG_STARTED is what keeps this view receiving the rest
 * of that drag. A drag whose description lacks the intent MIME type therefore reaches no later
 * hook here.
 */
package com.tallanix.idea.ui.interfaces;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;

/**
 * 拖动卡片加入文档时，对onDrag进行响应的listener
 */
public abstract class IdeaDragEventListener implements View.OnDragListener {


    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        final int action = dragEvent.getAction();
        ClipData clipData = dragEvent.getClipData();
        ClipData.Item clipItem = null;
        // -1 means no card. Android supplies clip data only with ACTION_DROP, so for the other
        // actions clipItem stays null and id stays -1.
        long id = -1;
        if (clipData != null)
        {
            clipItem = clipData.getItemAt(0);
            id = clipItem.getIntent().getLongExtra("EXTRA_CARD_ID", -1);
        }

        boolean isHandled = false;
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Determines if this View can accept the dragged data: only the app's own drags,
                // whose clip item carries the intent that the drop reads.
                if (dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT))
                {
                    onDragStart();
                    isHandled = true;
                }
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                onDragEnter();
                isHandled = true;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                onDragLocation(view, id, dragEvent.getX(), dragEvent.getY());
                isHandled = true;
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                onDragExit();
                isHandled = true;
                break;

            case DragEvent.ACTION_DROP:
                // clipItem is the first item of the dropped clip, or null if the event carries no
                // clip data.
                onDragDrop(clipItem);
                isHandled = true;
                break;

            // ACTION_DRAG_ENDED reaches every view that accepted the drag, whether the drop landed
            // here or not, so onDragDropOutSide also runs after a drop on this view.
            case DragEvent.ACTION_DRAG_ENDED:
                onDragDropOutSide();
                isHandled = true;
                break;

            default:
                break;
        }
        return isHandled;
    }


    public abstract void onDragDrop(ClipData.Item item);

    public void onDragDropOutSide()
    {

    }

    public void onDragStart()
    {

    }

    public void onDragEnter()
    {

    }

    public void onDragExit()
    {

    }

    public void onDragLocation(View v, long id, float x, float y) {}
}
