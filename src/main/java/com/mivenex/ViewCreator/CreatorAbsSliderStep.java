/*
 * Builds a TickSeekBar from widget settings in one of two modes. In "discrete" mode tick positions
 * are indices into "labels", a position maps to a value through "dict.<index>", and the derived
 * "rdict" maps values back to positions. In any other mode, positions run from 0 to max-min. The
 * initial value comes from the bind through updateField. Releasing the thumb writes the bind and,
 * unless sync is "0", also sends an action. The _update flag marks the time when updateField sets
 * progress itself.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.warkiz.tickseekbar.Builder;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.util.Iterator;
import java.util.Set;

public class CreatorAbsSliderStep extends IViewCreator implements IAction.Delegate  {
	TickSeekBar  _slider;

	@Override
	public int create(final int vidx,MyRelativeLayout layout,TreeNode node,Rect prect, float trans) {

		super.create(vidx,layout,node,prect,trans);

		_vidx = vidx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = node;

		_parent = layout;

		initSize();

		// Each style key is applied only when present; the track background is always transparent.
		Builder builder = new Builder(layout.getContext());
		if (!_node.get("tick_texts").isEmpty())
			builder.showTickTextsPosition(_node.getInt("tick_texts"));
		if (!_node.get("mark_type").isEmpty())
			builder.showTickMarksType(_node.getInt("mark_type"));
		if (!_node.get("thumbColor").isEmpty())
			builder.thumbColor(DensityUtil.getArgb(_node.get("thumbColor")));
		if (!_node.get("thumbImage").isEmpty()) {
			builder.thumbSize(48);
			builder.thumbDrawable(ImageLoader.getDrawable(_parent.getContext(),_node.get("thumbImage")));
		}
		if (!_node.get("marksColor").isEmpty())
			builder.tickMarksColor(DensityUtil.getArgb(_node.get("marksColor")));
		if (!_node.get("tickTextColor").isEmpty())
			builder.tickTextsColor(DensityUtil.getArgb(_node.get("tickTextColor")));
		if (!_node.get("thumbTextColor").isEmpty())
			builder.thumbTextColor(DensityUtil.getArgb(_node.get("thumbTextColor")));
		if (!_node.get("trackProgressColor").isEmpty())
			builder.trackProgressColor(DensityUtil.getArgb(_node.get("trackProgressColor")));
		builder.trackBackgroundColor(DensityUtil.getArgb("00000000"));

		// Labels become tick texts in enumerator order, one tick per label.
		if (_node.get("mode").equals("discrete")) {
			TreeNode labs  = node.node("labels");
			Set<String> keyset =labs.enumerator(-1);
			Iterator<String> it = keyset.iterator();
			int i =0;
			// After the loop i equals the label count, so builder.max(i-1) gives positions 0..n-1;
			// e.g. 5 labels give 0..4.
			String[] strings = new String[keyset.size()];
			while (it.hasNext()) 
				strings[i++]=labs.get(it.next());
			
			builder.tickTextsArray(strings);
			builder.tickCount(keyset.size());

			// reverse lookup: dict value -> dict key
			TreeNode dnode = node.node("dict");
			// Builds "rdict" as value -> index from "dict"; duplicate values keep the last key
			// seen.
			TreeNode rnode = node.node("rdict");
			keyset =dnode.enumerator(-1);
			for (String k:keyset) {
				rnode.set(dnode.get(k), k);
			}

			_min = 0;
			builder.min(0);
			builder.max(i-1);
		}
		else {
			// Continuous mode uses the offset scheme 0..max-min; e.g. min=10, max=50 gives 0..40.
			_min = _node.getInt("min");
			builder.max(_node.getInt("max")-_min);
		}
		// The bar is also kept in _gv.
		_gv = _slider = new TickSeekBar(builder);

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
		lq.topMargin  = (int)(it-0.7f*ih);
		lq.width      = (int)iw;
		lq.height     = (int)(0.7f*ih);

		if (!node.get("visibile.default").equals("1")) 
			_slider.setVisibility(View.GONE);

		// A bound value goes through updateField as map[field], sharing its conversion path. An
		// unbound discrete widget starts at position dict.def with _val = dict.<dict.def>; e.g.
		// dict.def=2, dict.2=60 gives position 2 and _val 60.
		if (ViewHelper.hasBind(node)) {
			TreeNode map = new TreeNode();
			String val = ViewHelper.getBind(node);
			map.set(_node.get("field"), val);
			updateField(map);
		} else  {
			if (_node.get("mode").equals("discrete")) {
				_slider.setProgress(_node.getFloat("dict.def"));
				_val = _node.getInt("dict."+_node.getInt("dict.def"));
			}
		}

		_slider.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				// During a drag _val follows the thumb, translated via dict.<progress> in discrete
				// mode or offset by _min otherwise.
				if (_node.get("mode").equals("discrete")) {
					_val = _node.getInt("dict."+seekParams.progress);
				} else
 					_val = _min + seekParams.progress;
			}

			@Override
			public void onStartTrackingTouch(TickSeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(TickSeekBar seekBar) {
				// This is skipped while updateField holds _update true.
				if (!_update) {
					// Both branches save a bound value; only when sync is not "0" is the action
					// also sent.
					if (_node.get("sync").equals("0")) {
						if (ViewHelper.hasBind(_node)) {
							ViewHelper.setBind(_vidx, _node,"" + _val);
							UtilsField.save();
						}
					} else {
						if (ViewHelper.hasBind(_node)) {
							ViewHelper.setBind(_vidx, _node,"" + _val);
							UtilsField.save();
						}
						CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSliderStep.this,_trans);
					}
				}
			}
		});

		layout.addView(_slider, lp);

		return prect.height();
	}
	
	/**
	 * Writes the raw _val with no dict translation.
	 */
	public boolean setField(TreeNode map) {
		map.set(_node.get("field"), ""+_val);
 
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

	int _min;
	int _oval;
	int _val;
	long _t;
	public boolean updateField(final TreeNode map) {
		if (_slider != null &&!_node.get("field").isEmpty()) {
			// With locked "1", only the first call applies; later calls return true and change
			// nothing.
			if (_node.get("locked").equals("1")) {
				if (_inited)
					return true;
				_inited = true;
			}
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Text that won't parse gives 0; floats are truncated, e.g. "3.7" gives 3.
						String v=FormatterHelper.get(_node,map);
						int val = 0;
						try {
							val = ((int)Float.parseFloat(v));
						} catch (Exception e) {
						}
						_oval = val;
						_val = val;
						_update = true;
						// rdict turns a value into a position; e.g. dict {0:10,1:20,2:30} puts
						// value 20 at position 1. Unknown values fall back to rdict.def for both
						// position and _val.
						if (_node.get("mode").equals("discrete")) {
							TreeNode rnode = _node.node("rdict");
							if (rnode.has(""+_val)) {
								Log.e("dev", _val+"st_lev :"+rnode.get(""+_val));
								_slider.setProgress(rnode.getFloat(""+_val));
							}
							else {
								_slider.setProgress(_node.getFloat("rdict.def"));
								_val = _node.getInt("rdict.def");
							}
						} else
							_slider.setProgress(_val-_min);
						_update = false;
					} catch (NumberFormatException e) {
					}
				}
			});
		}
		return true;
	}

	/**
	 * All four action callbacks are empty, so an action's result never changes the slider.
	 */
	@Override
	public void beginExecute(int vidx, TreeNode ret) {
	}

	@Override
	public void finishExecute(int vidx, TreeNode ret) {
	}

	@Override
	public void endExecute(int vidx, TreeNode ret) {
	}

	@Override
	public void exceptionExecute(int vidx, TreeNode ret) {
	}

	@Override
	public void changeLang(TreeNode widget) {
	}
}
