/*
 * Shows a full-screen loading popup with a title and a description, centred over a given parent
 * view. The constructor inflates the layout and configures the PopupWindow once, and
 * `show`/`hide`/`isShowing` then drive that single instance. Calling `show` again while the popup
 * is visible only updates the description and the background choice.
 */
package com.dorvonor.mmeeting.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvonor.mmeeting.R;

public class LoadingPopupWindow
{
    
    /**
     * The one popup every method of this instance works on; it is built in the constructor and is
     * never replaced.
     */
    private PopupWindow proPopupWindow;
    /**
     * Created once and reused as the popup's background whenever `show` is asked for a cancellable
     * popup.
     */
    private BitmapDrawable hack;
    private TextView tv_description;
    private TextView dialogTitleText;
    
    public LoadingPopupWindow(Context context)
    {
        hack = new BitmapDrawable();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pop_loading, null);
        tv_description = (TextView) view.findViewById(R.id.tv_description);
        dialogTitleText = (TextView) view.findViewById(R.id.dialogTitleText);
        // The popup fills the parent both ways. The false flag leaves it unfocusable here, but the
        // next lines override that.
        proPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
        proPopupWindow.setOutsideTouchable(false);
        proPopupWindow.setBackgroundDrawable(hack);
        proPopupWindow.setFocusable(true);
        // The popup takes key focus but is marked not touchable, so it receives no touch events
        // itself.
        proPopupWindow.setTouchable(false);
    }
    
    
    public void setTitle(CharSequence title)
    {
    	dialogTitleText.setText(title);
    }
    public void show(View parent, String title)
    {
        show(parent, title, true);
    }
    
    public void show(View parent, String title, boolean canCancle)
    {
        // `canCancle` only switches between a null background and the shared drawable. PopupWindow
        // applies its background when it is shown, so a change made while the popup is already
        // visible has no effect until it is shown again.
        if (!canCancle)
        {
            proPopupWindow.setBackgroundDrawable(null);
        }
        else
        {
            proPopupWindow.setBackgroundDrawable(hack);
        }
        // The description is set before the early return, so a repeated `show` call can still
        // change the text of a visible popup.
        tv_description.setText(title);
        
        if (proPopupWindow.isShowing())
        {
            return;
        }
        // A null or hidden parent means nothing is shown, silently, and `isShowing` stays false.
        if (parent != null && parent.isShown())
        {
            proPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }
    
    public void hide()
    {
        if (proPopupWindow.isShowing())
        {
            proPopupWindow.dismiss();
        }
    }
    
    public final boolean isShowing()
    {
        return this.proPopupWindow.isShowing();
    }


	/**
	 * Takes a string resource id rather than text.
	 */
	public void setTitle(int tip) {
		dialogTitleText.setText(tip);;
	}
}
