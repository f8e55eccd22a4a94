/*
 * Popup for choosing a page range with two number pickers, From and To, each bounded from 1 to the
 * page count passed as pageTo. Subclasses supply pageRangeSelected, which the Done button calls
 * with both picker values before the popup dismisses. Cancel dismisses without a callback. The two
 * value listeners keep pageFrom and pageTo in step with the pickers and toggle Done.
 */
package com.fendabex.peltevex.activity;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.fendabex.peltevex.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PageRangePopupWindow extends PopupWindow {

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Current selection, mirrored from the pickers by their listeners. The constructor's pageTo
     * also sets the maximum of both pickers.
     */
    private int pageFrom;
    private int pageTo;

    /**
     * Called only from the Done button, with the values the pickers show at that moment.
     */
    public abstract void pageRangeSelected(int from, int to);

    public PageRangePopupWindow(View contentView, int pageFrom, int pageTo) {
        super(contentView);

        this.pageFrom = pageFrom;
        this.pageTo = pageTo;

        // The content view must contain pageFromPicker, pageToPicker, pageRangeOKButton and
        // pageRangeCancelButton.
        setup(contentView);
    }

    public PageRangePopupWindow(View contentView, int width, int height, boolean focusable, int pageFrom, int pageTo) {
        super(contentView, width, height, focusable);

        this.pageFrom = pageFrom;
        this.pageTo = pageTo;

        setup(contentView);
    }

    private void setup(View view) {
        final NumberPicker pageFromPicker = view.findViewById(R.id.pageFromPicker);
        final NumberPicker pageToPicker = view.findViewById(R.id.pageToPicker);

        final Button doneButton = view.findViewById(R.id.pageRangeOKButton);
        Button cancelButton = view.findViewById(R.id.pageRangeCancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("done on click");

                // Reads the pickers directly rather than the mirrored fields.
                pageRangeSelected(pageFromPicker.getValue(), pageToPicker.getValue());
                
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("cancel on click");

                dismiss();
            }
        });

        pageFromPicker.setMinValue(1);
        pageFromPicker.setMaxValue(pageTo);
        pageFromPicker.setValue(pageFrom);
        // Without wrapping, scrolling stops at 1 and at the maximum instead of cycling round.
        pageFromPicker.setWrapSelectorWheel(false);
        pageFromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                log.debug("New value: " + newVal);

                PageRangePopupWindow.this.pageFrom = newVal;

                // Raising From above To drags To up to match. For example, with To at 4, moving
                // From to 5 sets both to 5. The pageTo field is updated here as well.
                if (PageRangePopupWindow.this.pageFrom > PageRangePopupWindow.this.pageTo) {
                    pageToPicker.setValue(PageRangePopupWindow.this.pageFrom);
                    PageRangePopupWindow.this.pageTo = PageRangePopupWindow.this.pageFrom;
                }
                // After that adjustment, pageTo is never below pageFrom, so a From change always
                // re-enables Done.
                doneButton.setEnabled(PageRangePopupWindow.this.pageTo >= PageRangePopupWindow.this.pageFrom);
            }
        });

        pageToPicker.setMinValue(1);
        pageToPicker.setMaxValue(pageTo);
        pageToPicker.setValue(pageTo);
        pageToPicker.setWrapSelectorWheel(false);
        pageToPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                log.debug("New value: " + newVal);

                // Lowering To below From disables Done but leaves From where it is. For example,
                // From 5 and To 3 keeps Done off until one of them moves.
                PageRangePopupWindow.this.pageTo = newVal;

                // Done is enabled only while To is at least From; the From listener does the same.
                doneButton.setEnabled(PageRangePopupWindow.this.pageTo >= PageRangePopupWindow.this.pageFrom);
            }
        });

    }
}
