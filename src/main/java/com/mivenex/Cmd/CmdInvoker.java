/*
 * Runs a configured chain of action steps one at a time, building a shared variable node before
 * each step and moving on only when the running action calls back. Both public-facing execute
 * entry points reset the per-run state, resolve the step set, claim a slot from CmdHelper and
 * enter the private loop. The loop skips steps by language or condition, fills _txn from the
 * configured sources, hands one step to its IAction and stops. That action reports through
 * finishExecute, which either ends the chain with an alert and the delegate's exceptionExecute, or
 * stores any response, refreshes bound views and resumes the loop. _it, _txn, _rsp, _slot and
 * _curaction stay shared across these calls, so starting a new run on the same invoker overwrites
 * them.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public  class CmdInvoker implements IAction.Delegate {
    public TreeNode _actions;
    public   TreeNode _cfg;
    public   TreeNode _step;
    public   TreeNode _widget;
    /**
     * Names of the step nodes. execute replaces it with the step set's enumerator result, and _it
     * walks it.
     */
    public   Set<String> _list = new TreeSet<>();
    /**
     * Keeps its position between callbacks, so each finishExecute resumes with the step after the
     * one that just ran.
     */
    public   Iterator<String>		_it;
    /**
     * Variable domain filled before each step and passed to the action whenever no stored response
     * is being carried.
     */
    public   TreeNode _txn = new TreeNode();
    /**
     * Body copied from a response flagged req_rsp=1. While it is non-null, later steps receive it
     * in place of _txn.
     */
    public   TreeNode _rsp = null;
    /**
     * Named load step from the action config. It is set globally at start and cleared again on
     * both the failure and the completion path.
     */
    String		_loadStep = "";
    String 		_trans = "";
    int		_index = 0;
    IAction _curaction;
    TreeNode _curcfg;
    /**
     * Command mode read from the action set, written into every dispatched step as i_s_mode.
     */
    private int _mode;
    int _viewid;
    /**
     * Receives finishExecute, exceptionExecute and endExecute once the chain completes, fails or
     * ends.
     */
    IAction.Delegate _call;
    boolean 		_loading = false;
    /**
     * Set only for response code EC0130, so hAlert opens the reset controller after that dialog is
     * dismissed.
     */
    boolean 		_showReset = false;
    boolean 		_showAlert = false;
    /**
     * Slot claimed from CmdHelper when a chain starts. Each end path passes it back to delSlot.
     */
    int _slot;
    String 		_sound;


    /**
     * Handler given to showResponse for code EC0130. When the dialog posts to it on the main
     * thread, it starts the controller configured at actions.manager.paswd.showReset.
     */
    Handler hAlert = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (_showReset) {
                ControllerHelper.startController(UtilsApp.gsAppCfg().node("actions.manager.paswd.showReset"), true);
            }
        }
    };

    /**
     * When a message arrives, it routes through finishExecute with ret -1 and no node, on the main
     * looper.
     */
    Handler _hcall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            finishExecute(-1, null);
        }
    };

    /**
     * Sets the delegate that learns how the chain ended. Without it, results are still handled
     * locally but nobody upstream is told.
     */
    void setTarget(IAction.Delegate val) {
        _call 			= val;
    }

    /**
     * Prefers an action set defined on the given config, and falls back to the app-wide config.
     * For example, a widget that defines "login" uses its own steps; otherwise the global "login"
     * node is used.
     */
    public TreeNode getActions(TreeNode cfg,int viewId, String action) {
        TreeNode actions = null;

        if (cfg != null && cfg.has(action)) {
            actions = cfg.node(action);
        } else {
            actions = UtilsApp.gsAppCfg().node(action);
        }

        return actions;
    }

    /**
     * Starts a chain by step-set name. _list, _txn, _rsp and _index are reset so a reused invoker
     * does not carry state from an earlier run; an empty step list returns without taking a slot or
     * showing the waiting dialog.
     */
    int execute(TreeNode view, String stepName,int viewId, String trans) {

        _viewid 	= viewId;
        _trans		= trans;
        _list.clear();
        _txn.clear();
        _rsp = null;
        _index = 0;
        _widget = view;
         _actions = getActions(view,viewId, stepName);
        // _cfg is the action set itself rather than the step, and finishExecute passes it to the
        // running action's finish.
        _cfg = _actions;

        _step 	= _actions.node("steps");

        _mode = UtilsField.getCmdMode(_actions);

        _list 	= _step.enumerator(-14);
        _loading = UtilsField.getShowLoading(_actions);

        _it 		= _list.iterator();
        if (!_list.isEmpty()) {
            if (_loading)
                UtilsDialog.showWaiting();
            // A slot is taken only for a non-empty chain, and the loop frees it if a step type has
            // no action.
            _slot =CmdHelper.getSlot(this,_loading) ;
            Log.i("lzhCmdIvoker get",""+_slot);
            // The loop returns 0 both after dispatching a step and after running out of steps, so
            // a null _curaction is what tells that nothing was dispatched.
            if (execute(true) == 0 && _curaction == null)
                finishExecute(0, null); // every step was skipped
        }

        return 0;
    }

    /**
     * Starts a chain from a widget's config. A non-empty "action" value names a set to look up
     * through getActions; an empty one uses the set nested under cfg's own "action" node.
     */
    int execute(int viewid,TreeNode widget, TreeNode cfg, String trans){
        String action = cfg.get("action");
        _widget = widget;
        _viewid 	= viewid;
        _trans		= trans;
        _cfg = cfg;
        _list.clear();
        _txn.clear();
        _rsp = null;
        _index = 0;

        if (!action.isEmpty()) {
            _actions 	= getActions(widget,viewid, action);
            _step 	= _actions.node("steps");
        } else {
            _actions 	= cfg.node("action");
            _step 	= _actions.node("steps");
        }
        _mode = UtilsField.getCmdMode(_actions);
        _list 	= _step.enumerator(-14);
        _loading = UtilsField.getShowLoading(_actions);
        _loadStep=_actions.get("loadstep");

        if (!_list.isEmpty()) {
            if (_loading)
                UtilsDialog.showWaiting();
            _it 		= _list.iterator();

            // The load step is registered and the top activity's load view prepared before the
            // slot is claimed and the first step runs.
            if (!_loadStep.isEmpty())
            {
                CmdHelper.setLoadStep(_loadStep);
                if (ConfigActivity.topActivity()!=null){
                    ConfigActivity.topActivity().initLoadView();
                }
            }


            _slot =CmdHelper.getSlot(this,_loading) ;
            Log.i("lzhCmdIvoker get",""+_slot);
            if (execute(true) == 0 && _curaction == null)
                finishExecute(0, null); // every step was skipped
        }

        return 0;
    }


    /**
     * Advances _it to the first step that passes its filters, fills _txn for it, dispatches it and
     * breaks. It returns -1 only when the step's type has no registered action, and 0 otherwise,
     * whether or not a step was dispatched.
     */
    private int execute(boolean bFirst) {
        int ret = 0;
        _curaction = null;

        while (_it.hasNext()) {
            String curStep = _it.next();
            TreeNode curSet = _step.node(curStep);
            _curcfg = curSet;
            String type = UtilsField.getType(curSet);

            IAction action = CmdHelper.getAction(type);

            /*
             *  每个步骤执行前按配置填充 _txn:
             *  fields  静态字段
             *  runvar  来自系统配置(config.)或运行环境(runtime.)
             *  txnvar  来自交换域或当前 _txn
             *  cpyvar  从交换域复制整个节点
             *  acctvar 来自当前账户
             *  devvar  来自当前设备
             *  trans   来自会话数据或运行环境
             */
            String runlang = curSet.get("runlang");
            String check = curSet.get("check");
            // runlang limits a step to one language and skiplang excludes one. A step with runlang
            // "en" is passed over whenever Distribute reports any other language.
            if (!runlang.isEmpty() && !runlang.equals(Distribute.getLanguage()))
            {
                continue;
            }
            String skiplang = curSet.get("skiplang");
            if (!skiplang.isEmpty() && skiplang.equals(Distribute.getLanguage())) {
                continue;
            }
            if (!check.isEmpty() && !ViewHelper.checkCond(check)) {
                continue;
            }
            // An unknown step type ends the chain at once: _index jumps to the list size, the slot
            // is released, and -1 tells callers not to finish normally.
            if (action == null) {
                _index = _list.size();
                CmdHelper.delSlot(_slot);
                Log.i("lzhCmdIvoker del",""+_slot);
                return -1;
            }

            // reset 大于 0 时清空当前变量域
            if (UtilsField.getReset(curSet) > 0) {
                _txn.clear();
            }

            // For a step flagged loaddata on a real view, every view creator writes its fields
            // into _txn. _rsp is dropped so that this step receives _txn.
            if (_viewid >= 0 && UtilsField.getLoadData(curSet)) {
                List<IViewCreator> views = ViewHelper.getViewList(_viewid);
                _rsp = null;
                if (views != null) {
                    for (IViewCreator creator : views) {
                        creator.setField(_txn);
                    }
                }
            }
            // Static fields are copied after the view fields and before the variable sources
            // below.
            if (curSet.has("fields")) {
                _txn.copy(curSet.node("fields"));
            }

            TreeNode node;
            if (curSet.has("runvar")) {
                node =  curSet.node("runvar");
                Set<String> vars = node.enumerator(-1);
                for (String key : vars) {
                    String value = node.get(key);
                    // A value like "config.sys.name" reads key "sys.name" from the app config.
                    // "runtime.x", or a bare "x", reads runtime key "x". Empty source values leave
                    // _txn untouched.
                    if (value.startsWith("config.")){
                        String key2 = value.substring(7);
                        if (!UtilsApp.getCfg().get(key2).isEmpty()) {
                            _txn.set(key, UtilsApp.getCfg().get(key2));
                        }

                    }else {
                        if (value.startsWith("runtime."))
                            value = value.substring(8);

                        if (!UtilsApp.gsRuntime().get(value).isEmpty()) {
                            _txn.set(key, UtilsApp.gsRuntime().get(value));
                        }
                    }
                }
            }
            if (curSet.has("txnvar")) {
                node =  curSet.node("txnvar");
                TreeNode swap = UtilsApp.gsSwap();
                Set<String> vars = node.enumerator(-1);
                for (String key : vars) {   //目标字段 : 源字段名
                    String value = node.get(key);
                    // Maps target key to source name, trying the swap area first and then _txn
                    // itself. With "amt" → "total", _txn.amt takes swap.total, or _txn.total when
                    // swap has none.
                    if(!swap.get(value).isEmpty()) {
                        _txn.set(key, swap.get(node.get(key)));
                    }else if(!_txn.get(value).isEmpty()) {
                        _txn.set(key, _txn.get(node.get(key)));
                    }
                }
            }
            if (curSet.has("cpyvar")) {
                node =  curSet.node("cpyvar");
                Set<String> vars = node.enumerator(-1);
                for (String key : vars) {
                    String value = node.get(key);
                    // Copies the whole swap node named by the value under the key, not just one
                    // string.
                    if (!key.isEmpty() && !value.isEmpty()) {
                        _txn.node(key).copy(UtilsApp.gsSwap().node(value));
                    }
                }
            }
            if (curSet.has("acctvar")) {
                node =  curSet.node("acctvar");
                TreeNode acct = UtilsApp.getAcct();
                Set<String> vars = node.enumerator(-1);
                // With no current account the mappings are ignored, and the same holds for devvar
                // with no current device.
                if (acct != null) {
                    for (String key : vars) {
                        String value = node.get(key);
                        if(!acct.get(value).isEmpty())
                            _txn.set(key, acct.get(node.get(key)));
                    }
                }
            }
            if (curSet.has("devvar")) {
                node =  curSet.node("devvar");
                TreeNode dev = UtilsField.curdev();
                Set<String> vars = node.enumerator(-1);
                if (dev != null) {
                    for (String key : vars) {
                        String value = node.get(key);
                        if(!dev.get(value).isEmpty())
                            _txn.set(key, dev.get(node.get(key)));
                    }
                }
            }
            if (curSet.has("trans")) {
                node =  curSet.node("trans");
                Set<String> vars = node.enumerator(-1);
                // With a session name, values come from that session's node in gsTrans. A missing
                // "tid" falls back to the session's term_id, then to UtilsField.tid().
                if (_trans != null && !_trans.isEmpty()) {
                    TreeNode trans = UtilsApp.gsTrans().node(_trans);
                    for (String key : vars) {
                        String value = node.get(key);
                        if(!trans.get(value).isEmpty() )
                            _txn.set(key, trans.get(node.get(key)));
                        else if( key.equals("tid") )
                            //没有对应字段时, tid 取 term_id 或当前 tid
                            if( !trans.get("term_id").isEmpty()) {
                                _txn.set(key, trans.get("term_id"));
                            }else{
                                _txn.set(key, UtilsField.tid());
                            }
                    }
                }else{
                    // Without a session the runtime node is the source, and a missing "tid" takes
                    // UtilsField.tid() directly.
                    for (String key : vars) {
                        String value = node.get(key);
                        if(!UtilsField.runtime().get(value).isEmpty())
                            _txn.set(key, UtilsField.runtime().get(value));
                        else if( key.equals("tid") )
                            //没有对应字段时, tid 取当前 tid
                            _txn.set(key, UtilsField.tid());
                    }
                }
            }
            if (curSet.get("flowchar").equals("init")) {
                ControllerHelper.initLoading();
            }
            _curaction = action;
            // session_trans and i_s_mode are written into the step config node itself, so the
            // action reads them from its cfg argument.
            _curcfg.set("session_trans", _trans);
            if ( _rsp != null ){		//按应答配置发起新的操作时
                _curcfg.set("i_s_mode",""+_mode);
                action.execute(_widget,_curcfg, _rsp,_slot,_viewid);
            }else {
                _curcfg.set("i_s_mode",""+_mode);
                action.execute(_widget,_curcfg, _txn,_slot,_viewid);
            }

            // Only one step is dispatched per call. The next one starts from finishExecute once
            // this action reports back.
            break;
        }
        return ret;
    }

    @Override
    public void beginExecute(int ret, TreeNode node) {
    }

    /**
     * Called by the running action. A failed result ends the whole chain; a success stores any
     * response, updates views and starts the next step.
     */
    @Override
    public void finishExecute(int ret, TreeNode node) {
        if (UtilsField.getSucceed(node, ret) == false) {
            CmdHelper.delSlot(_slot);
            if (_loading)
                UtilsDialog.hideWaiting();
            if (node != null) {
                String code = UtilsField.getRetCode(node);
                // EC0130 gets the response dialog with hAlert instead of a tip, and _showReset
                // makes that dialog open the reset controller.
                if (code.equals("EC0130")) {
                    _showReset = true;
                    _showAlert = true;
                    UtilsDialog.showResponse(node, hAlert);
                } else {
                    String mode = _actions.get("mode");
                    // Alerts are suppressed for the "slient" mode. Setting invoke_show_alert to
                    // "1" on the node stops the same node from being alerted a second time.
                    if(!mode.equals("slient")&& !node.get("invoke_show_alert").equals("1")) {
                        _showAlert = true;
                        node.set("invoke_show_alert","1");
                        if( !UtilsField.getRetMsg(node).isEmpty() ) {
                            // With application.sys.alert set to "toast" the message is shown
                            // centered as a toast; otherwise as a tip with the warning icon.
                            if(UtilsApp.gsAppCfg().get("application.sys.alert").equals("toast")){
                                ToastUtil.makeText(UtilsField.getRetMsg(node),Gravity.CENTER);
                            }else{
                                UtilsTips.showTips(UtilsField.getRetCode(node), UtilsField.getRetMsg(node),"images/cmd_warn.png");
                            }
                        }
                    }
                }
            }
            // On failure the delegate gets exceptionExecute, never finishExecute.
            if (_call != null)
                _call.exceptionExecute(ret, node);

            Log.i("lzhCmdIvoker del",""+_slot);
            if(!_actions.get("sound").isEmpty())
                MediaUtil.audio(_actions.get("sound"));

            if (!_loadStep.isEmpty())
                CmdHelper.setLoadStep("");
            return;
        }
        if (_curaction != null) _curaction.finish(_cfg, node);
        // A req_rsp response body is merged into _rsp, which from then on replaces _txn as input
        // for later steps.
        if (node != null && node.get("req_rsp").equals("1")) {
            if (_rsp == null) _rsp = new TreeNode();
            _rsp.copy(node.node("body"));
        }

        if (node == null) node = _txn;	// 成功但没有应答包时使用 _txn
        if(_curcfg != null) {
            // updatedata refreshes views from the stored response when there is one, otherwise
            // from this result. updatedev refreshes them from the current device.
            if( _viewid >= 0 && UtilsField.getUpdateData(_curcfg)) {
                if( _rsp != null ) {
                    List<IViewCreator> views = ViewHelper.getViewList(_viewid);
                    if( views != null ) {
                        for (IViewCreator creator : views) {
                            creator.updateField(_rsp);
                        }
                    }
                } else {
                    List<IViewCreator> views = ViewHelper.getViewList(_viewid);
                    if( views != null ) {
                        for (IViewCreator creator : views) {
                            creator.updateField(node);
                        }
                    }
                }
            } else if( _viewid >= 0 && UtilsField.getUpdateDev(_curcfg)) {
                List<IViewCreator> views = ViewHelper.getViewList(_viewid);
                TreeNode curdev = UtilsField.curdev();
                if( views != null && curdev != null) {
                    for (IViewCreator creator : views) {
                        creator.updateField(curdev);
                    }
                }

            }
        }

        // Starts the next pending step; only after the last one, or when the rest are all skipped,
        // is the slot freed and the delegate's finishExecute called.
        if (_it.hasNext() && (execute(false) != 0 || _curaction != null)) {
            // the next step runs, or an unknown step type has ended the chain
        } else {
            CmdHelper.delSlot(_slot);
            if (_loading) UtilsDialog.hideWaiting();
            if (_call != null) _call.finishExecute(ret,node);
            Log.i("lzhCmdIvoker del",""+_slot);
            if (!_loadStep.isEmpty())
                CmdHelper.setLoadStep("");
        }
    }

    /**
     * Releases the slot, hides the waiting dialog and forwards the end; unlike finishExecute it
     * does not clear the load step.
     */
    @Override
    public void endExecute(int ret, TreeNode node) {
        CmdHelper.delSlot(_slot);
        if (_loading) UtilsDialog.hideWaiting();
        if (_call != null) _call.endExecute(ret, node);
    }

    /**
     * Hides the waiting dialog and forwards the exception to the delegate.
     */
    @Override
    public void exceptionExecute(int ret, TreeNode node) {
        if (_loading) UtilsDialog.hideWaiting();
        if (_call != null) _call.exceptionExecute(ret, node);
    }
}
