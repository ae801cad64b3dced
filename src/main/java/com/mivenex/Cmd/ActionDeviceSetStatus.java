/*
 * Applies one widget action to the current device's state node. execute calls setAsd when the
 * device type string contains "AS" and setComm otherwise, then always posts a completion message
 * for the slot. Both setters read field, value, mode, number, step, min, max and nexstep from the
 * cfg node. They either copy a fixed value (empty mode) or derive a new value from the last one by
 * stepping, wrapping or toggling. The cfg node also keeps per-widget state between calls in vsdt,
 * lsval and lsdt, and any change marks the device as locally set and refreshes the widget's view.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Acts as both the action and its own delegate. The begin, end, exception and finish callbacks are
 * empty; only execute and finishExecute post the slot message.
 */
public class ActionDeviceSetStatus implements  IAction, IAction.Delegate {
    /**
     * Set from cfg at the start of each call, so the vsdt, lsval and lsdt keys read and written
     * through it belong to the node passed in that same call.
     */
    TreeNode _cfg;
    /**
     * Slot of the most recent call, reported by both execute and finishExecute.
     */
    int _slot;
    int _vid;
    int _wait;

    @Override
    public void beginExecute(int ret, TreeNode node) {

    }


    @Override
    public int execute(TreeNode widget,  TreeNode cfg,  TreeNode extra, int slot, int vid) {
        TreeNode dev = UtilsField.curdev();
        long curm = System.currentTimeMillis();

        _slot = slot;
        _cfg = cfg;
        // With no current device neither setter runs, but the completion message below is still
        // sent.
        if (dev != null ) {
            // Any type string containing "AS" anywhere takes this branch, not just one equal to
            // it.
            if(UtilsField.getDevType(dev).contains("AS"))
                setAsd(widget,cfg,extra,slot,vid);
            else
                setComm(widget,cfg,extra,slot,vid);
        }
        // Reached on every path after the setter returns, even when no device is selected. execute
        // returns 0 whatever the setter returned.
        CmdHelper.sendMessage(_slot,0,null);
        return 0;
    }


    /**
     * Computes and stores one new value for cfg's field on the current device and returns 0 on
     * every path. The field name also triggers the air.* side effects further down.
     */
    public int setComm(TreeNode widget,TreeNode cfg,TreeNode extra, int slot, int vid) {
        TreeNode dev = UtilsField.curdev();
        String field = cfg.get("field");
        cfg.get("value");
        String mode = cfg.get("mode");
        boolean bchg=false;
        long curm = System.currentTimeMillis();

        _slot = slot;
        _cfg = cfg;
        // An empty mode copies cfg's value into the device node as is: no parsing, no clamping,
        // and neither lsval nor vsdt is touched.
        if( mode.isEmpty() ){
            if( dev!=null && !field.isEmpty() ){
                dev.set(cfg.get("field"),cfg.get("value"));
                bchg=true;
            }
        }
        else{
            // A mode with an empty field changes nothing, so bchg stays false and no view update
            // follows.
            if( field.isEmpty() ) {
            }
            else {
                // With no device selected, this returns before the view update at the end.
                if( dev==null )
                    return 0;
                String lstval;
                // reuse the value cached by the previous call if it came within 900 ms
                if( (curm-_cfg.getLong("vsdt"))<900 ){
                    lstval = _cfg.get("lsval");
                }
                else{
                    lstval = "";
                }
                // The stamp is refreshed on every call, so a series of calls each under 900 ms
                // apart keeps chaining from lsval. For example, calls at 0, 800 and 1600 ms all
                // reuse it, while a call at 2600 ms re-reads the device.
                _cfg.set("vsdt",""+curm);
                // An empty cached value (after a gap of 900 ms or more, or an empty stored lsval)
                // falls back to the device's current value via DataHelper.getval.
                if(lstval.isEmpty() )
                    lstval = DataHelper.getval(cfg,dev,field);
                if (field.contains("temp")) {
                    Log.e("lllf_temp", String.format("  %s", DataHelper.getval(cfg, dev, field)));
                }
                // add steps up by step and clamps to [min, max]. A number of "float" selects float
                // arithmetic; anything else uses int.
                if( mode.equals("add") ) {
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        float dval = Utils.getFloat(lstval);
                        // For float fields whose name contains "temp", the value is held as a
                        // two-digit uppercase hex code. The next code comes from the switch below,
                        // and step only enters in its default case.
                        if (field.contains("temp")) {
                            int v_val_h=1;
                            Log.e("lllf_temp", String.format("  %s", DataHelper.getval(cfg, dev, field)));
                            // lstval is parsed as hex here. A value that is not hex, such as an
                            // empty or float string, counts as code 0.
                            int t = lstval.matches("[0-9A-Fa-f]+") ? Integer.parseInt(lstval, 16) : 0;
                            // Traced: "00" or non-hex text gives "01"; "20" or "21" gives "22";
                            // "22" or "23" gives "01"; "24" gives "20". Any other code of 1D or
                            // more gives "1D", and lower codes grow by step, e.g. "05" with step 1
                            // gives "06".
                            switch(t){
                                case 0:
                                    v_val_h=0x01;
                                    break;
                                case 0x20:case 0x21:
                                    v_val_h=0x22;
                                    break;
                                case 0x22:case 0x23:
                                    v_val_h=1;
                                    break;
                                case 0x24:
                                    v_val_h=0x20;
                                    break;
                                default:
                                    if( t>=0x1d) {
                                        v_val_h = 0x1d;
                                    }
                                    else{
                                        v_val_h =(int)(t+step);
                                    }
                                    break;
                            }
                            // The new code is written as two uppercase hex digits to both lsval
                            // and the device.
                            _cfg.set("lsval", String.format("%02X", v_val_h));
                            DataHelper.setval(cfg, dev, field, String.format("%02X", v_val_h));
                            Log.e("lllf_temp", String.format(" %02X, %s", v_val_h, DataHelper.getval(cfg, dev, field)));
                        }
                        else {
                            // For example, lstval "24.5", step 0.5 and max 25 give 25.0. The
                            // result is then mirrored into the swap node's data under the same
                            // field name.
                            dval = dval + step;
                            if (dval > max)
                                dval = max;
                            if (dval < min)
                                dval = min;
                            _cfg.set("lsval", "" + dval);
                            DataHelper.setval(cfg, dev, field, "" + dval);

                            UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                        }
                        // With nexstep "1", the device also gets field_up and field_down, holding
                        // the values one step above and below dval. In the temp branch, dval is
                        // still lstval parsed as a float, not the new hex code.
                        if (_cfg.get("nexstep").equals("1")) {
                            if (dval > max) {
                                dev.set(field + "_up", "");
                            } else {
                                dev.set(field + "_up", "" + (dval + step));
                            }
                            if (dval < min) {
                                dev.set(field + "_down", "");
                            } else {
                                dev.set(field + "_down", "" + (dval - step));
                            }
                        }
                    }
                    else{
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        // For example, lstval "8", step 5, min 0 and max 10: 13 clamps to 10,
                        // stored as "10".
                        int dval = Utils.getInt(lstval)+step;
                        if( dval>max )
                            dval = max;
                        if( dval<min )
                            dval = min;
                        _cfg.set("lsval",""+dval);
                        DataHelper.setval(cfg,dev,field,""+dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+dval);
                        if (_cfg.get("nexstep").equals("1")) {
                            if (dval > max) {
                                dev.set(field + "_up", "");
                            } else {
                                dev.set(field + "_up", "" + (dval + step));
                            }
                            if (dval < min) {
                                dev.set(field + "_down", "");
                            } else {
                                dev.set(field + "_down", "" + (dval - step));
                            }
                        }
                    }
                }
                else if( mode.equals("addcyc") ){
                    // addcyc steps up and wraps to min when the result passes max, instead of
                    // clamping.
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        // The float case reuses min as the result: it takes dval unless dval
                        // exceeds max. For example, with min 16, max 30 and step 1, "30.0" gives
                        // 31, which wraps to 16.0.
                        float dval = Utils.getFloat(lstval)+step;
                        if( !(dval>max) )
                            min = dval;
                        _cfg.set("lsval",""+min);
                        DataHelper.setval(cfg,dev,field,""+min);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+min);
                    }
                    else {
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        // For example, with min 0, max 3 and step 1, the sequence is 3, then 4
                        // which wraps to 0, then 1, 2, 3. There is no lower clamp, so a stored
                        // value below min just rises by step.
                        int dval = Utils.getInt(lstval) + step;
                        long ldt = _cfg.getLong("lsdt");
                        if (dval > max ) {
                            dval = min;
                        }
                        // lsdt records this call's time. The int result is also copied to the swap
                        // node's data.l_cal_val.
                        _cfg.set("lsdt", "" + curm);
                        _cfg.set("lsval", "" + dval);

                        DataHelper.setval(cfg, dev, field, "" + dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                        UtilsApp.gsSwap().set("data.l_cal_val",""+dval);
                    }
                }
                else  if( mode.equals("subcyc") ){
                    // subcyc mirrors addcyc downward: a result below min wraps to max.
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        // Here max is reused as the result: it takes dval unless dval falls under
                        // min. For example, with min 1, max 5 and step 1, "1.0" gives 0, which
                        // wraps to 5.0.
                        float dval = Utils.getFloat(lstval)-step;
                        if( !(dval<min) )
                            max = dval;
                        _cfg.set("lsval",""+max);
                        DataHelper.setval(cfg,dev,field,""+max);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+max);
                    }
                    else {
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        // For example, with min 1, max 5 and step 2, the sequence is 5, 3, 1, then
                        // -1 which wraps to 5.
                        int dval = Utils.getInt(lstval) - step;
                        if (dval < min ) {
                            dval = max;
                        }
                        _cfg.set("lsval", "" + dval);
                        DataHelper.setval(cfg, dev, field, "" + dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                    }
                }
                else if( mode.equals("sub") ){
                    // sub steps down by step and clamps only at min. max is read solely for the
                    // nexstep entries, and temp fields use their own hex table.
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        int v_val_h=1;
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        float dval = Utils.getFloat(lstval);
                        if (field.contains("temp")) {
                            int t = lstval.matches("[0-9A-Fa-f]+") ? Integer.parseInt(lstval, 16) : 0;
                            // Traced: "1F" gives "1D"; "20" or "21" gives "20"; "22" or "23" gives
                            // "22"; "24" gives "00". Codes from 2 up to 1D drop by step (e.g. "10"
                            // with step 1 gives "0F"), "01", "00" and non-hex text give "00", and
                            // other codes above 1D give "1D".
                            switch(t){
                                case 0x1f:
                                    v_val_h=0x1d; // 29
                                    break;
                                case 0x20:case 0x21:
                                    v_val_h=0x20;
                                    break;
                                case 0x22:case 0x23:
                                    v_val_h=0x22;
                                    break;
                                case 0x24:
                                    v_val_h=0;
                                    break;
                                default:
                                    if( t<=0x1d) {
                                        if (t > 1) {
                                            v_val_h = (int) (t - step);
                                        } else {
                                            v_val_h = 0;
                                        }
                                    }
                                    else{
                                        v_val_h =0x1d;
                                    }
                                    break;
                            }

                            // This clamp affects only the nexstep entries below, since the value
                            // written is the hex code.
                            if( dval<min )
                                dval=min;

                            // Unlike the temp case of add, the hex code here is also written to
                            // the swap node's data.
                            _cfg.set("lsval", String.format("%02X", v_val_h));
                            DataHelper.setval(cfg, dev, field, String.format("%02X", v_val_h));
                            UtilsApp.gsSwap().node("data").set(_cfg.get("field"), String.format("%02X", v_val_h));
                        }
                        else {

                            dval = dval - step;

                            if (dval < min)
                                dval = min;
                            _cfg.set("lsval", "" + dval);
                            DataHelper.setval(cfg, dev, field, "" + dval);
                            UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                        }
                        if( _cfg.get("nexstep").equals("1")){
                            if( dval>max )
                                dev.set(field+"_up","");
                            else
                                dev.set(field+"_up",""+(dval+step));
                            if( dval<min )
                                dev.set(field+"_down","");
                            else
                                dev.set(field+"_down",""+(dval-step));
                        }
                    }
                    else{
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        // For example, lstval "3", step 5 and min 0 give -2, which clamps to 0.
                        int dval = Utils.getInt(lstval)-step;
                        if( dval<min )
                            dval = min;
                        _cfg.set("lsval",""+dval);
                        DataHelper.setval(cfg,dev,field,""+dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+dval);
                        if( _cfg.get("nexstep").equals("1")){
                            if( dval>max )
                                dev.set(field+"_up","");
                            else
                                dev.set(field+"_up",""+(dval+step));
                            if( dval<min )
                                dev.set(field+"_down","");
                            else
                                dev.set(field+"_down",""+(dval-step));
                        }
                    }
                }
                else if( mode.equals("not")||mode.equals("nor")){
                    // not and nor behave alike: a prior value above 0 becomes "0", and anything
                    // else, including empty text, becomes "1". lsval is left unchanged in this
                    // branch.
                    bchg=true;
                    int val = Utils.getInt(lstval);
                    DataHelper.setval(cfg,dev,field,(val>0?"0":"1") );
                }

                // These checks run after any non-empty mode, including unmatched ones, and test
                // lstval, the value before this call's change. For example, a "not" on air.sw
                // whose prior value was "1" writes "0" and also zeroes the auto, fw_fog and ac
                // entries from the app config.
                if( field.equals("air.sw") ){
                    int lv = Utils.getInt(lstval);
                    if( lv>0 ){
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto"),dev,"0");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.fw_fog"),dev,"0");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac"),dev,"0");
                        bchg=true;
                    }                }
                else if( field.equals("air.auto") ){
                    // When the prior air.auto value is above 0, air.sw and air.ac are set to "1"
                    // both directly on the device and through the app config's aircond entries.
                    int lv = Utils.getInt(lstval);
                    if( lv>0 ){
                        dev.set("air.sw","1");
                        dev.set("air.ac","1");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac"),dev,"1");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.sw"),dev,"1");
                        bchg=true;
                    }
                }
                else if( field.equals("air.fw_fog") ){
                    // A prior air.fw_fog value above 0 clears only the auto entry.
                    int lv = Utils.getInt(lstval);
                    if( lv>0 ){
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto"),dev,"0");
                        bchg=true;
                    }
                }

            }
        }

        // A change stamps lloc.lusdt with this call's time, sets local_set to "1" and refreshes
        // view vid. Calls that changed nothing skip all three. dev is non-null whenever bchg is
        // true.
        if( bchg){
            dev.node("lloc").set("lusdt",""+curm);
            dev.set("local_set","1");
            ViewHelper.updateField(vid,dev);
        }

        return 0;
    }    public int setAsd(TreeNode widget,TreeNode cfg,TreeNode extra, int slot, int vid) {
        // setAsd follows setComm step for step, with the same cfg keys, 900 ms cache, wrapping
        // rules, air.* side effects and final update. Apart from a log tag, it differs only in the
        // hex handling of temp fields in add and sub.
        TreeNode dev = UtilsField.curdev();
        String field = cfg.get("field");
        cfg.get("value");
        String mode = cfg.get("mode");
        boolean bchg=false;
        long curm = System.currentTimeMillis();

        _slot = slot;
        _cfg = cfg;
        if( mode.isEmpty() ){
            if( dev!=null && !field.isEmpty() ){
                dev.set(cfg.get("field"),cfg.get("value"));
                bchg=true;
            }
        }
        else{
            if( field.isEmpty() ) {
            }
            else {
                if( dev==null )
                    return 0;
                String lstval;
                // reuse the value cached by the previous call if it came within 900 ms
                if( (curm-_cfg.getLong("vsdt"))<900 ){
                    lstval = _cfg.get("lsval");
                }
                else{
                    lstval = "";
                }
                _cfg.set("vsdt",""+curm);
                if(lstval.isEmpty() )
                    lstval = DataHelper.getval(cfg,dev,field);
                if (field.contains("temp")) {
                    Log.e("lllf_temp", String.format("  %s", DataHelper.getval(cfg, dev, field)));
                }
                if( mode.equals("add") ) {
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        float dval = Utils.getFloat(lstval);
                        if (field.contains("temp")) {
                            int v_val_h=1;
                            Log.e("lllf_temp", String.format("  %s", DataHelper.getval(cfg, dev, field)));
                            int t = lstval.matches("[0-9A-Fa-f]+") ? Integer.parseInt(lstval, 16) : 0;
                            // Here the code rises by one regardless of step: "00" or non-hex text
                            // gives "01", codes below 1E gain 1 (e.g. "0A" gives "0B"), and 1E or
                            // above gives "1E".
                            switch(t){
                                case 0:
                                    v_val_h=0x01;
                                    break;
                                default:
                                    if( t<0x1e)
                                        v_val_h = t + 1;
                                    else
                                        v_val_h = 0x1e;
                                    break;
                            }
                            _cfg.set("lsval", String.format("%02X", v_val_h));
                            DataHelper.setval(cfg, dev, field, String.format("%02X", v_val_h));
                            Log.e("aircond lllf_temp", String.format(" %02X, %s", v_val_h, DataHelper.getval(cfg, dev, field)));
                        }
                        else {
                            dval = dval + step;
                            if (dval > max)
                                dval = max;
                            if (dval < min)
                                dval = min;
                            _cfg.set("lsval", "" + dval);
                            DataHelper.setval(cfg, dev, field, "" + dval);

                            UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                        }
                        if (_cfg.get("nexstep").equals("1")) {
                            if (dval > max) {
                                dev.set(field + "_up", "");
                            } else {
                                dev.set(field + "_up", "" + (dval + step));
                            }
                            if (dval < min) {
                                dev.set(field + "_down", "");
                            } else {
                                dev.set(field + "_down", "" + (dval - step));
                            }
                        }
                    }
                    else{
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        int dval = Utils.getInt(lstval)+step;
                        if( dval>max )
                            dval = max;
                        if( dval<min )
                            dval = min;
                        _cfg.set("lsval",""+dval);
                        DataHelper.setval(cfg,dev,field,""+dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+dval);
                        if (_cfg.get("nexstep").equals("1")) {
                            if (dval > max) {
                                dev.set(field + "_up", "");
                            } else {
                                dev.set(field + "_up", "" + (dval + step));
                            }
                            if (dval < min) {
                                dev.set(field + "_down", "");
                            } else {
                                dev.set(field + "_down", "" + (dval - step));
                            }
                        }
                    }
                }
                else if( mode.equals("addcyc") ){
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        float dval = Utils.getFloat(lstval)+step;
                        if( !(dval>max) )
                            min = dval;
                        _cfg.set("lsval",""+min);
                        DataHelper.setval(cfg,dev,field,""+min);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+min);
                    }
                    else {
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        int dval = Utils.getInt(lstval) + step;
                        long ldt = _cfg.getLong("lsdt");
                        if (dval > max ) {
                            dval = min;
                        }
                        _cfg.set("lsdt", "" + curm);
                        _cfg.set("lsval", "" + dval);

                        DataHelper.setval(cfg, dev, field, "" + dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                        UtilsApp.gsSwap().set("data.l_cal_val",""+dval);
                    }
                }
                else  if( mode.equals("subcyc") ){
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        float dval = Utils.getFloat(lstval)-step;
                        if( !(dval<min) )
                            max = dval;
                        _cfg.set("lsval",""+max);
                        DataHelper.setval(cfg,dev,field,""+max);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+max);
                    }
                    else {
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        int dval = Utils.getInt(lstval) - step;
                        if (dval < min ) {
                            dval = max;
                        }
                        _cfg.set("lsval", "" + dval);
                        DataHelper.setval(cfg, dev, field, "" + dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                    }
                }
                else if( mode.equals("sub") ){
                    bchg=true;
                    if( _cfg.get("number").equals("float")){
                        int v_val_h=1;
                        float step = _cfg.getFloat("step");
                        float max = _cfg.getFloat("max");
                        float min = _cfg.getFloat("min");
                        float dval = Utils.getFloat(lstval);
                        if (field.contains("temp")) {
                            int t = lstval.matches("[0-9A-Fa-f]+") ? Integer.parseInt(lstval, 16) : 0;
                            // Codes from 2 to 1D drop by one regardless of step (e.g. "10" gives
                            // "0F"). "01", "00" and non-hex text give "00", and anything above 1D
                            // gives "1D".
                            if( t<=0x1d) {
                                if (t > 1) {
                                    t = t - 1;
                                    v_val_h = t;
                                } else {
                                    v_val_h = 0;
                                }
                            }
                            else{
                                v_val_h =0x1d;
                            }

                            if( dval<min )
                                dval=min;

                            _cfg.set("lsval", String.format("%02X", v_val_h));
                            DataHelper.setval(cfg, dev, field, String.format("%02X", v_val_h));
                            UtilsApp.gsSwap().node("data").set(_cfg.get("field"), String.format("%02X", v_val_h));
                        }
                        else {

                            dval = dval - step;

                            if (dval < min)
                                dval = min;
                            _cfg.set("lsval", "" + dval);
                            DataHelper.setval(cfg, dev, field, "" + dval);
                            UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + dval);
                        }
                        if( _cfg.get("nexstep").equals("1")){
                            if( dval>max )
                                dev.set(field+"_up","");
                            else
                                dev.set(field+"_up",""+(dval+step));
                            if( dval<min )
                                dev.set(field+"_down","");
                            else
                                dev.set(field+"_down",""+(dval-step));
                        }
                    }
                    else{
                        int step = _cfg.getInt("step");
                        int max = _cfg.getInt("max");
                        int min = _cfg.getInt("min");
                        int dval = Utils.getInt(lstval)-step;
                        if( dval<min )
                            dval = min;
                        _cfg.set("lsval",""+dval);
                        DataHelper.setval(cfg,dev,field,""+dval);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"),""+dval);
                        if( _cfg.get("nexstep").equals("1")){
                            if( dval>max )
                                dev.set(field+"_up","");
                            else
                                dev.set(field+"_up",""+(dval+step));
                            if( dval<min )
                                dev.set(field+"_down","");
                            else
                                dev.set(field+"_down",""+(dval-step));
                        }
                    }
                }
                else if( mode.equals("not")||mode.equals("nor")){
                    bchg=true;
                    int val = Utils.getInt(lstval);
                    DataHelper.setval(cfg,dev,field,(val>0?"0":"1") );
                }

                if( field.equals("air.sw") ){
                    int lv = Utils.getInt(lstval);
                    if( lv>0 ){
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto"),dev,"0");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.fw_fog"),dev,"0");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac"),dev,"0");
                        bchg=true;
                    }                }
                else if( field.equals("air.auto") ){
                    int lv = Utils.getInt(lstval);
                    if( lv>0 ){
                        dev.set("air.sw","1");
                        dev.set("air.ac","1");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac"),dev,"1");
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.sw"),dev,"1");
                        bchg=true;
                    }
                }
                else if( field.equals("air.fw_fog") ){
                    int lv = Utils.getInt(lstval);
                    if( lv>0 ){
                        DataHelper.set( UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto"),dev,"0");
                        bchg=true;
                    }
                }

            }
        }

        if( bchg){
            dev.node("lloc").set("lusdt",""+curm);
            dev.set("local_set","1");
            ViewHelper.updateField(vid,dev);
        }

        return 0;
    }

    public void endExecute(int ret, TreeNode node) {

    }

    /**
     * Sends the completion for the slot saved by the last execute.
     */
    public void finishExecute(int ret, TreeNode node) {
        CmdHelper.sendMessage(_slot,0,null);
    }

    @Override
    public void exceptionExecute(int ret, TreeNode node) {

    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg) {

    }


    @Override
    public String type() {
        return "";
    }


}
