/*
 * Builds a list row for choosing when a schedule repeats: either a set of weekdays from a popup,
 * or a set of calendar days from a dialog. create lays out the label, value text, icon and arrow
 * in a RelativeLayout and adds it to the parent. It picks the click handler from the node's
 * "mode": "W" uses MyViewClicker, and any other mode uses MyCalendarView. The choice is kept in
 * cycle (a weekday bitmask) or in _selectedDays, and setField later writes it into the db node
 * under the node's "field" key. The calendar callbacks clear the picks whenever the month or year
 * changes, and they block days before today.
 */
package com.mivenex.ViewCreator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.haibin.calendarview.multi.CustomMultiMonthView;
import com.haibin.calendarview.multi.CustomMultiWeekView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.popup.SelectRemindCyclePopup;

import java.util.List;
import java.util.Locale;

/**
 * Implements the calendar listener interfaces so that this instance receives every callback from
 * the shared mCalendarView registered in createCalendarDialog.
 */
public class CreatorListRepeat extends IViewCreator implements CalendarView.OnCalendarMultiSelectListener
        , CalendarView.OnCalendarInterceptListener
        , CalendarView.OnYearChangeListener
        , CalendarView.OnMonthChangeListener
        , CalendarView.OnCalendarSelectListener
{
    /**
     * Copied from the node's "mode" near the end of create; setField reads the node's mode
     * directly rather than this copy.
     */
    String 			_mode = "";
    /**
     * Weekday bitmask with bit 0 for Monday through bit 6 for Sunday, matching parseRepeat. 127
     * means every day and -1 means the single (one-time) option. It starts at 127 to match the
     * text that create shows, and setField writes it as a decimal string.
     */
    int 			cycle = 127;
    /**
     * Assigned only by the dialog's OK button, so it stays null until the first confirm and
     * setField then writes nothing in calendar mode.
     */
    List<Calendar> _selectedDays = null;//天

    /**
     * Taken from "visibile.field", falling back to "field" when that is empty.
     */
    String			_hidden_field;

    public ImageView _arrow;

    //event
    @Override
    public void changeLang(TreeNode node) {
        // Reads from _node rather than the node argument and refreshes only the label, so a label
        // first set from "html" becomes the plain label and _text keeps its earlier wording.
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public void viewDidAppear() {

    }

    /**
     * Click handler for mode "W": opens the weekday popup and stores the result in cycle and
     * _text.
     */
    public class MyViewClicker implements View.OnClickListener {
        MyViewClicker() {
        }

        @Override
        public void onClick(View v) {
            selectRemindCycle();
        }
        public void selectRemindCycle() {
            // The popup is shown over MainActivity._mainAct._main before the listener is attached,
            // so the listener must be in place before the user confirms.
            SelectRemindCyclePopup fp = new SelectRemindCyclePopup(_parent.getContext());
            fp.showPopup(MainActivity._mainAct._main);
            fp.setOnSelectRemindCyclePopupListener(new SelectRemindCyclePopup.SelectRemindCyclePopupOnClickListener() {
                @Override
                public void obtainMessage(int what, String obj) {
                    // Any code other than -2, 0 or -1 leaves the popup open and leaves cycle and
                    // _text unchanged.
                    switch (what){
                        case -2://单次
                            _text.setText(Lang.get("lang.device.schedule.one"));
                            cycle = -1;
                            fp.dismiss();
                            break;
                        case 0://确认
                            //计算表达式
                            int ta = Integer.valueOf(obj);
                            _text.setText(parseRepeat(ta, 0));
                            // No weekday chosen is stored as every day (127), as parseRepeat shows it.
                            if(ta == 0){
                                ta = 127;
                            }
                            cycle = ta;
                            fp.dismiss();
                            break;
                        case -1://每天
                            _text.setText(Lang.get("lang.device.schedule.wall"));
                            cycle = 127;
                            fp.dismiss();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Turns a weekday bitmask into localized names joined by commas when val is 0, or into day
     * digits such as "1,3" when val is nonzero. A cycle of 0 is read as every day. Trace for cycle
     * 5 (binary 101): 5%2 is 1, so Monday; 5%4 is 1, so Tuesday is skipped; 5%8 is 5, so
     * Wednesday; the higher tests fail, giving "1,3".
     */
    public static String parseRepeat(int cycle, int val){
        int ta = cycle;
        if(ta == 0) ta = 127;
        // Any value whose low seven bits are all set counts as every day, so 255 also returns the
        // every-day text.
        if((ta&0x7F) == 0x7F){
            String wall = Lang.get("lang.device.schedule.wall");
            return (val != 0 ? "1,2,3,4,5,6,7" : wall);
        }
        // ret and rets are built side by side, and the empty check on ret decides whether a comma
        // goes before each new day, so both strings have the same days in Monday-to-Sunday order.
        String ret = "";
        String rets = "";
        // For non-negative ta, ta % 2^(k+1) >= 2^k tests bit k; each block below applies this to
        // one weekday.
        if(ta%2==1){
            ret += Lang.get("lang.device.schedule.w1");//周一
            rets += "1";//周一
        }
        if(ta%4>=2){
            if("".equals(ret)){
                ret += Lang.get("lang.device.schedule.w2");
                rets += "2";
            }
            else{
                ret += ","+Lang.get("lang.device.schedule.w2");
                rets += ",2";
            }
        }
        if(ta%8>=4){
            if("".equals(ret)){
                ret += Lang.get("lang.device.schedule.w3");
                rets += "3";
            }
            else{
                ret += ","+Lang.get("lang.device.schedule.w3");
                rets += ",3";
            }
        }
        if(ta%16>=8){
            if("".equals(ret)){
                ret += Lang.get("lang.device.schedule.w4");
                rets += "4";
            }
            else{
                ret += ","+Lang.get("lang.device.schedule.w4");
                rets += ",4";
            }
        }
        if(ta%32>=16){
            if("".equals(ret)){
                ret += Lang.get("lang.device.schedule.w5");
                rets += "5";
            }
            else{
                ret += ","+Lang.get("lang.device.schedule.w5");
                rets += ",5";
            }
        }
        if(ta%64>=32){
            if("".equals(ret)){
                ret += Lang.get("lang.device.schedule.w6");
                rets += "6";
            }
            else{
                ret += ","+Lang.get("lang.device.schedule.w6");
                rets += ",6";
            }
        }
        // ta/64 equals 1 only for ta from 64 to 127, so Sunday appears only inside that range.
        if(ta/64==1){
            if("".equals(ret)){
                ret += Lang.get("lang.device.schedule.w7");
                rets += "7";
            }
            else{
                ret += ","+Lang.get("lang.device.schedule.w7");
                rets += ",7";
            }
        }
        return (val != 0 ? rets : ret);
    }

    /**
     * 日程
     */
    AutoFitTextView _label, _text;
    /**
     * _text shows the current choice and is overwritten by the popup, the dialog's OK button and
     * create.
     */
    RelativeLayout _layout;
    /**
     * Click handler for every mode other than "W": opens the calendar dialog for this row's node
     * and view index.
     */
    public class MyCalendarView implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            createCalendarDialog(_node, _vidx);
        }

        /**
         * Builds the multi-select calendar dialog. The CalendarView is created once and reused. It
         * is added to context_layout again on each open and removed through removeAllViews when
         * either button is pressed or the dialog is cancelled, so it has no parent when added the
         * next time.
         */
        public Dialog createCalendarDialog(TreeNode node, int vid)
        {
            String  info = node.get("info");
            String  widget = node.get("widget");
            TreeNode w = UtilsApp.gsAppCfg().node(widget);
            UtilsApp.loadFileWidget(w, widget);
            TreeNode n = (w.has(widget) ? w.node(widget) : UtilsApp.gsAppCfg().node(widget));

            // 首先得到整个View
            View view = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_empty, null);
            // 获取整个布局
            RelativeLayout dialog_view = (RelativeLayout) view.findViewById(R.id.dialog_view);
            RelativeLayout context_layout = (RelativeLayout) view.findViewById(R.id.context_layout);
            Button okBT = new Button(_parent.getContext());
            okBT.setText(Lang.get("lang.common.keys.ok"));
            Button cancelBT = new Button(_parent.getContext());
            cancelBT.setText(Lang.get("lang.common.keys.cancel"));

            // A view index of -1 resets the ViewHelper counter with initVid before the dialog is
            // built.
            if(vid == -1){
                ViewHelper.initVid();
            }
            //加载视图
            if(mCalendarView == null){
                // Built lazily on the first open and then reused, so the picks and listeners carry
                // over between openings of the dialog.
                mCalendarView = new CalendarView(_parent.getContext());
                mCalendarView.setSelectMultiMode();
                //设置点击与之结果监听
                mCalendarView.setOnCalendarMultiSelectListener(CreatorListRepeat.this);
                mCalendarView.setOnYearChangeListener(CreatorListRepeat.this);
                mCalendarView.setOnCalendarSelectListener(CreatorListRepeat.this);
                mCalendarView.setOnCalendarInterceptListener(CreatorListRepeat.this);
                mCalendarView.setOnMonthChangeListener(CreatorListRepeat.this);
                mCalendarView.setWeekView(CustomMultiWeekView.class);
                mCalendarView.setMonthView(CustomMultiMonthView.class);
            }

            //设置布局
            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Sizes are fractions of MainActivity._width. For _width 1000 px, the calendar is 900
            // px wide and 1000 px plus 30 dp high, with a 50 px top margin.
            p1.width = (int)(MainActivity._width*0.9);
            p1.height = MainActivity._width+ DensityUtil.dip2px(_parent.getContext(), 30);;
            p1.topMargin = (int)(MainActivity._width*0.05);
            p1.leftMargin = 0;
            //添加按钮
            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Each button is 25% of the width and 50 dp high, with its top at the calendar height.
            // With _width 1000, OK spans 150 to 400 px and Cancel spans 450 to 700 px.
            p2.width = (int)(MainActivity._width*0.25);
            p2.height = DensityUtil.dip2px(_parent.getContext(), 50);
            p2.topMargin = p1.height;
            p2.leftMargin = (int)(MainActivity._width*0.15);
            RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            p3.width = (int)(MainActivity._width*0.25);
            p3.height = DensityUtil.dip2px(_parent.getContext(), 50);
            p3.topMargin = p1.height;
            p3.leftMargin = (int)(MainActivity._width*0.45);
            context_layout.addView(mCalendarView, p1);
            context_layout.addView(okBT, p2);
            context_layout.addView(cancelBT, p3);

            // A new Dialog is created on every open and replaces loadingDialog, so the button and
            // cancel listeners refer to the dialog of that opening.
            loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
            // Only when "cancelable" is "1" can the dialog be cancelled (touching outside, and so
            // the back key too); a cancel removes the calendar from context_layout as the buttons do.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(node.get("cancelable").equals("1"));
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    context_layout.removeAllViews();
                }
            });
            loadingDialog.setContentView(dialog_view,
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            Window dialogWindow = loadingDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The window width is set to the same 90% as the calendar, so the calendar fills the
            // dialog horizontally.
            lp.width = (int)(MainActivity._width*0.9);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            dialogWindow.setWindowAnimations(R.style.PopWindowAnimStyle);
            dialog_view.setBackgroundColor(DensityUtil.getRgb("fefefe"));

            okBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context_layout.removeAllViews();
                    loadingDialog.dismiss();
                    // Takes a snapshot of the selected days. Only the first day shows its month;
                    // later days append only the day number, so a selection that spans months is
                    // shown under the first month. No day selected shows an empty text.
                    _selectedDays = mCalendarView.getMultiSelectCalendars();
                    String rets = "";
                    for(int i=0; i<_selectedDays.size(); i++){
                        Calendar day = _selectedDays.get(i);
                        if(rets.isEmpty()){
                            // Selecting the 5th and 7th of month 3 gives "3", then the month unit,
                            // then ":5,7".
                            rets = String.format(Locale.getDefault(), "%d%s:%d", day.getMonth(), Lang.get("lang.common.unit.month"), day.getDay());
                        }
                        else{
                            rets += String.format(Locale.getDefault(), ",%d", day.getDay());
                        }
                    }
                    _text.setText(rets);
                }
            });
            cancelBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context_layout.removeAllViews();
                    loadingDialog.dismiss();
                }
            });

            // show() is posted to the top activity's UI thread, so the dialog may not be visible
            // yet when this method returns it.
            ConfigActivity.topActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    loadingDialog.show();
                }
            });

            return loadingDialog;
        }
    }

    /**
     * Shared between openings of the dialog and read by setField through _selectedDays and by the
     * intercept callback for today's date.
     */
    CalendarView mCalendarView;

    /**
     * Returns the vertical space used: 0 when "hide" is "1", otherwise rect.height(). _vidx, _node
     * and _parent must be set first, because the click handlers and styling read them later.
     */
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float weight) {
        _vidx = vidx;
        _trans= parent.trans();
        _node = node;
        _parent = parent;
        _prect = new Rect(rect);

        _label = new AutoFitTextView(parent.getContext());
        _layout = new RelativeLayout(parent.getContext());
        _text = new AutoFitTextView(parent.getContext());
        _text.setSizeToFit(true);
        initSizeFlat();

        _hidden_field = node.get("visibile.field");
        if(_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // Weights below 0.1 are replaced by 0.33 before being passed to setListTextLayoutParams.
        if(weight < 0.1){
            weight = 0.33f;
        }
        //读取配置
        styleLabel(_label);
        styleFieldLabel(_text);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        addListArrow(_layout, rect);

        setListLabelLayoutParams(_layout, _label, rect, 1);
        setListTextLayoutParams(_layout, _text, rect, weight);
        _text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (DensityUtil.px2dip(_parent.getContext(), ih)*0.35f));
        _label.setSingleLine();
        _layout.setClickable(true);
        // Mode "W" gets the weekday popup; every other mode, including an empty one, gets the
        // calendar dialog.
        _layout.setOnClickListener(node.get("mode").equals("W") ? new MyViewClicker() : new MyCalendarView());
        // A non-empty "html" entry takes priority over "label" and is rendered with Html.fromHtml.
        if(!Lang.get(node, "html").isEmpty()){
            _label.setText(Html.fromHtml(Lang.get(node, "html")));
        }
        else{
            _label.setText(Lang.get(node, "label"));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin 	= rect.left;
        params.topMargin 	= rect.top;
        params.width 		= rect.width();
        params.height 		= rect.height();
        parent.addView(_layout, params);
        _mode = _node.get("mode");
        updateInfo();

        // A hidden row stays in the parent with GONE visibility and returns before _text is filled
        // in.
        if(_node.get("hide").equals("1")){
            _layout.setVisibility(View.GONE);
            return  0;
        }
        // Shows the every-day text in both modes, so a calendar-mode row also reads as every day
        // until OK is pressed.
        _text.setText(parseRepeat(127, 0));
        return rect.height();
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode db) {
        String f = _node.get("field");
        if(db == null)
            return true;
        if(f.isEmpty())
            return true;
        String as = "";
        if(_node.get("mode").equals("W")){
            db.set(_node.get("field"), cycle+"");
        }
        else if(_selectedDays != null){
            for(int i=0; i<_selectedDays.size(); i++) {
                Calendar day = _selectedDays.get(i);
                if(as.isEmpty()){
                    as = String.format(Locale.getDefault(), "%d", day.getTimeInMillis()/1000);
                }
                else{
                    as += String.format(Locale.getDefault(), ",%d", day.getTimeInMillis()/1000);
                }
            }
            db.set(_node.get("field"), as);
        }
        return true;
    }

    @Override
    public boolean updateField(TreeNode db) {
        String f = _node.get("field");
        TreeNode visibile = _node.node("visibile");
        if(db == null)
            return true;
        if(f.isEmpty())
            return true;

        return true;
    }

    private void updateInfo(){

    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onCalendarMultiSelectOutOfRange(Calendar calendar) {
        Log.e("OutOfRange", "OutOfRange" + calendar);
    }

    @Override
    public void onMultiSelectOutOfSize(Calendar calendar, int maxSize) {
        // Raised when a pick would go past the calendar's maximum selection count; the toast shows
        // that maximum.
        ToastUtil.makeText("超过最大选择数量 ："+maxSize, Toast.LENGTH_SHORT);
    }

    @Override
    public void onCalendarMultiSelect(Calendar calendar, int curSize, int maxSize) {
        Log.e("onDateSelected", "  -- " + calendar.getYear() +"  --  "+calendar.getMonth()+"  -- "+calendar.getDay()+"  --  s"+curSize+"  --   m"+maxSize+"-"+calendar.getScheme());
    }

    //年份改变的Monitor
    @Override
    public void onYearChange(int year) {
        Log.e("onYearChange", "  -- " + year );
        // Paging to another year or month discards the days picked so far, so OK returns only the
        // days picked since the last page change.
        mCalendarView.clearMultiSelect();
    }

    //月份改变的Monitor
    @Override
    public void onMonthChange(int year, int month) {
        Log.e("onMonthChange", "  -- " + year + "  --  "+ month );
        mCalendarView.clearMultiSelect();
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        int day = calendar.getDay();
        // Days before today are intercepted, compared as yyyymmdd numbers.
        return calendar.getYear() * 10000 + calendar.getMonth() * 100 + calendar.getDay()
                < mCalendarView.getCurYear() * 10000 + mCalendarView.getCurMonth() * 100 + mCalendarView.getCurDay();
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
        // The toast names the blocked day and uses a different message depending on whether a
        // click caused the interception.
        ToastUtil.makeText( calendar.toString() +
                (isClick ? "拦截不可点击" : "拦截设定为无效日期"), Toast.LENGTH_SHORT);
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        Log.e("onDateSelected", "  -- " + calendar.getYear() +"  --  "+calendar.getMonth()+"  -- "+calendar.getDay()+"  --  "+isClick+"  --   "+calendar.getScheme());
    }
}
