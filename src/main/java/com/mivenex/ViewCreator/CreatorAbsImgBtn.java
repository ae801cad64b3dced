/*
 * Builds an image button from a TreeNode configuration, places it in a scaled rectangle in a
 * parent layout, and wires its touch, click and long-click handling. Image names that are empty or
 * lack a leading '@' are shown as backgrounds swapped on press and release, while '@' names go
 * through setImage and get no touch listener. With "continue" set, each release counts a tap and
 * runs the continue action, and a main-thread handler runs the node's main action once the taps
 * stop. setField reports the tap count, and updateField sets visibility from the "visibile"
 * mapping while no taps are pending; _count, _clkt and _lsact are shared by all of these.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
    LImageButton _view;
    View _clickview;
    long _lsact=0;
    String _imgNor;
    String _imgSel;
    int _count=0;
    long _clkt=0;
    boolean _cancelclick=false;

    Handler _h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long ct = System.currentTimeMillis();
            // Each release posts a message due 750 ms later, so a message runs the action only if
            // no tap came in the last 700 ms. With taps at 0 and 400 ms, the first message arrives
            // at 750 ms, sees 350 ms, and is skipped; the second arrives at 1150 ms, sees 750 ms,
            // and fires.
            if((ct-_clkt)>700) {
                CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
                _count = 0;
                _lsact = ct;
                // Clears the lock that a release stored while taps were being counted.
                UtilsApp.gsAppCfg().set("lock_field", "");
            }
            return false;
        }
    });

    @Override
    public void onResize() {
        // Recomputes il, it, iw and ih before the margins and size are applied again.
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)(it);
        params.width =  (int)iw;
        params.height = (int)ih;
        _view.setLayoutParams(params);
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(vidx, parent, node, prect, trans);
        _vidx = vidx;
        _view = new LImageButton(parent.getContext());
        _gv = _view;
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)(it);
        params.width =  (int)iw;
        params.height = (int)ih;

        _imgNor = _node.get("status.normal");
        _imgSel = _node.get("status.selected");
        float alpha = _node.getFloat("status.alpha");

        // Hidden unless the default is exactly "1"; updateField may show it later.
        if(!node.get("visibile.default").equals("1")){
            _view.setVisibility(View.GONE);
        }


        _view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));

        RelativeLayout.LayoutParams params2=null;
        // An empty name or one without a leading '@' takes the background-swapping path.
        if (_imgNor.isEmpty() || _imgNor.charAt(0)!='@') {
            _clickview = _view;
            // The touch area becomes a separate view offset from the button's own margins, with
            // every value scaled by parent._sx. For example, il 100, left 10 and _sx 2 give a
            // leftMargin of 120.
            if(_node.has("event_bound")) {
                _clickview = new View(parent.getContext());
                params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params2.leftMargin = (int)(il + _node.getFloat("event_bound.left")*parent._sx);
                params2.topMargin = (int)(it + _node.getFloat("event_bound.top")*parent._sx);
                params2.width =  (int)(_node.getFloat("event_bound.width")*parent._sx);
                params2.height = (int)(_node.getFloat("event_bound.height")*parent._sx);
            }
            _clickview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A long click sets this flag; the touch events up to the release are swallowed
                    // and return true, so no click or release handling follows the long-press
                    // action. The release (or cancel) clears the flag and shows the normal image.
                    if (_cancelclick) {
                        if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                            _cancelclick = false;
                            _view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
                        }
                        return true;
                    }
                    if ((event.getAction()==MotionEvent.ACTION_DOWN) || (event.getAction()==MotionEvent.ACTION_BUTTON_PRESS)
                            || (event.getAction()==MotionEvent.ACTION_HOVER_ENTER) || (event.getAction()==MotionEvent.ACTION_MOVE)) {
                        if(!_imgSel.isEmpty())
                            _view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgSel));
                        // MOVE keeps the selected image showing, but the sound plays only on the
                        // first contact, so dragging does not replay it.
                        if((event.getAction()==MotionEvent.ACTION_DOWN) || (event.getAction()==MotionEvent.ACTION_BUTTON_PRESS)
                                || (event.getAction()==MotionEvent.ACTION_HOVER_ENTER)) {
                            if(!_node.get("audio").isEmpty()){
                                MediaUtil.onMP(_node.get("audio"), _parent.getContext(), 0);
                            }
                        }
                    } else {
                        // This branch covers every other action, such as UP and CANCEL. With
                        // "continue" set, each release (not a cancel) adds one to the tap count and
                        // restarts the batching timer.
                        if(!_node.get("continue").isEmpty() && event.getAction()!=MotionEvent.ACTION_CANCEL) {
                            if(_node.has("lock_field")){
                                UtilsApp.gsAppCfg().set("lock_field", _node.get("lock_field"));
                            }
                            _clkt = System.currentTimeMillis();
                            _count++;
                            // The continue action runs on every release, while the main action
                            // waits for the batch of taps to end.
                            _h.sendEmptyMessageDelayed(0, 750);
                            CmdHelper.callAction(_node.get("continue"), _vidx, _trans);
                        }
                        _view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
                    }
                    // Returning false lets the view's own click and long-click handling still
                    // receive the event.
                    return false;
                }
            });
        } else {
            _view.setImage(_imgNor);
            _clickview = _view;
        }

        _clickview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long ct=System.currentTimeMillis();
                // With "continue" set, taps are handled by the touch listener instead.
                if(!_node.get("continue").isEmpty()) return;
                // Example: an action at 0 ms followed by a click at 500 ms drops the click unless
                // "skipdelay" is "1".
                if((ct-_lsact)<900 && !_node.get("skipdelay").equals("1")) return;   //重复点击
                _lsact = ct;
                if(_node.has("action")) {
                    CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
                }
            }
        });

        if(_node.has("longclick")){
            _clickview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The flag is raised before the action runs. On views with the touch listener,
                    // that listener then consumes the release, so no click follows even though
                    // false is returned here.
                    _cancelclick = true;
                    if(_node.has("longclick")){
                        CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans);
                    }
                    return false;
                }
            });
        }

        // A value at or below 0.0001 leaves the view's opacity unchanged.
        if(alpha>0.0001){
            _view.setAlpha(alpha);
        }

        parent.addView(_view, params);
        // The overlay is added after the button, so it lies on top and receives touches within its
        // bounds.
        if(params2!=null) parent.addView(_clickview, params2);
        return 0;
    }

    @Override
    public boolean setField(TreeNode dsNode) {
        // Writes only while a batch is pending, because the handler resets _count after acting.
        // For example, three quick taps store "3" under the configured field.
        if(_count>0 && !_node.get("field").isEmpty()) {
            dsNode.set(_node.get("field"), _count + "");
        }
        return true;
    }

    @Override
    public boolean updateField(TreeNode dsNode) {
        TreeNode visi = _node.node("visibile");
        String f = _node.get("field");

        t = System.currentTimeMillis();
        // Skipped while taps are pending or within 100 ms of the last action, so that a data
        // refresh does not override the button right after it acts.
        if(_count<=0 && ((t-_lsact)>=100) && !f.isEmpty()) {
            String txt = dsNode.get(f);
            String key="";
            // An empty value maps to the "empty" entry if one exists, otherwise to "default". A
            // value such as "2" looks up the entry "2" and falls back to "default" when that entry
            // is empty.
            if (txt.isEmpty()) {
                if(!visi.get("empty").isEmpty()){
                    key= "empty";
                }else {
                    key= "default";
                }
            } else {
                key=txt;
            }
            String v = visi.get(key);
            if(v.isEmpty()){
                v = visi.get("default");
            }
            // Anything other than "1" or "true" (in any case), including a missing entry, hides
            // the view.
            if(v.equals("1") || v.equalsIgnoreCase("true")) {
                if(_view.getVisibility()!=View.VISIBLE) _view.setVisibility(View.VISIBLE);
            }else {
                if(_view.getVisibility()!=View.GONE)  _view.setVisibility(View.GONE);
            }
        }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        // Always returns false.
        return false;
    }

}
