/*
 * Builds a Slidr slider and a hidden text label from a widget's TreeNode, places both in a
 * MyRelativeLayout, and keeps the slider in step with a bound field or a remote action. Slider
 * positions start at zero: the widget's "min" is subtracted when the slider is set and added back
 * when it is read, and _val holds the absolute value. When a drag ends, the value is either
 * written to the bind and saved, or sent through CmdHelper.viewAction. That action's callbacks,
 * finishExecute and exceptionExecute, then update _val and the slider on the UI thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.github.florent37.androidslidr.Slidr;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsSliderBig extends IViewCreator implements IAction.Delegate  {
	Slidr _slider;
	TextView _text;

	@Override
	public int create(final int vidx,final MyRelativeLayout layout,final TreeNode widget,Rect prect, float trans) {
		
		super.create(vidx,layout,widget,prect,trans);

		_slider = new Slidr(layout.getContext());
		_text = new TextView(layout.getContext());
		_vidx = vidx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = widget;

		_parent = layout;
		
		initSize();
		
		// Heights under 40dp grow to 40dp, and the top moves up by half the difference so the
		// slider stays centred; e.g. ih=30px with 40dp=60px moves it up 15px and sets ih to 60.
		if (ih<DensityUtil.dip2px(layout.getContext(), 40)){
			it-=(DensityUtil.dip2px(layout.getContext(),40)-ih)/2;
			ih=DensityUtil.dip2px(layout.getContext(),40);
		}
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int)il;
		lp.topMargin  = (int)(it-10);
		lp.width      = (int)iw;
		lp.height     = (int)ih;
		
		LayoutParams lq = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lq.leftMargin = (int)il;
		// The label is a band 0.7 of the slider height whose bottom edge sits at it, just above
		// the slider.
		lq.topMargin =  (int)(it-0.7f*ih);
		lq.width     = (int)iw;
		lq.height    = (int)(0.7f*ih);

		_min = _node.getInt("min");
		// Slider range is 0..max-min; e.g. min=10, max=50 gives a slider max of 40.
		_slider.setMax(_node.getInt("max")-_min);

		_text.setGravity(Gravity.CENTER);
		_text.setTextSize(0.7f*ih*0.3f);
		_text.setVisibility(View.GONE);
		
		if (!widget.get("visibile.default").equals("1"))
			_slider.setVisibility(View.GONE);
		
		if (ViewHelper.hasBind(widget)) {
			TreeNode node = new TreeNode();
			String val = ViewHelper.getBind(widget);
			// An empty bind falls back to the widget's "default" entry.
			if (val.isEmpty()&&!_node.get("default").isEmpty())
				val = _node.get("default");
			
			try {
				_val = Integer.parseInt(val);
				// Values below min are kept in _val but not shown; e.g. min=10, val=25 puts the
				// slider at 15. A parse failure leaves _val unchanged.
				if (_val>=_min)
					_slider.setCurrentValue( _val-_min);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			_slider.setRegionTextFormatter(new Slidr.RegionTextFormatter() {
			    @Override
			    public String format(final int region, float value) {
			        return String.format("region %d : %d", region, (int)(value));
			    }
			});
			
			String field= _node.get("field");
			String defval= _node.get("defval");
			// Stamping _t here makes updateField's 10-second throttle count from creation.
			if (ViewHelper.getBind(_node).isEmpty()
					&& _node.get("update").equals("1")
					&& _node.get("action_query").isEmpty()) {
				_t = System.currentTimeMillis();
				if (_node.get("sync").equals("1")) {
					TreeNode action = _node.node("action_query");
					CmdHelper.viewAction(vidx, _widget, action, CreatorAbsSliderBig.this,_trans);
				}
			}
		}
		
		_slider.setListener(new Slidr.Listener() {
			@Override
			public void valueChanged(final Slidr label, float value) {}

			@Override
			public void valueFinishChanged(final Slidr label, float value) {
				
				// The slider reports its position, so _min is added back; e.g. min=10, position 15
				// gives 25, shown as "25.0".
				_text.setText(""+(_min+value));
				_val = (int) (_min + value);
				if (_node.get("sync").equals("0")) {
					if (ViewHelper.hasBind(_node)) {
						ViewHelper.setBind(_vidx, _node,"" + _val);
						UtilsField.save();
					}
				} else {
					// Passing this as the delegate routes the result to finishExecute or
					// exceptionExecute.
					CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSliderBig.this,_trans);
				}
			}

			@Override
			public void bubbleClicked(final Slidr label) {}
		});

		layout.addView(_slider, lp);
		layout.addView(_text, lq);

		// Returns the parent rect's height, not the enlarged ih.
		return prect.height();
	}
	
	/**
	 * Writes the value under "field", mapped through "dict.<value>", then "dict.def", else the raw
	 * number; e.g. _val=3 with dict.3="high" writes "high".
	 */
	public boolean setField(TreeNode map) {
		String field = _node.get("field");
		if (!_node.get("dict."+_val).isEmpty())
			map.set(field, _node.get("dict."+_val));
		else if (!_node.get("dict.def").isEmpty())
			map.set(field, _node.get("dict.def"));
		else 
			map.set(field, ""+_val);

		return true;
	}

	@Override
	public String getLabel() {
		 return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

	/**
	 * _oval is the last value read from a field map, restored by exceptionExecute; _t is the last
	 * refresh time in milliseconds.
	 */
	int _min;
	int _oval;
	int _val;
	long _t;
	/**
	 * Work runs on the UI thread. Unbound widgets read map[field]; a non-empty bind is parsed; an
	 * empty bind with update "1" refreshes at most every 10 s. Parse errors are ignored, and the
	 * result is always true.
	 */
	public boolean updateField(final TreeNode map) {
		if (_slider != null &&!_node.get("field").isEmpty())
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					int value=0;
					try {
						if (ViewHelper.hasBind(_node)) {
							if (ViewHelper.getBind(_node).isEmpty()&&_node.get("update").equals("1")){
								long t = System.currentTimeMillis();
								// refresh at most every 10 seconds
								if (_node.get("action_query").isEmpty()
										&&t-_t>10000) {
									_t= t;
									if (_node.get("sync").equals("0")) {
										if (_val-_min>=0)
											_slider.setCurrentValue( _val-_min);
									} else {
										TreeNode act = _node.node("action_query");
										CmdHelper.viewAction(_vidx, _widget, act, CreatorAbsSliderBig.this, _trans);
									}
								}
							} else {
								_val = Integer.parseInt(ViewHelper.getBind(_node));
								if (_val-_min>=0)
									_slider.setCurrentValue( _val-_min);
							}
						} else {
							String field= _node.get("field");
							value = Integer.parseInt(map.get(field));
							_oval = value;
							_val = value;
							
							_slider.setCurrentValue( _val-_min);
						}
					} catch (NumberFormatException e) {
					}
				}
			});
		return true;
	}
	
	@Override
	public void beginExecute(int vidx, TreeNode ret) {}
	
	@Override
	public void finishExecute(int vidx, TreeNode ret) {
		// Applies only to a non-null response, a non-empty field and sync not "0". The bind and
		// slider change only when the widget is bound.
		if (ret!=null && !_node.get("field").isEmpty() &&! _node.get("sync").equals("0")) {
			_val = ret.node("body").getInt(_node.get("field"));
			if (ViewHelper.hasBind(_node)) {
				ViewHelper.setBind(_vidx, _node,""+_val);
				UtilsField.save();
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_slider.setCurrentValue( _val-_min);
					}
				});
			}
		}		
	}
	
	@Override
	public void endExecute(int vidx, TreeNode ret) {}

	@Override
	public void exceptionExecute(int vidx, TreeNode ret) {
		// Reverts to _oval, which is 0 until updateField has read a field map.
		_val= _oval;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_slider.setCurrentValue( _val-_min);
			}
		});	
	}

	@Override
	public void changeLang(TreeNode widget) {}
}
