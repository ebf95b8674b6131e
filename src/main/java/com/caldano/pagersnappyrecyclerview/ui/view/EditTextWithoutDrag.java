package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.DragEvent;

import com.caldano.pagersnappyrecyclerview.recycler.drag.IconData;

public class EditTextWithoutDrag extends AppCompatEditText {

    public EditTextWithoutDrag(Context context) {
        super(context);
    }

    public EditTextWithoutDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {  // icon drags are not accepted as text drops
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED && IconData.isIconDrag(event)) {
            return false;
        } else {
            return super.onDragEvent(event);
        }
    }
}
