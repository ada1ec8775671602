/*
 * Builds and shows a custom Dialog styled PopContextMenu. The constructor inflates a layout and
 * looks up its title, message and button views; chained setters fill in text, visibility and click
 * handlers, and show() installs rootView as the dialog content and sets its width. setView and
 * setSelectView replace rootView, so setters that work through the looked-up views change nothing
 * shown once either has been called. In a selection list, itemSelectedIndex is shared between the
 * list adapter and the caller, who reads it through getItemSelectedIndex.
 */
package com.dorvonor.mmeeting.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.R;

/**
 * 自定义非系统dialog
 *
 */
public class CustomerDialogBuilder{
	
	private LayoutInflater mInflater;
	private Activity mActivity = null;
	/**
	 * The view show() sets as dialog content: the inflated base layout unless replaced by setView
	 * or setSelectView.
	 */
	private View rootView;

	private LinearLayout dialogContentLayout;
	private TextView dialogTitleText;
	private TextView dialogMsgText;
	private TextView dialogMsgText2;
	private TextView dialogLeftText;
	private TextView dialogRightText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private View buttonSeparator;
	private LinearLayout buttonBackground;
	private Dialog mDialog;
	/**
	 * Row last clicked in the select list, or the initial selectIndex; the adapter marks only this
	 * row.
	 */
	private int itemSelectedIndex;
	
	
	public CustomerDialogBuilder(Activity mActivity) {
		this(mActivity, R.layout.dialog_layout_base);
	}

	/**
	 * For a layout with the same view ids as dialog_layout_base.
	 */
	protected CustomerDialogBuilder(Activity mActivity, int layout) {
		// Every id looked up in init must exist in the layout for the setters that use it, since
		// findViewById returns null for a missing id.
		this.mActivity = mActivity;
		this.mInflater = LayoutInflater.from(mActivity);
		
		init(layout);
	}

	private void init(int layout) {
		
		// Inflated with no parent; it gets one only when show() hands it to the dialog.
		rootView = mInflater.inflate(layout, null);
		
		dialogContentLayout = (LinearLayout) rootView.findViewById(R.id.dialogContentLayout);
		dialogTitleText = (TextView) rootView.findViewById(R.id.dialogTitleText);
		dialogMsgText2 = (TextView) rootView.findViewById(R.id.dialogMsgText2);
		dialogMsgText = (TextView)rootView.findViewById(R.id.dialogMsgText);
		dialogLeftText = (TextView)rootView.findViewById(R.id.dialogLeftText);
		dialogRightText = (TextView)rootView.findViewById(R.id.dialogRightText);
		leftButton=(LinearLayout)rootView.findViewById(R.id.dialogLeftBtn);
		rightButton=(LinearLayout)rootView.findViewById(R.id.dialogRightBtn);
		buttonSeparator = rootView.findViewById(R.id.button_separator);
		mDialog = new Dialog(mActivity, R.style.PopContextMenu);
		buttonBackground = (LinearLayout) rootView.findViewById(R.id.button_background);
	}



    public CustomerDialogBuilder setTitle(int title) {
        dialogTitleText.setText(title);
        return this;
    }

	public CustomerDialogBuilder setMessage(int message) {
		dialogMsgText.setText(message);
		return this;	
	}

    public CustomerDialogBuilder setMessage(String message) {
        dialogMsgText.setText(message);
        return this;
    }

    /**
     * 完全自定义显示内容需要直接设置View
     */
    public CustomerDialogBuilder setView(View v) {
        rootView = v;
        return this;
    }

    /**
     * Height -1 keeps the layout's list height, and row 0 starts selected.
     */
    public CustomerDialogBuilder setSelectView(int titleRes, final String[] items, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        return setSelectView(titleRes, items, -1, 0, confirmListener, cancelListener);
    }

    public CustomerDialogBuilder setSelectView(int titleRes, final String[] items, int height, final int selectIndex, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        return setSelectView(R.layout.dialog_layout_selecter, titleRes, items,height, selectIndex, confirmListener, cancelListener);
    }

    /**
     * The layout must provide dialogTitleText, dialogListView, dialogLeftBtn and dialogRightBtn;
     * the local title view shadows the field, which still points at the base layout.
     */
    public CustomerDialogBuilder setSelectView(int layout, int titleRes, final String[] items, int height, final int selectIndex, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        rootView = mInflater.inflate(layout, null);
        TextView dialogTitleText = (TextView)rootView.findViewById(R.id.dialogTitleText);
        dialogTitleText.setText(titleRes);
        final ListView dialogList = (ListView) rootView.findViewById(R.id.dialogListView);
        final SelectListAdapter selectListAdapter = new SelectListAdapter(items);
        dialogList.setAdapter(selectListAdapter);
        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Invalidating makes the list rebuild every row, so the marker moves to the
                // clicked row.
                itemSelectedIndex = position;
                selectListAdapter.notifyDataSetInvalidated();
            }
        });
        itemSelectedIndex = selectIndex;
        dialogList.setSelection(selectIndex);

        // height is in dp, converted to pixels with rounding: 200 at density 1.5 gives 300.5, cast
        // to 300.
        if (height != -1)
        {
            float density = mActivity.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (height * density + 0.5f));
            dialogList.setLayoutParams(layoutParams);
        }

        // The confirm listener is set as is, so a click there does not dismiss unless that
        // listener calls dismiss(); without a cancel listener the left button only dismisses.
        rootView.findViewById(R.id.dialogRightBtn).setOnClickListener(confirmListener);
        if (cancelListener != null) {
            rootView.findViewById(R.id.dialogLeftBtn).setOnClickListener(cancelListener);
        } else {
            rootView.findViewById(R.id.dialogLeftBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return this;
    }

    private class SelectListAdapter extends BaseAdapter {
        private String[] titles;

        public SelectListAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public String getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a fresh row inflated on each call, so every row starts
            // unmarked and only the selected one gets the radio icon and highlight colour.
            convertView = mInflater.inflate(R.layout.dialog_layout_selecter_item, parent, false);
            TextView selecterTitle = (TextView) convertView.findViewById(R.id.selecterTitle);
            selecterTitle.setText(getItem(position));
            if (itemSelectedIndex == position) {
                ImageView selecterStateIcon = (ImageView) convertView.findViewById(R.id.selecterStateIcon);
                selecterStateIcon.setImageResource(R.drawable.radio_select_icon);
                selecterTitle.setTextColor(0xff5c95ab);
            }
            return convertView;
        }

    }
	
	public CustomerDialogBuilder setMessage2(String message) {
		dialogMsgText2.setVisibility(View.VISIBLE);
		dialogMsgText2.setText(message);
		return this;	
	}

	/**
	 * Inserts v at index 0, above the content layout's other children, and hides the main message.
	 */
	public CustomerDialogBuilder setContentView(View v) {
		dialogMsgText.setVisibility(View.GONE);
		dialogContentLayout.addView(v, 0);
		return this;		
	}

	/**
	 * Passes the dialog and which = 0 to the listener, not DialogInterface.BUTTON_POSITIVE; with
	 * no listener the button just dismisses.
	 */
	public CustomerDialogBuilder setPositiveButton(int message, final DialogInterface.OnClickListener listener) {
		rightButton.setVisibility(View.VISIBLE);
		buttonSeparator.setVisibility(View.VISIBLE);
		buttonBackground.setVisibility(View.VISIBLE);	
		dialogRightText.setText(message);
		if (listener != null) {
			rightButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
                    listener.onClick(mDialog, 0);
				}
			});
		}else {
			rightButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
                dismiss();
			}
		});
		}	
		return this;		
	}
	
	/**
	 * Passes which = 1; with a null listener no handler is set here, so unlike the positive button
	 * it does not dismiss by default.
	 */
	public CustomerDialogBuilder setNegativeButton(int message, final DialogInterface.OnClickListener listener) {
		leftButton.setVisibility(View.VISIBLE);
		buttonSeparator.setVisibility(View.VISIBLE);
		buttonBackground.setVisibility(View.VISIBLE);	
		dialogLeftText.setText(message);
		if (listener != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					listener.onClick(mDialog, 1);
				}
			});
		}
		
		return this;		
	}
	
	/**
	 * The separator is shared, so disabling either button hides it; a later setPositiveButton or
	 * setNegativeButton shows it again.
	 */
	public CustomerDialogBuilder disablePositiveButton() {
		rightButton.setVisibility(View.GONE);
		buttonSeparator.setVisibility(View.GONE);
		return this;		
	}
	
	public CustomerDialogBuilder disableNegativeButton() {
		leftButton.setVisibility(View.GONE);
		buttonSeparator.setVisibility(View.GONE);
		return this;		
	}
	
	public CustomerDialogBuilder disableButtonRowBackground() {
		buttonBackground.setVisibility(View.GONE);
		return this;
	}
	
	public CustomerDialogBuilder enableButtonRowBackground() {
		buttonBackground.setVisibility(View.VISIBLE);
		return this;
	}

    public CustomerDialogBuilder setCancelable(boolean flag) {
        if (mDialog != null) {
            mDialog.setCancelable(flag);
        }
        return this;
    }

    public CustomerDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(listener);
        }
        return this;
    }

	/**
	 * Content is set at each show, so a rootView replaced by setView or setSelectView is used; the
	 * width goes through the window's attributes after show(), e.g. a 1080-pixel display gives
	 * 945. Any exception is printed and ignored.
	 */
	public void show(){
		try {
			mDialog.setContentView(rootView);
			mDialog.show();

			Window window = mDialog.getWindow();
			WindowManager.LayoutParams p = window.getAttributes(); //获取对话框当前的参数值
			WindowManager wm = mActivity.getWindowManager();
			Display d = wm.getDefaultDisplay();
			p.width = (int) (d.getWidth() * 0.875); //宽度为屏幕宽度的0.875
			window.setAttributes(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public int getItemSelectedIndex() {
	    return itemSelectedIndex;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

}
